/*
 * Base class for callers that run one integration scheme for a single migration entry. Subclasses
 * supply the execution, waiting and termination logic through the abstract methods. The shared
 * helpers write status, log and execution instance id into the project's entry row in the imsc
 * database, keyed by config's entry id. getAllEASBosTypes resolves the checked entries' EAS object
 * ids into integration metadata numbers. instanceId is read by updateExcutionId and is never
 * assigned in this class.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideProjectHelper;
import kd.imsc.dmw.utils.DbUtil;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.dmw.utils.StringUtil;

public abstract class AbstractIscScheme {
    private static final Log logger = LogFactory.getLog(AbstractIscScheme.class);
    protected String schemeType;

    protected MigrateIscSchemeConfig config;

    protected MigrateContext context;

    /**
     * Stays 0 unless a subclass assigns it, and updateExcutionId writes whatever value it holds.
     */
    protected long instanceId;

    protected String executeType;

    protected AbstractIscScheme(String executeType, String schemeType, MigrateIscSchemeConfig config, MigrateContext context) {
        this.executeType = executeType;
        this.schemeType = schemeType;
        this.config = config;
        this.context = context;
    }

    abstract String doExcute();

    public abstract Tuple<String, String> wait2End();

    public abstract boolean checkTerminate();

    /**
     * 更新current迁移方案的执行状态
     *
     * @param status 状态名称
     * @param msg    日志内容
     */
    public void updateExcutionStatus(String status, String msg) {
        // A null message is replaced with an empty string so that contains and length below do not
        // fail.
        if (msg == null) {
            msg = "";
        }

        logger.info("集成数据管理-updateExcutionStatus更新迁移项目状态：" + status + "，更新迁移项目日志：" + msg);

        // The table depends on the project's form id, so the same statement serves different
        // project entry tables.
        String projectEntryTableName = MigrateUserGuideProjectHelper.getMigObjectTableNameByProjectFormId(context.getProjectFormId());

        String sql = "update " + projectEntryTableName + " set fmigratestatus = ?, fmigratelog = ? where fentryid = ?";
        String permission = ResManager.loadKDString( "许可", "MigrateCheckItemTask_1", "imsc-dmw-platform", new Object[0]);
        // When the message contains the localized word for license, localized guidance text is
        // prepended on its own line. Because the prefix comes first, the 255-character cut below
        // keeps the guidance and may drop the end of the original message.
        if(msg.contains(permission)){
            msg = ResManager.loadKDString( "当前集成资源可能没有许可或未更新许可白名单，请先在“集成服务云>集成管理>监控统计>许可管理>资源许可明细>查看资源授权”点击云更新按钮在线更新白名单后重试。操作详情请查看：https://help.example/link/s/Ab12Cd。", "MigrateCheckItemTask_2", "imsc-dmw-platform", new Object[0]) + '\n' + msg;
        }
        // The log is cut to its first 255 characters before it is written, and only the row
        // matching this config's entry id is updated.
        DbUtil.execute(DBRoute.of("imsc"), sql, new Object[]{new SqlParameter(":fmigratestatus", Types.VARCHAR, status),
                new SqlParameter(":fmigratelog", Types.VARCHAR, msg.length() > 255 ? msg.substring(0, 255) : msg),
                new SqlParameter(":fentryid", Types.BIGINT, this.config.getEntryId())
        });
    }

    /**
     * 更新current迁移方案的流程实例id
     */
    public void updateExcutionId() {
        String projectEntryTableName = MigrateUserGuideProjectHelper.getMigObjectTableNameByProjectFormId(context.getProjectFormId());
        String sql = "update " + projectEntryTableName + " set fiscexcutionid = ? where fentryid = ?";
        // The id is stored as decimal text in a VARCHAR column, for example "0" when no instance
        // was set.
        DbUtil.execute(DBRoute.of("imsc"), sql, new Object[]{new SqlParameter(":fiscexcutionid", Types.VARCHAR, String.valueOf(this.instanceId)),
                new SqlParameter(":fentryid", Types.BIGINT, this.config.getEntryId())
        });
    }

    /**
     * Same growth as the group runner: 130% per call with integer division, capped once maxSecond
     * is reached.
     */
    public int getDynamicSleepSecond(int beginSecond, int maxSecond) {
        if (beginSecond >= maxSecond) {
            return maxSecond;
        } else {
            return beginSecond * 13 / 10;
        }
    }

    /**
     * 返回当前模板范围后续要用到的iscbostype
     */
    public Set<String> getAllEASBosTypes() {
        // 查询所有的勾选的easbostypes
        long projectId = this.context.getProjectId();
        // Only the listed entry fields are loaded, which is enough to check the flags and follow
        // migrateobject.
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, this.context.getProjectFormId(), "treeentryentity.id,treeentryentity.migrateobject,treeentryentity.migbotp,treeentryentity.migdap,treeentryentity.migrecord");
        DynamicObjectCollection entryList = projectObj.getDynamicObjectCollection("treeentryentity");
        List<Object> migEASObjs = new ArrayList<>(16);

        for (DynamicObject entry : entryList) {
            boolean botp = entry.getBoolean("migbotp");
            boolean dap = entry.getBoolean("migdap");
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            // An entry counts only if it has a migration object and at least one of migbotp or
            // migdap is checked.
            if (migObj != null && (botp||dap)) {
                String easObjectId = migObj.getString("easobjectid");
                if(StringUtil.isEmpty(easObjectId)){
                    continue;
                }
                // easobjectid holds semicolon-separated ids. For example, "101;;202" yields 101
                // and 202, and empty pieces are skipped. A non-numeric piece makes Long.valueOf
                // throw.
                String[] easIdList = easObjectId.split(";");
                for(String easId: easIdList){
                    if(StringUtil.isNotEmpty(easId)){
                        migEASObjs.add(Long.valueOf(easId));
                    }
                }
            }
        }

        Set<String> bostypes = getIscObjNumber(migEASObjs);
        // The fixed bostype is added only when the lookup found at least one number. An empty set
        // is returned unchanged.
        if(CollectionUtils.isNotEmpty(bostypes)) {
            //非空时固定追加该bostype
            bostypes.add("2652E01E");
        }

        return bostypes;
    }


    /**
     * 获取当前执行的迁移对象number
     */
    public String getMigNumber() {
        long entryId = this.config.getEntryId();

        QFilter qFilter = new QFilter("treeentryentity.id", "=", entryId);
        // Looks up the parent migration object's number for the entry whose id equals this
        // config's entry id.
        DynamicObject query = QueryServiceHelper.queryOne(this.context.getProjectFormId(), "treeentryentity.parentmigobj.number", qFilter.toArray());
        return query.getString("treeentryentity.parentmigobj.number");
    }

    public String getExecuteType() {
        return this.executeType;
    }

    /**
     * 查询集成元数据的编码
     */
    private Set<String> getIscObjNumber(List<Object> migEASObjs) {
        // Matches metadata records whose id is among the collected EAS ids and returns their
        // numbers.
        QFilter iscObjs = new QFilter("id", "in", migEASObjs);
        DynamicObjectCollection loads = QueryServiceHelperUtils.query("isc_metadata_schema", "id,number", iscObjs.toArray());

        // Using a set merges duplicate numbers when several ids share a number.
        Set<String> numbers = new HashSet<>(16);
        for (DynamicObject scheme : loads) {
            numbers.add(scheme.getString("number"));
        }

        return numbers;
    }
}
