/*
 * Sets up data for the balance reconciliation tests. It finds or creates the source link by
 * LINK_NUMBER and runs SQL on that link's source database. It recreates the preset fetch and check
 * flows under fresh numbers and finds their recorded starts. It also builds records of any entity
 * from name and value pairs, and opens the guide and its embedded lists. Numbers from unique keep
 * runs that share databases apart.
 */
package kd.imsc.dmw.plugin.formplugin.checkdata;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.isc.IscFlowService;
import kd.bos.isc.IscStart;
import kd.bos.isc.SourceDatabase;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data of the balance reconciliation: the source link the code finds by its number, its
 * source database, the two preset service flows and their starts, and records of any entity.
 */
public final class BalanceRun {

    /** The preset flow that fetches the source balances (QueryEasBalanceTask). */
    public static final long FETCH_FLOW_ID = 2221147500625015808L;

    /** The preset flow that builds the check data (BalanceCheckdataTask). */
    public static final long CHECK_FLOW_ID = 2225564508888248320L;

    /**
     * The number the guide code looks the link up by; every source statement here goes through
     * this link.
     */
    private static final String LINK_NUMBER = "IMSC_EAS_MIGRATE";

    /**
     * The fixed id of the script API the balance queries use; easLink creates it when missing.
     */
    private static final long CHECK_API_ID = 2089284213516860416L;

    /**
     * Seeded from nanoTime modulo 10^9, so runs against the same database are unlikely to reuse a
     * suffix. Atomic increments keep suffixes distinct across threads.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 1_000_000_000L);

    private BalanceRun() {
    }

    /** A text no other test uses. */
    public static String unique(String prefix) {
        return prefix + SEQ.incrementAndGet();
    }

    /** The source link IMSC_EAS_MIGRATE (made when missing), with the script API the queries go through. */
    public static DynamicObject easLink() {
        DynamicObject link = QueryServiceHelper.queryOne("isc_database_link", "id",
                new QFilter("number", "=", LINK_NUMBER).toArray());
        if (link == null) {
            link = record("isc_database_link", "number", LINK_NUMBER, "name", "EAS");
        }
        // The API is created once with its fixed id and number and reused by later calls.
        if (BusinessDataServiceHelper.loadSingle(CHECK_API_ID, "isc_apic_by_script") == null) {
            DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_by_script");
            api.set("id", CHECK_API_ID);
            api.set("number", "KD_IMSC_checkapi");
            SaveServiceHelper.save(new DynamicObject[]{api});
        }
        return link;
    }

    /** No source link IMSC_EAS_MIGRATE. */
    public static void noEasLink() {
        DeleteServiceHelper.delete("isc_database_link", new QFilter("number", "=", LINK_NUMBER).toArray());
    }

    /** Runs statements on the source database of IMSC_EAS_MIGRATE. */
    public static void source(String... sqls) {
        // The connection and statement close after the batch; any SQLException becomes an
        // unchecked exception so the tests need no throws clause.
        try (Connection conn = SourceDatabase.connect(LINK_NUMBER); Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The source table with at least these columns (name and type each), whoever made it first. */
    public static void sourceTable(String table, String... columns) {
        // The table is created with the first column only, then every column is added when
        // missing, so an older table with fewer columns is widened. At least one column must be
        // given.
        source("create table if not exists " + table + " (" + columns[0] + ")");
        for (String column : columns) {
            source("alter table " + table + " add column if not exists " + column);
        }
    }

    /**
     * The service flow of this id, under a new number (returned), with these input variables in
     * order, each with the default value "d_" + its name, and one output variable.
     */
    public static String flow(long id, String... inputs) {
        // Deleting any flow with this id first lets each call replace the preset flow, under a new
        // number each time.
        DeleteServiceHelper.delete("isc_service_flow", new QFilter("id", "=", id).toArray());
        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("isc_service_flow");
        flow.set("id", id);
        String number = unique("flow_");
        flow.set("number", number);
        for (String input : inputs) {
            DynamicObject var = flow.getDynamicObjectCollection("variables").addNew();
            var.set("var_name", input);
            var.set("is_input_param", true);
            // The default value makes it visible which inputs the code filled, for example
            // "d_companyNumbers" for an unset companyNumbers.
            var.set("default_value", "d_" + input);
        }
        // The output variable has no input flag, so it is not among the flow's inputs.
        flow.getDynamicObjectCollection("variables").addNew().set("var_name", "result");
        SaveServiceHelper.save(new DynamicObject[]{flow});
        return number;
    }

    /** The last start of the flow of this number, null when it never started. */
    public static IscStart lastStart(String flow) {
        IscStart last = null;
        // Starts are scanned in full, so a later start of the same flow replaces an earlier one.
        for (IscStart start : IscFlowService.getStarts()) {
            if (flow.equals(start.getNumber())) {
                last = start;
            }
        }
        return last;
    }

    /** A new record of the entity with these values (name, value, ...; an int is an amount), saved. */
    public static DynamicObject record(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, values);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** Adds an entry row with these values (name, value, ...; an int is an amount) to the record, not saved. */
    public static DynamicObject entry(DynamicObject obj, Object... values) {
        DynamicObject row = obj.getDynamicObjectCollection("entryentity").addNew();
        set(row, values);
        return row;
    }

    /** The balance check guide, opened from a main page. */
    public static FormView guide() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_balancecheckguide");
        parameter.setAppId("dmw");
        // An empty form is opened first as the parent, standing for the main page a backgrounded
        // guide reopens on.
        return FormView.open(parameter, FormView.open(new FormShowParameter()));
    }

    /** The list of the bill form embedded in the guide, showing the rows of the tasks given under the key. */
    public static ListView list(FormView guide, String billFormId, String taskKey, String taskId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setFormId("dmw_bos_list");
        // The task ids are passed as a JSON array string, for example taskIdList = ["T42"].
        parameter.setCustomParam(taskKey, "[\"" + taskId + "\"]");
        return (ListView) FormView.open(parameter, guide);
    }

    /** The saved record. */
    public static DynamicObject reload(DynamicObject obj, String entity) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), entity);
    }

    private static void set(DynamicObject obj, Object... values) {
        // Values come in name and value pairs and must have even length; an odd length fails on
        // values[i + 1].
        for (int i = 0; i < values.length; i += 2) {
            Object v = values[i + 1];
            // Only Integer is converted, for example 5 becomes BigDecimal 5; Long and other types
            // are set as given.
            obj.set((String) values[i], v instanceof Integer ? BigDecimal.valueOf((Integer) v) : v);
        }
    }
}
