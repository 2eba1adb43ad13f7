package kd.bos.bcm;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the consolidation app's report push service ("fi", "bcm", "ReportPushService"), the
 * receiver of pushed source reports: a report (map of id, number, name, org id) is stored as a row
 * of the stand-in entity {@code bcm_report} and its new id returned; a report without org is
 * refused.
 */
public class ReportPushService {

    public Object pushReport(Map<String, Object> report) {
        Object org = report.get("org");
        if (org == null || "0".equals(String.valueOf(org))) {
            throw new KDBizException("报表" + report.get("number") + "没有所属组织，合并报表不接收。");
        }
        DynamicObject bcmReport = BusinessDataServiceHelper.newDynamicObject("bcm_report");
        bcmReport.set("number", report.get("number"));
        bcmReport.set("name", report.get("name"));
        bcmReport.set("org", BusinessDataServiceHelper.loadSingle(org, "bos_org"));
        bcmReport.set("sourceid", report.get("id"));
        SaveServiceHelper.save(new DynamicObject[]{bcmReport});
        return bcmReport.getPkValue();
    }
}
