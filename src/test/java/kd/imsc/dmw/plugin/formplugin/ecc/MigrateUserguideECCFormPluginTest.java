/*
 * Walks the ECC guide's link form through one session. It covers defaults with no saved links, a
 * refused incomplete save, and a full proxy save that locks the fields. It then covers the unlock
 * after a confirm, a refused save while a migrating project uses the link, and a second form that
 * loads the saved values. Each step depends on the state the previous one left on the form and in
 * the link table.
 */
package kd.imsc.dmw.plugin.formplugin.ecc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The second-source guide's link: defaults by connection type, refuses an incomplete link, saves
 * the proxy link and locks it, unlocks it after the confirm, refuses a save while a project
 * migrates on it, and loads it again.
 */
class MigrateUserguideECCFormPluginTest {

    private static final String NUMBER = "IMSC_ECC_AGENT_MIGRATE";

    @Test
    void savesValidatesAndUnlocksTheLink() {
        // Deletes both link numbers so the form starts with no saved link and shows its defaults.
        DeleteServiceHelper.delete("isc_database_link", new QFilter("number", "in",
            List.of(NUMBER, "IMSC_ECC_MIGRATE")).toArray());
        FormView view = open();
        assertEquals("IMSC_ECC_MIGRATE", view.getModel().getValue("linknumber"));
        assertTrue(view.isEnable("savelink"));
        assertFalse(view.isEnable("modifylink"));

        view.getModel().setValue("databasetype", "SAP-RFC-Proxy");
        // Switching to the proxy type changes the link number to the proxy one.
        assertEquals(NUMBER, view.getModel().getValue("linknumber"));
        view.click("savelink");
        // Without the proxy fields the save is refused with an error naming the required fields.
        assertTrue(view.getErrorNotifications().get(0).startsWith("连接方式、连接编码、连接名称"));

        view.getModel().setValue("proxyserver_ip", "127.0.0.1");
        // Entering the proxy IP fills in http as the protocol.
        assertEquals("http", view.getModel().getValue("http_protocal"));
        view.getModel().setValue("proxyserver_port", 9000);
        view.getModel().setValue("user", "sap");
        view.getModel().setValue("newpwd", "pwd");
        view.getModel().setValue("sql_database", "ERP");
        view.click("savelink");
        assertEquals(List.of("保存成功。"), view.getSuccessNotifications());
        DynamicObject link = BusinessDataServiceHelper.loadSingle("isc_database_link",
            new QFilter("number", "=", NUMBER).toArray());
        // The saved link carries a fixed dum_link_id and the port as an integer. The form's dblink
        // then points at it, and the save button and proxy fields are locked.
        assertEquals("381V34W0TMWR", link.getString("dum_link_id"));
        assertEquals(9000, link.getInt("server_port"));
        assertEquals(link.getPkValue(), ((DynamicObject) view.getModel().getValue("dblink")).getPkValue());
        assertFalse(view.isEnable("savelink"));
        assertFalse(view.isEnable("proxyserver_ip"));

        view.click("modifylink");
        // The fields unlock only after the confirm is answered Yes.
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.isEnable("savelink"));
        assertTrue(view.isEnable("proxyserver_ip"));

        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("dmw_migrateproject_ecc");
        project.set("number", "P" + System.nanoTime());
        project.set("dblink", link);
        // Project status E, with an entry of executetype 1 in migratestatus B, counts as migrating
        // on this link.
        project.set("projectstatus", "E");
        DynamicObject entry = project.getDynamicObjectCollection("treeentryentity").addNew();
        entry.set("executetype", "1");
        entry.set("migratestatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{project});
        view.click("savelink");
        // Index 1, because the earlier missing-field error is still first in the list.
        assertTrue(view.getErrorNotifications().get(1).startsWith("存在同一连接配置的迁移中项目：" + project.getString("number")));

        FormView again = open();
        // A new form loads the saved proxy link's values once the type is switched.
        again.getModel().setValue("databasetype", "SAP-RFC-Proxy");
        assertEquals("127.0.0.1", again.getModel().getValue("proxyserver_ip"));
        assertEquals("ERP", again.getModel().getValue("sql_database"));
    }

    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_migrateuserguide_ecc");
        parameter.setCustomParam("openPageForm", "dmw_migrateuserguide_ecc");
        return FormView.open(parameter);
    }
}
