/*
 * Pulls rows over a database link through EasQueryHelper and saves them into a target table,
 * reporting progress and a result map through the scheduler's task DAO. All inputs come from
 * customParams, and the two field-name lists arrive as JSON string arrays. Progress goes to 20
 * before the query and 50 after it. It ends at 50 or 100, or is reset to 0 with the exception
 * message when the query throws.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.ExecutorService;
import kd.imsc.dmw.helper.eas.EasQueryHelper;

public class EasObtainDataTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(EasObtainDataTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> customParams) throws KDException {
        // 调度框架传参
        String sql = (String) customParams.get("sql");
        String countSql = (String) customParams.get("countsql");
        Long dbLinkId = (Long) customParams.get("dbLinkId");
        String tableName = (String) customParams.get("eastablename");
        String xhFieldsStr = (String) customParams.get("xhFields");
        String easFieldsStr = (String) customParams.get("easFields");
        // Each list is a JSON array of names, for example ["a","b"]. Both decoded arrays go
        // unchanged to saveXhData.
        String[] xhFields = JSON.parseObject(xhFieldsStr,String[].class);
        String[] easFields = JSON.parseObject(easFieldsStr,String[].class);

        DataSet resultList;
        Map<String, String> errMap ;
        Map<String, Object> map = new HashMap<>(8);
        int percent = 0;
        String msg;

        // 更新执行进度
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, 20);

        try {
            // 从EAS取数
            if (countSql != null) {
                resultList = EasQueryHelper.queryEasData(dbLinkId, sql, countSql, null);
            } else {
                resultList = EasQueryHelper.queryEasData(dbLinkId, sql, null);
            }
        } catch (Exception e) {
            // A failed query stores the exception message with percent 0 and returns, so nothing
            // is saved.
            map.put("errmsg", e.getMessage());
            map.put("percent", percent);
            // 更新执行进度
            ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, 0);
            ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(taskId, map);
            return;
        }

        // 更新执行进度
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, 50);

        // 保存取数结果
        errMap = EasQueryHelper.saveXhData(tableName, resultList, xhFields, easFields);
        msg = errMap.get("errmsg");
        // An "IsInterrupted" value of "yes" from the save step leaves percent at 50. Any other
        // value, including a missing one, reports 100.
        percent = "yes".equals(errMap.get("IsInterrupted")) ? 50 : 100;
        map.put("errmsg", msg);
        map.put("percent", percent);

        // 更新执行进度
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, percent);
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(taskId, map);
    }
}
