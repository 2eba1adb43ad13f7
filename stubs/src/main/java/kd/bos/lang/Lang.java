package kd.bos.lang;

/**
 * Stand-in for the platform's languages: the current one is Simplified Chinese.
 */
public enum Lang {
    zh_CN,
    en_US;

    public static Lang get() {
        // Fixed at zh_CN in this stub, whatever the user's language, unlike the platform, which
        // gives the language of the current request.
        return zh_CN;
    }
}
