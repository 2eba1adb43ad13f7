package kd.bos.entity.property;

/**
 * Stand-in for the platform's multi-language text field property (metadata type "mtext"): its
 * value is a LocaleString, stored as plain text.
 */
public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp() {
        setKind("mtext");
    }
}
