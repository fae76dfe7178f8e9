package vc.bjn.catalyst.crypto;

/**
 * Thrown when a value can't be encrypted or decrypted (bad format, wrong key/salt, missing algorithm).
 */
public class EncryptionException extends Exception {

    private static final long serialVersionUID = 1L;

    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
