/*
 * Static helpers built around the platform's bos_importlog entity: they create a log record, poll
 * it until the import finishes, and read its results. createImportLog saves a record whose
 * importstatus is "0". Its primary key is what wait2ImportEnd, isComplete, parseExcelImportResult
 * and getImportLogResultToUrl look the record up by. wait2ImportEnd polls isComplete until
 * importstatus becomes "1". While it polls, it reads progress through getLatestProgress from the
 * page cache entry "Cached_Import_Logger". The log's data column holds JSON whose "info" object
 * maps each entry to a serialized ImportLogger. parseExcelImportResult sums these into a
 * SubDataInstallResult, and getImportLogResultToUrl scans them for an error file.
 */
package kd.imsc.dmw.engine.multiimport.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallResult;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.utils.FileUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;

/**
 * 系统标准导入日志处理帮助类
 */
public class StdImportLoggerHelper {
    private static final Log logger = LogFactory.getLog(StdImportLoggerHelper.class);

    /**
     * The value is 2 * 60 * 60 * 1000 = 7,200,000 ms, which is two hours. wait2ImportEnd measures
     * it from the last time progress rose, not from the start of the wait.
     */
    private static final long DEFAULT_TIMEOUT_30MIN =  2 * 60 * 60 * 1000L;

    /**
     * 创建导入日志
     *
     * @param name   名称
     * @param formId 导入表单标识
     * @return 日志id
     */
    public static Object createImportLog(String name, String formId) {
        // An empty name returns null without saving anything, so callers must handle a null id.
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_importlog");
        DynamicObject dyn = (DynamicObject) objType.createInstance();
        dyn.set("name", name);
        dyn.set("billstatus", "C");
        // Starting at "0" keeps isComplete false until the import process sets importstatus to
        // "1".
        dyn.set("importstatus", "0");
        dyn.set("createtime", TimeServiceHelper.now());
        dyn.set("importtype", "1");
        if (StringUtils.isNotBlank(formId)) {
            dyn.set("sourceObj_id", formId);
        }
        ICodeRuleService coderule = ServiceFactory.getService(ICodeRuleService.class);
        // The bill number is taken from the code rule for bos_importlog, using the unsaved object,
        // before the save.
        String billno = coderule.getNumber("bos_importlog", dyn, null);
        dyn.set("billno", billno);
        Object[] result = SaveServiceHelper.save(objType, new Object[]{dyn});
        // A save that returns nothing yields null rather than an exception.
        if ((result == null) || (result.length == 0)) {
            return null;
        } else {
            dyn = (DynamicObject) result[0];
            return dyn.getPkValue();
        }
    }

    /**
     * 等待导入日志执行完成
     *
     * @param logId  日志id
     * @param formId 导入表单标识
     * @return 错误消息
     */
    public static String wait2ImportEnd(Object logId, String formId, String pageId) {
        logger.info(logId + " start waiting " + System.currentTimeMillis());
        // A null id returns a localized error text at once instead of waiting, so a non-empty
        // return always means failure.
        if (logId == null) {
            return ResManager.loadKDString("查询导入日志ID异常", "StdImportLoggerHelper_0", "imsc-dmw-platform", new Object[0]);
        }
        String msg = "";
        int sleepSecond = 500;
        long start = System.currentTimeMillis();
        byte interruptedCount = 0;

        int progress = 0;
        int lastProgress;
        try {
            try {
                // Each pass checks completion first, then progress, then timeout, then sleeps. A
                // record that is already complete returns "" without sleeping.
                while (!isComplete(logId)) {
                    lastProgress = getLatestProgress(pageId);
                    // A rise in progress resets the timeout clock. For example, progress going
                    // from 40 to 45 restarts the two-hour window, while an unchanged 45 does not.
                    if (lastProgress > progress) {
                        progress = lastProgress;
                        start = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - start > DEFAULT_TIMEOUT_30MIN) {
                        throw new DmwImptException(ResManager.loadKDString("导入已超时，请稍后去单据的列表界面“查看导入结果”。", "StdImportLoggerHelper_1", "imsc-dmw-platform", new Object[0]), 30001);
                    }
                    try {
                        Thread.sleep(sleepSecond);
                    } catch (InterruptedException e) {
                        // Interrupts are counted but ignored until previousCount exceeds 3. The
                        // first four interrupts (previous values 0 to 3) are swallowed, and the
                        // fifth throws.
                        byte previousCount = interruptedCount;
                        ++interruptedCount;
                        if (previousCount > 3) {
                            logger.info(logId + " InterruptedException " + FileUtils.getExceptionDetailInfo(e));
                            throw new DmwImptException(ResManager.loadKDString("任务执行已被多次中断。", "StdImportLoggerHelper_2", "imsc-dmw-platform", new Object[0]), e, 3001);
                        }
                    }
                    sleepSecond = FileUtils.getDynamicSleepSecond(sleepSecond, 5000);
                }
            } catch (DmwImptException e) {
                msg = ResManager.loadKDString("等待导入任务结束时发生异常。", "StdImportLoggerHelper_3", "imsc-dmw-platform", new Object[0]) + e.getMessage() + logId;
            }
        } catch (Throwable e) {
            throw e;
        }
        logger.info(logId + " end waiting " + System.currentTimeMillis());
        return msg;
    }

    /**
     * 解析日志数据，返回结果
     *
     * @param importLogId 日志ID
     * @param result      执行结果
     */
    public static void parseExcelImportResult(Object importLogId, SubDataInstallResult result) {
        // A missing id, a missing record or empty data each set an error on the result and return
        // before any totals are touched.
        if (importLogId == null) {
            result.setError(ResManager.loadKDString("查询导入日志ID异常", "StdImportLoggerHelper_0", "imsc-dmw-platform", new Object[0]));
            return;
        }
        DynamicObject log = QueryServiceHelperUtils.queryOne("bos_importlog", "id, importstatus, data, total, failed"
                , new QFilter("id", "=", importLogId).toArray());

        if (log == null) {
            result.setError(ResManager.loadKDString("导入日志未成功查询到，请到单据列表界面查看导入结果进行确认，导入日志id：", "StdImportLoggerHelper_4", "imsc-dmw-platform", new Object[0])).append(importLogId.toString());
            return;
        }
        String data = log.getString("data");
        if (StringUtils.isEmpty(data)) {
            result.setError(ResManager.loadKDString("导入日志中数据为空，无法解析，请到单据列表界面查看导入结果进行确认，导入日志id：", "StdImportLoggerHelper_5", "imsc-dmw-platform", new Object[0])).append(importLogId.toString()).append("。");
            return;
        }
        // Each value under "info" is deserialized as one ImportLogger and added into the result.
        JSONObject info = JSON.parseObject(data).getJSONObject("info");
        // Success stays false once any entry has failures or a total of zero. For example, entries
        // (total 10, failed 0) and (total 5, failed 1) give total 15, failed 1 and success false.
        // Totals are added onto whatever the result already holds. An empty info object leaves the
        // result's success flag as it was.
        boolean success = true;
        for (Object value : info.values()) {
            ImportLogger importLogger = (ImportLogger) SerializationUtils.fromJsonString(value.toString(), ImportLogger.class);
            if (importLogger.getFailed() > 0) {
                success = false;
            } else if (importLogger.getTotal() <= 0) {
                success = false;
            }
            result.setTotal(result.getTotal() + importLogger.getTotal());
            result.setFailed(result.getFailed() + importLogger.getFailed());
            result.setSuccess(success);
            result.append(importLogger.toString());
        }
    }

    /**
     * 获取当前日志导入进度
     *
     * @param pageId 页面索引
     * @return 最新进度
     */
    public static Integer getLatestProgress(String pageId) {
        // Every failure path in this method returns 0, so wait2ImportEnd treats it as "no
        // progress" and does not reset its clock.
        IPageCache cache = SessionManager.getCurrent().getPageCache(pageId);
        if (cache == null) {
            return 0;
        }
        String importLog = cache.get("Cached_Import_Logger");
        if (StringUtils.isEmpty(importLog)) {
            return 0;
        }
        // The cached entry is JSON, and only its "progress" key is read.
        JSONObject map = JSON.parseObject(importLog);
        logger.info("");
        Object obj = map.get("progress");
        if (obj == null || "".equals(obj)) {
            return 0;
        }
        try {
            // The value is trimmed before parsing, so " 45 " gives 45, while "45%" falls into the
            // catch and yields 0.
            return Integer.parseInt(String.valueOf(obj).trim());
        } catch (NumberFormatException e) {
            logger.info("ExcelImpl.import.getProgress出现转换问题，无法将获取的progress转换成int：{}", obj);
            return 0;
        }
    }

    /**
     * 判断当前日志是否导入完成：1表示已完成，0表示未完成
     *
     * @param logId 日志ID
     * @return 是否完成
     */
    public static boolean isComplete(Object logId) {
        // An existence check on id plus importstatus "1". An id with no record also reads as not
        // complete.
        return QueryServiceHelper.exists("bos_importlog", (new QFilter("id", "=", logId)).and("importstatus", "=", "1").toArray());
    }

    /**
     * 根据日志id获取错误结果文件地址
     *
     * @param logId 日志id
     * @return 文件地址
     */
    public static String getImportLogResultToUrl(Object logId) throws DmwImptException {
        // A null id gives null, but a missing or deleted record, or empty data, throws with code
        // 404.
        if (logId == null) {
            return null;
        }
        DynamicObject log = QueryServiceHelperUtils.queryOne("bos_importlog", "id, creator, data, isdeleted"
                , new QFilter("id", "=", logId).toArray());
        if (log == null) {
            throw new DmwImptException(ResManager.loadKDString("查询导入日志ID异常", "StdImportLoggerHelper_0", "imsc-dmw-platform", new Object[0]), 404);
        }
        if ("1".equals(log.getString("isdeleted"))) {
            throw new DmwImptException(ResManager.loadKDString("导入日志结果文件被删除。", "StdImportLoggerHelper_6", "imsc-dmw-platform", new Object[0]), 404);
        }
        String dataStr = log.getString("data");
        if (StringUtils.isEmpty(dataStr)) {
            throw new DmwImptException(ResManager.loadKDString("无任何导入结果信息", "StdImportLoggerHelper_7", "imsc-dmw-platform", new Object[0]), 404);
        }
        try {
            JSONObject dataObj = JSON.parseObject(dataStr);
            JSONObject info = dataObj.getJSONObject("info");
            // The creator and the current user ids are compared as strings. A mismatch throws
            // inside the try, so the catch below rewraps it with the same message.
            long userObj = log.getLong("creator");
            long curUserId = UserServiceHelper.getCurrentUserId();
            if (!StringUtils.equals(String.valueOf(userObj), String.valueOf(curUserId))) {
                throw new DmwImptException(ResManager.loadKDString("无权限查看导入日志，该导入任务并非本人创建。", "StdImportLoggerHelper_8", "imsc-dmw-platform", new Object[0]), 404);
            }
            // The first entry in info iteration order with a non-empty error file wins. Null is
            // returned if none has one.
            for (Object value : info.values()) {
                ImportLogger importLogger = (ImportLogger) SerializationUtils.fromJsonString(value.toString(), ImportLogger.class);
                String errFile = importLogger.getErrFile();
                if (StringUtils.isEmpty(errFile)) {
                    continue;
                }
                return errFile;
            }
        } catch (Exception e) {
            // Parse errors and the permission failure are both rethrown as DmwImptException with
            // code 404.
            throw new DmwImptException(e.getMessage(), e, 404);
        }
        return null;
    }
}
