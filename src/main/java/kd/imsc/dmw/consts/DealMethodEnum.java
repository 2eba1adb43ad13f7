/*
 * Lists the ways a detected issue can be handled, each pairing a one-letter code with a
 * multilingual display name. of(code) maps a stored code back to its constant.
 */
package kd.imsc.dmw.consts;

import kd.bos.dataentity.entity.MultiLangEnumBridge;

/**
 * @Description 处理方式枚举
 */
public enum DealMethodEnum {
    /**
     * 处理方式
     */
    MANUAL_REPAIR("A", new MultiLangEnumBridge("在EAS中手工修复", "DealMethodEnum_0", "imsc-dmw-platform")),
    MIGRATE_AFTER("B", new MultiLangEnumBridge("迁移前在星瀚中处理", "DealMethodEnum_1", "imsc-dmw-platform")),
    MIGRATE_BEFORE("C", new MultiLangEnumBridge("迁移后在星瀚中处理", "DealMethodEnum_2", "imsc-dmw-platform")),
    MIGRATE_FORBID("D", new MultiLangEnumBridge("无法修复，禁止迁移。", "DealMethodEnum_3", "imsc-dmw-platform")),
    NO_HANDLE("E", new MultiLangEnumBridge("无需处理。", "DealMethodEnum_4", "imsc-dmw-platform")),
    CANNOT_AUTO_CHECK("F", new MultiLangEnumBridge("无法自动检测，需用户在EAS自查。", "DealMethodEnum_5", "imsc-dmw-platform")),
    OTHER("H", new MultiLangEnumBridge("其他", "DealMethodEnum_6", "imsc-dmw-platform")),
    ;

    /**
     * code
     */
    private String code;

    /**
     * 多语名称
     */
    private MultiLangEnumBridge name;

    DealMethodEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * The display text is resolved through MultiLangEnumBridge.loadKDString on every call and is
     * never stored.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * 根据编码获取枚举
     */
    public static DealMethodEnum of(String code) {
        // Linear scan with a case-insensitive match: "b" returns MIGRATE_AFTER. An unknown code
        // returns null, and so does a null code, because equalsIgnoreCase(null) is false. "G" also
        // returns null because no constant uses it, so callers must check for null.
        DealMethodEnum[] enums = values();
        for (DealMethodEnum anEnum : enums) {
            if (anEnum.getCode().equalsIgnoreCase(code)) {
                return anEnum;
            }
        }
        return null;
    }

}
