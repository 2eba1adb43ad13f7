/*
 * Runs the cloud solution picker of the migration object page against a CloudSolutionServer
 * started for each test. Before each test, 1001 cloud solutions are added and an app is registered
 * for a new tenant with the same key the server knows. After each test, the server is stopped and
 * the tenant restored. The first test expects the picker to page through the cloud list and to
 * merge the enabled local solutions without repeats. The second test expects a request signed with
 * a key the server no longer accepts to fail.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.isc.CloudSolutionServer;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.errorcode.DmwBizException;

class DmwCloudSolutionEditTest {

    /**
     * The ids of each run fall in their own band: nanoTime mod 1,000,000 times 10,000 puts runs
     * 10,000 apart, and ids up to BASE + 5001 stay inside that step. For example, a remainder of
     * 42 gives BASE 7,300,420,000.
     */
    private static final long BASE = 7_300_000_000L + System.nanoTime() % 1_000_000L * 10_000L;

    /**
     * A new server per test, closed in stopCloud.
     */
    private CloudSolutionServer cloud;

    /**
     * The tenant in use before the test, restored after it.
     */
    private String tenant;

    @BeforeEach
    void startCloud() throws Exception {
        cloud = CloudSolutionServer.start();
        cloud.addApp("dmwapp", "secret-key");
        // One row more than a page: the dialog asks for page 2 as well.
        for (int i = 0; i <= 1000; i++) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", BASE + i);
            row.put("number", "SOL" + i);
            row.put("name", "云端方案" + i);
            row.put("group_name", "财务");
            row.put("version", "1.0");
            row.put("key_words", "gl");
            row.put("modifytime", "2024-05-06 07:08:09");
            cloud.addSolution(row);
        }
        // The app registered for a tenant of this test's own.
        tenant = RequestContext.get().getTenantId();
        RequestContext.get().setTenantId("T" + System.nanoTime());
        // The key must equal the one given to addApp for signed requests to be accepted, and
        // targeturl points the page at this test's server.
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("res_pub_thirdapp_apply");
        app.set("thirdcode", "dmwapp");
        app.set("publickey", "secret-key");
        app.set("billstatus", "S");
        app.set("targeturl", cloud.getUrl());
        app.set("version", "1");
        app.set("tenantid", RequestContext.get().getTenantId());
        app.set("accountid", RequestContext.get().getAccountId());
        SaveServiceHelper.save(new DynamicObject[]{app});
    }

    @AfterEach
    void stopCloud() {
        cloud.close();
        RequestContext.get().setTenantId(tenant);
    }

    /**
     * Saves a local solution under a chosen id, with enable "1" for an active solution and "0" for
     * a disabled one.
     */
    private static void localSolution(long id, String name, String enable) {
        DynamicObject center = BusinessDataServiceHelper.newDynamicObject("isc_solution_center");
        center.set("id", id);
        center.set("number", "LOC" + id);
        center.set("name", name);
        center.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[]{center});
    }

    private static FormView openObject() {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("dmw_migrateobject_eas");
        return FormView.open(parameter);
    }

    @Test
    void pickerListsCloudPagesAndLocalRowsAndReturnsTheChosenOne() {
        localSolution(BASE + 5000, "本地方案X", "1");
        localSolution(BASE + 5001, "本地停用方案", "0");
        // This local row uses cloud row 1000's id, so the merged list must show that id only once.
        localSolution(BASE + 1000, "云端方案1000", "1");
        FormView object = openObject();
        object.getModel().setValue("solutionpackageid", BASE + 1000);

        object.click("solutionpackage_l");
        FormView dialog = object.getShownForm("dmw_cloud_solution");
        assertEquals(List.of(1, 2), cloud.getPagesAsked());
        DynamicObjectCollection rows = dialog.getModel().getEntryEntity("entryentity");
        assertTrue(rows.stream().anyMatch(r -> r.getLong("schemeid") == BASE + 5000));
        assertEquals(1, rows.stream().filter(r -> r.getLong("schemeid") == BASE + 1000).count());
        assertTrue(rows.stream().noneMatch(r -> r.getLong("schemeid") == BASE + 5001));
        // The page's current solution, BASE + 1000, is preselected; it is row index 1000, after
        // the 1000 cloud rows before it.
        assertArrayEquals(new int[]{1000}, dialog.getControl("entryentity", EntryGrid.class).getSelectRows());

        // The search leaves one row. Picking it and pressing OK closes the dialog and writes its
        // name, number and id into the page's four fields.
        dialog.search("solution_search", "本地方案X");
        assertEquals(List.of("本地方案X"), rows.stream().map(r -> r.getString("name")).toList());
        dialog.cellClick("entryentity", "name", 0);
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertEquals("本地方案X", object.getModel().getValue("solutionpackage"));
        assertEquals("本地方案X", object.getModel().getValue("solutionpackage_l"));
        assertEquals("LOC" + (BASE + 5000), object.getModel().getValue("solutionpackagenum"));
        assertEquals(BASE + 5000, object.getModel().getValue("solutionpackageid"));
    }

    @Test
    void wronglySignedRequestsAreRefused() {
        // The server now expects another key while the tenant's app still signs with "secret-key",
        // so the click throws an error about wrong authentication info.
        cloud.addApp("dmwapp", "another-key");
        FormView object = openObject();
        DmwBizException e = assertThrows(DmwBizException.class, () -> object.click("solutionpackage_l"));
        assertTrue(e.getMessage().contains("认证信息不正确"), e.getMessage());
    }
}
