/*
 * Holds string keys for database-link, data-copy, trigger, service-flow, data-source and script
 * entities, plus field keys used on them. Several entity keys repeat values declared in
 * EntityConst, so a renamed key must change in both classes.
 */
package kd.imsc.dmw.consts;

public class IscConst {

    // 数据库连接配置标识
    public static final String ISC_DATABASE_LINK = "isc_database_link";

    /**
     * Same value as MigrateProjectConst.NUMBER.
     */
    public static final String NUMBER = "number";

    // 触发器配置实体
    public static final String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";

    // 服务流程配置实体
    public static final String ISC_SERVICE_FLOW = "isc_service_flow";

    // 数据来源
    public static final String ISC_DATA_SOURCE = "isc_data_source";

    // 数据映射
    public static final String ISC_DATA_COPY = "isc_data_copy";

    // 执行对象
    public static final String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";

    // 父字段
    public static final String PARENT_FIELD = "parent_field";

    // 默认父节点
    public static final String DEFAULT_ROOT_PARENT = "default_root_parent";

    // 根节点判断条件
    public static final String ROOT_NODE_CRETERIA = "root_node_creteria";

    /**
     * Evaluates to 300000 (5 × 60 × 1000), which is five minutes if callers read it as
     * milliseconds; it fits easily in an int.
     */
    public static final int DEFAULT_TIMEOUT = 5 * 60 * 1000;

    public static final int INDEX_THREE = 3;

    public static final String DATABASE_TYPE = "database_type";

    // 脚本配置实体
    public static final String ISC_APIC_SCRIPT = "isc_apic_script";

    /**
     * Key is "release".
     */
    public static final String RELEASE = "release";

    // 目标表（映射）
    public static final String TAR_DESC = "tar_desc";

    // 字段映射（目标表字段id）
    public static final String MAPPING_TAR_COLUMN = "mapping_tar_column";

    // 候选键（目标表）
    public static final String CANDIDATE_KEY = "candidate_key";

    // 字段映射（源表字段id）
    public static final String MAPPING_SRC_COLUMN = "mapping_src_column";

    // 目标表（源表id）
    public static final String SRC_DESC = "src_desc";
}
