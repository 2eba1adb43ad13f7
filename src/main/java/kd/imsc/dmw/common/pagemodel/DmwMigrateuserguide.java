/*
 * Holds a fixed record id that the migration guide code uses; the private constructor keeps this
 * constant holder from ever being created.
 */
package kd.imsc.dmw.common.pagemodel;

/**
 * Page model of the migration guide (dmw_migrateuserguide_*).
 */
public class DmwMigrateuserguide {

    /**
     * Id of the preset service flow (isc_service_flow) "预置flow_IMSC_EAS失效状态数据处理" that
     * enables or disables the source system's invalid data around a migration.
     */
    public static final Long ENABLE_SCHEME_ID = 2089290466150355968L;

    private DmwMigrateuserguide() {
    }
}
