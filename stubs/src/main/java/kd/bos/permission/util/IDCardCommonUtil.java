package kd.bos.permission.util;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Set;

/**
 * Stand-in for the platform's check of a Chinese resident ID-card number: 18 characters (17 digits
 * and a check character by ISO 7064 MOD 11-2) or the old 15 digits, a known province code and a
 * real birth date not in the future. {@link #getErrorMsg()} is empty when the number is valid.
 */
public class IDCardCommonUtil {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CHARS = "10X98765432";
    private static final Set<String> PROVINCES = Set.of("11", "12", "13", "14", "15", "21", "22", "23", "31",
            "32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50", "51", "52", "53", "54",
            "61", "62", "63", "64", "65", "71", "81", "82", "83", "91");

    private final String errorMsg;

    public IDCardCommonUtil(String idCard) {
        this.errorMsg = check(idCard == null ? "" : idCard.trim().toUpperCase());
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    private static String check(String id) {
        if (!id.matches("\\d{17}[\\dX]|\\d{15}")) {
            return "身份证号应为18位（末位可为X）或15位数字。";
        }
        if (!PROVINCES.contains(id.substring(0, 2))) {
            return "身份证号的地区码不正确。";
        }
        String birth = id.length() == 18 ? id.substring(6, 14) : "19" + id.substring(6, 12);
        try {
            LocalDate date = LocalDate.of(Integer.parseInt(birth.substring(0, 4)),
                    Integer.parseInt(birth.substring(4, 6)), Integer.parseInt(birth.substring(6, 8)));
            if (date.isAfter(LocalDate.now()) || date.getYear() < 1900) {
                return "身份证号的出生日期不正确。";
            }
        } catch (DateTimeException e) {
            return "身份证号的出生日期不正确。";
        }
        if (id.length() == 18) {
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                sum += (id.charAt(i) - '0') * WEIGHTS[i];
            }
            if (CHECK_CHARS.charAt(sum % 11) != id.charAt(17)) {
                return "身份证号的校验位不正确。";
            }
        }
        return "";
    }
}
