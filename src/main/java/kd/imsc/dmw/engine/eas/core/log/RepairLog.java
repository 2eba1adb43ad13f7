/*
 * Builds a new log object for each call, fills it from the project, the check item, the batch, the
 * pre-repair check result and the repair response, and saves it at once. Nothing is batched or
 * updated, so repeated calls make repeated records.
 */
package kd.imsc.dmw.engine.eas.core.log;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.utils.StringUtil;

/**
 * Writes the repair log of a run (one record per repaired check item) into the repair log form of
 * the project's kind.
 */
public class RepairLog {

    /**
     * The form to save into; the caller picks it, and every record this instance writes goes
     * there.
     */
    private final String formId;

    public RepairLog(String formId) {
        this.formId = formId;
    }

    /**
     * 保存一条修复日志
     *
     * @param projectId   迁移项目ID
     * @param checkItemId 检查项ID
     * @param batch       修复批次
     * @param checkResult 修复前的检查结果
     * @param checkDetail 修复前的检查详情
     * @param response    修复结果
     */
    public void save(long projectId, Object checkItemId, String batch, String checkResult, String checkDetail,
            RepairResponse response) {
        // A new object on every call, so an existing record is never changed.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(formId);
        log.set("migrateproject_id", projectId);
        log.set("checkitem_id", checkItemId);
        log.set("batch", batch);
        log.set("checkresult", checkResult);
        // The display columns hold at most 255 characters; the matching _tag columns keep the full
        // text.
        log.set("checkdetail", StringUtil.subDataDeal(checkDetail, 255));
        log.set("checkdetail_tag", checkDetail);
        // The log's repair status comes straight from the response's getStauts value.
        log.set("repairstatus", response.getStauts());
        log.set("successcount", response.getSuccessCount());
        log.set("failcount", response.getFailCount());
        log.set("repairdetail", StringUtil.subDataDeal(response.getDetail(), 255));
        log.set("repairdetail_tag", response.getDetail());
        // The creator is the user of the current session, and createtime is the server's clock
        // when the record is built.
        log.set("creator", UserServiceHelper.getCurrentUserId());
        log.set("createtime", new Date());
        // Each call saves at once, so a run with three ways makes three separate saves.
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
