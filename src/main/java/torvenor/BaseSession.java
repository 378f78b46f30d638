package torvenor;

/**
 * Common base of the media sessions in this package; SrtpSession extends it. It holds no state
 * and adds no behaviour of its own.
 */
public abstract class BaseSession {
}
