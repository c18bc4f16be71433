package crypto;

/**
 * Guards the cloud's hidden credential. No decoder is written here: the credential is handed on in
 * its stored form, and nothing in its place is plain text.
 */
public class CredentialCodec {
    public static String decode(String encoded) {
        // Returns its argument unchanged, so null in gives null out.
        return encoded;
    }
}
