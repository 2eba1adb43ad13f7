/*
 * Builds the data a voucher data check needs, in three places. Through SourceDatabase it creates
 * and fills source tables on the IMSC_EAS_MIGRATE link, whose url the constructor points at an
 * in-memory H2 database. Through the data services it saves this side's base data, a data-copy
 * trigger and schemes. It also saves mid-table rows holding both the source voucher and its
 * converted form under the current trace id. awaitResult and awaitCopyStart poll until the check
 * has moved on, and restoreSource clears the url property after use.
 */
package kd.imsc.dmw.engine.eas.action.impl.dataCheck;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.isc.ISCDataCopyService;
import kd.bos.isc.IscStart;
import kd.bos.isc.SourceDatabase;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data of the voucher data check: the source link IMSC_EAS_MIGRATE with its source tables,
 * this side's base data and vouchers, a scheme on a data-copy trigger, and the mid-table rows the
 * copy would leave (EAS voucher and its converted form) for the current trace id. While a fixture
 * is in use the link's source is a database of these tests' own (other tests give the same tables
 * other columns); {@link #restoreSource} gives the link its usual source back.
 */
public final class DataCheckFixture {

    /**
     * The counter starts from the nanosecond clock modulo 10^9, so suffixes differ between runs
     * over the same stored data. incrementAndGet keeps them distinct across fixtures and threads
     * within a run.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 1_000_000_000L);

    /**
     * The fixed id under which ensureLink saves the script API KD_IMSC_checkapi when no record has
     * it.
     */
    private static final long CHECK_API_ID = 2089284213516860416L;

    /**
     * The system property that, while set, gives the link's source url; restoreSource clears it.
     */
    private static final String SOURCE_URL = "isc.link.IMSC_EAS_MIGRATE.url";

    /** An entry line: account number, debit and credit (original currency). */
    public record Line(String account, String debit, String credit) {
    }

    /**
     * u is the suffix drawn from SEQ and put into every number and name this fixture creates, so
     * fixtures sharing the stored data never collide.
     */
    public final String u = String.valueOf(SEQ.incrementAndGet());

    /**
     * The same currency number goes into the source table, bd_currency, each voucher entry and
     * both JSON forms, so all of them match.
     */
    public final String currency = "CUR" + u;

    public final DynamicObject trigger;

    private final DynamicObject bookType;

    private final DynamicObject voucherType;

    /**
     * Keyed by the plain account number ("1001"); each value is the account saved as "1001." + u.
     * Only 1001, 2202 and 6001 exist, so any other Line account sets a null account in xh.
     */
    private final Map<String, DynamicObject> accounts = new HashMap<>();

    /**
     * Keyed by the source company number that company returns. xh and mid look the org up here, so
     * company must be called for that number first.
     */
    private final Map<String, DynamicObject> xhOrgs = new HashMap<>();

    public DataCheckFixture() {
        // Set before ensureLink and the first source call, so the SQL below runs against the
        // in-memory database. DB_CLOSE_DELAY=-1 keeps it alive between connections, so every
        // fixture in the JVM shares it. That is why tables use IF NOT EXISTS and rows carry u.
        System.setProperty(SOURCE_URL, "jdbc:h2:mem:eas_datacheck;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
        ensureLink();
        source("CREATE TABLE IF NOT EXISTS t_org_company (fid VARCHAR(44), fnumber VARCHAR(80), fname_l2 VARCHAR(255))",
            "CREATE TABLE IF NOT EXISTS t_bd_vouchertypes (fid VARCHAR(44), fnumber VARCHAR(80), fname_l2 VARCHAR(255))",
            "CREATE TABLE IF NOT EXISTS t_bd_currency (fid VARCHAR(44), fnumber VARCHAR(80), fname_l2 VARCHAR(255))",
            "CREATE TABLE IF NOT EXISTS T_BD_CashFlowItem (fid VARCHAR(44), fnumber VARCHAR(80), fname_l2 VARCHAR(255))",
            "CREATE TABLE IF NOT EXISTS T_BKS_ACOUNTSCHEME (fid VARCHAR(44), fnumber VARCHAR(80), fname_l2 VARCHAR(255),"
                + " FIsMaster INT)",
            "CREATE TABLE IF NOT EXISTS T_BD_AsstActType (fid VARCHAR(44), fnumber VARCHAR(80), fname_l2 VARCHAR(255))",
            "INSERT INTO t_bd_vouchertypes VALUES ('VT" + u + "', 'EV" + u + "', 'EasType" + u + "')",
            "INSERT INTO t_bd_currency VALUES ('CU" + u + "', '" + currency + "', 'Yuan" + u + "')");
        // The book type and voucher type are kept in fields because xh sets them on every voucher.
        bookType = save("bd_accountbookstype", Map.of("number", "BT" + u, "name", "Main"));
        voucherType = save("gl_vouchertype", Map.of("number", "VT" + u, "name", "Rec"));
        save("bd_currency", Map.of("number", currency, "name", "Yuan"));
        for (String account : new String[] {"1001", "2202", "6001"}) {
            accounts.put(account, save("bd_accountview", Map.of("number", account + "." + u, "name", "Acc" + account)));
        }
        trigger = save("isc_data_copy_trigger", Map.of("number", "DCT" + u, "name", "Voucher copy " + u));
        // The trigger already has its id from the save above. The three parameter rows get names
        // but no values, and the second save stores them.
        DynamicObjectCollection params = trigger.getDynamicObjectCollection("params_entryentity");
        for (String name : new String[] {"isSaveMid", "version", "companyNumber"}) {
            params.addNew().set("params_name", name);
        }
        SaveServiceHelper.save(new DynamicObject[] {trigger});
    }

    /** A company: the source company number (returned) and this side's org it maps to. */
    public String company(String name) {
        // The same number serves as both fid and fnumber in the source row.
        String easNumber = "EC" + u + name;
        source("INSERT INTO t_org_company VALUES ('" + easNumber + "', '" + easNumber + "', 'Eas " + name + "')");
        DynamicObject org = save("bos_org", Map.of("number", "XO" + u + name, "name", "Xh " + name));
        // The mapping ties the source company number to the org's number under the mapping code
        // given here.
        ISCDataCopyService.setMappingValue("IMSC_A21C7F486", easNumber, "XO" + u + name);
        xhOrgs.put(easNumber, org);
        return easNumber;
    }

    /** A scheme on the trigger with a companyNumber parameter, in this enable and status. */
    public DynamicObject scheme(String enable, String status) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("dmw_datacheck_scheme");
        // A second SEQ draw gives each scheme its own number, so one fixture can make several.
        scheme.set("number", "DCS" + u + "-" + SEQ.incrementAndGet());
        scheme.set("name", "Voucher check");
        // The scheme refers to the trigger by its primary key and name.
        scheme.set("checkbasisid", trigger.getPkValue());
        scheme.set("checkbasisname", trigger.getString("name"));
        scheme.set("enable", enable);
        scheme.set("status", status);
        DynamicObject param = scheme.getDynamicObjectCollection("verifyparamrangeentry").addNew();
        param.set("paramkey", "companyNumber");
        param.set("paramname", "Company");
        param.set("fieldtype", "D");
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        return scheme;
    }

    /** A voucher of this side (when xhLines is not null) and its source record in the mid table (when easLines is not null). */
    public void voucher(String company, String period, String billno, String date, List<Line> xhLines,
        List<Line> easLines) {
        if (xhLines != null) {
            xh(company, billno, date, xhLines);
        }
        if (easLines != null) {
            // Converted seq i comes from source entry i: two lines give {"1":"1_1","2":"2_1"}.
            Map<String, String> seqMapping = new HashMap<>();
            for (int i = 1; i <= easLines.size(); i++) {
                seqMapping.put(String.valueOf(i), i + "_1");
            }
            // easLines is passed as both the source and the converted lines, so the two sides
            // agree. Call mid directly to build a mismatch.
            mid(company, period, billno, date, easLines, easLines, seqMapping);
        }
    }

    /** A voucher of this side. */
    public void xh(String company, String billno, String date, List<Line> lines) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        voucher.set("billno", billno);
        voucher.set("org", xhOrgs.get(company));
        voucher.set("booktype", bookType);
        voucher.set("vouchertype", voucherType);
        voucher.set("bookeddate", date(date));
        // Loads the currency the constructor saved, by its number; every entry gets that id.
        Object currencyId = BusinessDataServiceHelper.loadSingle("bd_currency", "id",
            new QFilter("number", "=", currency).toArray()).getPkValue();
        for (Line line : lines) {
            DynamicObject entry = voucher.getDynamicObjectCollection("entries").addNew();
            entry.set("account", accounts.get(line.account()));
            entry.set("currency", currencyId);
            // debit and credit must be decimal text such as "100.00", since each is parsed with
            // BigDecimal.
            entry.set("debitori", new BigDecimal(line.debit()));
            entry.set("creditori", new BigDecimal(line.credit()));
        }
        SaveServiceHelper.save(new DynamicObject[] {voucher});
    }

    /**
     * The mid-table record of a source voucher: its entries, the entries converted for this side
     * (seq 1, 2, ...) and which source entry ("entrySeq_1") each converted seq comes from.
     */
    public void mid(String company, String period, String billno, String date, List<Line> easLines,
        List<Line> converted, Map<String, String> seqMapping) {
        DynamicObject mid = BusinessDataServiceHelper.newDynamicObject("dmw_datacheck");
        // The key is billno#orgId#voucherTypeId#date, using this side's org from xhOrgs and the
        // fixture's voucher type.
        mid.set("key", billno + "#" + xhOrgs.get(company).getPkValue() + "#" + voucherType.getPkValue() + "#" + date);
        mid.set("entitynum", "gl_voucher");
        mid.set("org", company);
        mid.set("period", period);
        // The version is the current request's trace id, so these rows belong to the check run
        // from this thread's context.
        mid.set("version", RequestContext.get().getTraceId());
        // The source voucher and its converted form are stored as JSON text in two fields of the
        // same row.
        mid.set("easdata_tag", easData(billno, date, easLines, seqMapping));
        mid.set("changeresult_tag", changed(converted));
        SaveServiceHelper.save(new DynamicObject[] {mid});
    }

    private String easData(String billno, String date, List<Line> lines, Map<String, String> seqMapping) {
        Map<String, Object> voucher = new LinkedHashMap<>();
        voucher.put("id", "EAS" + billno);
        voucher.put("voucherNumber", billno);
        voucher.put("voucherType", "EasType" + u);
        voucher.put("bookedDate", date);
        List<Map<String, Object>> entries = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            Map<String, Object> entry = new HashMap<>();
            entry.put("entrySeq", i + 1);
            entry.put("asstSeq", "0");
            entry.put("accountNumber", line.account());
            entry.put("accountName", "Acc" + line.account());
            entry.put("currencyNumber", currency);
            entry.put("debitAmount", line.debit());
            entry.put("creditAmount", line.credit());
            // The original amount is debit plus credit: "100" and "0" give "100".
            entry.put("originalAmount", new BigDecimal(line.debit()).add(new BigDecimal(line.credit())).toString());
            entries.add(entry);
        }
        // The seq mapping goes under the key "seqMpping" as written; the cash-flow mapping and
        // cash-flow entries are left empty.
        voucher.put("seqMpping", seqMapping);
        voucher.put("cashSeqMpping", new HashMap<>());
        voucher.put("entries", entries);
        voucher.put("cfentries", new ArrayList<>());
        return JSON.toJSONString(voucher);
    }

    /** The voucher as converted for this side: the account mapped to this side's number. */
    private String changed(List<Line> lines) {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            Map<String, Object> entry = new HashMap<>();
            entry.put("seq", i + 1);
            // The account is given by number with the suffix: "1001" becomes "1001." + u, matching
            // the account saved in the constructor.
            entry.put("account", Map.of("number", line.account() + "." + u));
            entry.put("currency", Map.of("number", currency));
            entry.put("debitori", new BigDecimal(line.debit()));
            entry.put("creditori", new BigDecimal(line.credit()));
            entries.add(entry);
        }
        return JSON.toJSONString(Map.of("entries", entries));
    }

    /** The check result once its run has ended (status no longer B), waiting up to 30 seconds. */
    public static DynamicObject awaitResult(Object resultId) {
        long end = System.currentTimeMillis() + 30_000L;
        while (true) {
            DynamicObject result = BusinessDataServiceHelper.loadSingle(resultId, "dmw_checkresult");
            // Each round reloads the result. After 30 seconds it returns whatever status the
            // result then has, so callers must check the status themselves.
            if (!"B".equals(result.getString("checkstatus")) || System.currentTimeMillis() > end) {
                return result;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns the last loaded result.
                Thread.currentThread().interrupt();
                return result;
            }
        }
    }

    /** The id of the trigger's copy execution once the check has started it, waiting up to 30 seconds. */
    public long awaitCopyStart() {
        long end = System.currentTimeMillis() + 30_000L;
        while (System.currentTimeMillis() < end) {
            for (IscStart start : ISCDataCopyService.getStarts()) {
                // A start matches by the trigger's number, and the first match in the list wins.
                // With no match after 30 seconds or an interrupt, the method throws.
                if (trigger.getString("number").equals(start.getNumber())) {
                    return start.getId();
                }
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new IllegalStateException("The copy of " + trigger.getString("number") + " was not started");
    }

    /** Gives the link IMSC_EAS_MIGRATE its usual source database back. */
    public static void restoreSource() {
        System.clearProperty(SOURCE_URL);
    }

    /** The result entry of the voucher number (either side's). */
    public static DynamicObject entry(DynamicObject result, String billno) {
        for (DynamicObject entry : result.getDynamicObjectCollection("entryentity")) {
            // Either voucher-number column can match, so an entry found on only one side is still
            // located; the first match wins.
            if (billno.equals(entry.getString("xhvouchernum")) || billno.equals(entry.getString("easvouchernum"))) {
                return entry;
            }
        }
        throw new IllegalStateException("no entry " + billno);
    }

    private static void ensureLink() {
        DynamicObject link = BusinessDataServiceHelper.loadSingle("isc_database_link", "id",
            new QFilter("number", "=", "IMSC_EAS_MIGRATE").toArray());
        // The link and the script API are created only when missing, so the first fixture saves
        // them and later ones reuse them.
        if (link == null) {
            save("isc_database_link", Map.of("number", "IMSC_EAS_MIGRATE", "name", "EAS", "state", "S"));
        }
        if (BusinessDataServiceHelper.loadSingle(CHECK_API_ID, "isc_apic_by_script") == null) {
            save("isc_apic_by_script", Map.of("id", CHECK_API_ID, "number", "KD_IMSC_checkapi"));
        }
    }

    private static void source(String... sqls) {
        // The link resolves to the url set in the constructor. Each call opens a new connection
        // and runs the statements in order. A SQL error surfaces as IllegalStateException, and
        // earlier statements stay applied.
        try (Connection conn = SourceDatabase.connect("IMSC_EAS_MIGRATE"); Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DynamicObject save(String entity, Map<String, Object> values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Each pair is set as a property by name; Map.of allows neither null values nor duplicate
        // keys.
        values.forEach(obj::set);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static java.util.Date date(String date) {
        try {
            // The text must follow yyyy-MM-dd. A parse failure becomes an unchecked
            // IllegalArgumentException carrying the text.
            return new SimpleDateFormat("yyyy-MM-dd").parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException(date, e);
        }
    }
}
