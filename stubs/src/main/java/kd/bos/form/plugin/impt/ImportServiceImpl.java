package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * Stand-in for the platform's import service ("bos", "bos", "importService"): starts the import
 * of the file of a page opened for it (a list page whose custom params hold the bill form, the
 * file's Url and the import options) as the background task {@link ImportService}, which writes
 * the outcome into the import log.
 */
public class ImportServiceImpl {

    /** Dispatches the import of the page's file into the page's bill form; returns the task id. */
    public String startImport(String pageId, String logId) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            throw new KDException(new ErrorCode("bos.page.notfound", "No open page %s"), pageId);
        }
        FormShowParameter page = view.getFormShowParameter();
        Map<String, Object> params = new HashMap<>(8);
        params.put("pageId", pageId);
        params.put("logId", logId);
        params.put("BillFormId", page.getCustomParam("BillFormId"));
        params.put("Url", page.getCustomParam("Url"));
        for (String option : new String[]{"Type", "KeyFields", "OverrideEntry"}) {
            params.put(option, page.getCustomParam(option));
        }
        JobInfo job = new JobInfo();
        job.setName("import " + page.getCustomParam("BillFormId"));
        job.setJobType(JobType.REALTIME);
        job.setAppId(page.getServiceAppId());
        job.setTaskClassname(ImportService.class.getName());
        job.setParams(params);
        return ScheduleServiceHelper.dispatch(job);
    }
}
