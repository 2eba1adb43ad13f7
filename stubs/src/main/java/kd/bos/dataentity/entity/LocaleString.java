package kd.bos.dataentity.entity;

/**
 * Stand-in for the platform's multi-language text: one value (the current language's), also its
 * toString().
 */
public class LocaleString implements ILocaleString {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
