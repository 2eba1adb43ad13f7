/*
 * Builds saved records for the data collection tests and opens the data reporting page. Projects,
 * orgs and details are saved as soon as they are built, and each gets a number made from
 * System.nanoTime, so runs do not clash. detail() is the main builder: it turns a flat array of
 * (org, status) pairs into collect rows and pairs each import row with an org by index.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data of the data collection: a project, its detail with collect and import result rows,
 * report orgs, and the page the collection is worked on.
 */
final class DataCollectRun {

    /**
     * A holder of static builders that is never instantiated.
     */
    private DataCollectRun() {
    }

    /**
     * Saves a project with the given projectstatus; tests pass "B" for a project that allows
     * uploads and "C" for one that does not.
     */
    static DynamicObject project(String status) {
        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("dmw_project");
        project.set("number", "DP" + System.nanoTime());
        project.set("projectstatus", status);
        SaveServiceHelper.save(new DynamicObject[]{project});
        return project;
    }

    /**
     * Saves an org under a unique number with the given display name, which refusal messages
     * quote.
     */
    static DynamicObject org(String name) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "DO" + System.nanoTime());
        org.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{org});
        return org;
    }

    /**
     * A saved detail of the project: a collect row per (org, report status) pair and an import
     * row per data status, each import row on the org of the collect row at its index.
     */
    static DynamicObject detail(DynamicObject project, Date end, Object[] collect, String... dataStatuses) {
        // The collect array must have even length: index 2k holds an org and 2k+1 its report
        // status, so {org, "2", org, "1"} gives two collect rows. An odd length makes collect[i +
        // 1] go out of bounds.
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("dmw_projectdetail");
        detail.set("projectid", project);
        detail.set("enddatetime", end);
        for (int i = 0; i < collect.length; i += 2) {
            DynamicObject row = detail.getDynamicObjectCollection("collectresultentry").addNew();
            row.set("reportorgid", collect[i]);
            row.set("reportstatus", collect[i + 1]);
        }
        for (int i = 0; i < dataStatuses.length; i++) {
            DynamicObject row = detail.getDynamicObjectCollection("importresultentry").addNew();
            row.set("datastatus", dataStatuses[i]);
            // Import row i takes the org at collect[2i] when that exists, and otherwise null. With
            // one pair and three data statuses, rows 1 and 2 get a null org.
            row.set("reportorgid2", collect.length > 2 * i ? collect[2 * i] : null);
        }
        SaveServiceHelper.save(new DynamicObject[]{detail});
        // The record is reloaded so its entry rows carry their saved ids, which the tests read.
        return BusinessDataServiceHelper.loadSingle(detail.getPkValue(), "dmw_projectdetail");
    }

    /**
     * Opens a fresh dmw_data_reporting page, so each check sees only its own messages.
     */
    static FormView page() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_data_reporting");
        return FormView.open(parameter);
    }
}
