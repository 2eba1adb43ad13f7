/*
 * Drives the save operation of dmw_easdblink through OperationServiceHelper and checks the
 * validator messages, which save joins into one string. newObject stores a numbered record of any
 * entity so that pages can refer to it. filled builds a page that clears every field check, and
 * each test then weakens it. In the in-use test the order of saves matters: the first page save
 * must see only the project and balance values that draw no refusal, and the second must see the
 * values that do.
 */
package kd.imsc.dmw.plugin.opplugin.checkdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The refusals of EasDbLinkSaveValidator on the link page's save: missing number or name, missing
 * connection fields, a proxy user without user name, the admin password of an undeployed link, and
 * a link in use by a migrating project or a running balance fetch.
 */
class EasDbLinkSaveValidatorTest {

    /**
     * Computed once per class load, so the link number and the balance bill number built from it
     * stay the same within a test; the assertion on "B" + SEQ relies on this.
     */
    private static final long SEQ = System.nanoTime();

    @Test
    void refusesIncompletePages() {
        // A blank page has no fields, so one save must carry the name, connection and
        // admin-password messages together. They are checked with contains because their order and
        // any other lines are not asserted.
        DynamicObject page = BusinessDataServiceHelper.newDynamicObject("dmw_easdblink");
        String errors = save(page);
        assertTrue(errors.contains("连接编码、连接名称不能为空。"), errors);
        assertTrue(errors.contains("服务器IP或域名、服务器端口、数据中心、登录用户、当前账套回调代理用户为必填项。"), errors);
        assertTrue(errors.contains("EAS管理员密码为必填项。"), errors);

        // This user is saved with only a number and no username. A page that is otherwise complete
        // therefore yields exactly the proxy-user message, and assertEquals shows it is the only
        // refusal.
        DynamicObject user = newObject("bos_user");
        page = filled(user);
        assertEquals("代理用户无用户名，请重新选择。", save(page));
    }

    @Test
    void refusesALinkInUse() {
        // The link is stored with deploy_state "Y" and state "S" so the page can point at it. With
        // this link set, the empty admin password given below draws no refusal, as the last
        // assertion shows.
        DynamicObject link = newObject("isc_database_link");
        link.set("deploy_state", "Y");
        link.set("state", "S");
        SaveServiceHelper.save(new DynamicObject[]{link});
        DynamicObject user = newObject("bos_user");
        user.set("username", "proxy");
        SaveServiceHelper.save(new DynamicObject[]{user});
        DynamicObject page = filled(user);
        page.set("dblink", link);
        page.set("adminpassword", "");
        // Emptying the name makes every later save refuse with the same message. This shows that
        // the in-use messages are added to it and do not replace it.
        page.set("linkname", "");
        String unnamed = "连接编码、连接名称不能为空。";

        // The project has status "E" and one tree entry with executetype "2", and the balance has
        // excutestatus "2". The save below returns only the name message, so these values do not
        // count as in use.
        DynamicObject project = newObject("dmw_migrateproject_eas");
        project.set("dblink", link);
        project.set("projectstatus", "E");
        project.getDynamicObjectCollection("treeentryentity").addNew().set("executetype", "2");
        SaveServiceHelper.save(new DynamicObject[]{project});
        DynamicObject balance = BusinessDataServiceHelper.newDynamicObject("dmw_easbalance");
        balance.set("billno", "B" + SEQ);
        balance.set("dblink", link);
        balance.set("excutestatus", "2");
        SaveServiceHelper.save(new DynamicObject[]{balance});
        assertEquals(unnamed, save(page));

        // Adding an entry with executetype "1" and switching the balance to "1" brings both
        // refusals. The project is named by its number and the balance by its billno.
        project.getDynamicObjectCollection("treeentryentity").addNew().set("executetype", "1");
        balance.set("excutestatus", "1");
        SaveServiceHelper.save(new DynamicObject[]{project, balance});
        String errors = save(page);
        assertTrue(errors.contains("存在同一连接配置的迁移中项目：" + project.getString("number")), errors);
        assertTrue(errors.contains("存在同一连接配置的进行中科目余额：B" + SEQ), errors);
        // The name message comes first, ahead of the in-use messages.
        assertTrue(errors.startsWith(unnamed), errors);
        assertFalse(errors.contains("EAS管理员密码"), errors);
    }

    /** A page with every required field, its proxy user the given one. */
    private static DynamicObject filled(DynamicObject user) {
        DynamicObject page = BusinessDataServiceHelper.newDynamicObject("dmw_easdblink");
        page.set("linknumber", "L" + SEQ);
        page.set("linkname", "EAS");
        page.set("server_ip", "localhost");
        page.set("server_port", 8080);
        page.set("data_center", "DC01");
        page.set("user", "admin");
        page.set("ierp_proxy_user", user);
        page.set("adminpassword", "adm");
        return page;
    }

    private static DynamicObject newObject(String entity) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // The entity name plus nanoTime keeps numbers from colliding with records stored by
        // earlier runs. The object is saved at once so other records can reference it.
        obj.set("number", entity + System.nanoTime());
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** The save's refusals, one per line. */
    private static String save(DynamicObject page) {
        // Runs the whole save operation, validators included, and gathers every error or validate
        // message. An empty result joins to "".
        OperationResult result = OperationServiceHelper.executeOperate("save", "dmw_easdblink",
            new DynamicObject[]{page}, OperateOption.create());
        List<String> messages = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
            .collect(Collectors.toList());
        return String.join("\n", messages);
    }
}
