/*
 * Walks the basic step of the migration guide. seed prepares the shared link, API scripts, a
 * resource registration and a module once. object, scheme and checkItem build fresh data numbered
 * from SEQ. fillGuide opens the guide from the guidance page and fills it, and project loads what
 * btnnext saved, by the number the guide shows. Tests click btnnext, answer its confirm, and check
 * the saved entries, the tab reached, or the notification that stopped the step.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.isc.SourceDatabase;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The migration guide's basic step: from the guidance page a user fills the basic step with
 * schemes and an org, and next saves the project with its scope, check and parameter entries built
 * from the schemes; a missing link or resource stops next.
 */
class MigrateUserGuideFormPluginTest {

    /**
     * Starts from the nanosecond clock modulo one billion so that numbers from separate runs
     * seldom collide. Each incrementAndGet yields a new suffix for entity numbers and project
     * names.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 1_000_000_000L);

    /**
     * The same script ids that MigrateUserGuideExecScopeTest seeds; the fourth gets the number
     * KD_IMSC_checkapi.
     */
    private static final long[] APIS = {2049889130527129600L, 2050134440520253440L, 2061500702538085376L,
        2089284213516860416L};

    /**
     * The link numbered IMSC_EAS_MIGRATE, loaded with id, number and state so tests can compare
     * the project's dblink and build the link's url property name.
     */
    private static DynamicObject link;

    private static DynamicObject module;

    @BeforeAll
    static void seed() {
        link = BusinessDataServiceHelper.loadSingle("isc_database_link", "id,number,state",
            new QFilter("number", "=", "IMSC_EAS_MIGRATE").toArray());
        if (link == null) {
            link = save("isc_database_link", "number", "IMSC_EAS_MIGRATE", "name", "EAS");
        }
        for (long api : APIS) {
            if (BusinessDataServiceHelper.loadSingle(api, "isc_apic_script") == null) {
                save("isc_apic_script", "id", api, "number", api == APIS[3] ? "KD_IMSC_checkapi" : "API" + api);
            }
        }
        // the resource platform's address comes from a registration: one on this machine that answers nothing
        save("res_pub_thirdapp_apply", "tenantid", RequestContext.get().getTenantId(), "accountid",
            RequestContext.get().getAccountId(), "billstatus", "F", "version", "9", "targeturl", "http://127.0.0.1:9/");
        // The module groups every object built here, so the scope tree shows them under one node,
        // which the tree test clicks.
        module = save("dmw_migratemodule_eas", "number", "M" + SEQ.incrementAndGet(), "name", "总账", "enable", "1",
            "sortnum", "1");
    }

    /** A migration object started by a new data copy trigger, or by a missing one of that id. */
    static DynamicObject object(String name, Long missingTrigger, DynamicObject... relys) {
        // A non-null missingTrigger is used as the trigger id and no trigger is created, so the
        // object points at an id with nothing behind it. null creates and saves a new trigger.
        long trigger = missingTrigger != null ? missingTrigger
            : (long) save("isc_data_copy_trigger", "number", "T" + SEQ.incrementAndGet(), "name", name).getPkValue();
        // Built unsaved and filled before the single save, so the relys rows are saved with it.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("dmw_migrateobject_eas");
        set(obj, "number", "O" + SEQ.incrementAndGet(), "name", name, "group", module.getPkValue(), "sortnum", 1,
            "enable", "1", "executetype", "1", "initintegrattype", "isc_data_copy_trigger", "initschemeid", trigger,
            "initschemename", name, "supportorgmig", true);
        // Each rely becomes an easobjectrelys row; these dependencies are what next compares
        // against execution order.
        for (DynamicObject rely : relys) {
            obj.getDynamicObjectCollection("easobjectrelys").addNew().set("fbasedataid", rely);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A scheme of initial migration holding the objects, each followed by its default sort number. */
    static DynamicObject scheme(Object... objSorts) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("dmw_migratescheme_eas");
        set(scheme, "number", "S" + SEQ.incrementAndGet(), "name", "方案", "migrationmodel", "A", "enable", "1",
            "status", "C");
        // Arguments come in pairs of object and default sort number, and sortnumexec counts the
        // pairs. scheme(a, "1.001", b, "1.003") gives execution numbers 1 and 2.
        for (int i = 0; i < objSorts.length; i += 2) {
            DynamicObject row = scheme.getDynamicObjectCollection("treeentryentity").addNew();
            set(row, "migrateobject", ((DynamicObject) objSorts[i]).getPkValue(), "sortnumdefault", objSorts[i + 1],
                "sortnumexec", i / 2 + 1);
        }
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        return scheme;
    }

    /** An enabled, required check item of the objects with one parameter. */
    static DynamicObject checkItem(DynamicObject... objs) {
        DynamicObject param = save("dmw_checkitem_param_eas", "number", "P" + SEQ.incrementAndGet(), "name", "期间");
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("dmw_migratecheckitem_eas");
        set(item, "number", "C" + SEQ.incrementAndGet(), "name", "检查", "enable", "1", "isrequired", true);
        for (DynamicObject obj : objs) {
            item.getDynamicObjectCollection("mulmigrationobject").addNew().set("fbasedataid", obj);
        }
        set(item.getDynamicObjectCollection("paramentry").addNew(), "varsign", param.getPkValue(), "defaultvalue", "12");
        SaveServiceHelper.save(new DynamicObject[]{item});
        return item;
    }

    /**
     * Creates the entity, fills it from name/value pairs and saves it in one call; the returned
     * object's primary key is what the other builders reference.
     */
    static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, values);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * values must alternate field name and value. Names are cast to String, so a misplaced value
     * throws ClassCastException.
     */
    private static void set(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
    }

    /** The guide as the guidance page's "start migration" opens it, filled with the schemes and the org. */
    static FormView fillGuide(DynamicObject org, DynamicObject... schemes) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_guidance_eas");
        FormView guidance = FormView.open(parameter);
        guidance.click("startmigrate");
        FormView guide = guidance.getShownForm("dmw_migrateuserguide_eas");
        // A SEQ suffix keeps each guide's project name distinct across tests.
        guide.getModel().setValue("projectname", "迁移" + SEQ.incrementAndGet());
        guide.getModel().setValue("migrationmodel", "A");
        Object[] ids = new Object[schemes.length];
        for (int i = 0; i < schemes.length; i++) {
            ids[i] = schemes[i].getPkValue();
        }
        // All schemes are chosen in one F7 selection, which builds the scope entries.
        guide.selectF7("mulmigratescheme", 0, ids);
        // A null org leaves easorgrangef7 unset, for the tests that need no org range.
        if (org != null) {
            guide.getModel().setValue("easorgrangef7", new Object[]{org.getPkValue()});
        }
        for (String confirm : new String[]{"confirmxhbackup", "migrateillustrate", "confirmaccount"}) {
            guide.getModel().setValue(confirm, true);
        }
        return guide;
    }

    static DynamicObject project(FormView guide) {
        // Finds the project by the number the guide shows, then loads it in full. It returns null
        // when nothing was saved, which the failing tests assert.
        DynamicObject project = BusinessDataServiceHelper.loadSingle("dmw_migrateproject_eas", "id",
            new QFilter("number", "=", guide.getModel().getValue("projectnumber")).toArray());
        return project == null ? null : BusinessDataServiceHelper.loadSingle(project.getPkValue(), "dmw_migrateproject_eas");
    }

    private static Set<Object> refs(DynamicObjectCollection rows, String field) {
        // Collects the referenced primary keys of one field over all rows, so row order and
        // duplicates do not matter.
        return rows.stream().map(r -> r.getDynamicObject(field).getPkValue()).collect(Collectors.toSet());
    }

    @Test
    void nextSavesTheProjectBuiltFromTheSchemes() {
        DynamicObject voucher = object("凭证", null);
        // Enabling invalid data on the voucher adds the preset invalid-data entry checked below.
        voucher.set("enableinvaliddata", true);
        SaveServiceHelper.save(new DynamicObject[]{voucher});
        DynamicObject account = object("科目", null);
        DynamicObject item = checkItem(voucher);
        DynamicObject org = save("dmw_eas_org", "number", "ORG" + SEQ.incrementAndGet(), "name", "总部");
        // The voucher's scheme is chosen first but has the higher default, 1.002, so the account
        // at 1.001 must come first in the scope.
        FormView guide = fillGuide(org, scheme(voucher, "1.002"), scheme(account, "1.001"));
        // Choosing the org fills orgscope with its name.
        assertEquals("总部", guide.getModel().getValue("orgscope"));

        guide.click("btnnext");
        assertEquals("projectSaveCallback", guide.getConfirms().get(guide.getConfirms().size() - 1).getCallBackId());
        guide.answerConfirm(MessageBoxResult.Yes);

        // After a successful save the guide moves to tabpageap2.
        assertEquals("tabpageap2", guide.getControl("guidecontent", Tab.class).getCurrentTab());
        DynamicObject project = project(guide);
        assertEquals("A", project.getString("projectstatus"));
        assertEquals(link.getPkValue(), project.getDynamicObject("dblink").getPkValue());
        // The org range tag holds the org id followed by a comma.
        assertEquals(org.getPkValue() + ",", project.getString("easorgrange_tag"));
        // the lower default sort number runs first; the voucher's invalid data is enabled by the preset flow
        DynamicObjectCollection scope = project.getDynamicObjectCollection("treeentryentity");
        // Rows without migrateobject are generated entries; they are filtered out to compare the
        // object order.
        assertEquals(List.of(account.getPkValue(), voucher.getPkValue()), scope.stream().filter(r -> r.get("migrateobject") != null)
            .map(r -> r.getDynamicObject("migrateobject").getPkValue()).collect(Collectors.toList()));
        assertEquals("isc_data_copy_trigger", scope.get(0).getDynamicObject("startscheme").getDataEntityType().getName());
        // The one row without an object is the invalid-data entry, hung under the voucher through
        // parentmigobj.
        DynamicObject enable = scope.stream().filter(r -> r.get("migrateobject") == null).findFirst().get();
        assertEquals(voucher.getPkValue(), enable.getDynamicObject("parentmigobj").getPkValue());
        assertEquals("预置flow_IMSC_EAS失效状态数据处理", enable.getDynamicObject("startscheme").getString("name"));
        assertTrue(refs(project.getDynamicObjectCollection("checktreeentryentity"), "checkitem").contains(item.getPkValue()));
        DynamicObject param = project.getDynamicObjectCollection("checkparamentry").stream()
            .filter(r -> item.getPkValue().equals(r.getDynamicObject("checkitemvar").getPkValue())).findFirst().get();
        String varSign = BusinessDataServiceHelper.loadSingle(item.getDynamicObjectCollection("paramentry").get(0)
            .getDynamicObject("varsign").getPkValue(), "dmw_checkitem_param_eas").getString("number");
        // The parameter default 12 is stored in autoparam_tag as JSON under its imscdmw_ column
        // name.
        assertTrue(param.getString("autoparam_tag").contains("\"imscdmw_" + varSign + "\":\"12\""));

        // back from the parameters with a changed value asks to save it first
        guide.getModel().setValue("imscdmw_" + varSign, "13", 0);
        // btnprev is pressed with tabap on tabpageap. The changed value makes it ask
        // callback_isupdatedata, and answering No still returns to tabpageap1.
        guide.selectTab("tabap", "tabpageap");
        guide.click("btnprev");
        assertEquals("callback_isupdatedata", guide.getConfirms().get(guide.getConfirms().size() - 1).getCallBackId());
        guide.answerConfirm(MessageBoxResult.No);
        assertEquals("tabpageap1", guide.getControl("guidecontent", Tab.class).getCurrentTab());
    }

    @Test
    void aWrongParameterValueSavesNothing() {
        DynamicObject voucher = object("凭证", null);
        DynamicObject item = checkItem(voucher);
        DynamicObject row = item.getDynamicObjectCollection("paramentry").get(0);
        // Default x together with datatype B on the parameter makes the save after next fail.
        row.set("defaultvalue", "x");
        SaveServiceHelper.save(new DynamicObject[]{item});
        DynamicObject param = BusinessDataServiceHelper.loadSingle(row.getDynamicObject("varsign").getPkValue(),
            "dmw_checkitem_param_eas");
        param.set("datatype", "B");
        SaveServiceHelper.save(new DynamicObject[]{param});
        FormView guide = fillGuide(null, scheme(voucher, "1.001"));

        guide.click("btnnext");
        guide.answerConfirm(MessageBoxResult.Yes);
        // The failure leaves the guide on the first page, and no project carries the guide's
        // number.
        assertTrue(guide.getTipNotifications().get(guide.getTipNotifications().size() - 1).startsWith("保存失败，"));
        assertEquals("tabpageap1", guide.getControl("guidecontent", Tab.class).getCurrentTab());
        assertNull(project(guide));
    }

    @Test
    void aMigratedProjectKeepsItsMode() {
        FormView guide = fillGuide(null, scheme(object("凭证", null), "1.001"));
        guide.click("btnnext");
        guide.answerConfirm(MessageBoxResult.Yes);
        DynamicObject project = project(guide);
        // Saved with status E; the reopened guide must refuse a mode change and keep the project
        // at E.
        project.set("projectstatus", "E");
        // a manual object waits, so the reopened guide follows no migration task
        project.getDynamicObjectCollection("treeentryentity").get(0).set("executetype", "2");
        project.getDynamicObjectCollection("treeentryentity").get(0).set("migratestatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{project});
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_migrateuserguide_eas");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("openPageForm", "dmw_migrateuserguide_eas");
        parameter.setCustomParam("projectid", project.getPkValue());
        FormView reopened = FormView.open(parameter);

        // Changing to B brings a tip rather than a modelUpdateCallback confirm, and the value
        // falls back to A.
        reopened.getModel().setValue("migrationmodel", "B");
        assertEquals("已进行迁移，不可修改迁移模式，请新增或复制项目进行处理。",
            reopened.getTipNotifications().get(reopened.getTipNotifications().size() - 1));
        assertFalse(reopened.getConfirms().stream().anyMatch(c -> "modelUpdateCallback".equals(c.getCallBackId())));
        assertEquals("A", reopened.getModel().getValue("migrationmodel"));
        assertEquals("E", project(reopened).getString("projectstatus"));
    }

    @Test
    void aBeginDateTakesItsPeriodFromTheSource() throws Exception {
        DynamicObject balance = object("余额", null);
        // supportperiodmig with datetype A makes begindate visible and has its period looked up in
        // the source database.
        balance.set("supportperiodmig", true);
        balance.set("datetype", "A");
        SaveServiceHelper.save(new DynamicObject[]{balance});
        String org = "ORG" + SEQ.incrementAndGet();
        DynamicObject source = save("isc_database_link", "number", "L" + SEQ.incrementAndGet(), "name", "EAS");
        // The tables are created in the database behind the new link's number. The org row points
        // at a period type holding one period, 202403, which runs through that month.
        try (Connection conn = SourceDatabase.connect(source.getString("number")); Statement st = conn.createStatement()) {
            st.execute("create table T_ORG_COMPANY (fid varchar(44), fnumber varchar(80), fname_l2 varchar(80),"
                + " FACCOUNTPERIODID varchar(44))");
            st.execute("create table t_bd_periodType (fid varchar(44))");
            st.execute("create table t_bd_period (fid varchar(44), fnumber varchar(20), FTYPEID varchar(44),"
                + " FISADJUSTPERIOD varchar(1), FPERIODYEAR int, FPERIODQUARTER int, FPERIODNUMBER int,"
                + " FBEGINDATE timestamp, FENDDATE timestamp)");
            st.execute("insert into T_ORG_COMPANY values ('" + org + "', '" + org + "', '总部', 'PT" + org + "')");
            st.execute("insert into t_bd_periodType values ('PT" + org + "')");
            st.execute("insert into t_bd_period values ('P" + org + "', '202403', 'PT" + org + "', '0', 2024, 1, 3,"
                + " '2024-03-01 00:00:00', '2024-03-31 23:59:59')");
        }
        // The org's easfid equals the source row's fid, which ties the guide's org to the
        // T_ORG_COMPANY row.
        FormView guide = fillGuide(save("dmw_eas_org", "number", org, "name", "总部", "easfid", org), scheme(balance, "1.001"));
        guide.getModel().setValue("dblink", source.getPkValue());
        assertTrue(guide.isVisible("begindate"));
        // A begin date inside the period gives its number, 202403; a date in the following month
        // has no period and raises an error.
        guide.getModel().setValue("begindate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-15"));
        assertEquals("202403", guide.getModel().getValue("periodscope"));
        guide.getModel().setValue("begindate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-04-15"));
        assertEquals("找不到对应期间，请确认开始日期", guide.getErrorNotifications().get(guide.getErrorNotifications().size() - 1));
    }

    @Test
    void theLinkTestRecordsTheLinkState() {
        FormView guide = fillGuide(null, scheme(object("凭证", null), "1.001"));
        guide.click("dblinktest");
        // A successful test shows a success notification and records S as the link state.
        assertEquals("测试连接成功。", guide.getSuccessNotifications().get(guide.getSuccessNotifications().size() - 1));
        assertEquals("S", BusinessDataServiceHelper.loadSingle(link.getPkValue(), "isc_database_link").getString("state"));

        String url = "isc.link." + link.getString("number") + ".url";
        // Pointing the link's url property at an in-memory H2 database that must already exist
        // makes the connection fail. The property is cleared in finally so that later tests
        // connect normally.
        System.setProperty(url, "jdbc:h2:mem:nolink;IFEXISTS=TRUE");
        try {
            guide.click("dblinktest");
            guide.click("btnnext");
        } finally {
            System.clearProperty(url);
        }
        // The first error comes from the failed test; the link state is recorded F, and next is
        // held back with a tip.
        assertTrue(guide.getErrorNotifications().get(0).startsWith("连接失败，原因为:"));
        assertEquals("F", BusinessDataServiceHelper.loadSingle(link.getPkValue(), "isc_database_link").getString("state"));
        assertEquals("连接失败，请检查并修改正确连接配置后，再进行“下一步”。",
            guide.getTipNotifications().get(guide.getTipNotifications().size() - 1));
    }

    @Test
    void theScopeIsBuiltFromTheSchemesAndItsTreeFiltersIt() {
        DynamicObject a = object("A", null);
        DynamicObject b = object("B", null);
        DynamicObject c = object("C", null);
        // b sits in both schemes with default 1.003 and c has 1.002, so the scope runs a (1.001),
        // c (1.002), b (1.003), numbered 1 to 3.
        DynamicObject first = scheme(a, "1.001", b, "1.003");
        DynamicObject second = scheme(b, "1.003", c, "1.002");
        FormView guide = fillGuide(null, first, second);

        // an object of both schemes comes once, belonging to both; execution numbers rank the defaults
        DynamicObjectCollection scope = guide.getModel().getEntryEntity("treeentryentity");
        assertEquals(List.of(a.getPkValue(), c.getPkValue(), b.getPkValue()),
            scope.stream().map(r -> r.getDynamicObject("migrateobject").getPkValue()).collect(Collectors.toList()));
        assertEquals(List.of(1, 2, 3), scope.stream().map(r -> r.getInt("sortnumexec")).collect(Collectors.toList()));
        // b's row, at index 2, lists both schemes in belongschemes.
        assertEquals(Set.of(first.getPkValue(), second.getPkValue()), scope.get(2).getDynamicObjectCollection("belongschemes")
            .stream().map(r -> r.get("fbasedataid_id")).collect(Collectors.toSet()));

        // Clicking c's node under the module filters the grid to c; the root node with id 0 brings
        // all three rows back.
        guide.treeNodeClick("treeviewap", String.valueOf(module.getPkValue()), String.valueOf(c.getPkValue()));
        assertEquals(List.of(c.getPkValue()), guide.getModel().getEntryEntity("treeentryentity").stream()
            .map(r -> r.getDynamicObject("migrateobject").getPkValue()).collect(Collectors.toList()));
        guide.treeNodeClick("treeviewap", "", "0");
        assertEquals(3, guide.getModel().getEntryEntity("treeentryentity").size());
    }

    @Test
    void nextWarnsOfADependencyRunningLater() {
        DynamicObject ledger = object("总账", null);
        // The voucher depends on the ledger yet has the lower default sort number, so next warns
        // with a detail naming both objects.
        DynamicObject voucher = object("凭证", null, ledger);
        FormView guide = fillGuide(null, scheme(voucher, "1.001", ledger, "1.002"));
        guide.click("btnnext");
        FormView.Confirm confirm = guide.getConfirms().get(guide.getConfirms().size() - 1);
        assertEquals("请注意，依赖迁移对象执行顺序在后，可能导致迁移失败。", confirm.getMessage());
        assertTrue(confirm.getDetail().startsWith("迁移对象凭证的依赖迁移对象总账执行迁移排序在后。\n"));

        // Row 0 gets execution number 3, and sorting then puts the voucher after the ledger;
        // next's confirm then carries an empty message.
        guide.getModel().setValue("sortnumexec", 3, 0);
        guide.click("sortbysequence");
        guide.click("btnnext");
        assertEquals("", guide.getConfirms().get(guide.getConfirms().size() - 1).getMessage());
    }

    @Test
    void nextStopsOnAMissingLinkOrResource() {
        // Row 1 points at trigger id 1, where no trigger is saved, and row 2 at id 0; the empty-id
        // error is raised for row 2 only.
        DynamicObject missing = object("报表", 1L);
        DynamicObject unbound = object("报表", 0L);
        FormView guide = fillGuide(null, scheme(missing, "1.001", unbound, "1.002"));
        guide.click("btnnext");
        assertEquals("第2行迁移对象绑定的启动方案/服务流程ID为空，请检查该数据。\n", guide.getErrorNotifications().get(0));

        guide = fillGuide(null, scheme(missing, "1.001"));
        // With migrationmodel cleared, next stops with a tip naming the field; the mode is
        // restored before the next check.
        guide.getModel().setValue("migrationmodel", null);
        guide.click("btnnext");
        assertEquals("请选择 “migrationmodel” 。", guide.getTipNotifications().get(guide.getTipNotifications().size() - 1));
        guide.getModel().setValue("migrationmodel", "A");
        guide.selectF7("mulmigratescheme", 0, scheme(missing, "1.001").getPkValue());
        DynamicObject link = (DynamicObject) guide.getModel().getValue("dblink");
        // Without dblink, next asks for connection info; the link is put back afterwards.
        guide.getModel().setValue("dblink", null);
        guide.click("btnnext");
        assertEquals("请先配置连接信息。", guide.getTipNotifications().get(guide.getTipNotifications().size() - 1));

        guide.getModel().setValue("dblink", link.getPkValue());
        guide.click("btnnext");
        // With link and mode set, the unsaved trigger makes next open dmw_res_import_manual
        // carrying schemeid 1. No project is saved and no save confirm is raised.
        FormView importPage = guide.getShownForm("dmw_res_import_manual");
        assertNotNull(importPage);
        assertTrue(importPage.getFormShowParameter().getCustomParam("migobjentryentity").toString().contains("\"schemeid\":1,"));
        assertNull(project(guide));
        assertFalse(guide.getConfirms().stream().anyMatch(c -> "projectSaveCallback".equals(c.getCallBackId())));
    }
}
