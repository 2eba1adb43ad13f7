/*
 * Checks the period check's difference rules end to end. Each test seeds vouchers through
 * DataCheckFixture for one company and period. Each voucher has one line list for the xh side and
 * one for the source side, and a null list leaves the voucher on that side out. The test then
 * starts the check through DataCheckServiceImpl.dateCheckDeal, waits for the result and reads its
 * entries by voucher key and the flags on each entry's subentryentity lines. The fixture's source
 * is shared by all tests and is put back after each one.
 */
package kd.imsc.dmw.engine.eas.action.impl.dataCheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.eas.action.impl.dataCheck.DataCheckFixture.Line;
import kd.imsc.dmw.mservice.DataCheckServiceImpl;

/**
 * The difference rules of a period's check, run through the data check service on one company and
 * period: which fields of a line differ, vouchers found on one side only, and merged lines.
 */
class DataCheckPeriodServiceTest {

    /**
     * Every difference flag a compared line can carry; a voucher present on only one side must
     * have each of them set.
     */
    private static final String[] ALL_FLAGS = {"accountdiff", "asstdiff", "currentdif", "amountdif", "xhdebitamountdif",
        "xhcreditamountdif", "maincfitemdiff", "maincfassgrpdiff", "suppcfitemdiff", "suppcfamountdiff",
        "maincfamountdiff"};

    /**
     * Runs after every test, pass or fail, so each test starts from the same source state
     * regardless of what the previous one seeded.
     */
    @AfterEach
    void restoreSource() {
        DataCheckFixture.restoreSource();
    }

    @Test
    void linesAreComparedFieldByField() {
        DataCheckFixture f = new DataCheckFixture();
        String a = f.company("A");
        // ACC differs only in the second line's account (6001 against 2202) and has equal amounts,
        // so only accountdiff may be set on that line.
        f.voucher(a, "2024-03", "ACC", "2024-03-05", List.of(new Line("1001", "80", "0"), new Line("6001", "0", "80")),
            List.of(new Line("1001", "80", "0"), new Line("2202", "0", "80")));
        // AMT: the first line's 80 against 80.00 must count as equal, while the second line's
        // credit of 80 against 90 must set both xhcreditamountdif and amountdif.
        f.voucher(a, "2024-03", "AMT", "2024-03-06", List.of(new Line("1001", "80", "0"), new Line("6001", "0", "80")),
            List.of(new Line("1001", "80.00", "0"), new Line("6001", "0", "90")));
        DynamicObject result = run(f, a);

        // A finished check is expected in status "C", and isdiffdata is "1" here because lines
        // differ (compare "2" in the merge test, where none do).
        assertEquals("C", result.getString("checkstatus"));
        assertEquals("1", result.getString("isdiffdata"));
        DynamicObjectCollection account = DataCheckFixture.entry(result, "ACC").getDynamicObjectCollection("subentryentity");
        assertEquals(2, account.size());
        assertFalse(account.get(0).getBoolean("accountdiff"));
        assertTrue(account.get(1).getBoolean("accountdiff"));
        // Accounts are shown as name(number.u), with the suffix taken from the fixture's f.u.
        assertEquals("Acc6001(6001." + f.u + ")", account.get(1).getString("xhaccount"));
        assertEquals("Acc2202(2202." + f.u + ")", account.get(1).getString("easaccountchange"));
        assertFalse(account.get(1).getBoolean("amountdif") || account.get(1).getBoolean("currentdif"));
        // The first ACC line matches on both sides, and its source debit amount is still reported,
        // as "80".
        assertEquals("80", account.get(0).getString("easdebitamountchange"));

        DynamicObjectCollection amount = DataCheckFixture.entry(result, "AMT").getDynamicObjectCollection("subentryentity");
        // Shows that the debit comparison is numeric: "80" and "80.00" raise no flag.
        assertFalse(amount.get(0).getBoolean("xhdebitamountdif") || amount.get(0).getBoolean("amountdif"));
        assertTrue(amount.get(1).getBoolean("xhcreditamountdif") && amount.get(1).getBoolean("amountdif"));
        assertFalse(amount.get(1).getBoolean("xhdebitamountdif") || amount.get(1).getBoolean("accountdiff"));
    }

    @Test
    void aVoucherOnOneSideOnlyDiffersEverywhere() {
        DataCheckFixture f = new DataCheckFixture();
        String a = f.company("A");
        f.voucher(a, "2024-04", "XHONLY", "2024-04-01", List.of(new Line("1001", "10", "0")), null);
        f.voucher(a, "2024-04", "EASONLY", "2024-04-02", null, List.of(new Line("1001", "10", "0")));
        f.voucher(a, "2024-04", "SAME", "2024-04-03", List.of(new Line("1001", "10", "0")),
            List.of(new Line("1001", "10", "0")));
        DynamicObject result = run(f, a);

        DynamicObject xhOnly = DataCheckFixture.entry(result, "XHONLY");
        DynamicObject easOnly = DataCheckFixture.entry(result, "EASONLY");
        assertTrue(xhOnly.getBoolean("linediff") && easOnly.getBoolean("linediff"));
        assertFalse(DataCheckFixture.entry(result, "SAME").getBoolean("linediff"));
        // The absent side's key may come back as null or as an empty string, so both are treated
        // as missing.
        assertNull(emptyToNull(xhOnly.getString("easkey")));
        assertNull(emptyToNull(easOnly.getString("xhkey")));
        for (DynamicObject entry : new DynamicObject[] {xhOnly, easOnly}) {
            DynamicObject line = entry.getDynamicObjectCollection("subentryentity").get(0);
            for (String flag : ALL_FLAGS) {
                assertTrue(line.getBoolean(flag), flag);
            }
        }
        // the source line's cash flow amount is the computed one, not the flag's value
        assertEquals(0, BigDecimal.ZERO.compareTo(easOnly.getDynamicObjectCollection("subentryentity").get(0)
            .getBigDecimal("easmaincfamount")));
    }

    @Test
    void aSourceVoucherWithoutConvertedEntriesKeepsItsLines() {
        DataCheckFixture f = new DataCheckFixture();
        String a = f.company("A");
        List<Line> lines = List.of(new Line("1001", "10", "0"), new Line("6001", "0", "10"));
        f.voucher(a, "2024-06", "NOCONV", "2024-06-03", lines, lines);
        // Loads the intermediate check record of the voucher (its key starts with "NOCONV#") and
        // empties its converted-entry data, so the check runs without converted entries.
        DynamicObject mid = BusinessDataServiceHelper.loadSingle("dmw_datacheck", "id",
            new QFilter("key", "like", "NOCONV#%").toArray());
        mid.set("changeresult_tag", "{}");
        SaveServiceHelper.save(new DynamicObject[] {mid});
        DynamicObject result = run(f, a);

        assertEquals("C", result.getString("checkstatus"));
        // Both lines must survive even with no converted entries.
        assertEquals(2, DataCheckFixture.entry(result, "NOCONV").getDynamicObjectCollection("subentryentity").size());
    }

    @Test
    void linesMergedIntoOneSourceEntryAreMarked() {
        DataCheckFixture f = new DataCheckFixture();
        String a = f.company("A");
        List<Line> xh = List.of(new Line("1001", "60", "0"), new Line("1001", "40", "0"), new Line("6001", "0", "100"));
        f.xh(a, "MERGE", "2024-05-20", xh);
        Map<String, String> seqMapping = new HashMap<>(Map.of("1", "1_1", "2", "1_1", "3", "2_1"));
        f.mid(a, "2024-05", "MERGE", "2024-05-20", List.of(new Line("1001", "100", "0"), new Line("6001", "0", "100")),
            xh, seqMapping);
        DynamicObject result = run(f, a);

        DynamicObject merged = DataCheckFixture.entry(result, "MERGE");
        // 60 + 40 = 100 matches the single source debit of 100, so the merged voucher shows no
        // line difference and isdiffdata is "2".
        assertFalse(merged.getBoolean("linediff"));
        assertEquals("2", result.getString("isdiffdata"));
        DynamicObjectCollection lines = merged.getDynamicObjectCollection("subentryentity");
        // The two lines merged into one source entry are both marked. The second carries merge
        // sequence "001", and the unmerged third line is left unmarked.
        assertTrue(lines.get(0).getBoolean("ismerge") && lines.get(1).getBoolean("ismerge"));
        assertEquals("001", lines.get(1).getString("mergeseq"));
        assertFalse(lines.get(2).getBoolean("ismerge"));
    }

    /**
     * Turns an empty string into null so that a missing key can be asserted the same way whether
     * it comes back empty or null.
     */
    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /** The check of the company started through the service, as the dialog's OK does; its result once ended. */
    private static DynamicObject run(DataCheckFixture f, String company) {
        // A scheme is created for every run; its id and the company number are the only inputs the
        // service gets, and the call returns something awaitResult waits on.
        DynamicObject scheme = f.scheme("1", "C");
        Map<String, Object> param = new HashMap<>();
        param.put("imscInputParam", new HashMap<>(Map.of("companyNumber", company)));
        param.put("imsc_do_check_scheme_id", scheme.getPkValue());
        return DataCheckFixture.awaitResult(new DataCheckServiceImpl().dateCheckDeal(param));
    }
}
