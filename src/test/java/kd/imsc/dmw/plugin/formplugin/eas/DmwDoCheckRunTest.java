/*
 * Runs a data check end to end. The scheme's docheck opens the dmw_docheck dialog, the ok helper
 * enters company numbers into its first parameter row and confirms, and the dialog returns the id
 * of the new result, which is then shown in dmw_checkresult. The check finishes later, so the
 * saved result is read back through DataCheckFixture.awaitResult. restoreSource runs after each
 * test to undo the fixture's source changes.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.ISCDataCopyService;
import kd.bos.mvc.form.FormView;
import kd.imsc.dmw.engine.eas.action.impl.dataCheck.DataCheckFixture;
import kd.imsc.dmw.engine.eas.action.impl.dataCheck.DataCheckFixture.Line;
import kd.imsc.dmw.errorcode.DmwBizException;

/**
 * The voucher data check from the scheme's docheck through the dialog's OK to the saved result.
 */
class DmwDoCheckRunTest {

    @AfterEach
    void restoreSource() {
        DataCheckFixture.restoreSource();
    }

    @Test
    void okChecksEveryCompanyAndPeriodIntoTheResult() {
        DataCheckFixture f = new DataCheckFixture();
        String a = f.company("A");
        String b = f.company("B");
        DynamicObject scheme = f.scheme("1", "C");
        // Each voucher takes two line lists for the check to compare. V1 and V3 give equal amounts
        // on both, while V2 gives 100 against 120, so only V2 should be flagged as differing.
        f.voucher(a, "2024-01", "V1-" + f.u, "2024-01-15", lines("100"), lines("100"));
        f.voucher(a, "2024-02", "V2-" + f.u, "2024-02-10", lines("100"), lines("120"));
        f.voucher(b, "2024-01", "V3-" + f.u, "2024-01-31", lines("50"), lines("50"));

        FormView schemeView = openScheme(scheme);
        // Both companies go into one value joined by a semicolon, so a single run covers all three
        // vouchers across two companies and two periods.
        Object resultId = ok(schemeView, a + ";" + b);
        FormView resultView = schemeView.getShownForm("dmw_checkresult");
        assertEquals(resultId, resultView.getModel().getDataEntity().getPkValue());

        DynamicObject result = DataCheckFixture.awaitResult(resultId);
        assertEquals("C", result.getString("checkstatus"));
        assertEquals("100%", result.getString("checkprogress"));
        // Expected to be 1 because one of the three vouchers, V2, differs.
        assertEquals("1", result.getString("isdiffdata"));
        assertEquals(3, result.getDynamicObjectCollection("entryentity").size());
        assertFalse(DataCheckFixture.entry(result, "V1-" + f.u).getBoolean("linediff"));
        assertFalse(DataCheckFixture.entry(result, "V3-" + f.u).getBoolean("linediff"));
        DynamicObject differing = DataCheckFixture.entry(result, "V2-" + f.u);
        assertTrue(differing.getBoolean("linediff"));
        assertEquals("V2-" + f.u, differing.getString("easvouchernum"));
        // The difference must show on the debit amount of V2's first detail line.
        assertTrue(differing.getDynamicObjectCollection("subentryentity").get(0).getBoolean("xhdebitamountdif"));
    }

    @Test
    void aSecondStartWhileOneRunsIsRefused() {
        DataCheckFixture f = new DataCheckFixture();
        String a = f.company("A");
        DynamicObject scheme = f.scheme("1", "C");
        // Sets the trigger's copy outcome to R so the first run is still going when the second
        // start arrives; it ends only when cancelled below.
        ISCDataCopyService.setOutcome(f.trigger.getString("number"), "R", "");
        FormView schemeView = openScheme(scheme);
        Object resultId = ok(schemeView, a);

        // The refusal is thrown out of the dialog's OK rather than shown as a notification.
        DmwBizException refused = assertThrows(DmwBizException.class, () -> ok(schemeView, a));
        assertEquals("数据核对正在执行中，请稍后再试。", refused.getMessage());

        // Cancelling the copy that the first run started ends that run, and its result is expected
        // to settle in status D, not C.
        new ISCDataCopyService().cancelExecution(f.awaitCopyStart());
        assertEquals("D", DataCheckFixture.awaitResult(resultId).getString("checkstatus"));
    }

    private static List<Line> lines(String amount) {
        // Two balanced lines, with the amount in the second slot of the 1001 line and in the third
        // slot of the 6001 line; for example, 100 gives (1001, 100, 0) and (6001, 0, 100).
        return List.of(new Line("1001", amount, "0"), new Line("6001", "0", amount));
    }

    private static FormView openScheme(DynamicObject scheme) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("dmw_datacheck_scheme");
        parameter.setPkId(scheme.getPkValue());
        parameter.setStatus(OperationStatus.EDIT);
        return FormView.open(parameter);
    }

    /** docheck on the scheme, the company numbers entered in the dialog, OK: the result id returned. */
    private static Object ok(FormView schemeView, String companies) {
        schemeView.invokeOperation("docheck");
        FormView dialog = schemeView.getShownForm("dmw_docheck");
        // Company numbers go into row 0, the parameter row the fixture scheme provides.
        dialog.getModel().setValue("paramvalue", companies, 0);
        dialog.click("btnok");
        // The dialog's return data is a map, and its id entry is the pk of the new result.
        return ((Map<?, ?>) dialog.getReturnData()).get("id");
    }
}
