/*
 * Drives the source link page end to end against a SourceAgentServer started inside the test. The
 * link with the fixed number is deleted first, so the first open shows a new, defaulted link. Then
 * the data center is picked from the agent's list, the link is saved and tested, and modify
 * unlocks it after a Yes. The page is then reopened to show that the saved link loads and stays
 * locked. Last, a page opened from the guide reopens the guide when it closes. The steps share one
 * stored isc_database_link record, so their order matters.
 */
package kd.imsc.dmw.plugin.formplugin.checkdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.isc.SourceAgentServer;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The source link page (dmw_easdblink): a new link is defaulted, the data center is picked from the
 * source agent's list, save copies the page onto isc_database_link and deploys it, the test saves
 * the state, modify unlocks after the confirm, the page loads the saved link again, and closing it
 * reopens the balance guide it was opened from.
 */
class EasDbLinkFormPluginTest {

    /**
     * The number the link is saved under and read back by in load(); the same record is deleted at
     * the start.
     */
    private static final String NUMBER = "IMSC_EAS_MIGRATE";

    @Test
    void setsUpSavesTestsAndReloadsTheLink() throws Exception {
        // Without this delete, a link left by an earlier run would load, and the new-link defaults
        // and button states checked below would not hold.
        DeleteServiceHelper.delete("isc_database_link", new QFilter("number", "=", NUMBER).toArray());
        // A saved user with a number unique to this run, to fill ierp_proxy_user.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "U" + System.nanoTime());
        user.set("username", "proxy");
        SaveServiceHelper.save(new DynamicObject[]{user});

        FormView view = open();
        assertEquals("实施服务云EAS数据迁移专用", view.getModel().getValue("linkname"));
        // Before a save the link can be saved but not yet tested.
        assertTrue(view.isEnable("btnsavelink"));
        assertFalse(view.isEnable("btndblinktest"));

        // Try-with-resources stops the agent before the page is reopened, so the reload shows only
        // what was stored.
        try (SourceAgentServer agent = SourceAgentServer.start(List.of("DC01", "DC02"))) {
            view.getModel().setValue("linknumber", NUMBER);
            view.getModel().setValue("server_ip", agent.getHost());
            view.getModel().setValue("server_port", agent.getPort());
            view.getModel().setValue("user", "admin");
            view.getModel().setValue("newpwd", "pwd");
            view.getModel().setValue("ierp_proxy_user", user.getPkValue());
            view.getModel().setValue("adminpassword", "adm");
            assertEquals("http", view.getModel().getValue("http_protocal"));

            // Clicking data_center opens isc_datacenter_list with the agent's centers as dc_list;
            // returning "DC02" and closing the list writes that value back to the page.
            view.click("data_center");
            FormView list = view.getShownForm("isc_datacenter_list");
            assertEquals(List.of("DC01", "DC02"), list.getFormShowParameter().getCustomParam("dc_list"));
            list.returnDataToParent(Map.of("datacenter", "DC02"));
            list.close();
            assertEquals("DC02", view.getModel().getValue("data_center"));

            // After the save the stored record holds the agent's port, the chosen data center and
            // deploy_state "Y", and the save button and server fields are locked.
            view.invokeOperation("save");
            assertEquals(List.of("保存成功。"), view.getSuccessNotifications());
            DynamicObject link = load();
            assertEquals(agent.getPort(), link.getInt("server_port"));
            assertEquals("DC02", link.getString("data_center"));
            assertEquals("Y", link.getString("deploy_state"));
            assertFalse(view.isEnable("btnsavelink"));
            assertFalse(view.isEnable("server_ip"));

            view.click("btndblinktest");
            // The test's success message is the second notification, after the one from the save;
            // the stored state becomes "S".
            assertEquals("测试连接成功。", view.getSuccessNotifications().get(1));
            assertEquals("S", load().getString("state"));

            // Modify takes effect only after the confirm is answered Yes, which unlocks the save
            // button and the server fields again.
            view.invokeOperation("modify");
            view.answerConfirm(MessageBoxResult.Yes);
            assertTrue(view.isEnable("btnsavelink"));
            assertTrue(view.isEnable("server_ip"));
        }

        // Opening with no parameters loads the link saved under NUMBER, still locked.
        FormView again = open();
        assertEquals(NUMBER, again.getModel().getValue("linknumber"));
        assertEquals("DC02", again.getModel().getValue("data_center"));
        assertFalse(again.isEnable("btnsavelink"));
        // The manual button opens exactly one URL in the browser.
        again.click("isclinkmanual");
        assertEquals(List.of("https://community.example/article/14205"), again.getOpenedUrls());

        // A portal page shows the link page with sourcePage set to the guide; closing the link
        // page leaves the guide shown on the portal.
        FormShowParameter home = new FormShowParameter();
        home.setFormId("bos_portal");
        FormView parent = FormView.open(home);
        FormShowParameter fromGuide = new FormShowParameter();
        fromGuide.setFormId("dmw_easdblink");
        fromGuide.setCustomParam("sourcePage", "dmw_balancecheckguide");
        parent.showForm(fromGuide);
        parent.getShownForm("dmw_easdblink").close();
        assertNotNull(parent.getShownForm("dmw_balancecheckguide"));
    }

    /**
     * Opens a fresh link page with no custom parameters, as a user would from a menu.
     */
    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_easdblink");
        return FormView.open(parameter);
    }

    /**
     * Reads the stored link by its fixed number, so every call sees the latest save.
     */
    private static DynamicObject load() {
        return BusinessDataServiceHelper.loadSingle("isc_database_link", new QFilter("number", "=", NUMBER).toArray());
    }
}
