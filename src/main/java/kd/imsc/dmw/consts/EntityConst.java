package kd.imsc.dmw.consts;

/**
 * entity 实体配置
 *
 */
public class EntityConst {

    /**
     * EAS 迁移对象列表
     */
    public static final String DMW_MIGRATION_OBJECT_EAS = "dmw_migrateobject_eas";

    /**
     * EAS 模板表
     */
    public static final String DMW_MODULE = "dmw_migratemodule_eas";

    /**
     * EAS 模块方案列表
     */
    public static final String DMW_SCHEME_EAS = "dmw_migratescheme_eas";

    /**
     * EAS 模块任务列表
     */
    public static final String DMW_PROJECT_EAS = "dmw_migrateproject_eas";

    /**
     * EAS 迁移检查项列表
     */
    public static final String DMW_CHECKITEM_EAS = "dmw_migratecheckitem_eas";

    /**
     * 迁移检查项检查 实体
     */
    public static final String DMW_CHECK_TEST_DLG = "dmw_check_test_dlg";

    /**
     * 数据库映射实体
     */
    public static final String ISC_DATABASE_LINK = "isc_database_link";

    /**
     * 填写提示
     */
    public static final String DMW_USERQUIDE_EAS = "dmw_migrateuserguide_eas";

    /**
     * NC “指引用户填写” 引导页
     */
    public static final String DMW_MIGRATEUSERGUIDE_NC = "dmw_migrateuserguide_nc";

    /**
     * 触发器配置实体
     */
    public static final String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";

    /**
     * 数据映射配置实体
     */
    public static final String ISC_DATA_COPY = "isc_data_copy";

    /**
     * 服务流程配置实体
     */
    public static final String ISC_SERVICE_FLOW = "isc_service_flow";

    /**
     * 解决方案
     */
    public static final String ISC_SOLUTION_CENTER = "isc_solution_center";

    /**
     * 执行对象
     */
    public static final String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";

    /**
     * 服务流程执行实例实体
     */
    public static final String ISC_SF_PROC_INST = "isc_sf_proc_inst";

    /**
     * 触发器日志
     */
    public static final String ISC_SF_PROC_LOG = "isc_sf_proc_log";

    /**
     * 消息通知
     */
    public static final String WF_MSG_CENTER = "wf_msg_center";

    /**
     * EAS组织架构
     */
    public static final String DMW_EASORGINFO = "dmw_easorginfo";

    /**
     * EAS 修复说明
     */
    public static final String DMW_REPAIR_DESCRIPTION = "dmw_repair_description";

    /**
     * 检查失败-补数据阶段，组织回写对象“修复状态”更新-确认页
     */
    public static final String DMW_REPAIR_CONFIRM = "dmw_repair_confirm";

    /**
     * EAS 修复日志列表
     */
    public static final String DMW_REPAIR_LOG = "dmw_migraterepairlog_eas";

    /**
     * 分阶段迁移计划
     */
    public static final String DMW_EXEC_PROGRESS = "dmw_exec_progress";

    /**
     * 插入补录数据
     */
    public static final String DMW_HAND_FIX = "dmw_hand_fix";

    /**
     * 资源导入
     */
    public static final String DMW_RES_IMPORT_MANUAL = "dmw_res_import_manual";

    /**
     * 在线方案生成
     */
    public static final String DMW_RES_IMPORT_ONLINE = "dmw_res_import_online";

    /**
     * 平台对象Schema存储
     */
    public static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";

    /**
     * 脚本配置
     */
    public static final String ISC_APIC_SCRIPT = "isc_apic_script";

    /**
     * 苍穹业务对象
     */
    public static final String BOS_ENTITYOBJECT = "bos_entityobject";

    /**
     * 会计体系转换
     */
    public static final String DMW_ACC_CONVERT = "dmw_acc_convert";

    /**
     * 现金流量转换
     */
    public static final String DMW_CASH_CONVERT = "dmw_cash_convert";

    /**
     * 万能转换
     */
    public static final String DMW_UNIVERSAL_CONVERT = "dmw_universal_convert";

    /**
     * EAS映射维度
     */
    public static final String DMW_EAS_DIMENSION = "dmw_eas_dimension";

    /**
     * EAS映射组织
     */
    public static final String DMW_EAS_ORG = "dmw_eas_org";

    /**
     * 获取页面
     */
    public static final String DMW_OBTAIN_PAGE = "dmw_obtain_page";

    /**
     * 业财对接转换
     */
    public static final String DMW_FI_REPORT_EAS = "dmw_fi_report_eas";

    /**
     * 业财对接报表文件上传
     */
    public static final String DMW_RPT_FILE_UPLOAD = "dmw_rptfileupload";

    /**
     * id升位转换
     */
    public static final String DMW_EASIDCHANGE = "dmw_easidchange";

    /**
     * EAS第三方迁移服务异常日志表
     */
    public static final String DMW_EASMIGRATE_LOG = "dmw_easmigrate_log";

    /**
     * 用户记忆
     */
    public static final String DMW_USER_MEMORY = "dmw_user_memory";

    /**
     * 迁移内容
     */
    public static final String DMW_MIGRATION_CONTENT = "dmw_migration_content";

    /**
     * 迁移二开要求
     */
    public static final String DMW_CUSTOMIZED_REQUIRE = "dmw_customized_require";

    /**
     * 迁移执行流程
     */
    public static final String DMW_EXEC_PROCESS = "dmw_exec_process";

    /**
     * 迁移方案指导
     */
    public static final String DMW_SCHEME_GUIDE = "dmw_scheme_guide";

    /**
     * 迁移环境口径
     */
    public static final String DMW_ENVIRONMENT_PREPARE = "dmw_environment_prepare";

    /**
     * 迁移工具学习
     */
    public static final String DMW_MIG_TOOL_LEARN = "dmw_mig_tool_learn";

    /**
     * 迁移向导
     */
    public static final String DMW_MIGRATION_WIZARD = "dmw_migration_wizard";

    /**
     * 云地迁移任务
     */
    public static final String DMW_CLOUD_SOLUTION = "dmw_cloud_solution";

    /**
     * 多级列表
     */
    public static final String BOS_TEMPLATETREELISTF7 = "bos_templatetreelistf7";

    /**
     * 普通列表f7
     */
    public static final String BOS_LISTF7 = "bos_listf7";

    /**
     * 模板表
     */
    public static final String DMW_MIGRATEMODULE_NC = "dmw_migratemodule_nc";

    /**
     * 模板卡片
     */
    public static final String DMW_MODULE_CARD = "dmw_module_card";

    /**
     * 迁移总控：迁移方案、迁移任务选择
     */
    public static final String DMW_MIGRATION_CONTROL = "dmw_migration_control";

    /**
     * EAS迁移工具中间库：迁移对象列表
     */
    public static final String DMW_MIGRATEOBJECT_EAS = "dmw_migrateobject_eas";

    /**
     * EAS迁移工具中间库：中间表
     */
    public static final String DMW_MIGRATEMODULE_EAS = "dmw_migratemodule_eas";

    /**
     * EAS迁移工具中间库：模块方案列表
     */
    public static final String DMW_MIGRATESCHEME_EAS = "dmw_migratescheme_eas";

    /**
     * EAS迁移工具中间库：方案组列表
     */
    public static final String DMW_SCHEMEGROUP_EAS = "dmw_schemegroup_eas";

    /**
     * EAS迁移工具中间库：迁移数据修复日志配置
     */
    public static final String DMW_MIGRATEREPAIRLOG_EAS = "dmw_migraterepairlog_eas";

    /**
     * EAS迁移工具中间库：迁移检查项列表
     */
    public static final String DMW_MIGRATECHECKITEM_EAS = "dmw_migratecheckitem_eas";

    /**
     * EAS迁移工具中间库：模块任务列表（迁移至EAS）
     */
    public static final String DMW_MIGRATEPROJECT_EAS = "dmw_migrateproject_eas";

    /**
     * EAS迁移工具中间库：填写提示
     */
    public static final String DMW_MIGRATEUSERGUIDE_EAS = "dmw_migrateuserguide_eas";

    /**
     * EAS迁移工具中间库：配置实体
     */
    public static final String DMW_EAS_CONFIG = "dmw_eas_config";

    /**
     * NC迁移工具中间库：配置实体
     */
    public static final String DMW_NC_CONFIG = "dmw_nc_config";

    /**
     * ECC迁移工具中间库：配置实体
     */
    public static final String DMW_ECC_CONFIG = "dmw_ecc_config";

    /**
     * ECC迁移工具中间库：迁移对象列表
     */
    public static final String DMW_MIGRATEOBJECT_ECC = "dmw_migrateobject_ecc";

    /**
     * ECC迁移工具中间库：中间表档案
     */
    public static final String DMW_MIGRATEMODULE_ECC = "dmw_migratemodule_ecc";

    /**
     * ECC迁移工具中间库：模块方案列表
     */
    public static final String DMW_MIGRATESCHEME_ECC = "dmw_migratescheme_ecc";

    /**
     * ECC迁移工具中间库：方案组列表
     */
    public static final String DMW_SCHEMEGROUP_ECC = "dmw_schemegroup_ecc";

    /**
     * ECC迁移工具中间库：迁移数据修复日志配置
     */
    public static final String DMW_MIGRATEREPAIRLOG_ECC = "dmw_migraterepairlog_ecc";

    /**
     * ECC迁移工具中间库：迁移检查项列表
     */
    public static final String DMW_MIGRATECHECKITEM_ECC = "dmw_migratecheckitem_ecc";

    /**
     * ECC迁移工具中间库：模块任务列表
     */
    public static final String DMW_MIGRATEPROJECT_ECC = "dmw_migrateproject_ecc";

    /**
     * ECC迁移工具中间库：ECC填写提示
     */
    public static final String DMW_MIGRATEUSERGUIDE_ECC = "dmw_migrateuserguide_ecc";

    /**
     * 方案/任务
     */
    public static final String DMW_MIGRATEPROJECT_TPL = "dmw_migrateproject";

    /**
     * 检查项
     */
    public static final String DMW_MIGRATECHECKITEM_TPL = "dmw_migratecheckitem";

    /**
     * 功能权限
     */
    public static final String PERM_PERMITEM = "perm_permitem";

    /**
     * NC迁移工具数据中心：模块任务列表
     */
    public static final String DMW_MIGRATEPROJECT_NC = "dmw_migrateproject_nc";

    /**
     * EAS迁移工具中间库：检查参数配置
     */
    public static final String DMW_CHECKITEM_PARAM_EAS = "dmw_checkitem_param_eas";

    /**
     * NC迁移工具中间库：检查参数配置
     */
    public static final String DMW_CHECKITEM_PARAM_NC = "dmw_checkitem_param_nc";

    /**
     * ECC迁移工具中间库：检查参数配置
     */
    public static final String DMW_CHECKITEM_PARAM_ECC = "dmw_checkitem_param_ecc";

    /**
     * 还原
     */
    public static final String DMW_REVERT_CHECKPARAM = "dmw_revert_checkparam";

    /**
     * 更新
     */
    public static final String DMW_BATCHUPDATE_PARAM = "dmw_batchupdate_param";

    /**
     * EAS迁移工具中间库：检查字段配置
     */
    public static final String DMW_CHECK_DETAIL = "dmw_check_detail";

    /**
     * EAS迁移工具中间库：忽略日志
     */
    public static final String DMW_IGNORELOG_EAS = "dmw_ignorelog_eas";

    /**
     * NC迁移工具中间库：忽略日志
     */
    public static final String DMW_IGNORELOG_NC = "dmw_ignorelog_nc";

    /**
     * ECC迁移工具中间库：忽略日志
     */
    public static final String DMW_IGNORELOG_ECC = "dmw_ignorelog_ecc";

    /**
     * NC迁移工具中间库：迁移对象列表
     */
    public static final String DMW_MIGRATEOBJECT_NC = "dmw_migrateobject_nc";

    /**
     * 余额校验指导
     */
    public static final String DMW_BALANCECHECKGUIDE = "dmw_balancecheckguide";

    /**
     * 值转换规则
     */
    public static final String ISC_VALUE_CONVER_RULE = "isc_value_conver_rule";

    /**
     * 预发布部署表单
     */
    public static final String DMW_PREONLINE_DEPLOY = "dmw_preonline_deploy";

    /**
     * 核对数据列表
     */
    public static final String DMW_CHECKDATALIST = "dmw_checkdatalist";

    /**
     * EAS对应的列表
     */
    public static final String DMW_EASBALANCELIST = "dmw_easbalancelist";

    /**
     * 无档案类型的迁移对象
     */
    public static final String DMW_BOS_LIST = "dmw_bos_list";

    /**
     * easdblink套账类型
     */
    public static final String DMW_EASBOOKTYPE = "dmw_easbooktype";

    /**
     * 业务库字段选择
     */
    public static final String DMW_FIELD_SELECTION = "dmw_field_selection";

    /**
     * 数据校验方案
     */
    public static final String DMW_DATACHECK_SCHEME = "dmw_datacheck_scheme";

    /**
     * 数据校验基础功能
     */
    public static final String DMW_DOCHECK = "dmw_docheck";

    /**
     * EAS数据库连接
     */
    public static final String DMW_EASDBLINK = "dmw_easdblink";

    /**
     * 数据清理结果表
     */
    public static final String DMW_CHECKRESULT = "dmw_checkresult";

    /**
     * 数据清理
     */
    public static final String DMW_DATACHECK = "dmw_datacheck";

    /**
     * 核对数据设置和余额表校验设置
     */
    public static final String DMW_GUIDANCE_EAS = "dmw_guidance_eas";

    /**
     * 迁移核对及余额校验
     */
    public static final String DMW_GUIDANCE_SCHEME = "dmw_guidance_scheme";
}
