/*
 * Runs the requested check items in parallel and, when they belong to a migration project, writes
 * an overall project status. doExec takes a BizLocker on the requested item ids and then calls
 * doCheck. doCheck builds one MigrateCheckItemConfig per id and submits a MigrateCheckItemTask for
 * each to a shared pool. It polls until every future is done, reporting the done count to
 * progress, and then combines the CheckItemLog results. With project id 0 only the checks run;
 * otherwise the result and the project's check entries decide projectstatus D or C.
 */
package kd.imsc.dmw.engine.eas.action.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imsc.dmw.engine.eas.action.AbstractMigrateAction;
import kd.imsc.dmw.engine.eas.action.impl.checkitem.MigrateCheckItemTask;
import kd.imsc.dmw.engine.eas.core.config.MigrateCheckItemConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemRequestParam;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;
import kd.imsc.dmw.helper.lock.BizLocker;
import kd.imsc.dmw.utils.StringUtils;

public class MigrateCheckItemAction extends AbstractMigrateAction {

    /**
     * Static pool shared by every instance, so tasks from all check runs go through the same
     * threads.
     */
    private static final ThreadPool POOL = ThreadPools.newCachedThreadPool("CheckItemAsyncValidator", 8, 16);
    private CheckItemRequestParam requestParam;

    public MigrateCheckItemAction(MigrateContext executeContext, CheckItemRequestParam requestParam,
            ActionProgress progress) {
        super.setExecuteContext(executeContext);
        super.setProgress(progress);
        this.requestParam = requestParam;
        getCheckConfMap();
    }

    /**
     * 执行迁移动作，获取当前实现类的当前执行进度的buf更新执行信息，
     */
    @Override
    public void doExec() {

        // The lock covers the whole check and is keyed on the requested item ids and the
        // check-item form id; try-with-resources releases it even if doCheck throws.
        try (BizLocker bizLocker =
                BizLocker.create().doLock(requestParam.getMigrateCheckItem(), getExecuteContext().getCheckitemFormId())) {
            doCheck();
        }
    }

    private void doCheck() {
        // 组装校验项信息
        List<MigrateCheckItemConfig> checkItemConfigMap = getCheckConfMap();
        // 校验结果集合
        List<Future<CheckItemLog>> futures = new ArrayList<>(16);
        // All tasks are submitted before any is awaited, so the checks can run at the same time;
        // futures keeps submission order.
        for (MigrateCheckItemConfig checkItemConfig : checkItemConfigMap) {
            MigrateCheckItemTask task = new MigrateCheckItemTask(checkItemConfig, getExecuteContext());
            // 后续校验执行结果情况
            Future<CheckItemLog> checkResult = POOL.submit(task);
            futures.add(checkResult);
        }

        // 轮询futures的完成情况，直到全部完成
        int complete = 0;
        // Loops without sleeping until every future is done, and updates progress only when the
        // done count rises: for example, 0 then 3 of 5 then 5 of 5 gives updates of 3 and 5. With
        // no configs the loop is skipped.
        while (complete != futures.size()) {
            // 计算futures中全部完成的数量
            int endCount = Math.toIntExact(futures.stream().filter(Future::isDone).count());
            if (endCount > complete) {
                complete = endCount;
                // 校验结果更新
                getProgress().updateComplete(complete);
            }
        }
        // 校验结果回写状态汇总
        boolean isAllSuccess = futures.stream().allMatch(f -> {
            // A future whose get throws is logged and counted as successful, so only a returned
            // log with isSuccess false makes isAllSuccess false.
            try {
                return f.get().isSuccess();
            } catch (Exception e) {
                log.error("执行出错：", e);
                return true;
            }
        });
        // 仅校验接口
        if (getExecuteContext().getProjectId() == 0L) {
            // Project id 0 means a checks-only call, so no project is loaded and no status is
            // written.
            getProgress().complete();
            return;
        }
        DynamicObject project = BusinessDataServiceHelper.loadSingle(getExecuteContext().getProjectId(),
                getExecuteContext().getProjectFormId());
        DynamicObjectCollection checkEntryList = project.getDynamicObjectCollection("checktreeentryentity");
        boolean isAll = true;
        // isAll stays true only if every check entry has checkstatus D or E; an empty entry list
        // leaves it true.
        for (DynamicObject checkEntry : checkEntryList) {
            String status = checkEntry.getString("checkstatus");
            if (!"D".equals(status) && !"E".equals(status)) {
                isAll = false;
                break;
            }
        }
        if (project != null) {
            // If all results succeed and every entry is D or E, the project becomes D; any failed
            // result or any other entry status gives C.
            if (isAllSuccess && isAll) {
                project.set("projectstatus", "D");
            } else {
                project.set("projectstatus", "C");
            }
            SaveServiceHelper.save(new DynamicObject[] {project});
        }
        getProgress().complete();
    }

    /**
     * Builds configs in request order and drops ids for which build returns null. With a project,
     * each config gets the variables parsed for its check item, or null when the project has no
     * parameter row for that item.
     */
    private List<MigrateCheckItemConfig> getCheckConfMap() {
        List<MigrateCheckItemConfig> checkItemConfigMap = new ArrayList<>(16);
        // 初始化校验项配置信息，构建所有的校验项
        List<Long> migrateCheckItem = requestParam.getMigrateCheckItem();
        Map<Long, Map<String, Object>> migProjectParams = getMigProjectParams();
        for (Long checkItemId : migrateCheckItem) {
            MigrateCheckItemConfig build = MigrateCheckItemConfig.build(checkItemId, getExecuteContext().getCheckitemFormId());
            if (build == null) {
                continue;
            }
            if (getExecuteContext().getProjectId() != 0) {
                Map<String, Object> checkParam = migProjectParams.get(checkItemId);
                build.setVarMap(checkParam);
            }
            checkItemConfigMap.add(build);
        }
        return checkItemConfigMap;
    }

    /**
     * Parses each checkparamentry row's autoparam_tag JSON into a map keyed by the row's check
     * item id. Empty values and the autoFieldMessage key are skipped. Other values are split on
     * commas into lists, for example "a,b" becomes [a, b]. Keys containing imscdmw_ lose their
     * first eight characters, so imscdmw_org becomes org.
     */
    private Map<Long, Map<String, Object>> getMigProjectParams() {
        Map<Long, Map<String, Object>> checkParamMap = new HashMap<Long, Map<String, Object>>(16);
        // 迁移项目参数map
        if (getExecuteContext().getProjectId() != 0L) {
            DynamicObject project = BusinessDataServiceHelper.loadSingle(getExecuteContext().getProjectId(),
                    getExecuteContext().getProjectFormId());
            DynamicObjectCollection checkParams = project.getDynamicObjectCollection("checkparamentry");
            for (DynamicObject checkParam : checkParams) {
                DynamicObject checkItem = checkParam.getDynamicObject("checkitemvar");
                Map<String, Object> checkParamData = new HashMap<String, Object>(16);
                String checkParamTag = checkParam.getString("autoparam_tag");
                Map<String, Object> autoParamMaps = JSONObject.parseObject(checkParamTag, Map.class);
                for (Map.Entry<String, Object> paramEntry : autoParamMaps.entrySet()) {
                    if ("autoFieldMessage".equals(paramEntry.getKey())) {
                        continue;
                    }
                    String key = paramEntry.getKey();
                    // The cast expects every JSON value to be a string; any other type throws
                    // ClassCastException.
                    String value = (String)paramEntry.getValue();
                    if (StringUtils.isNotEmpty(value)) {
                        String[] values = value.split(",");
                        List<String> valueList = new ArrayList<String>(Arrays.asList(values));
                        if (key.contains("imscdmw_")) {
                            String substring = key.substring("imscdmw_".length());
                            checkParamData.put(substring, valueList);
                        } else {
                            checkParamData.put(paramEntry.getKey(), valueList);
                        }
                    }
                }
                // A later row for the same check item replaces the map of an earlier one.
                checkParamMap.put((Long)checkItem.getPkValue(), checkParamData);
            }
        }
        return checkParamMap;
    }

}
