/*
 * Runs as one Callable per check item; the items of a run share one context and are executed
 * concurrently. call first marks the item as checking, then doCheck picks the plug-in,
 * micro-service or service flow to run. toCheckItemLog turns a service's answer into a
 * CheckItemLog. call then writes the final status, the display text and the JSON log through
 * updateProject.
 */
package kd.imsc.dmw.engine.eas.action.impl.checkitem;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.MigrateCheckItemConfig;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.engine.eas.core.plugin.IMigrateCheckItemPlugin;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.utils.StringUtil;

/**
 * Runs one check item: its plug-in (class named in the item's plugin field), else its
 * micro-service (the item's micro JSON), else its service flow (serviceflowid), with the source
 * link and the item's parameters. The result is written to the item's rows of the project: the
 * check entry's status (D passed, C not passed), detail and log, and the parameter entry's status.
 */
public class MigrateCheckItemTask implements Callable<CheckItemLog> {

    /**
     * Logs the exceptions that doCheck throws, before they are turned into a failed result.
     */
    private static final Log log = LogFactory.getLog(MigrateCheckItemTask.class);

    /**
     * The displayed check detail is cut to this many characters; the full text goes to the detail
     * tag column.
     */
    private static final int DETAIL_LENGTH = 255;

    /**
     * The item's configuration: its plug-in, micro-service and flow settings, its variables and
     * the check item object.
     */
    private final MigrateCheckItemConfig config;

    /**
     * Shared with the run's other tasks; it supplies the link id and the project id and form.
     */
    private final MigrateContext context;

    public MigrateCheckItemTask(MigrateCheckItemConfig config, MigrateContext context) {
        this.config = config;
        this.context = context;
    }

    @Override
    public CheckItemLog call() {
        // B: checking.
        updateProject("B", null, null, null);
        // Any exception from doCheck, including the not-configured error, becomes a "B" log, so
        // the item never stays in the checking status.
        CheckItemLog checkItemLog;
        try {
            checkItemLog = doCheck();
        } catch (Exception e) {
            log.error("检查项执行出错：", e);
            checkItemLog = new CheckItemLog();
            checkItemLog.setStatus("B");
            checkItemLog.setValidateInfo(StringUtil.addPeriodIfMissing(ResManager.loadKDString(
                    "检查项执行出错：%s", "MigrateCheckItemTask_3", "imsc-dmw-platform", e.getMessage())));
        }
        // A passing item clears the full detail to an empty string; a failing one keeps its
        // validate info, which may be null.
        String detail = checkItemLog.isSuccess() ? "" : checkItemLog.getValidateInfo();
        // For example, a log with status "B" and info "x" writes C, full detail "x", the log JSON
        // and display "x"; a passing log writes D with the localized pass message.
        updateProject(checkItemLog.isSuccess() ? "D" : "C", detail, JSON.toJSONString(checkItemLog),
                checkItemLog.isSuccess() ? ResManager.loadKDString("检查通过。", "MigrateCheckItemTask_4",
                        "imsc-dmw-platform") : StringUtil.subDataDeal(detail, DETAIL_LENGTH));
        return checkItemLog;
    }

    /**
     * The first configured way wins: a plug-in over a micro-service over a service flow. With none
     * set, a DmwBizException is thrown, which call turns into a failed log.
     */
    private CheckItemLog doCheck() throws ReflectiveOperationException {
        // One parameter object, holding the link id and the item's variables, serves the plug-in
        // path.
        CheckItemPluginParam param = new CheckItemPluginParam(context.getDbLinkId(), config.getVarMap());
        if (StringUtil.isNotEmpty(config.getPlugin())) {
            // The plug-in class needs a no-argument constructor; reflective failures propagate to
            // call.
            IMigrateCheckItemPlugin plugin = (IMigrateCheckItemPlugin) Class.forName(config.getPlugin())
                    .getDeclaredConstructor().newInstance();
            return plugin.doExecute(param);
        }
        if (!config.getMicroMap().isEmpty()) {
            // The micro-service gets the link id, the variable map and the custom parameters as
            // three positional arguments.
            Object result = DispatchServiceHelper.invokeBizService(config.getCloudNumber(), config.getAppNumber(),
                    config.getServiceName(), config.getMethod(),
                    new Object[]{context.getDbLinkId(), config.getVarMap(), config.getCustormParams()});
            return toCheckItemLog(result);
        }
        // A flow id of 0 or less means no flow is configured.
        if (config.getServiceFlowId() > 0) {
            DynamicObject flow = BusinessDataServiceHelper.loadSingle(config.getServiceFlowId(), "isc_service_flow");
            Map<String, Object> flowParams = new LinkedHashMap<>(4);
            flowParams.put("dblinkid", context.getDbLinkId());
            // The flow receives the variables as a JSON string, not as a map.
            flowParams.put("params", JSON.toJSONString(config.getVarMap()));
            return toCheckItemLog(new IscServiceImpl(context.getDbLinkId()).executeFlow(flow.getString("number"),
                    flowParams));
        }
        throw new DmwBizException(ResManager.loadKDString("检查项未配置检查插件、微服务或服务流程。",
                "MigrateCheckItemTask_5", "imsc-dmw-platform"));
    }

    /**
     * A service answers with the log itself (as JSON text or as a map); an answer without a status
     * reports no problem, so the item passes.
     */
    private static CheckItemLog toCheckItemLog(Object result) {
        // A non-string answer is serialized to JSON and parsed back, so a map with "status":"B"
        // becomes a failed log.
        String json = result instanceof String ? (String) result : JSON.toJSONString(result);
        // A null answer skips parsing and gets an empty log, which then passes with status "A".
        CheckItemLog checkItemLog = result == null ? null : JSON.parseObject(json, CheckItemLog.class);
        if (checkItemLog == null) {
            checkItemLog = new CheckItemLog();
        }
        if (checkItemLog.getStatus() == null) {
            checkItemLog.setStatus("A");
        }
        return checkItemLog;
    }

    /**
     * The items of one run check at the same time, so each writes only its own rows, by SQL on
     * their entry ids. A run without a project (id 0) writes nothing.
     *
     * @param status      检查状态
     * @param detailTag   完整的检查详情，为null时只更新状态
     * @param response    检查日志JSON
     * @param detail      显示的检查详情
     */
    private void updateProject(String status, String detailTag, String response, String detail) {
        // A project id of 0 ends the method before any load or SQL.
        if (context.getProjectId() == 0L) {
            return;
        }
        // The project is only loaded to find the entry ids and the table names; the writes go
        // through SQL, not through saving the object.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(context.getProjectId(), context.getProjectFormId());
        DynamicObjectCollection checkEntries = project.getDynamicObjectCollection("checktreeentryentity");
        String checkTable = checkEntries.getDynamicObjectType().getAlias();
        for (DynamicObject checkEntry : checkEntries) {
            if (!isThisItem(checkEntry.getDynamicObject("checkitem"))) {
                continue;
            }
            // Only the first call, which sets "B", passes a null detailTag; it changes the status
            // alone, so the detail columns keep their old values until the result arrives.
            if (detailTag == null) {
                DB.execute(DBRoute.of("imsc"), "update " + checkTable + " set fcheckstatus = ? where fentryid = ?",
                        new Object[]{status, checkEntry.getPkValue()});
            } else {
                DB.execute(DBRoute.of("imsc"), "update " + checkTable + " set fcheckstatus = ?, fcheckdetail = ?,"
                        + " fcheckdetail_tag = ?, fcheckresultresponse_tag = ? where fentryid = ?",
                        new Object[]{status, detail, detailTag, response, checkEntry.getPkValue()});
            }
        }
        // Parameter entries take only the status, never the detail or the log.
        DynamicObjectCollection paramEntries = project.getDynamicObjectCollection("checkparamentry");
        String paramTable = paramEntries.getDynamicObjectType().getAlias();
        for (DynamicObject paramEntry : paramEntries) {
            if (isThisItem(paramEntry.getDynamicObject("checkitemvar"))) {
                DB.execute(DBRoute.of("imsc"), "update " + paramTable + " set fcheckstatusvar = ? where fentryid = ?",
                        new Object[]{status, paramEntry.getPkValue()});
            }
        }
    }

    private boolean isThisItem(DynamicObject checkItem) {
        // An entry with no check item never matches.
        return checkItem != null && config.getObjId().equals(checkItem.getPkValue());
    }
}
