package torvenor;

/**
 * The crypto state of one direction of an SRTP session (keys, salt, cipher), held by
 * SrtpSession as cryptoIn and cryptoOut. This package does no encryption yet, so the class
 * carries nothing and those fields stay null.
 */
public class CryptoContext {
}
