/*
 * Maps the stored rptype codes "1", "2" and "3" to localized names through getName; the codes
 * themselves are not exposed.
 */
package kd.imsc.dmw.enums;

import kd.bos.dataentity.entity.MultiLangEnumBridge;

/**
 * Type of a source merged report (field "rptype" of dmw_fi_mergereport_eas and
 * dmw_mergebgreport_eas).
 */
public enum MergeReportTypeEnum {
    MERGE("1", new MultiLangEnumBridge("合并报表", "MergeReportTypeEnum_0", "imsc-dmw-platform")),
    SUMMARY("2", new MultiLangEnumBridge("汇总报表", "MergeReportTypeEnum_1", "imsc-dmw-platform")),
    OFFSET("3", new MultiLangEnumBridge("抵销报表", "MergeReportTypeEnum_2", "imsc-dmw-platform"));

    private final String code;

    private final MultiLangEnumBridge name;

    MergeReportTypeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    /**
     * The name of the type with this code; null for an unknown code.
     */
    public static String getName(String code) {
        // Linear scan over the three constants; calling equals on the constant's code means a null
        // argument returns null instead of throwing.
        for (MergeReportTypeEnum type : values()) {
            if (type.code.equals(code)) {
                // The localized text is resolved on each call from the bridge's resource key, in
                // the current language.
                return type.name.loadKDString();
            }
        }
        return null;
    }
}
