/*
 * Holds one migration scheme record together with the execution-order values that the caller
 * passes to build(). Those values are final and fixed at creation, while the ignore-existing-data
 * flag, the no-data prompt, the object name and the org and period support flags can be set
 * afterward and stay false or null until a caller sets them. The scheme number and id are not
 * stored; they are read from the wrapped record on each call.
 */
package kd.imsc.dmw.engine.eas.core.config;

import kd.bos.dataentity.entity.DynamicObject;

public class MigrateIscSchemeConfig extends AbstractObjConfig {

    /** 方案来源类型 */
    private final String schemeType;
    /** 执行顺序单据体ID */
    private final long entryId;
    /** 排序号 */
    private final String sortnumexec;
    /** 执行类型 */
    private final String executeType;
    /** 是否支持录入顺序方案自动生成 */
    private final boolean entryIsAutoGenerate;
    /** 是否忽略已存在数据 */
    private boolean isIgnoreExistData;
    /** 无数据时提示 */
    private String invalidatastatus;
    // 迁移对象名称
    private String migObjName;

    /**
     * Set only through setSupportOrgMig; false until then, as is supportPeriodMig below.
     */
    private boolean supportOrgMig;

    private boolean supportPeriodMig;

    public String getSchemeNumber() {
        return getObj().getString("number");
    }

    public Long getSchemeId() {
        return getObj().getLong("id");
    }

    public long getEntryId() {
        return entryId;
    }

    public String getSortnumexec() {
        return sortnumexec;
    }

    public String getSchemeType() {
        return schemeType;
    }

    public String getExecuteType() {
        return executeType;
    }

    /**
     * Private, so build() is the only way to create an instance; it takes none of the
     * ignore-existing or support flags, which callers set afterward.
     */
    private MigrateIscSchemeConfig(DynamicObject obj, String schemeType, long entryId, String sortnumexec,
        String executeType, boolean entryIsAutoGenerate, String migObjName) {
        super(obj);
        this.schemeType = schemeType;
        this.entryId = entryId;
        this.sortnumexec = sortnumexec;
        this.executeType = executeType;
        this.entryIsAutoGenerate = entryIsAutoGenerate;
        this.migObjName = migObjName;
    }

    public static MigrateIscSchemeConfig build(DynamicObject obj, String schemeType, long entryId, String sortnumexec,
        String executeType, boolean entryIsAutoGenerate, String migObjName) {

        return new MigrateIscSchemeConfig(obj, schemeType, entryId, sortnumexec, executeType, entryIsAutoGenerate,
            migObjName);

    }

    public boolean isEntryIsAutoGenerate() {
        return entryIsAutoGenerate;
    }

    public boolean isIgnoreExistData() {
        return isIgnoreExistData;
    }

    public void setIgnoreExistData(boolean isIgnoreExistData) {
        this.isIgnoreExistData = isIgnoreExistData;
    }

    public String getInvalidatastatus() {
        return invalidatastatus;
    }

    public void setInvalidatastatus(String invalidatastatus) {
        this.invalidatastatus = invalidatastatus;
    }

    public String getMigObjName() {
        return migObjName;
    }

    public void setMigObjName(String migObjName) {
        this.migObjName = migObjName;
    }

    public boolean isSupportOrgMig() {
        return supportOrgMig;
    }

    public void setSupportOrgMig(boolean supportOrgMig) {
        this.supportOrgMig = supportOrgMig;
    }

    public boolean isSupportPeriodMig() {
        return supportPeriodMig;
    }

    public void setSupportPeriodMig(boolean supportPeriodMig) {
        this.supportPeriodMig = supportPeriodMig;
    }
}
