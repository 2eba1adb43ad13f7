package kd.bos.encrypt;

/**
 * Stand-in for the platform's encrypter factory (see {@link Encrypter}: it never decrypts).
 */
public class EncrypterFactory {
    private static final Encrypter AES = new Encrypter();

    private EncrypterFactory() {
    }

    public static Encrypter getAesEncrypter() {
        return AES;
    }
}
