package torvenor;

/**
 * Marks a session whose media is protected (SRTP); SrtpSession implements it. It declares no
 * methods.
 */
public interface SecureSession {
}
