/*
 * Builds source-side test fixtures. link() makes sure an integration database link and a script
 * API exist in the business data. run() executes SQL on the source database reached through a link
 * number. record() saves an entity row with a fresh number, and orgs() rebuilds the source org
 * tables and fills the base units. run() and orgs() take only a link number, so they reach
 * whatever link is saved under it, by link() or by another caller.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.SourceDatabase;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data of the source side: a database link (with the script API the integration service
 * queries through), statements on its source database, and the source org tables.
 */
final class EasSource {

    /** The link the mapping, org range and problem pages use. */
    static final String MIGRATE_LINK = "IMSC_EAS_MIGRATE";

    /**
     * Id under which link() makes sure a script API numbered KD_IMSC_checkapi exists; the guidance
     * scheme test lists the same id.
     */
    private static final long CHECK_API_ID = 2089284213516860416L;

    private EasSource() {
    }

    /** The link of the number, made when missing. */
    static DynamicObject link(String number) {
        // An existing link is returned as loaded; only a newly created link gets the name and
        // database type set below.
        DynamicObject link = BusinessDataServiceHelper.loadSingle("isc_database_link",
            new QFilter("number", "=", number).toArray());
        if (link == null) {
            link = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
            link.set("number", number);
            link.set("name", "EAS");
            link.set("database_type", "eas");
            SaveServiceHelper.save(new DynamicObject[]{link});
        }
        // This is checked on every call, not only when the link is new, so the API exists even
        // when the link was already there.
        if (BusinessDataServiceHelper.loadSingle(CHECK_API_ID, "isc_apic_by_script") == null) {
            DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_by_script");
            api.set("id", CHECK_API_ID);
            api.set("number", "KD_IMSC_checkapi");
            SaveServiceHelper.save(new DynamicObject[]{api});
        }
        return link;
    }

    /** Runs statements on the link's source database. */
    static void run(String linkNumber, String... sqls) {
        // Both resources close in reverse order after the loop. The first failing statement stops
        // the rest, and its SQLException is rethrown unchecked so callers need no throws clause.
        try (Connection conn = SourceDatabase.connect(linkNumber); Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new saved record of the entity with a unique number; name its text. */
    static DynamicObject record(String entity, String name) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // The number is the entity name after its last underscore plus System.nanoTime(), e.g.
        // dmw_fi_report_eas gives eas followed by the nanos. With no underscore, lastIndexOf is -1
        // and the whole name is kept.
        obj.set("number", entity.substring(entity.lastIndexOf('_') + 1) + System.nanoTime());
        obj.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** New source org tables holding these base units: {fid, number, name} each, not unions. */
    static void orgs(String linkNumber, String[]... units) {
        // Dropping first lets repeated calls start from empty tables; T_Org_Admin and
        // T_ORG_LAYERTYPE are left empty.
        run(linkNumber, "drop table if exists T_ORG_BASEUNIT", "drop table if exists T_Org_Admin",
            "drop table if exists T_ORG_LAYERTYPE",
            "create table T_ORG_BASEUNIT (fid varchar(44), fnumber varchar(80), fname_l2 varchar(80), FIsUnion char(1))",
            "create table T_Org_Admin (fid varchar(44), FSIMPLENAME varchar(80), FLAYERTYPEID varchar(44))",
            "create table T_ORG_LAYERTYPE (fid varchar(44), fname_l2 varchar(80))");
        for (String[] unit : units) {
            // Each unit is its own run() call and connection; only the first three entries are
            // read, and FIsUnion is always '0'.
            run(linkNumber, "insert into T_ORG_BASEUNIT values ('" + unit[0] + "', '" + unit[1] + "', '" + unit[2]
                + "', '0')");
        }
    }
}
