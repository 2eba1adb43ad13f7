package kd.imsc.dmw.consts;

/**
 * 此类存放 EAS 相关的常量
 *
 */
public class MigrateProjectConst {

    /**
     * 创建人
     */
    public static final String CREATOR = "creator";

    /**
     * 单据id
     */
    public static final String ID = "id";

    /**
     * seq
     */
    public static final String SEQ = "seq";

    /**
     * 编码
     */
    public static final String NUMBER = "number";

    /**
     *   名称
     */
    public static final String NAME = "name";

    /**
     *   方案状态
     */
    public static final String PROJECT_STATUS = "projectstatus";

    /**
     *   启用日期
     */
    public static final String BEGIN_DATE = "begindate";

    /**
     * 启用年份
     */
    public static final String BEGIN_PERIOD_YEAR = "beginperiodyear";

    /**
     * 启用期间
     */
    public static final String BEGIN_PERIOD_MONTH = "beginperiodmonth";

    /**
     *   迁移模式
     */
    public static final String MIGRATION_MODEL = "migrationmodel";

    /**
     *   EAS备份确认
     */
    public static final String CONFIRM_EAS_BACKUP = "confirmeasbackup";

    /**
     *   轩辕备份确认
     */
    public static final String CONFIRM_XH_BACKUP = "confirmxhbackup";

    /**
     *   确认人员
     */
    public static final String CONFIRM_PEOPLE = "confirmpeople";

    /**
     *   确认时间
     */
    public static final String CONFIRM_DATE = "confirmdate";

    /**
     *   迁移说明
     */
    public static final String MIGRATE_ILLUSTRATE = "migrateillustrate";

    /**
     *   迁移方案
     */
    public static final String MIGRATE_SCHEME = "migratescheme";

    /**
     * 执行树形信息
     */
    public static final String EXEC_TREE_ENTRYENTITY = "treeentryentity";

    /**
     * 检查树形信息
     */
    public static final String CHECK_TREE_ENTRYENTITY = "checktreeentryentity";

    /**
     *   区域
     */
    public static final String AREA = "area";

    /**
     *   模块
     */
    public static final String MODULE = "module";

    /**
     *   来源对象
     */
    public static final String SOURCE_OBJECT = "sourceobject";

    /**
     *   目标对象
     */
    public static final String TARGET_OBJECT = "targetobject";

    /**
     *   迁移类型
     */
    public static final String INTEGRAT_TYPE = "integrattype";

    /**
     *   模块方案
     */
    public static final String SCHEME = "scheme";

    /**
     *   区域方案
     */
    public static final String AREA_CHECK = "areacheck";

    /**
     *   模块方案
     */
    public static final String MODULE_CHECK = "modulecheck";

    /**
     *   检查对象
     */
    public static final String MIGRATE_OBJECT_CHECK = "migrateobjectcheck";

    /**
     *   检查项描述
     */
    public static final String CHECK_ITEM = "checkitem";

    /**
     *   执行状态
     */
    public static final String CHECK_STATUS = "checkstatus";

    /**
     *   检查详情
     */
    public static final String CHECK_DETAIL = "checkdetail";

    /**
     *   检查详情(补充说明)
     */
    public static final String CHECK_DETAIL_TAG = "checkdetail_tag";

    /**
     *   处理办法
     */
    public static final String DEAL_METHOD = "dealmethod";

    /**
     *   处理详情
     */
    public static final String DEAL_DESCRIPTION = "dealdescription";

    /**
     *   处理详情(补充说明)
     */
    public static final String DEAL_DESCRIPTION_TAG = "dealdescription_tag";

    /**
     *    检查人
     */
    public static final String CHECK_USER = "checkuser";

    /**
     *   检查时间
     */
    public static final String CHECK_TIME = "checktime";

    /**
     *   迁移对象
     */
    public static final String MIGRATE_OBJECT = "migrateobject";

    /**
     *   迁移对象执行字段
     */
    public static final String MIGRATE_OBJECT_EXEC = "migrateobjectexec";

    /**
     *   区域执行字段
     */
    public static final String AREA_EXEC = "areaexec";

    /**
     *   模块执行字段
     */
    public static final String MODULE_EXEC = "moduleexec";

    /**
     *   数据库链接
     */
    public static final String DB_LINK = "dblink";

    /**
     *   方案id
     */
    public static final String PROJECT_ID = "projectid";

    /**
     *   场景
     */
    public static final String SCENE = "scene";

    /**
     *  尚未开始
     */
    public static final String NOT_START = "A";

    /**
     *  检查中
     */
    public static final String CHECK_IN = "B";

    /**
     *  检查未通过
     */
    public static final String CHECK_NO_PASS = "C";

    /**
     *  检查已通过
     */
    public static final String CHECK_PASS = "D";

    /**
     *  忽略检查
     */
    public static final String IGNORE_CHECK = "E";

    /**
     * 迁移中
     */
    public static final String MIGRATING = "E";

    /**
     *   迁移失败
     */
    public static final String MIGRATE_FAIL = "F";

    /**
     *   迁移成功
     */
    public static final String MIGRATE_PASS = "G";

    /**
     *   部分成功
     */
    public static final String MIGRATE_PART_PASS = "H";

    /**
     *   迁移状态
     */
    public static final String MIGRATE_STATUS = "migratestatus";

    /**
     *   错误信息
     */
    public static final String MIGRATE_ERROR = "errormessage";

    /**
     *   迁移日志
     */
    public static final String MIGRATE_LOG = "migratelog";

    /**
     *   检查任务id
     */
    public static final String CHECK_TASKID = "checktaskid";

    /**
     *   执行任务id
     */
    public static final String EXEC_TASKID = "exectaskid";

    /**
     *   方案类型
     */
    public static final String ISC_SCHEME_TYPE = "integrattype";

    /**
     *   开始迁移方案id
     */
    public static final String START_SCHEME = "startscheme";

    /**
     *   迁移执行id
     */
    public static final String ISC_EXCUTIONID = "iscexcutionid";

    /**
     *   迁移对象名称
     */
    public static final String MIGRATE_OBJECT_NAME = "migrateobjectname";

    /**
     *   批量迁移
     */
    public static final String BATCH_MIGRATE = "batchMigrate";

    /**
     *   单表迁移
     */
    public static final String SINGLE_MIGRATE = "singleMigrate";

    /**
     *   迁移方式
     */
    public static final String MIGRATE_METHOD = "migrateMethod";

}
