/*
 * Starts a data copy scheme through the dispatched ISCDataCopyService, waits for it to finish and
 * writes a status code back through the inherited updateExcutionStatus. doExcute runs
 * DataCopyTrigDeal. It honours a termination request, patches the linked isc_data_copy record for
 * scheme ids in the two static sets, builds the parameter map from the config's params entries,
 * calls execute, resolves the returned execution number to instanceId and polls in wait2End. The
 * inherited instanceId field is read by polling, by cancellation in checkTerminate and by the log
 * lookup in getDataExecLog, so setInstanceId must run before any of them. Codes written are "B"
 * when started, "C" for success, "E" for partial success and "D" for failure or termination.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.helper.MigrateActionHelper;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.utils.BusinessDataServiceHelperUtils;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.OperationUtils;
import kd.imsc.dmw.utils.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class IscDataCopyTrigger extends AbstractIscScheme {

    private static final Log logger = LogFactory.getLog(IscDataCopyTrigger.class);

    /**
     * Scheme ids for which updateOrgScheme runs and saveIscData is called with containEntry false,
     * even when no root number was read.
     */
    private static final Set<Long> longNumberSet = new HashSet<>(8);
    /**
     * Scheme ids for which saveIscData is called with containEntry true, but only when a non-empty
     * root number was read.
     */
    private static final Set<Long> longNumberAndParamSet = new HashSet<>(8);

    /**
     * Reads FNUMBER of one fixed row; updateOrgScheme looks the value up under the lower-case key
     * fnumber.
     */
    private final static String SQL = "select FNUMBER  from T_ORG_BaseUnit where FID='00000000-0000-0000-0000-000000000000CCE7AED4'";

    static {
        longNumberSet.add(706254949922665472L);
        longNumberSet.add(704108750763485184L);
        longNumberSet.add(703519758435391488L);
        longNumberSet.add(704089554809808896L);
        longNumberSet.add(1747742542549764096L);
        longNumberSet.add(742521665497630720L);
        longNumberSet.add(706287147639900160L);
        longNumberSet.add(2042203691401874432L);

        longNumberAndParamSet.add(696114746415474688L);
        longNumberAndParamSet.add(925826506456849408L);
        longNumberAndParamSet.add(696114270336804864L);
        longNumberAndParamSet.add(696101819897710592L);

    }

    // 执行状态
    static class IscDataCopyStatus {
        /**
         * Codes from getExecutionStateById. wait2End maps F and X to "D", P to "E" and S to "C". C
         * keeps polling until the 5-minute limit, and R or any other value keeps polling.
         */
        public static final String CREATED = "C";           // 创建
        public static final String RUNING = "R";            // 执行中
        public static final String SUCCESS = "S";           // 完成-成功
        public static final String FAILED = "F";            // 终止-失败
        public static final String CANCELED = "X";          // 终止-取消
        public static final String PART_SUCCESS = "P";      // 完成-部分失败
    }

    protected IscDataCopyTrigger(String executeType, String schemeType, MigrateIscSchemeConfig config, MigrateContext context) {
        super(executeType, schemeType, config, context);
    }

    /**
     * Any exception from DataCopyTrigDeal, including the DmwBizException from repeated interrupts
     * in wait2End, is logged and recorded as "D" with its message, because the assignment of
     * resultStatus never completed.
     */
    @Override
    public String doExcute() {
        logger.info("调用集成方案IscDataCopyTrigger");
        String resultStatus = "D";
        try {
            resultStatus = DataCopyTrigDeal();
        } catch (Exception e) {
            logger.error("调用集成方案失败:", e);
            updateExcutionStatus(resultStatus, e.getMessage());
        }

        return resultStatus;
    }

    private String DataCopyTrigDeal() {
        // A termination requested before launch ends the run as "D" without calling the service.
        if (checkTerminate()) {
            logger.info("checkTerm end");
            updateExcutionStatus("D", ResManager.loadKDString("已终止", "IscFlowCaller_0", "imsc-dmw-platform", new Object[0]));

            return "D";
        }
        long schemeId = config.getSchemeId();
        // Only listed schemes get their data copy definition patched before launch.
        if (longNumberAndParamSet.contains(schemeId) || longNumberSet.contains(schemeId)) {
            updateOrgScheme();
        }

        // 重新组装请求参数
        Map<String, Object> schemeParam = new HashMap<>(8);
        Long objId = config.getObjId();
        DynamicObjectCollection params = config.getObj().getDynamicObjectCollection("params_entryentity");
        // Each entry is first stored as its string value, and the branches below may overwrite it;
        // with duplicate names the last entry wins.
        for (DynamicObject param : params) {
            String name = param.getString("params_name");
            String value = param.getString("params_value");

            schemeParam.put(name, value);

            // For this object id, saveIdMapping is forced to the string "true" whatever was
            // configured.
            if (objId.equals(1544281110320896000L) && name != null && name.equals("saveIdMapping")) {
                schemeParam.put(name, "true");
                continue;
            }

            // The configured string is replaced by Integer 1 or 0 taken from the config flag.
            if ("isIgnoreExistData".equals(name)) {
                // 忽略已执行成功的
                schemeParam.put(name, config.isIgnoreExistData() ? 1 : 0);
                continue;
            }

            // ismigfreezeddata is set to Integer 1 whatever its configured value.
            if ("ismigfreezeddata".equals(name)) {
                schemeParam.put(name, 1);
            }
        }

        // 入参设置上下文
        MigrateActionHelper.setMigrateParam(this.context, this.config, schemeParam);

        // "B" is written before the call, so the run shows as started. If the invocation throws,
        // doExcute later overwrites it with "D".
        updateExcutionStatus("B", "");
        String resultStatus = "D";
        // Arguments are the scheme number, the parameter map and null. The reply is read for
        // success, execution_number and msg.
        Map<String, Object> invokeResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "execute",
                new Object[]{config.getSchemeNumber(), schemeParam, null});

        Boolean success = null;
        if (invokeResult != null) {
            success = (Boolean) invokeResult.get("success");
        }

        // A null reply or a missing success flag is treated as a failed call, and the whole reply
        // map is formatted into the message.
        if (success != null) {
            if (success) {
                String executionNumber = (String) invokeResult.get("execution_number");
                // instanceId must be set here, before updateExcutionId, wait2End and
                // getDataExecLog read it.
                setInstanceId(executionNumber);

                // 设置执行单据
                updateExcutionId();

                // 等待执行完成
                Tuple<String, String> result = wait2End();
                resultStatus = result.item1;
                // For "D" and "E" the most recent failed log messages of the execution are
                // appended to the wait result.
                String realMsg = getDataExecLog(resultStatus, result.item2);
                updateExcutionStatus(resultStatus, realMsg);
            } else {
                // The service refused to launch, so the status stays "D" with the returned msg.
                String msg = (String)invokeResult.get("msg");
                updateExcutionStatus(resultStatus, msg);
            }
        } else {
            updateExcutionStatus(resultStatus, StringUtil.addPeriodIfMissing(String.format(ResManager.loadKDString("集成云启动方案微服务调用失败：%s", "IscDataCopyTriggerCaller_0",
                    "imsc-dmw-platform", new Object[0]), invokeResult)));
        }
        return resultStatus;
    }

    /**
     * Reads the root number through an IscServiceImpl bound to the context's db link, capped at
     * 1000 rows, and uses only the first row. If no row comes back, rootNumber stays "". It then
     * loads the record referenced by the config's data_copy field and passes it to saveIscData
     * with a flag that depends on which set holds the scheme id. A missing reference ends the
     * method with nothing saved.
     */
    private void updateOrgScheme(){
        String rootNumber = "";
        Long dbLinkId = context.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);
        Object iscDataResult = service.executeQuerySql(SQL, 1000L);
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) iscDataResult;
        if (CollectionUtils.isNotEmpty(resultList)) {
            Map<String, Object> firstMap = resultList.get(0);
            rootNumber = (String)firstMap.get("fnumber");
        }
        DynamicObject dataCopy = this.config.getObj().getDynamicObject("data_copy");
        if (dataCopy == null) {
            return;
        }
        DynamicObject iscDataCopy = BusinessDataServiceHelperUtils.loadSingle(dataCopy.getPkValue(), "isc_data_copy");
        if (longNumberAndParamSet.contains(config.getSchemeId())) {
            if (StringUtil.isNotEmpty(rootNumber)) {
                saveIscData(iscDataCopy, rootNumber, true);
            }
        }
        if (longNumberSet.contains(config.getSchemeId())) {
            saveIscData(iscDataCopy, rootNumber, false);
        }
    }

    /**
     * For "D" or "E", appends up to 5 messages of failed (state F) logs for the current execution,
     * newest first, each followed by a newline, and then a fixed error sentence. Any other status
     * returns msg unchanged, with null turned into "".
     */
    private String getDataExecLog(String resultStatus, String msg) {
        msg = msg == null ? "" : msg;
        StringBuilder msgBuilder = new StringBuilder(msg);
        if ("D".equals(resultStatus) || "E".equals(resultStatus)) {
            QFilter filter = new QFilter("data_copy_execution", "=", this.instanceId);
            filter.and("state", "=", "F");
            DynamicObjectCollection iscLogObjs = QueryServiceHelper.query("isc_data_copy_exec_log", "message", filter.toArray(), "created_time desc", 5);
            for (DynamicObject iscLogObj : iscLogObjs) {
                msgBuilder.append(iscLogObj.getString("message")).append('\n');
            }
            msgBuilder.append(ResManager.loadKDString("执行集成资源错误。", "IscDataCopyTriggerCaller_3", "imsc-dmw-platform", new Object[0]));
        }
        return msgBuilder.toString();
    }

    /**
     * Maps the execution number returned by execute to the primary key of its
     * isc_data_copy_execution row; the first key found is used.
     */
    private void setInstanceId(String executionNumber){
        QFilter[] qFilters = new QFilter[]{new QFilter("number", "=", executionNumber)};
        List<Object> executionIds = QueryServiceHelper.queryPrimaryKeys("isc_data_copy_execution", qFilters, null, -1);
        this.instanceId = (Long)executionIds.get(0);
    }

    /**
     * Polls the execution state until it reaches a terminal code, a timeout or a termination, and
     * returns the result code with a message.
     */
    @Override
    public Tuple<String, String> wait2End() {
        //等待时间
        int sleepSecond = 500;
        // Start time for the limit on the created state only; an execution in state R is not
        // time-limited here.
        long startTime = System.currentTimeMillis();
        // 当前被中断次数
        byte interruptedCount = 0;

        // Each pass checks termination first, which also requests cancellation of the remote
        // execution.
        while (!checkTerminate()) {
            Map<String, Object> execution = null;
            try {
                // A failed state call ends the wait as "D" with the exception message.
                execution = doCallIscService();
            } catch (Exception e) {
                logger.error("调用集成云请求失败:", e);
                return new Tuple<>("D", e.getMessage());
            }

            String state = (String) execution.get("state");
            if (IscDataCopyStatus.CREATED.equals(state)) {
                // 5 * 60 * 1000 = 300000 ms spent in state C gives up with "D" and a message
                // naming instanceId.
                if (System.currentTimeMillis() - startTime > 5 * 60 * 1000) {
                    // 创建状态的任务长时间得不到执行，返回失败及用户友好的提示
                    String message = String.format(ResManager.loadKDString("%s任务长时间等待后仍处于创建状态而未开始执行，请联系管理员检查调度服务是否正常运转",
                            "IscDataCopyTriggerCaller_1", "imsc-dmw-platform", new Object[0]), this.instanceId);
                    return new Tuple<>("D", message);
                }
            } else if (IscDataCopyStatus.CANCELED.equals(state) || IscDataCopyStatus.FAILED.equals(state)) {
                String errorMsg = (String) execution.get("remark");
                return new Tuple<>("D", errorMsg);
            } else if (IscDataCopyStatus.PART_SUCCESS.equals(state)) {
                return new Tuple<>("E", "");
            } else if (IscDataCopyStatus.SUCCESS.equals(state)) {
                // 成功
                return new Tuple<>("C", "");
            }

            try {
                Thread.sleep(sleepSecond);
            } catch (InterruptedException e) {
                logger.error("任务终止InterruptedException", e);

                // The check reads the count before incrementing. Interrupts one to four pass with
                // counts 0 to 3, and the fifth sees 4 > 3 and throws.
                if (interruptedCount++ > 3) {
                    String message = ResManager.loadKDString("%1$s任务已经被多次中断，无法继续执行，请稍后重试 %2$s",
                            "IscDataCopyTriggerCaller_2", "imsc-dmw-platform", new Object[0]);
                    throw new DmwBizException(StringUtil.addPeriodIfMissing(String.format(message, instanceId, e.getMessage())));
                }
            }

            // The next interval is derived by the inherited getDynamicSleepSecond from the current
            // one, starting at 500 ms, with 5000 ms as the second argument.
            sleepSecond = getDynamicSleepSecond(sleepSecond, 5 * 1000);
        }

        // Reached only when checkTerminate reports termination.
        return new Tuple<>("D", ResManager.loadKDString("已终止", "IscFlowCaller_0", "imsc-dmw-platform", new Object[0]));
    }

    /**
     * Returns the execution's state map, from which wait2End reads state and remark.
     */
    private Map<String, Object> doCallIscService() {
        Map<String, Object> execution = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "getExecutionStateById",
                new Object[]{this.instanceId});
        return execution;
    }

    /**
     * When the context requests termination and an execution exists (instanceId non-zero), asks
     * the service to cancel it. A failed cancel is only logged, and true is still returned.
     */
    @Override
    public boolean checkTerminate() {
        boolean isTerminate = context.isTerminate();
        if (isTerminate && instanceId != 0) {
            Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("isc", "iscb",
                    "ISCDataCopyService", "cancelExecution", new Object[]{instanceId});
            boolean success = (boolean)result.get("success");
            if (!success) {
                String msg = (String)result.get("message");
                logger.warn(String.format("启动方案已在执行，执行结果id：%1$s，终止失败, 原因：%2$s", instanceId, msg));
            }
        }
        return isTerminate;
    }

    /**
     * Replaces the placeholder IMSC_DMW_PRESET_NUMBER with rootNumber. With containEntry and a
     * root criterion matching number=IMSC_DMW_PRESET_NUMBER case-insensitively, it sets
     * parent_field to parent, clears default_root_parent and sets the criterion, so rootNumber
     * "X01" gives "number=X01". Filter entries on flongnumber or longnumber holding the
     * placeholder are replaced whatever containEntry is.
     */
    public void saveIscData(DynamicObject iscDataCopy, String rootNumber, boolean containEntry){
        String numberStandard = iscDataCopy.getString("root_node_creteria");
        boolean isSaved = false;
        if (containEntry && "number=IMSC_DMW_PRESET_NUMBER".equalsIgnoreCase(numberStandard)) {
            iscDataCopy.set("parent_field", "parent");
            iscDataCopy.set("default_root_parent", "");
            iscDataCopy.set("root_node_creteria", "number=" + rootNumber);
            isSaved = true;
        }
        DynamicObjectCollection filterEntries = iscDataCopy.getDynamicObjectCollection("filter_entries");
        for (DynamicObject filterEntry : filterEntries) {
            String filterColumn = filterEntry.getString("filter_column");
            if ("flongnumber".equalsIgnoreCase(filterColumn) || "longnumber".equalsIgnoreCase(filterColumn)) {
                String filterValue = filterEntry.getString("filter_value_fixed");
                if ("IMSC_DMW_PRESET_NUMBER".equalsIgnoreCase(filterValue)) {
                    filterEntry.set("filter_value_fixed", rootNumber);
                    isSaved = true;
                }
            }
        }
        // The record is saved only if a field changed, and a failed save raises DmwBizException
        // with the error detail.
        if (isSaved) {
            OperationResult operationResult = OperationUtils.OperateSingleDynamic("save", "isc_data_copy", iscDataCopy);
            if (!operationResult.isSuccess()) {
                throw new DmwBizException("saveIscData save error :" + CommonUtils.getErrDetail(operationResult));
            }
        }
    }

}
