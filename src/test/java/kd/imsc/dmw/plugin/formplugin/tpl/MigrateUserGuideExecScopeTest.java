/*
 * Builds migration objects, schemes and a fresh guide for each test, then checks what the basic
 * step's values turn into on the execute step. It also checks how the sequence buttons and
 * revertsingle change the entries. seed creates the shared link, API scripts, flow and module once
 * per class. object and guide create new data on each call, so tests never share rows. guide
 * returns with the three confirmations ticked, so a test can go straight to btnnext and answer its
 * confirm.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.number;
import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.save;
import static kd.imsc.dmw.engine.eas.action.impl.migrate.MigrateRun.trigger;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * What the execute step runs as the earlier steps set it: the relation entries of the BOTP,
 * DAP, approval record and invalid data flags (MigrateUserGuideRelationHelper), the execution order
 * set by the sequence buttons, and a check parameter's single revert.
 */
class MigrateUserGuideExecScopeTest {

    /**
     * Script ids the later steps look up. The fourth is saved with the number KD_IMSC_checkapi,
     * and the others with "API" followed by the id.
     */
    private static final long[] APIS = {2049889130527129600L, 2050134440520253440L, 2061500702538085376L,
        2089284213516860416L};

    /** The preset flow initializing the BOTP mid table. */
    private static final long MID_TABLE_FLOW = 2043558740204004352L;

    /**
     * Module that groups every object created here; it is set once by seed.
     */
    private static DynamicObject module;

    @BeforeAll
    static void seed() {
        // Seeding only what is absent lets the class run again against a store that already holds
        // the link, scripts and flow.
        if (BusinessDataServiceHelper.loadSingle("isc_database_link", "id",
            new QFilter("number", "=", "IMSC_EAS_MIGRATE").toArray()) == null) {
            save("isc_database_link", "number", "IMSC_EAS_MIGRATE", "name", "EAS");
        }
        for (long api : APIS) {
            if (BusinessDataServiceHelper.loadSingle(api, "isc_apic_script") == null) {
                save("isc_apic_script", "id", api, "number", api == APIS[3] ? "KD_IMSC_checkapi" : "API" + api);
            }
        }
        if (BusinessDataServiceHelper.loadSingle(MID_TABLE_FLOW, "isc_service_flow") == null) {
            save("isc_service_flow", "id", MID_TABLE_FLOW, "number", "flow_IMSC_BOTP_init", "name", "BOTP中间表初始化");
        }
        module = save("dmw_migratemodule_eas", "number", number("M"), "name", "总账", "enable", "1", "sortnum", "1");
    }

    /** A migration object started by a new trigger, with these further values. */
    private static DynamicObject object(String name, Object... values) {
        // Each object gets its own new trigger as its initial scheme, so its starts can be told
        // apart from other objects'.
        DynamicObject obj = save("dmw_migrateobject_eas", "number", number("O"), "name", name, "group", module.getPkValue(),
            "sortnum", 1, "enable", "1", "executetype", "1", "initintegrattype", "isc_data_copy_trigger",
            "initschemeid", trigger().getPkValue(), "initschemename", name);
        // The extra values come as name/value pairs applied after the first save and then saved
        // again; an odd count fails at values[i + 1].
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** The guide of a new project of one initial migration scheme holding the objects (default numbers 1.001...). */
    private static FormView guide(DynamicObject... objs) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("dmw_migratescheme_eas");
        scheme.set("number", number("S"));
        scheme.set("name", "方案");
        scheme.set("migrationmodel", "A");
        scheme.set("enable", "1");
        scheme.set("status", "C");
        for (int i = 0; i < objs.length; i++) {
            DynamicObject row = scheme.getDynamicObjectCollection("treeentryentity").addNew();
            row.set("migrateobject", objs[i].getPkValue());
            // Default and execution numbers follow argument order; for three objects the rows get
            // 1.001/1, 1.002/2 and 1.003/3.
            row.set("sortnumdefault", "1.00" + (i + 1));
            row.set("sortnumexec", i + 1);
        }
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_guidance_eas");
        // The guide is reached as a user reaches it, through startmigrate on the guidance page.
        FormView guidance = FormView.open(parameter);
        guidance.click("startmigrate");
        FormView guide = guidance.getShownForm("dmw_migrateuserguide_eas");
        guide.getModel().setValue("projectname", number("迁移"));
        guide.getModel().setValue("migrationmodel", "A");
        // Selecting the scheme fills treeentryentity from the scheme's rows, which is what scope()
        // reads.
        guide.selectF7("mulmigratescheme", 0, scheme.getPkValue());
        // The three confirmation checkboxes are ticked so that every test starts from a fully
        // filled basic step.
        for (String confirm : new String[]{"confirmxhbackup", "migrateillustrate", "confirmaccount"}) {
            guide.getModel().setValue(confirm, true);
        }
        return guide;
    }

    /**
     * Renders each scope row as the object name plus its execution number, e.g. A2 for object A at
     * sortnumexec 2, so order and numbers are checked in one list.
     */
    private static List<String> scope(FormView guide) {
        return guide.getModel().getEntryEntity("treeentryentity").stream()
            .map(r -> r.getDynamicObject("migrateobject").getString("name") + r.getInt("sortnumexec")).collect(Collectors.toList());
    }

    @Test
    void theRelationFlagsAddTheirEntries() {
        DynamicObject botpScheme = trigger();
        DynamicObject recordScheme = trigger();
        DynamicObject voucher = object("凭证", "migbotpini", true, "inittypebotp", "isc_data_copy_trigger",
            "initschemebotpid", botpScheme.getPkValue(), "migrecordini", true, "inittyperecord", "isc_data_copy_trigger",
            "initschemerecordid", recordScheme.getPkValue(), "disableinvaliddata", true);
        FormView guide = guide(voucher);

        guide.getModel().setValue("migdap", true, 0);
        // migdap does not take on this object: reading it back gives false.
        assertEquals(false, guide.getModel().getValue("migdap", 0));
        guide.getModel().setValue("migbotp", true, 0);
        guide.getModel().setValue("migrecord", true, 0);
        guide.getModel().setValue("disableinvaliddata", true, 0);
        // btnnext and its confirm move the guide to the execute step, whose migtreeentryentity is
        // read next.
        guide.click("btnnext");
        guide.answerConfirm(MessageBoxResult.Yes);

        List<DynamicObject> entries = guide.getModel().getEntryEntity("migtreeentryentity");
        List<String> names = entries.stream().map(r -> r.getString("migrateobjname")).collect(Collectors.toList());
        // Original indexes are 0 object, 1 mid-table init, 2 BOTP relation, 3 approval record and
        // 4 invalid-data restore. Removing index 1 leaves the names to compare, while entries
        // keeps the original indexes used below.
        assertTrue(names.remove(1).startsWith("IMSCBOTP中间表初始化"));
        assertEquals(List.of("凭证", "凭证botp关系", "凭证审批记录", "凭证失效数据恢复"), names);
        assertEquals(botpScheme.getPkValue(), entries.get(2).getDynamicObject("startscheme").getPkValue());
        assertEquals(recordScheme.getPkValue(), entries.get(3).getDynamicObject("startscheme").getPkValue());
        // The invalid-data entry is started by a service flow rather than by one of the object's
        // triggers.
        assertEquals("isc_service_flow", entries.get(4).getString("schemetype"));
    }

    @Test
    void theSequenceButtonsSetTheExecutionOrder() {
        FormView guide = guide(object("A"), object("B"), object("C"));
        // C (row 2) is given execution number 1, but nothing is applied until updatesequence runs
        // on a selected row.
        guide.getModel().setValue("sortnumexec", 1, 2);
        guide.click("updatesequence");
        // With no row selected, updatesequence only shows a tip.
        assertEquals("请先选择行。", guide.getTipNotifications().get(guide.getTipNotifications().size() - 1));

        guide.getControl("treeentryentity", EntryGrid.class).selectRows(2);
        guide.click("updatesequence");
        // Moving C to 1 shifts A and B down one place, giving A2, B3, C1, while the rows keep
        // their positions.
        assertEquals(List.of("A2", "B3", "C1"), scope(guide));
        // sortbysequence then reorders the rows themselves by execution number.
        guide.click("sortbysequence");
        assertEquals(List.of("C1", "A2", "B3"), scope(guide));

        guide.click("sortbydefault");
        // sortbydefault asks first; answering Yes renumbers from the defaults 1.001 to 1.003,
        // giving A1, B2, C3.
        assertEquals("callback_execnum", guide.getConfirms().get(guide.getConfirms().size() - 1).getCallBackId());
        guide.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of("A1", "B2", "C3"), scope(guide));
    }

    @Test
    void revertSingleRestoresTheParameterDefaults() {
        DynamicObject voucher = object("凭证");
        DynamicObject param = save("dmw_checkitem_param_eas", "number", number("P"), "name", "期间");
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("dmw_migratecheckitem_eas");
        item.set("number", number("C"));
        item.set("name", "检查");
        item.set("enable", "1");
        // The check item covers the voucher, so its parameter row appears in checkparamentry on
        // the execute step.
        item.getDynamicObjectCollection("mulmigrationobject").addNew().set("fbasedataid", voucher);
        DynamicObject paramRow = item.getDynamicObjectCollection("paramentry").addNew();
        paramRow.set("varsign", param.getPkValue());
        paramRow.set("defaultvalue", "12");
        SaveServiceHelper.save(new DynamicObject[]{item});
        FormView guide = guide(voucher);
        guide.click("btnnext");
        guide.answerConfirm(MessageBoxResult.Yes);
        // Each parameter is a column named imscdmw_ followed by the parameter's number.
        String column = "imscdmw_" + param.getString("number");
        // The row order of checkparamentry is not known here, so the item's row is searched for;
        // get throws if the item has no row.
        int row = 0;
        while (!item.getPkValue().equals(guide.getModel().getEntryEntity("checkparamentry").get(row).getDynamicObject("checkitemvar").getPkValue())) {
            row++;
        }

        // 13 replaces the default 12; revertsingle on the current row must put 12 back.
        guide.getModel().setValue(column, "13", row);
        guide.getModel().setEntryCurrentRowIndex("checkparamentry", row);
        guide.invokeOperation("revertsingle");
        assertEquals("12", guide.getModel().getValue(column, row));
    }
}
