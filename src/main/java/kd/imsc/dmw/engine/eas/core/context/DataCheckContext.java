/*
 * Holds the mutable state of one data-check run: the scheme and filter being checked, the result
 * report, a running count of checked items against a total, and the sequence for result entries.
 * getProgress turns the two counters into a percentage string. isTerminate asks the scheduler
 * whether the task behind the progress controller has been stopped, so the controller must be set
 * before isTerminate is called.
 */
package kd.imsc.dmw.engine.eas.core.context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.TaskHelper;
import kd.imsc.dmw.engine.eas.core.progress.MigrateProgress;

public class DataCheckContext implements Context {

    /**
     * 核对方案ID
     */
    private Long checkSchemeId;
    /**
     * 核对范围
     */
    private Map<String, Object> filterParams;
    /**
     * 核对结果报告
     */
    private DynamicObject checkResult;
    /**
     * 核对结果分录序号 从1开始
     */
    private int checkResultEntrySeq = 1;
    /**
     * 核对项数量
     */
    private Long totalQty;
    /**
     * 已核对数量
     */
    private Long checkQty = 0L;
    /**
     * 进度条控制器
     */
    private MigrateProgress progressController;
    /**
     * 版本号
     */
    private String version;
    /**
     * 错误消息
     */
    private String errorMsg;
    /**
     * 链路ID
     */
    private String traceId;

    public Long getCheckSchemeId() {
        return this.checkSchemeId;
    }

    public void setCheckSchemeId(Long checkSchemeId) {
        this.checkSchemeId = checkSchemeId;
    }

    public Map<String, Object> getFilterParams() {
        return this.filterParams;
    }

    public void setFilterParams(Map<String, Object> filterParams) {
        this.filterParams = filterParams;
    }

    @Override
    public MigrateProgress getProgressController() {
        return this.progressController;
    }

    public void setProgressController(MigrateProgress progressController) {
        this.progressController = progressController;
    }

    public boolean isTerminate() {
        return TaskHelper.isStop(this.progressController.getTaskId());
    }

    public DynamicObject getCheckResult() {
        return this.checkResult;
    }

    public void setCheckResult(DynamicObject checkResult) {
        this.checkResult = checkResult;
    }

    /**
     * Rounds checkQty/totalQty half-up to two decimals before scaling to a whole percent: 1 of 3
     * gives 0.33, shown as 33%, and 2 of 3 gives 0.67, shown as 67%. A null or zero total reports
     * 100%.
     */
    public String getProgress() {
        if (this.totalQty != null && this.totalQty != 0) {
            BigDecimal divide =
                    BigDecimal.valueOf(this.checkQty).divide(BigDecimal.valueOf(this.totalQty), 2, RoundingMode.HALF_UP);
            BigDecimal multiply = divide.multiply(new BigDecimal("100")).setScale(0);
            return multiply.toString() + "%";
        }
        return "100%";

    }

    public Long getTotalQty() {
        return this.totalQty;
    }

    public void setTotalQty(Long totalQty) {
        this.totalQty = totalQty;
    }

    public Long getCheckQty() {
        return this.checkQty;
    }

    /**
     * Adds to the running count, which starts at 0; a null argument throws NullPointerException on
     * unboxing.
     */
    public void addCheckQty(Long checkQty) {
        this.checkQty += checkQty;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getCheckResultEntrySeq() {
        return checkResultEntrySeq;
    }

    /**
     * Increments before returning, so the first call returns 2, while getCheckResultEntrySeq reads
     * 1 before any call.
     */
    public int addCheckResultEntrySeq() {
        this.checkResultEntrySeq += 1;
        return this.checkResultEntrySeq;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
