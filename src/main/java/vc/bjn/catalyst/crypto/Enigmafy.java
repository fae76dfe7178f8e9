package vc.bjn.catalyst.crypto;

/**
 * Turns an obscured constant back into the secret it hides (e.g. the HTTP server's key password), so the secret
 * does not appear as-is in the code. Each base64-alphabet character is shifted back by the matching character of a
 * repeating rotor key (a Vigenere cipher over the base64 alphabet); other characters are kept.
 */
public final class Enigmafy {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final String ROTOR = "Enigmafy";

    private Enigmafy() {
    }

    public static String undo(String obscured) {
        StringBuilder plain = new StringBuilder(obscured.length());
        for (int i = 0; i < obscured.length(); i++) {
            char c = obscured.charAt(i);
            int index = ALPHABET.indexOf(c);
            if (index < 0) {
                plain.append(c);
            } else {
                int shift = ALPHABET.indexOf(ROTOR.charAt(i % ROTOR.length()));
                plain.append(ALPHABET.charAt((index - shift + ALPHABET.length()) % ALPHABET.length()));
            }
        }
        return plain.toString();
    }
}
