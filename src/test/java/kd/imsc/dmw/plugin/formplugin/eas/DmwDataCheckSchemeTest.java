/*
 * Drives the data-check scheme form through its dialogs against records built by DataCheckFixture
 * and saved here: the check object F7, the basis picker, the field-selection dialog, the docheck
 * dialog and the scheme list. Each test builds its own fixture, and restoreSource runs after every
 * test so that the fixture's changes to the source do not reach the next test. The helpers save
 * plain records from a field map, add mapping rows to a data copy, open the form new or in edit,
 * and pick one field in the selection dialog.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.eas.action.impl.dataCheck.DataCheckFixture;

/**
 * The data-check scheme form: the check object's F7 and what choosing one fills in, field
 * selection filling a cell, docheck only on an enabled, audited scheme (its base-data parameter's
 * picker listing the entity the parameter names), and the scheme list's order.
 */
class DmwDataCheckSchemeTest {

    /**
     * Compared as a whole string, so any change to the form's wording must be copied here exactly,
     * including its mixed quotation marks.
     */
    private static final String REFUSED = "单据状态为可用且已审核才支持”执行核对“。";

    @AfterEach
    void restoreSource() {
        // Runs even when an assertion has failed, undoing whatever the fixture changed on the
        // source for that test.
        DataCheckFixture.restoreSource();
    }

    @Test
    void checkObjectF7OffersCopyObjectsAndChoosingOneFillsTheBasis() {
        DataCheckFixture f = new DataCheckFixture();
        // The module becomes the copied object's group, and choosing the object is expected to
        // carry it into the scheme's group field.
        DynamicObject module = save("dmw_migratemodule_eas", Map.of("number", "M" + f.u, "name", "GL"));
        // This object is integrated by data copy and names the fixture trigger as its init scheme.
        // The flow object below uses a service flow and must be left out of the F7. Map.of rejects
        // null values, so blank fields are passed as empty strings.
        DynamicObject copied = save("dmw_migrateobject_eas", Map.of("number", "O1" + f.u, "name", "Voucher",
            "allintegrattype", "isc_data_copy_trigger", "initintegrattype", "", "group", module,
            "initschemeid", f.trigger.getPkValue()));
        DynamicObject flow = save("dmw_migrateobject_eas", Map.of("number", "O2" + f.u, "name", "Flow",
            "allintegrattype", "isc_service_flow", "initintegrattype", ""));
        FormView view = openScheme(null);

        // Collects the id of every row the F7 list offers for row 0 of checkobject.
        List<Object> offered = new ArrayList<>();
        ((ListView) view.openF7("checkobject", 0)).getBillList().getRows().forEach(r -> offered.add(r.get("id")));
        assertTrue(offered.contains(copied.getPkValue()));
        assertFalse(offered.contains(flow.getPkValue()));

        // Choosing the object fills the basis name and id from its init scheme, and fills the
        // group from the object's module.
        view.selectF7("checkobject", 0, copied.getPkValue());
        assertEquals(f.trigger.getString("name"), view.getModel().getValue("checkbasis"));
        assertEquals(f.trigger.getPkValue(), view.getModel().getValue("checkbasisid"));
        assertEquals(module.getPkValue(), ((DynamicObject) view.getModel().getValue("group")).getPkValue());

        // With the id reset to 0, clicking checkbasis opens a bos_listf7 picker that must offer
        // exactly one row, the fixture trigger. Returning that row writes its name into
        // checkbasisname and its pk into checkbasisid.
        view.getModel().setValue("checkbasisid", 0L);
        view.click("checkbasis");
        ListView basis = (ListView) view.getShownForm("bos_listf7");
        assertEquals(1, basis.getBillList().getRows().size());
        basis.selectRowsByPk(f.trigger.getPkValue());
        basis.returnSelection();
        assertEquals(f.trigger.getString("name"), view.getModel().getValue("checkbasisname"));
        assertEquals(f.trigger.getPkValue(), view.getModel().getValue("checkbasisid"));
    }

    @Test
    void fieldSelectionFillsTheClickedCell() {
        DataCheckFixture f = new DataCheckFixture();
        // A data copy with two mapped columns and one parameter, linked to the trigger so the
        // scheme can read its fields once the basis id points at the trigger.
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
        copy.set("number", "DC" + f.u);
        // Only FNUMBER's mapping is flagged as a candidate, so the candidatekey combo must offer
        // just its target column, number.
        mapping(copy, "FNUMBER", "编码-src", "number", "Number-tar", true);
        mapping(copy, "FNAME", "名称-src", "name", "Name-tar", false);
        DynamicObject param = copy.getDynamicObjectCollection("param_entries").addNew();
        param.set("params_name", "companyNumber");
        param.set("params_label", "公司");
        param.set("params_data_type", "String");
        param.set("params_remark", "以;分隔");
        SaveServiceHelper.save(new DynamicObject[] {copy});
        f.trigger.set("data_copy", copy);
        SaveServiceHelper.save(new DynamicObject[] {f.trigger});
        FormView view = openScheme(null);
        // Setting the basis id directly, without going through the F7, is enough for the form to
        // load the copy's mappings and parameters.
        view.getModel().setValue("checkbasisid", f.trigger.getPkValue());

        List<String> candidates = new ArrayList<>();
        for (ComboItem item : view.getControl("candidatekey", ComboEdit.class).getComboItems()) {
            candidates.add(item.getValue());
        }
        assertEquals(List.of("number"), candidates);

        view.getModel().createNewEntryRow("verifyelemententry");
        view.cellClick("verifyelemententry", "sourceobjfield", 0);
        FormView selection = view.getShownForm("dmw_field_selection");
        // OK with no row picked shows a tip and leaves the dialog open instead of closing with an
        // empty value.
        selection.click("btnok");
        assertEquals(List.of("请先选择字段。"), selection.getTipNotifications());
        assertFalse(selection.isClosed());
        // The source description 名称-src reaches the cell as 名称, so the dash suffix is expected to
        // be dropped, while the field id FNAME goes into sourceobjfield.
        choose(selection, "FNAME");
        assertEquals("名称", view.getModel().getValue("sourcefielddes", 0));
        assertEquals("FNAME", view.getModel().getValue("sourceobjfield", 0));

        view.getModel().createNewEntryRow("verifyparamrangeentry");
        view.cellClick("verifyparamrangeentry", "paramkey", 0);
        // For a parameter row the dialog lists the copy's param entries. Choosing companyNumber
        // copies its label into paramname and its remark into paramstandard, and sets fieldtype to
        // D for the String parameter.
        choose(view.getShownForm("dmw_field_selection"), "companyNumber");
        assertEquals("公司", view.getModel().getValue("paramname", 0));
        assertEquals("以;分隔", view.getModel().getValue("paramstandard", 0));
        assertEquals("D", view.getModel().getValue("fieldtype", 0));
    }

    @Test
    void docheckNeedsAnEnabledAuditedScheme() {
        DataCheckFixture f = new DataCheckFixture();
        // Three cases must all be refused the same way and open no docheck dialog: the scheme
        // argument pairs (0, C) and (1, B), and a new, unsaved scheme opened with null.
        for (DynamicObject scheme : new DynamicObject[] {f.scheme("0", "C"), f.scheme("1", "B"), null}) {
            FormView view = openScheme(scheme);
            assertNull(view.invokeOperation("docheck"));
            assertEquals(List.of(REFUSED), view.getErrorNotifications());
            assertNull(view.getShownForm("dmw_docheck"));
        }

        DynamicObject scheme = f.scheme("1", "C");
        // The saved currency gives the later picker a row it must list.
        DynamicObject currency = save("bd_currency", Map.of("number", "CUR" + f.u, "name", "Currency"));
        DynamicObject param = scheme.getDynamicObjectCollection("verifyparamrangeentry").addNew();
        param.set("paramkey", "currency");
        param.set("fieldtype", "E");
        // The type E parameter points at the bd_currency entity object, which decides the F7 the
        // docheck dialog opens for that parameter's value cell.
        param.set("parameasobj", save("bos_entityobject", Map.of("id", "bd_currency", "number", "bd_currency")));
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        FormView view = openScheme(scheme);
        view.invokeOperation("docheck");
        FormView dialog = view.getShownForm("dmw_docheck");
        // Row 0 is expected to hold companyNumber from the fixture scheme, so the currency
        // parameter added here lands in row 1.
        assertEquals("companyNumber", dialog.getModel().getValue("paramkey", 0));
        dialog.cellClick("entryentity", "paramvalue", 1);
        // The template tree F7 opened for row 1 must list the saved currency among its rows.
        assertTrue(((ListView) dialog.getShownForm("bos_templatetreelistf7")).getBillList().getRows().stream()
            .anyMatch(r -> currency.getPkValue().equals(r.get("id"))));
    }

    @Test
    void schemeListFollowsTheGroupSortNumber() {
        DataCheckFixture f = new DataCheckFixture();
        // second is created first and its group is saved first, so the list can match the expected
        // order only by the groups' sortnum, not by creation or save order.
        DynamicObject second = f.scheme("1", "C");
        DynamicObject first = f.scheme("1", "C");
        group(second, "2");
        group(first, "1");

        // Reuses the result test's list helper; passing f.u as the text limits the list to this
        // fixture's schemes.
        ListView list = DmwDataCheckResultTest.list("dmw_datacheck_scheme", f.u);
        assertEquals(List.of(first.getPkValue(), second.getPkValue()),
            list.getBillList().getRows().stream().map(r -> r.get("id")).toList());
    }

    /**
     * Gives the scheme its own module, numbered like the scheme and carrying the given sortnum,
     * then saves the scheme again so the group link is stored.
     */
    private static void group(DynamicObject scheme, String sortnum) {
        DynamicObject module = BusinessDataServiceHelper.newDynamicObject("dmw_migratemodule_eas");
        module.set("number", scheme.getString("number"));
        module.set("sortnum", sortnum);
        SaveServiceHelper.save(new DynamicObject[] {module});
        scheme.set("group", module);
        SaveServiceHelper.save(new DynamicObject[] {scheme});
    }

    /** Selects the row of the field id in the selection dialog and confirms it. */
    private static void choose(FormView selection, String fieldId) {
        // Walks every row and selects the one whose id matches. If none matches, nothing is
        // selected, the confirm shows the tip and keeps the dialog open, and the isClosed check
        // fails.
        for (int row = 0; row < selection.getModel().getEntryRowCount("entryentity"); row++) {
            if (fieldId.equals(selection.getModel().getEntryRowEntity("entryentity", row).getString("id"))) {
                selection.getControl("entryentity", EntryGrid.class).selectRows(row);
            }
        }
        selection.click("btnok");
        // A closed dialog shows that the choice was accepted and passed back to the form.
        assertTrue(selection.isClosed());
    }

    private static void mapping(DynamicObject copy, String src, String srcDesc, String tar, String tarDesc,
        boolean candidate) {
        // Appends a mapping_entries row only; the caller saves the copy once all its rows are
        // added.
        DynamicObject row = copy.getDynamicObjectCollection("mapping_entries").addNew();
        row.set("mapping_src_column", src);
        row.set("src_desc", srcDesc);
        row.set("mapping_tar_column", tar);
        row.set("tar_desc", tarDesc);
        row.set("candidate_key", candidate);
    }

    /** The scheme form on the saved scheme, or on a new one when null. */
    private static FormView openScheme(DynamicObject scheme) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("dmw_datacheck_scheme");
        // A null scheme opens the form in ADDNEW with no pk; otherwise it opens in EDIT on the
        // saved pk.
        parameter.setStatus(scheme == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (scheme != null) {
            parameter.setPkId(scheme.getPkValue());
        }
        return FormView.open(parameter);
    }

    private static DynamicObject save(String entity, Map<String, Object> values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Each map entry becomes one field value, and the record is saved once and returned
        // carrying its new pk.
        values.forEach(obj::set);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
