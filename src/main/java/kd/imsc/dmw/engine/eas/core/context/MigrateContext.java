/*
 * Carries the settings of one migration run between steps: the database link, batch, starting date
 * and period, the organization and company scope, the task and project ids, and the form ids used
 * to build records. It is a plain holder filled through setters, and getRepairLog is the only
 * method that creates an object. isTerminate consults the scheduler through the progress
 * controller's task id.
 */
package kd.imsc.dmw.engine.eas.core.context;

import java.util.Date;
import java.util.List;

import kd.bos.schedule.executor.TaskHelper;
import kd.imsc.dmw.engine.eas.core.log.RepairLog;
import kd.imsc.dmw.engine.eas.core.progress.MigrateProgress;

public class MigrateContext implements Context {

    /**
     *  数据库连接配置的ID
     */
    private Long dbLinkId;

    /**
     * 批次
     */
    private String batch;
    /**
     *  进度条控制器
     */
    private MigrateProgress progressController;
    /**
     * 起始日期
     */
    private Date beginDate;

    /**
     * 起始年份
     */
    private int beginPeriodYear;

    /**
     * 起始月份
     */
    private int beginPeriodMonth;

    private String easOrgRange;

    /**
     * A primitive long, so an unset project reads 0, whereas the unset Long dbLinkId reads null.
     */
    private long projectId;

    /**
     * Stored only for callers; isTerminate reads the controller's task id, not this field.
     */
    private String taskId;

    private RepairLog repairLog;

    private String projectFormId;

    private String checkitemFormId;

    private String repairlogFormId;

    private String companyNumber;
    /**
     * Companies as a list, next to the single companyNumber; the two are set separately, and
     * nothing here keeps them in step.
     */
    private List<String> companyNumberArray;
    private String fromPeriodNumber;
    private String fromDateNumber;


    public String getEasOrgRange() {
        return easOrgRange;
    }

    public void setEasOrgRange(String easOrgRange) {
        this.easOrgRange = easOrgRange;
    }

    /**
     * Creates a RepairLog lazily on first use from repairlogFormId, so setRepairlogFormId should
     * come before the first call or the log is built with a null form id. A log given through
     * setRepairLog is returned as it is, and later calls reuse the same instance.
     */
    public RepairLog getRepairLog() {
        if (this.repairLog == null) {
            this.repairLog = new RepairLog(this.getRepairlogFormId());
        }
        return repairLog;
    }

    public void setRepairLog(RepairLog repairLog) {
        this.repairLog = repairLog;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    /**
     * Reads the stop flag for the progress controller's task id; the controller must be set first.
     */
    public boolean isTerminate() {
        return TaskHelper.isStop(this.progressController.getTaskId());
    }
    
    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public Long getDbLinkId() {
        return dbLinkId;
    }

    public void setDbLinkId(Long dbLinkId) {
        this.dbLinkId = dbLinkId;
    }

    @Override
    public MigrateProgress getProgressController() {
        return progressController;
    }

    public void setProgressController(MigrateProgress progressController) {
        this.progressController = progressController;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    /**
     * The beginning period year and month are ints, so both read 0 until set.
     */
    public int getBeginPeriodYear() {
        return beginPeriodYear;
    }

    public void setBeginPeriodYear(int beginPeriodYear) {
        this.beginPeriodYear = beginPeriodYear;
    }

    public int getBeginPeriodMonth() {
        return beginPeriodMonth;
    }

    public void setBeginPeriodMonth(int beginPeriodMonth) {
        this.beginPeriodMonth = beginPeriodMonth;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getProjectFormId() {
        return projectFormId;
    }

    public void setProjectFormId(String projectFormId) {
        this.projectFormId = projectFormId;
    }

    public String getCheckitemFormId() {
        return checkitemFormId;
    }

    public void setCheckitemFormId(String checkitemFormId) {
        this.checkitemFormId = checkitemFormId;
    }

    public String getRepairlogFormId() {
        return repairlogFormId;
    }

    public void setRepairlogFormId(String repairlogFormId) {
        this.repairlogFormId = repairlogFormId;
    }

    public String getCompanyNumber() {
        return companyNumber;
    }

    public void setCompanyNumber(String companyNumber) {
        this.companyNumber = companyNumber;
    }

    public String getFromPeriodNumber() {
        return fromPeriodNumber;
    }

    public void setFromPeriodNumber(String fromPeriodNumber) {
        this.fromPeriodNumber = fromPeriodNumber;
    }

    public String getFromDateNumber() {
        return fromDateNumber;
    }

    public void setFromDateNumber(String fromDateNumber) {
        this.fromDateNumber = fromDateNumber;
    }

    public List<String> getCompanyNumberArray() {
        return companyNumberArray;
    }

    public void setCompanyNumberArray(List<String> companyNumberArray) {
        this.companyNumberArray = companyNumberArray;
    }
}
