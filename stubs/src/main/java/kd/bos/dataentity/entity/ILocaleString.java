package kd.bos.dataentity.entity;

/**
 * Stand-in for the platform's multi-language text: here one language only.
 */
public interface ILocaleString {

    String getLocaleValue();

    void setLocaleValue(String value);
}
