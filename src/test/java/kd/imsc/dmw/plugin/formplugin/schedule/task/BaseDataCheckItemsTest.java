/*
 * Seeds a source database and matching platform records, runs the check step through CheckItemRun,
 * and asserts which rows each check item marks to fix on the source side and on this side.
 * systemCreatedProjects covers one item on project rows. baseData puts five items in one project
 * and one run, and uses the link number u in its numbers and names to keep them apart from other
 * tests' data. Each assertFix compares the item's status and fix ids as text. The tax item's
 * single fix row is checked by its number instead.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.scmc.im.ProjectIsSysCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.eas.checkitems.base.AssistantNameDupCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.eas.checkitems.base.CurrencyPrecisionCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.eas.checkitems.base.MeasurementPrecisionCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.eas.checkitems.base.PersonGroupDuplCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.eas.checkitems.base.TaxRateCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;

/**
 * The project and base data check items run by the check step, each on source rows
 * that break its rule and rows that keep it (the bank account length item is run in
 * CheckItemTaskTest).
 */
class BaseDataCheckItemsTest {

    /**
     * The entry tables created for the tax rate item, each with only an FTAXRATE column; most stay
     * empty and only three get rows below.
     */
    private static final String[] TAX_TABLES = {"T_SM_PurRequestEntry", "T_SM_PURORDEREntry", "T_SM_PURRETURNSENTRY",
        "T_SM_PurContractEntry", "T_SM_SUBCONTRACTORDERENTRY", "T_SD_SaleContractEntry", "T_SD_SaleOrderEntry",
        "T_SD_SaleReturnsEntry", "T_IM_PurInWarehsEntry", "T_IM_SaleIssueEntry", "T_IM_TransferOrderBillEntry",
        "T_AP_OtherBillentry", "T_AR_OtherBillentry"};

    /** A new record of the entity with the values. */
    private static DynamicObject record(String entity, Map<String, Object> values) {
        // Creates, fills and saves the record in one step, so the caller can pass it as a
        // reference value (createorg, group, standard) to records saved later.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        values.forEach(obj::set);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Test
    void systemCreatedProjects() {
        // A new link brings an empty source database of its own, so the tables created here can't
        // clash with another test's tables.
        CheckItemRun run = CheckItemRun.newLink();
        // p1 is system-created and used by an MM project row, p2 is system-created with no MM row,
        // and p3 is not system-created.
        run.source("create table T_BD_Project (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80), FISSYSCREATE char(1))",
                "create table T_MM_Project (FID varchar(44), FPROJECTASSISTID varchar(44))",
                "insert into T_BD_Project values ('p1', 'PR1', 'Sys', '1'), ('p2', 'PR2', 'Lost', '1'), ('p3', 'PR3', 'Hand', '0')",
                "insert into T_MM_Project values ('m1', 'p1')");
        DynamicObject item = CheckItemRun.item(ProjectIsSysCheckPlugin.class);
        DynamicObject project = run.project(item);

        run.check(project);

        // Only p2 is expected to be fixed on the source side, and nothing on this side; p1 is in
        // use and p3 is not system-created.
        CheckItemRun.assertFix(project, item, List.of("p2"), List.of());
    }

    @Test
    void baseData() {
        CheckItemRun run = CheckItemRun.newLink();
        // u makes numbers and names unique to this link, so platform records left by earlier runs
        // don't match the source rows.
        String u = run.linkNumber;
        run.source("create table T_Org_BaseUnit (FID varchar(44), FNUMBER varchar(80))",
                "insert into T_Org_BaseUnit values ('c1', 'O" + u + "')",
                "create table T_BD_GeneralAsstActTypeGroup (FID varchar(44), FNUMBER varchar(80))",
                "insert into T_BD_GeneralAsstActTypeGroup values ('g1', 'T" + u + "')",
                "create table T_BD_GeneralAsstActType (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80),"
                        + " FLONGNUMBER varchar(80), FGROUPID varchar(44), FCREATORCOMPANYID varchar(44))",
                "insert into T_BD_GeneralAsstActType values ('a1', '01', 'X" + u + "', 'G!01', 'g1', 'c1'),"
                        + " ('a2', '02', 'Y" + u + "', '02', 'g1', 'c1'), ('a3', '03', 'Z" + u + "', '03', 'g1', 'c1'),"
                        + " ('a4', '04', 'Z" + u + "', '04', 'g1', 'c1')",
                "create table T_BD_CSSPGroupStandard (FID varchar(44), FNUMBER varchar(80))",
                "insert into T_BD_CSSPGroupStandard values ('00000000-0000-0000-0000-000000000002BC122A7F', 'S" + u + "'),"
                        + " ('s2', 'S2')",
                "create table T_BD_CSSPGroup (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80),"
                        + " FDISPLAYNAME_L2 varchar(80), FCSSPGROUPSTANDARDID varchar(44))",
                "insert into T_BD_CSSPGroup values ('r1', '01', 'A', 'D1" + u + "', '00000000-0000-0000-0000-000000000002BC122A7F'),"
                        + " ('r2', '02', 'B', 'D2" + u + "', '00000000-0000-0000-0000-000000000002BC122A7F'),"
                        + " ('r3', '03', 'B', 'D2" + u + "', '00000000-0000-0000-0000-000000000002BC122A7F'),"
                        + " ('r4', '04', 'C', 'D1" + u + "', 's2')",
                "create table T_BD_Currency (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80), FPRECISION int)",
                "insert into T_BD_Currency values ('y1', 'BB01', 'CNY', 2), ('y2', 'BB02', 'USD', 4), ('y3', 'BB03', 'HKD', 2)",
                "create table T_BD_MeasureUnit (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80), FQTYPRECISION int)",
                "insert into T_BD_MeasureUnit values ('w1', 'KG', 'kg', 4), ('w2', 'G', 'g', 2)");
        // The tables must exist before the inserts below, and every table gets the same
        // single-column layout.
        for (String table : TAX_TABLES) {
            run.source("create table " + table + " (FTAXRATE decimal(18, 6))");
        }
        // a sale order line without a rate is passed over
        run.source("insert into T_SM_PurRequestEntry values (13.37)", "insert into T_AR_OtherBillentry values (7.77), (13.37)",
                "insert into T_SD_SaleOrderEntry values (null)");
        DeleteServiceHelper.delete("bos_billparameter", new QFilter("formid", "=", "bos_assistantdata_detail").toArray());
        DynamicObject org = record("bos_org", Map.of("number", "O" + u));
        DynamicObject group = record("bos_assistantdatagroup", Map.of("number", "T" + u));
        record("bos_assistantdata_detail", Map.of("number", "G.01", "name", "X" + u, "createorg", org, "group", group));
        DynamicObject y = record("bos_assistantdata_detail",
                Map.of("number", "99", "name", "Y" + u, "createorg", org, "group", group));
        DynamicObject standard = record("bd_customergroupstandard", Map.of("number", "S" + u));
        DynamicObject customerGroup = record("bd_customergroup", Map.of("number", "CG", "fullname", "D1" + u, "standard", standard));
        // Removes any currencies with these numbers first, so the three saved below are the only
        // ones compared. USD is the only currency here whose price and amount precisions differ,
        // and the only one flagged on both sides.
        DeleteServiceHelper.delete("bd_currency", new QFilter("number", "in", new String[]{"CNY", "USD", "HKD"}).toArray());
        record("bd_currency", Map.of("number", "CNY", "priceprecision", 2, "amtprecision", 2));
        DynamicObject usd = record("bd_currency", Map.of("number", "USD", "priceprecision", 2, "amtprecision", 4));
        record("bd_currency", Map.of("number", "HKD", "priceprecision", 2, "amtprecision", 2));
        // kg has precision 4 in the source and 2 here; g has 2 on both sides. So only kg is
        // flagged, as w1 in the source and as the kg record here.
        DeleteServiceHelper.delete("bd_measureunits", new QFilter("number", "in", new String[]{"kg", "g"}).toArray());
        DynamicObject kg = record("bd_measureunits", Map.of("number", "kg", "precision", 2));
        record("bd_measureunits", Map.of("number", "g", "precision", 2));
        // Only the 13.37 rate exists here. The source rates of 13.37 match it and 7.77 has none,
        // so the tax log expects one row to fix here, numbered V7.77.
        record("bd_taxrate", Map.of("number", "V13.37", "taxrate", new BigDecimal("13.37")));
        DynamicObject assistant = CheckItemRun.item(AssistantNameDupCheckPlugin.class);
        DynamicObject personGroup = CheckItemRun.item(PersonGroupDuplCheckPlugin.class);
        DynamicObject currency = CheckItemRun.item(CurrencyPrecisionCheckPlugin.class);
        DynamicObject measure = CheckItemRun.item(MeasurementPrecisionCheckPlugin.class);
        DynamicObject tax = CheckItemRun.item(TaxRateCheckPlugin.class);
        // One project holds all five items, so a single check run fills all five logs.
        DynamicObject project = run.project(assistant, personGroup, currency, measure, tax);

        run.check(project);

        // a1 is the same record as X here (by long number); a2 shares Y's name only; a4 repeats a3's name.
        CheckItemRun.assertFix(project, assistant, List.of("a2", "a4"), List.of(y.getPkValue()));
        // r1's full name and standard are taken here; r3 repeats r2's; r4 has another standard.
        CheckItemRun.assertFix(project, personGroup, List.of("r1", "r3"), List.of(customerGroup.getPkValue()));
        CheckItemRun.assertFix(project, currency, List.of("y2"), List.of(usd.getPkValue()));
        CheckItemRun.assertFix(project, measure, List.of("w1"), List.of(kg.getPkValue()));
        // The tax item is asserted by hand: status B, and exactly one row to fix on this side,
        // identified by its number.
        CheckItemLog taxLog = CheckItemRun.log(project, tax);
        assertEquals("B", taxLog.getStatus());
        assertEquals(1, taxLog.getFixXhSysDataList().size());
        assertEquals("V7.77", taxLog.getFixXhSysDataList().get(0).get("number"));
    }
}
