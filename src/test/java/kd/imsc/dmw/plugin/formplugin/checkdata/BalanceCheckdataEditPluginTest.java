/*
 * Checks the check data bill and its list. The bill links to its sibling bill with or without
 * dimensions through srcbillid, and its title changes with the kind of bill. The list opens the
 * guide and the fetched balance list, each behind a query permission. The static bill and title
 * helpers are shared with EasBalanceEditPluginTest.
 */
package kd.imsc.dmw.plugin.formplugin.checkdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The check data bill and list: the bill opens its linked bill with or without dimensions, the list
 * the balance check guide and the fetched balances, each refused without the query permission.
 */
class BalanceCheckdataEditPluginTest {

    @Test
    void opensTheLinkedCheckBills() {
        DynamicObject main = BalanceRun.record("dmw_balancecheckdata", "billno", BalanceRun.unique("C"));
        // The dimension bill points back to the main bill through srcbillid and is flagged
        // iscontainassgrp.
        DynamicObject dims = BalanceRun.record("dmw_balancecheckdata", "srcbillid", main.getPkValue(),
                "iscontainassgrp", true);
        FormView bill = bill("dmw_balancecheckdata", main.getPkValue());
        assertEquals("科目余额核对数据", title(bill));

        // The main bill has no srcbillid, so asking for the bill without dimensions finds nothing
        // and shows a tip.
        bill.invokeOperation("containaccount");
        assertEquals(List.of("未查询到科目余额核对数据。"), bill.getTipNotifications());
        bill.invokeOperation("containassgrp");
        FormView dimsBill = bill.getShownForm("dmw_balancecheckdata");
        assertEquals(dims.getPkValue(), dimsBill.getModel().getDataEntity().getPkValue());
        assertEquals("科目余额核对数据（含核算维度）", title(dimsBill));
        // From the dimension bill, the same operation follows srcbillid back to the main bill.
        dimsBill.invokeOperation("containaccount");
        assertEquals(main.getPkValue(),
                dimsBill.getShownForm("dmw_balancecheckdata").getModel().getDataEntity().getPkValue());

        PermissionServiceHelper.deny("dmw_balancecheckdata", "47150e89000000ac");
        try {
            // Without the query permission the bill does not open: its view is cancelled. The
            // grant in finally keeps later tests working.
            assertTrue(bill("dmw_balancecheckdata", main.getPkValue()).isCancelled());
        } finally {
            PermissionServiceHelper.grant("dmw_balancecheckdata", "47150e89000000ac");
        }
    }

    @Test
    void listOpensTheGuideAndTheFetchedBalances() {
        BalanceRun.easLink();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("dmw_balancecheckdata");
        ListView list = (ListView) FormView.open(parameter);

        list.invokeOperation("balancecheckguide");
        assertEquals("dmw_balancecheckguide", list.getShownForms().get(0).getFormId());
        PermissionServiceHelper.deny("dmw_easbalance", "47150e89000000ac");
        try {
            // Denying query on the balance entity blocks only the balance list, with a tip; the
            // guide opened before the denial is unaffected.
            list.invokeOperation("easbalancelist");
        } finally {
            PermissionServiceHelper.grant("dmw_easbalance", "47150e89000000ac");
        }
        assertEquals(List.of("无“EAS科目余额”的“查询”权限，请联系管理员。"), list.getTipNotifications());
        list.invokeOperation("easbalancelist");
        assertEquals("dmw_easbalance", ((ListView) list.getShownForms().get(1)).getBillFormId());
    }

    /**
     * Opens a saved record of the form by primary key, the way a user opens a bill.
     */
    static FormView bill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return FormView.open(parameter);
    }

    /**
     * Reads the text property of the flexpanelap control's metadata; String.valueOf turns a
     * missing text into "null", which would fail the title assertions.
     */
    static String title(FormView bill) {
        return String.valueOf(bill.getControl("flexpanelap").getMetadata().get("text"));
    }
}
