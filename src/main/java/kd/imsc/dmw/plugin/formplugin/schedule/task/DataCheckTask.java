/*
 * Runs a data-check processor built from the job parameters and, if anything throws, marks the
 * related check-result record as failed and saves it before rethrowing.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.engine.eas.MigrateActionFactory;
import kd.imsc.dmw.engine.eas.MigrateActionProcessor;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.utils.OperationUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 数据核对任务。
 */
public class DataCheckTask extends AbstractTask {
  private static final Log logger = LogFactory.getLog(DataCheckTask.class);
  @Override
  public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
    DynamicObject checkResult = null;
    try {
      Object id=params.get("checkResultId");
      // The record is loaded before the processor runs so that a processor failure can still be
      // recorded on it; if the load itself fails, the reference stays null and nothing is saved.
      checkResult=BusinessDataServiceHelper.loadSingle(id,"dmw_checkresult");
      MigrateActionProcessor processor = MigrateActionFactory.getDataCheckProcessor(params, taskId);
      processor.doProcess();
    } catch (Exception e) {
      logger.error("数据核对执行失败", e);
      // 將存儲數據核對結果的業務對象至為失敗
      if (checkResult !=null){
        // Status "D" marks failure. The short description keeps at most the first 50 characters of
        // the message (a 120-character message is cut to 50), while the full error detail goes to
        // the tag field.
        checkResult.set("checkstatus","D");
        String msg=e.getMessage();
        if (e.getMessage()!=null && e.getMessage().length()>50){
          msg=e.getMessage().substring(0,50);
        }
        checkResult.set("checkfaildesc",msg);
        checkResult.set("checkfaildesc_tag", StringUtil.getErrorMsg(e));
        OperationUtils.OperateSingleDynamic("save", "dmw_checkresult", checkResult);
      }
      throw new DmwBizException(ResManager.loadKDString("数据核对执行失败。", "DataCheckTask_0", "imsc-dmw-platform", new Object[] {}), e);
    }
  }
}
