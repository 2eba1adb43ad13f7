/*
 * Tests the two public calls of BalanceCheckDataServiceImpl on records written to the store.
 * getBalanceCheckData finds the fetched source balance bill by the check record's org, book type,
 * period type and period numbers, and reads the ledger's gl_balance rows by the ids it is given.
 * It pairs accounts through the check's conversion JSON, writes one entry per pair onto the check,
 * and reports errors and updated ids as JSON. setEasBalanceDetaildataDiff compares a balance
 * bill's entries with the summed entries of its bill with dimensions and marks the differences on
 * the first bill.
 */
package kd.imsc.dmw.mservice;

import static kd.imsc.dmw.plugin.formplugin.checkdata.BalanceRun.entry;
import static kd.imsc.dmw.plugin.formplugin.checkdata.BalanceRun.record;
import static kd.imsc.dmw.plugin.formplugin.checkdata.BalanceRun.reload;
import static kd.imsc.dmw.plugin.formplugin.checkdata.BalanceRun.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The two public calls of the balance reconciliation: the comparison of the fetched source
 * balances with the ledger's, and the detail differences between a balance bill and its bill with
 * dimensions.
 */
class BalanceCheckDataServiceImplTest {

    private final BalanceCheckDataServiceImpl service = new BalanceCheckDataServiceImpl();

    @Test
    void comparesSourceBalancesWithTheLedgerPerAccount() {
        // A fresh source org number keeps earlier runs' source bills out of this lookup.
        String easOrg = unique("EO");
        DynamicObject org = record("bos_org", "number", unique("O"), "name", "org");
        DynamicObject bookType = record("bd_accountbookstype", "number", "BT", "name", "main");
        DynamicObject periodType = record("bd_periodtype", "number", "PT", "name", "month");
        DynamicObject period = record("bd_period", "number", "202401", "periodtype", periodType);
        DynamicObject currency = record("bd_currency", "number", "CNY", "name", "Yuan");
        // The ledger holds 1001 at 100, 1002 at 80, 2002 at 50 and 4001 at 40, each in every begin
        // and end amount.
        for (Object[] gl : new Object[][]{{"1001", 100}, {"1002", 80}, {"2002", 50}, {"4001", 40}}) {
            DynamicObject account = record("bd_accountview", "number", gl[0], "name", "A" + gl[0], "dc", "1",
                    "isleaf", true);
            record("gl_balance", "org", org, "booktype", bookType, "period", period, "currency", currency,
                    "account", account, "beginfor", gl[1], "beginlocal", gl[1], "endfor", gl[1], "endlocal", gl[1]);
        }
        // The source bill matches the check on org, book type, period type and period, which is
        // how the service finds it.
        DynamicObject eas = record("dmw_easbalance", "easorgnumber", easOrg, "booktypenumber", "BT",
                "periodtypenumber", "PT", "periodnumber", "202401", "excutestatus", "2");
        // The source holds 1001 at 100, 1002 at 100, 2001 at 50 and 3001 at 30.
        for (Object[] row : new Object[][]{{"1001", 100}, {"1002", 100}, {"2001", 50}, {"3001", 30}}) {
            entry(eas, "accountnumber", row[0], "currencyfornumber", "CNY", "yeardebitbeginfor", row[1],
                    "yeardebitbeginlocal", row[1], "begindeditbalancefor", row[1], "begindeditbalancelocal", row[1],
                    "enddebitbalancefor", row[1], "enddebitbalancelocal", row[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{eas});
        DynamicObject check = record("dmw_balancecheckdata", "easorgnumber", easOrg, "booktypenumber", "BT",
                "periodtypenumber", "PT", "periodnumber", "202401",
                "accountconverjson_tag", "[{\"srcacctnum\":\"2001\",\"taracctnum\":\"2002\"}]");

        // Arguments in order: check id, currency number, then the org, book type and period type
        // ids, the period number and the currency id.
        JSONObject result = JSON.parseObject(service.getBalanceCheckData(String.valueOf(check.getPkValue()), "CNY",
                id(org), id(bookType), id(periodType), "202401", id(currency)));

        assertEquals("", result.getString("errors"));
        assertEquals(List.of(check.getPkValue()), result.getJSONArray("rows").toJavaList(Long.class));
        DynamicObject saved = reload(check, "dmw_balancecheckdata");
        assertTrue(saved.getBoolean("isdiff"));
        Map<String, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : saved.getDynamicObjectCollection("entryentity")) {
            // The key is source account, then ledger account, so a side with no match shows as a
            // blank.
            rows.put(row.getString("easaccountnumber") + ">" + row.getString("accountnumber"), row);
        }
        // Five pairs: 1001, 1002, 2001 with 2002, source-only 3001 and ledger-only 4001.
        assertEquals(5, rows.size(), rows.keySet().toString());
        assertFalse(rows.get("1001>1001").getBoolean("isrowdiff"));
        assertFalse(rows.get("2001>2002").getBoolean("isrowdiff"));
        DynamicObject differing = rows.get("1002>1002");
        assertTrue(differing.getBoolean("isrowdiff"));
        assertAmount(80, differing, "xhenddebitfor");
        // 1002 differs by 100 minus 80, that is 20, in both its end and begin amounts.
        assertAmount(20, differing, "diffenddebitfor");
        assertAmount(20, differing, "diffbegindeditlocal");
        DynamicObject sourceOnly = rows.get("3001>");
        assertTrue(sourceOnly.getBoolean("isrowdiff"));
        assertAmount(30, sourceOnly, "diffenddebitfor");
        DynamicObject ledgerOnly = rows.get(">4001");
        assertTrue(ledgerOnly.getBoolean("isrowdiff"));
        // Differences are taken as source minus ledger, so a ledger-only 40 shows as -40.
        assertAmount(-40, ledgerOnly, "diffenddebitfor");
    }

    @Test
    void comparesBalancesWithDimensionsThroughTheirMapping() {
        String easOrg = unique("EO");
        String flex = unique("f");
        String type = unique("T");
        // The ledger dimension keeps its values in gl_assist under flex, and its name customer
        // appears in the row's dimension text.
        record("bd_asstacttype", "number", type, "name", "customer", "flexfield", flex, "valuetype", "3");
        DynamicObject org = record("bos_org", "number", unique("O"), "name", "org");
        DynamicObject bookType = record("bd_accountbookstype", "number", "BT", "name", "main");
        DynamicObject periodType = record("bd_periodtype", "number", "PT", "name", "month");
        DynamicObject period = record("bd_period", "number", "202401", "periodtype", periodType);
        DynamicObject currency = record("bd_currency", "number", "CNY", "name", "Yuan");
        DynamicObject account = record("bd_accountview", "number", "6001", "name", "sales", "dc", "1", "isleaf", true);
        for (Object[] gl : new Object[][]{{"C01", 70}, {"C02", 30}}) {
            // The ledger splits account 6001 into C01 at 70 and C02 at 30.
            DynamicObject assgrp = record("gl_assist", "assvals", "{\"" + flex + "\":\"" + gl[0] + "\"}");
            record("gl_balance", "org", org, "booktype", bookType, "period", period, "currency", currency,
                    "account", account, "assgrp", assgrp, "beginfor", gl[1], "beginlocal", gl[1], "endfor", gl[1],
                    "endlocal", gl[1]);
        }
        DynamicObject eas = record("dmw_easbalance", "easorgnumber", easOrg, "booktypenumber", "BT",
                "periodtypenumber", "PT", "periodnumber", "202401", "excutestatus", "2", "iscontainassgrp", true);
        // In assgrp_tag, asstActType maps key k to source dimension E1, and k's value C01 is the
        // member to compare.
        entry(eas, "accountnumber", "6001", "currencyfornumber", "CNY", "assgrp_tag",
                "{\"asstActType\":{\"k\":\"E1\"},\"k\":\"C01\"}", "yeardebitbeginfor", 70, "yeardebitbeginlocal", 70,
                "begindeditbalancefor", 70, "begindeditbalancelocal", 70, "enddebitbalancefor", 70,
                "enddebitbalancelocal", 70);
        SaveServiceHelper.save(new DynamicObject[]{eas});
        DynamicObject check = record("dmw_balancecheckdata", "easorgnumber", easOrg, "booktypenumber", "BT",
                "periodtypenumber", "PT", "periodnumber", "202401", "iscontainassgrp", true, "accountconverjson_tag",
                "[{\"srcacctnum\":\"6001\",\"taracctnum\":\"6001\",\"srcasst\":\"E1\",\"tarasst\":\"" + type + "\"}]");
        String[] args = {String.valueOf(check.getPkValue()), "CNY", id(org), id(bookType), id(periodType), "202401",
            id(currency)};

        assertEquals("", JSON.parseObject(service.getBalanceCheckData(args[0], args[1], args[2], args[3], args[4],
                args[5], args[6])).getString("errors"));
        Map<String, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : reload(check, "dmw_balancecheckdata").getDynamicObjectCollection("entryentity")) {
            // Dimension rows read type name, a colon, the value and a semicolon.
            rows.put(row.getString("easaccountnumber") + ">" + row.getString("assgrpname"), row);
        }
        assertEquals(2, rows.size(), rows.keySet().toString());
        // C01 is 70 on both sides, while C02 has no source row, so its source account is blank.
        assertFalse(rows.get("6001>customer:C01;").getBoolean("isrowdiff"));
        assertTrue(rows.get(">customer:C02;").getBoolean("isrowdiff"));

        // Without srcasst, E1 of account 6001 has no mapping, which is refused with an error
        // naming both.
        check.set("accountconverjson_tag", "[{\"srcacctnum\":\"6001\",\"taracctnum\":\"6001\",\"tarasst\":\"" + type
                + "\"}]");
        SaveServiceHelper.save(new DynamicObject[]{check});
        assertEquals("EAS会计科目6001的核算维度:E1，未配置映射关系，请检查数据。", JSON.parseObject(service.getBalanceCheckData(
                args[0], args[1], args[2], args[3], args[4], args[5], args[6])).getString("errors"));
        // The refused run writes no entries onto the check.
        assertEquals(0, reload(check, "dmw_balancecheckdata").getDynamicObjectCollection("entryentity").size());

        // a second source dimension mapped to no ledger dimension leaves the first one compared
        eas.getDynamicObjectCollection("entryentity").get(0).set("assgrp_tag",
                "{\"asstActType\":{\"k\":\"E1\",\"m\":\"E2\"},\"k\":\"C01\",\"m\":\"X\"}");
        SaveServiceHelper.save(new DynamicObject[]{eas});
        check.set("accountconverjson_tag", "[{\"srcacctnum\":\"6001\",\"taracctnum\":\"6001\",\"srcasst\":\"E1\",\"tarasst\":\""
                + type + "\"},{\"srcacctnum\":\"6001\",\"taracctnum\":\"6001\",\"srcasst\":\"E2\",\"tarasst\":\"\"}]");
        SaveServiceHelper.save(new DynamicObject[]{check});
        assertEquals("", JSON.parseObject(service.getBalanceCheckData(args[0], args[1], args[2], args[3], args[4],
                args[5], args[6])).getString("errors"));
        rows.clear();
        for (DynamicObject row : reload(check, "dmw_balancecheckdata").getDynamicObjectCollection("entryentity")) {
            rows.put(row.getString("easaccountnumber") + ">" + row.getString("assgrpname"), row);
        }
        assertEquals(2, rows.size(), rows.keySet().toString());
        // C02 still differs, and both rows remain.
        assertTrue(rows.get(">customer:C02;").getBoolean("isrowdiff"));
    }

    @Test
    void refusesACheckWhileNothingWasFetched() {
        // No source bill exists for this new org, so the ids passed next are never used.
        DynamicObject check = record("dmw_balancecheckdata", "easorgnumber", unique("EO"), "booktypenumber", "BT",
                "periodtypenumber", "PT", "periodnumber", "202401");

        JSONObject result = JSON.parseObject(service.getBalanceCheckData(String.valueOf(check.getPkValue()), "CNY",
                "1", "1", "1", "202401", "1"));

        assertEquals("未成功获取到EAS科目余额数据，请先获取科目余额数据。", result.getString("errors"));
        // A refused check writes no entries.
        assertEquals(0, reload(check, "dmw_balancecheckdata").getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void marksTheDetailDifferencesOfTwoBills() {
        DynamicObject bill = record("dmw_easbalance", "billno", unique("B"));
        // The bill holds 1001 at 100, 1002 at 50 and 1003, which has only a local credit of 7.
        DynamicObject same = entry(bill, "accountnumber", "1001", "debitfor", 100);
        DynamicObject differing = entry(bill, "accountnumber", "1002", "debitfor", 50);
        DynamicObject alone = entry(bill, "accountnumber", "1003", "creditlocal", 7);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // srcbillid links this bill to the first one; it holds 1001 twice, at 60 and 40, and 1002
        // at 30.
        DynamicObject assgrp = record("dmw_easbalance", "iscontainassgrp", true, "srcbillid", bill.getPkValue());
        entry(assgrp, "accountnumber", "1001", "debitfor", 60);
        entry(assgrp, "accountnumber", "1001", "debitfor", 40);
        entry(assgrp, "accountnumber", "1002", "debitfor", 30);
        SaveServiceHelper.save(new DynamicObject[]{assgrp});

        // The balance bill's id comes first, then the id of its bill with dimensions.
        JSONObject result = JSON.parseObject(service.setEasBalanceDetaildataDiff(
                String.valueOf(bill.getPkValue()), String.valueOf(assgrp.getPkValue())));

        assertEquals("", result.getString("errors"));
        assertEquals(String.valueOf(bill.getPkValue()), result.getString("successBillId"));
        DynamicObject saved = reload(bill, "dmw_easbalance");
        assertEquals("1", saved.getString("detaildatadiff"));
        Map<Object, DynamicObject> rows = new HashMap<>();
        saved.getDynamicObjectCollection("entryentity").forEach(r -> rows.put(r.getPkValue(), r));
        // The two 1001 entries sum to 100, the same as the bill, so the row is marked 0.
        assertEquals("0", rows.get(same.getPkValue()).getString("detaildatadiff"));
        DynamicObject diff = rows.get(differing.getPkValue());
        assertEquals("1", diff.getString("detaildatadiff"));
        JSONObject json = JSON.parseObject(diff.getString("detaildatadiffjson_tag"));
        // 1002 differs by 50 minus 30, that is 20, and the amount is kept in the row's JSON with
        // its account.
        assertEquals(0, new BigDecimal(20).compareTo(json.getBigDecimal("debitfordiff")));
        assertEquals("1002", json.getString("accountnumber"));
        // 1003 has no counterpart and is marked as a difference, which also marks the bill head.
        assertEquals("1", rows.get(alone.getPkValue()).getString("detaildatadiff"));

        // An id of 0 counts as no bill id and is refused before any loading.
        assertEquals("单据Id不能为空。", JSON.parseObject(service.setEasBalanceDetaildataDiff("0", "1"))
                .getString("errors"));
    }

    private static String id(DynamicObject obj) {
        return String.valueOf(obj.getPkValue());
    }

    private static void assertAmount(int expected, DynamicObject row, String field) {
        // compareTo ignores scale, so a stored 20.00 equals 20.
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(row.getBigDecimal(field)), field + " " + row.get(field));
    }
}
