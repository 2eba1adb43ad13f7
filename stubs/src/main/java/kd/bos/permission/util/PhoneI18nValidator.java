package kd.bos.permission.util;

/**
 * Stand-in for the platform's check of a phone number in its stored form: an optional country
 * code ({@code +86-}), then the number. In China (no code or +86) a mobile number has 11 digits
 * starting 13 to 19, a landline an area code and 7 or 8 digits ({@code 010-12345678}); elsewhere
 * 4 to 15 digits. {@link #getErrorMsg()} is empty when the number is valid.
 */
public class PhoneI18nValidator {
    private final String errorMsg;

    /**
     * @param phone the number
     * @param mobile true when it must be a mobile number
     */
    public PhoneI18nValidator(String phone, boolean mobile) {
        this.errorMsg = check(phone == null ? "" : phone.trim(), mobile);
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    private static String check(String phone, boolean mobile) {
        String code = "86";
        String number = phone;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\+(\\d{1,4})-(.*)$").matcher(phone);
        if (m.matches()) {
            code = m.group(1);
            number = m.group(2);
        }
        boolean valid;
        if (!"86".equals(code)) {
            valid = number.matches("\\d{4,15}");
        } else if (mobile) {
            valid = number.matches("1[3-9]\\d{9}");
        } else {
            valid = number.matches("1[3-9]\\d{9}|0\\d{2,3}-?\\d{7,8}");
        }
        return valid ? "" : mobile ? "手机号码格式不正确。" : "电话号码格式不正确。";
    }
}
