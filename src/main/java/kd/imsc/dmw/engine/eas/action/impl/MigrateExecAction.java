/*
 * Executes the migration schemes selected for a project, group by group in execution order. doExec
 * loads the requested scheme entries, updates the data source, and groups MigrateIscSchemeConfig
 * objects by their sortnumexec. The groups run in ascending numeric order through
 * IscSchemeGroupDeal. The run stops when the context is terminated or a group returns a D or E
 * status. On an exception, entry statuses are rolled back and the error is rethrown. Otherwise
 * they are rolled back, the project status is recalculated, and progress is completed. Trigger and
 * service-flow records are cached for one run, so each scheme is loaded at most once.
 */
package kd.imsc.dmw.engine.eas.action.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.eas.action.AbstractMigrateAction;
import kd.imsc.dmw.engine.eas.action.impl.migrate.IscSchemeGroupDeal;
import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.param.MigrateRequestParam;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideExcuteHelper;
import kd.imsc.dmw.utils.IscUtils;

public class MigrateExecAction extends AbstractMigrateAction {

    private static final Log log = LogFactory.getLog(MigrateExecAction.class);

    private final MigrateRequestParam param;

    public MigrateExecAction(MigrateContext executeContext, MigrateRequestParam param, ActionProgress progress) {
        setExecuteContext(executeContext);
        setProgress(progress);
        this.param = param;
    }

    /**
     * 执行迁移动作，获取当前实现类的当前执行进度的buf更新执行信息，
     */
    @Override
    public void doExec() {
        try {
            // ------获取待迁移的方案配置；
            Map<String, List<MigrateIscSchemeConfig>> migrateIscSchemeConfs = getMigrateIscSchemeConf();
            // A fixed 10 is reported once the configs are built; each finished group then adds its
            // config count.
            getProgress().updateComplete(10);

            List<String> schemeSortList = new ArrayList<>(migrateIscSchemeConfs.keySet());
            // ------按照排列排序，依次执行理方案
            List<String> sortList = schemeSortList.stream().sorted(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // Keys are numeric strings such as 2, 2.1 and 10; comparing them as BigDecimal
                    // orders them 2, 2.1, 10, where string order would put 10 first. A non-numeric
                    // key throws, which leads to the rollback below.
                    BigDecimal o1Sort = new BigDecimal(o1);
                    BigDecimal o2Sort = new BigDecimal(o2);
                    if (o1Sort.compareTo(o2Sort) > 0) {
                        return 1;
                    }
                    if (o1Sort.compareTo(o2Sort) < 0) {
                        return -1;
                    }
                    return 0;
                }
            }).collect(Collectors.toList());

            for (String sort : sortList) {
                List<MigrateIscSchemeConfig> configGroup = migrateIscSchemeConfs.get(sort);
                // 迁移任务为终止状态，不再执行后续的迁移
                if (getExecuteContext().isTerminate()) {
                    break;
                }
                IscSchemeGroupDeal schemeGroup = new IscSchemeGroupDeal(getExecuteContext(), configGroup, getProgress());
                // 分组迁移数据体集合
                List<String> groupResults = schemeGroup.deal();
                // 分组迁移结果集分析，出现一个失败则分组执行失败
                boolean result = groupResults.stream().anyMatch(MigrateExecAction::hasFail);
                if (result) {
                    break;
                }
                getProgress().addComplete(configGroup.size());
            }
        } catch (Exception e) {
            log.error("执行迁移失败,", e);
            // Entry statuses are restored before rethrowing, so a failed run does not leave this
            // run's entries marked F or A.
            rollbackStatus();
            throw e;
        }
        // 执行完成所有迁移方案，依据当前迁移结果更新状态
        updateProjectStatus();
        // 更新进度为完成
        getProgress().complete();
    }

    /**
     * Resets only the entries of this run whose status is F or A, each to its value in
     * getMigOldStatus; an entry with no recorded value is set to null. It is called both on
     * failure and after a normal run.
     */
    private void rollbackStatus() {
        // 将本次迁移分录中状态为F或A的恢复为原状态
        Set<Long> migrateEntryIds = param.getMigrateEntryIdSet();
        Map<Long, Object> migOldStatus = param.getMigOldStatus();
        DynamicObject project = BusinessDataServiceHelper.loadSingle(getExecuteContext().getProjectId(),
                getExecuteContext().getProjectFormId());
        // 执行迁移方案分录
        DynamicObjectCollection execEntrys = project.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject entry : execEntrys) {
            String entryStatus = entry.getString("migratestatus");
            if (migrateEntryIds.contains(entry.getPkValue()) && ("F".equals(entryStatus) || "A".equals(entryStatus))) {
                Object oldStatus = migOldStatus.get(entry.getPkValue());
                entry.set("migratestatus", oldStatus);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {project});
    }

    /**
     * 根据当前迁移方案的执行信息更新状态信息
     */
    private void updateProjectStatus() {
        // 回退迁移状态由待迁移到源值
        rollbackStatus();
        // 更新状态
        MigrateUserGuideExcuteHelper.updateProjectStatus(getExecuteContext().getProjectId(),
                getExecuteContext().getProjectFormId());
    }

    /**
     * Group results D and E are the ones treated as failed.
     */
    private static boolean hasFail(String status) {
        return "D".equals(status) || "E".equals(status);
    }

    /**
     * Entries are loaded before the data source is updated; the two new maps act as per-run caches
     * for trigger and service-flow records during grouping.
     */
    private Map<String, List<MigrateIscSchemeConfig>> getMigrateIscSchemeConf() {
        // 加载实际需要迁移的执行方案分录
        List<DynamicObject> migrateEntryList = loadNeededSchemeEntrys();
        // 更新数据源
        IscUtils.updateDatasource(param.getMigrateDataLink(), getExecuteContext().getProjectFormId());
        // 按执行顺序号分组构建方案配置
        return getGroupData(migrateEntryList, new HashMap<>(16), new HashMap<>(16));
    }

    private Map<String, List<MigrateIscSchemeConfig>> getGroupData(List<DynamicObject> migrateEntryList,
            Map<Object, DynamicObject> triggers, Map<Object, DynamicObject> flows) {
        // The largest sortnumexec anchors the entries pushed to the end; an empty entry list makes
        // the get below throw NoSuchElementException. The LinkedHashMap keeps first-seen group
        // order, and doExec sorts the keys afterwards.
        Map<String, List<MigrateIscSchemeConfig>> migrateObjConfigList = new LinkedHashMap<>(16);
        // 临时解决，执行排序为0的方案执行顺序排在最后
        Long maxSort = migrateEntryList.stream().map(n -> n.getLong("sortnumexec")).sorted(Comparator.reverseOrder())
                .findFirst().get();
        for (DynamicObject entry : migrateEntryList) {
            MigrateIscSchemeConfig schemeConfig = buildSchemeConfig(entry, triggers, flows, maxSort);
            if (schemeConfig == null) {
                continue;
            }
            // Entries with an equal execution number share one list; for example, two entries
            // numbered 3 form group 3.
            migrateObjConfigList.putIfAbsent(schemeConfig.getSortnumexec(), new ArrayList<>(16));
            List<MigrateIscSchemeConfig> schemeListMap = migrateObjConfigList.get(schemeConfig.getSortnumexec());
            schemeListMap.add(schemeConfig);
        }
        return migrateObjConfigList;
    }

    private MigrateIscSchemeConfig buildSchemeConfig(DynamicObject entry, Map<Object, DynamicObject> triggers,
            Map<Object, DynamicObject> flows, Long maxSort) {
        String schemeType = entry.getString("integrattype");
        String executeType = "1";
        // executetype is read only if the entity defines that property; without it, every entry is
        // handled as type 1.
        if (entry.getDataEntityType().getProperties().get("executetype") != null) {
            executeType = entry.getString("executetype");
        }

        // 方案类型为空，并且执行方式为空，则不处理,执行类型 0：字段迁移分录 1：多方案迁移
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(schemeType)
                && kd.bos.dataentity.utils.StringUtils.isEmpty(executeType)) {
            // A null return tells getGroupData to drop the entry.
            return null;
        }

        long entryId = (Long)entry.getPkValue();
        String migObjName = entry.getString("migrateobjectname");
        String sortNumExec = entry.getString("sortnumexec");
        MigrateIscSchemeConfig config = null;
        DynamicObject dynObj = null;
        // For type 1, the start scheme is fetched from the cache that matches its integration
        // type; other scheme types leave dynObj null. A type-0 entry instead gets maxSort + 1, so
        // a maximum of 5 gives 6.
        if ("1".equals(executeType)) { // 多方案迁移
            long schemeId = (Long)entry.getDynamicObject("startscheme").getPkValue();
            // 数据复制触发器
            if ("isc_data_copy_trigger".equals(schemeType)) {
                dynObj = triggers.get(schemeId);
                if (dynObj == null) {
                    dynObj = BusinessDataServiceHelper.loadSingle(schemeId, "isc_data_copy_trigger");
                    triggers.put(schemeId, dynObj);
                }
            } else if ("isc_service_flow".equals(schemeType)) { // 服务流程
                dynObj = flows.get(schemeId);
                if (dynObj == null) {
                    dynObj = BusinessDataServiceHelper.loadSingle(schemeId, "isc_service_flow");
                    flows.put(schemeId, dynObj);
                }
            }
        } else {
            // 字段迁移分录排在最后执行
            sortNumExec = String.valueOf(maxSort + 1);
        }
        DynamicObject migObj = entry.getDynamicObject("migrateobject");
        boolean entryIsAutoGenerate = false;
        // 迁移执行顺序号 为0，对自动生成的方案再排除判断
        if (migObj == null && "0".equals(sortNumExec)) {
            if ("1".equals(entry.getString("invalidatastatus"))) {
                // 父级迁移对象排序号+0.1 作为执行顺序号
                QFilter qFilter = new QFilter("id", "=", getExecuteContext().getProjectId());
                qFilter.and("treeentryentity.migrateobject", "=", entry.getDynamicObject("parentmigobj").getPkValue());
                // Filters the project by the parent migration object and returns that entry's
                // sortnumexec.
                DynamicObject result = QueryServiceHelper.queryOne(getExecuteContext().getProjectFormId(), "treeentryentity.sortnumexec", qFilter.toArray());
                if (result != null) {
                    String sort = result.getString("treeentryentity.sortnumexec");
                    BigDecimal sortQty = new BigDecimal(sort);
                    sortNumExec = sortQty.add(new BigDecimal("0.1")).toString();
                }
            } else {
                // 自动生成的方案按分录序号排在最后执行
                entryIsAutoGenerate = true;
                sortNumExec = String.valueOf(maxSort + 1 + entry.getInt("seq"));
            }
        }
        // dynObj is still null here for type-0 entries and for scheme types other than the two
        // handled above.
        config = MigrateIscSchemeConfig.build(dynObj, schemeType, entryId, sortNumExec, executeType, entryIsAutoGenerate, migObjName);
        config.setIgnoreExistData(entry.getBoolean("isignoreexistdata"));
        config.setInvalidatastatus(entry.getString("invalidatastatus"));
        config.setSupportOrgMig(entry.getBoolean("supportorgmig"));
        config.setSupportPeriodMig(entry.getBoolean("supportperiodmig"));
        return config;
    }

    /**
     * Keeps the project's tree entries whose ids are in the request's entry id set, in the
     * project's entry order; requested ids not found in the project are ignored.
     */
    private List<DynamicObject> loadNeededSchemeEntrys() {
        // 本次迁移对应的方案分录ID集合
        long projectId = getExecuteContext().getProjectId();
        HashSet<Long> migrateEntryIds = param.getMigrateEntryIdSet();
        List<DynamicObject> migrateEntryList = new ArrayList<>(16);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(projectId, getExecuteContext().getProjectFormId());
        DynamicObjectCollection treeEntryList = dynamicObject.getDynamicObjectCollection("treeentryentity");
        // 执行迁移方案分录和项目对应方案分录的交集
        for (DynamicObject entry : treeEntryList) {
            if (migrateEntryIds.contains(entry.getPkValue())) {
                migrateEntryList.add(entry);
            }
        }
        return migrateEntryList;
    }


}
