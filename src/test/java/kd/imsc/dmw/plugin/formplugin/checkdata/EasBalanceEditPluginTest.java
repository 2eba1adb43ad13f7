/*
 * Checks the fetched balance bill. It links to its sibling bill with or without dimensions through
 * srcbillid, and it saves its current values before an export. Its bill, its list form and its
 * list each refuse to open without the query permission. It reuses the bill and title helpers of
 * BalanceCheckdataEditPluginTest.
 */
package kd.imsc.dmw.plugin.formplugin.checkdata;

import static kd.imsc.dmw.plugin.formplugin.checkdata.BalanceCheckdataEditPluginTest.bill;
import static kd.imsc.dmw.plugin.formplugin.checkdata.BalanceCheckdataEditPluginTest.title;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The fetched balance bill: its linked bill with or without dimensions, the save before an export,
 * and the query permission its bill, its list and its view from the guide ask for.
 */
class EasBalanceEditPluginTest {

    @Test
    void opensTheLinkedBillsAndSavesBeforeExport() {
        DynamicObject main = BalanceRun.record("dmw_easbalance", "billno", BalanceRun.unique("B"));
        DynamicObject dims = BalanceRun.record("dmw_easbalance", "srcbillid", main.getPkValue(),
                "iscontainassgrp", true);
        FormView bill = bill("dmw_easbalance", main.getPkValue());
        assertEquals("科目余额数据", title(bill));

        // The main bill has no srcbillid, so asking for its bill without dimensions only shows a
        // tip.
        bill.invokeOperation("containaccount");
        assertEquals(List.of("未查询到科目余额数据。"), bill.getTipNotifications());
        bill.invokeOperation("containassgrp");
        FormView dimsBill = bill.getShownForm("dmw_easbalance");
        assertEquals(dims.getPkValue(), dimsBill.getModel().getDataEntity().getPkValue());
        assertEquals("科目余额（含核算维度）数据", title(dimsBill));
        dimsBill.invokeOperation("containaccount");
        assertEquals(main.getPkValue(), dimsBill.getShownForm("dmw_easbalance").getModel().getDataEntity().getPkValue());

        // The value is changed only in the open bill; the reload after the export proves the
        // export saved it first.
        bill.getModel().setValue("periodnumber", "202405");
        bill.invokeOperation("exportlist_expt");
        assertEquals("202405", BalanceRun.reload(main, "dmw_easbalance").getString("periodnumber"));
    }

    @Test
    void refusesViewingWithoutTheQueryPermission() {
        DynamicObject main = BalanceRun.record("dmw_easbalance", "billno", BalanceRun.unique("B"));
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("dmw_easbalance");
        PermissionServiceHelper.deny("dmw_easbalance", "47150e89000000ac");
        try {
            assertTrue(bill("dmw_easbalance", main.getPkValue()).isCancelled());
            // Opening by primary key through the list form is cancelled too, so the permission
            // holds on every way of viewing.
            assertTrue(bill("dmw_easbalancelist", main.getPkValue()).isCancelled());
            assertTrue(FormView.open(list).isCancelled());
        } finally {
            PermissionServiceHelper.grant("dmw_easbalance", "47150e89000000ac");
        }
        // Once granted again, the same open succeeds, so the cancellations come from the denied
        // permission.
        assertFalse(bill("dmw_easbalancelist", main.getPkValue()).isCancelled());
    }
}
