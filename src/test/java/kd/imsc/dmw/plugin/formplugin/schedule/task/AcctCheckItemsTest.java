/*
 * Builds one source chart of accounts and its helper tables through CheckItemRun, then runs nine
 * general-ledger check plugins in a single check of one project. It then asserts, for each plugin,
 * which accounts are flagged. Accounts are grouped by prefix per plugin (ac, as, cj, pj, pl, pr,
 * tr, ec, nt), with flagged and passing examples in each group. Some accounts are read by more
 * than one plugin, e.g. tr1 by both the account check and the transaction check.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl.AcctAccheckCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl.AcctAsstactitemCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl.AcctCashJournalCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl.AcctEndChangeCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl.AcctNoticeCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl.AcctPostToJournalCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl.AcctProfitLossCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl.AcctPropertyCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl.AcctTransactionCheckPlugin;

/**
 * The general-ledger account check items run by the check step on one source chart of
 * accounts: org c2 is a child of c1, and each rule has accounts that break it and accounts that
 * keep it.
 */
class AcctCheckItemsTest {

    /** An account of org c1 in table t1 numbered as its id, with the given flags. */
    private static String acct(String id, String columns, String values) {
        // Unnamed columns take the table defaults: company c1, account table t1, flags '0',
        // FACCTCURRENCY '1' and FPLTYPE '1'. For example, acct("ac1", "FAC", "'1'") gives insert
        // into T_BD_AccountView (FID, FNUMBER, FAC) values ('ac1', 'AC1', '1'). Empty columns and
        // values leave just FID and FNUMBER.
        return "insert into T_BD_AccountView (FID, FNUMBER" + (columns.isEmpty() ? "" : ", " + columns)
                + ") values ('" + id + "', '" + id.toUpperCase() + "'" + (values.isEmpty() ? "" : ", " + values) + ")";
    }

    @Test
    void generalLedgerAccounts() {
        CheckItemRun run = CheckItemRun.newLink();
        // The auxiliary account groups map aa1 to customer, aa2 to supplier, aa3 to both, and aab
        // to bank plus customer; in T_ORG_Company, org c2 has parent c1.
        run.source("create table T_BD_AccountView (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80),"
                        + " FCOMPANYID varchar(44) default 'c1', FPARENTID varchar(44), FACCOUNTTABLEID varchar(44) default 't1',"
                        + " FCAA varchar(44), FAC varchar(1) default '0', FACNOTICE varchar(1) default '0',"
                        + " FISCHANGECURRENCY varchar(1) default '0', FACCTCURRENCY varchar(1) default '1',"
                        + " FISBANK varchar(1) default '0', FISCASH varchar(1) default '0', FISCASHEQUIVALENT varchar(1) default '0',"
                        + " FISOUTDAILYACCOUNT varchar(1) default '0', FPLTYPE varchar(1) default '1', FACCOUNTTYPEID varchar(44))",
                "create table T_Org_BaseUnit (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80))",
                "insert into T_Org_BaseUnit values ('c1', 'O1', 'Head'), ('c2', 'O2', 'Branch')",
                "create table T_ORG_Company (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80), FPARENTID varchar(44))",
                "insert into T_ORG_Company values ('c1', 'O1', 'Head', null), ('c2', 'O2', 'Branch', 'c1')",
                "create table T_BD_AccountType (FID varchar(44), FPROPERTY varchar(1))",
                "insert into T_BD_AccountType values ('at0', '0'), ('at4', '4')",
                "create table T_BD_AsstAccount (FID varchar(44))",
                "insert into T_BD_AsstAccount values ('aa1'), ('aa2'), ('aa3'), ('aab')",
                "create table T_BD_AsstActType (FID varchar(44), FNAME_L2 varchar(80), FREALTIONDATAOBJECT varchar(80))",
                "insert into T_BD_AsstActType values ('t1', 'Customer', 'T_BD_Customer'), ('t2', 'Supplier', 'T_BD_Supplier'),"
                        + " ('tb', 'Bank', 'T_BD_AccountBanks')",
                "create table T_BD_AsstActGroupDetail (FASSTACCOUNTID varchar(44), FASSTACTTYPEID varchar(44))",
                "insert into T_BD_AsstActGroupDetail values ('aa1', 't1'), ('aa2', 't2'), ('aa3', 't1'), ('aa3', 't2'),"
                        + " ('aab', 'tb'), ('aab', 't1')",
                "create table T_GL_AssistCustomizedType (FID varchar(44), FDATATYPE varchar(1))",
                "insert into T_GL_AssistCustomizedType values ('ct0', '0'), ('ct1', '1')",
                "create table T_GL_AssistCustomizedProperty (FACCOUNTID varchar(44), FCUSTOMIZEDTYPEID varchar(44))",
                "insert into T_GL_AssistCustomizedProperty values ('tr1', 'ct1'), ('tr2', 'ct1')",
                acct("ac1", "FAC", "'1'"), acct("ac2", "FAC, FCAA", "'1', 'aa1'"),
                acct("as1", "FCAA", "'aa1'"), acct("as2", "FPARENTID, FCAA", "'as1', 'aa2'"),
                acct("as3", "FPARENTID, FCAA", "'as1', 'aa3'"), acct("as4", "FCAA", "'aa1'"),
                "insert into T_BD_AccountView (FID, FNUMBER, FCOMPANYID, FCAA) values ('as5', 'AS4', 'c2', 'aa2')",
                acct("cj1", "FISOUTDAILYACCOUNT", "'1'"), acct("cj2", "FISOUTDAILYACCOUNT, FCAA", "'1', 'aab'"),
                acct("pj1", "FISBANK", "'1'"), acct("pj2", "FISCASH, FISOUTDAILYACCOUNT", "'1', '1'"),
                acct("pl1", "FPLTYPE, FACCOUNTTYPEID", "'0', 'at4'"), acct("pl2", "FACCOUNTTYPEID", "'at4'"),
                acct("pr1", "FISBANK, FISOUTDAILYACCOUNT, FACCOUNTTYPEID", "'1', '1', 'at4'"),
                acct("pr2", "FISCASH, FISOUTDAILYACCOUNT, FACCOUNTTYPEID", "'1', '1', 'at0'"),
                acct("tr1", "FAC", "'1'"), acct("tr2", "", ""),
                acct("ec1", "FISCHANGECURRENCY", "'1'"), acct("ec2", "FPARENTID", "'ec1'"),
                acct("ec3", "FPARENTID, FISCHANGECURRENCY", "'ec1', '1'"),
                "insert into T_BD_AccountView (FID, FNUMBER, FCOMPANYID) values ('ec4', 'EC1', 'c2')",
                acct("ec5", "FISCHANGECURRENCY, FACCTCURRENCY", "'1', '0'"),
                acct("nt1", "FACNOTICE, FCAA", "'1', 'aa1'"), acct("nt2", "FPARENTID", "'nt1'"),
                acct("nt3", "FACNOTICE", "'1'"), acct("nt4", "FPARENTID, FACNOTICE, FCAA", "'nt1', '1', 'aa1'"));
        DynamicObject accheck = CheckItemRun.item(AcctAccheckCheckPlugin.class);
        DynamicObject asst = CheckItemRun.item(AcctAsstactitemCheckPlugin.class);
        DynamicObject cashJournal = CheckItemRun.item(AcctCashJournalCheckPlugin.class);
        DynamicObject postToJournal = CheckItemRun.item(AcctPostToJournalCheckPlugin.class);
        DynamicObject profitLoss = CheckItemRun.item(AcctProfitLossCheckPlugin.class);
        DynamicObject property = CheckItemRun.item(AcctPropertyCheckPlugin.class);
        DynamicObject transaction = CheckItemRun.item(AcctTransactionCheckPlugin.class);
        DynamicObject endChange = CheckItemRun.item(AcctEndChangeCheckPlugin.class);
        DynamicObject notice = CheckItemRun.item(AcctNoticeCheckPlugin.class);
        // All nine items go into one project so that a single check runs them over the same data.
        DynamicObject project = run.project(accheck, asst, cashJournal, postToJournal, profitLoss, property,
                transaction, endChange, notice);

        run.check(project);

        // ac1 and tr1 have FAC set without an FCAA group and are flagged; ac2 has FAC with aa1 and
        // passes.
        CheckItemRun.assertFix(project, accheck, List.of("ac1", "tr1"), List.of());
        // as2 has aa2 under as1's aa1, and nt2 has no group under nt1's aa1. as5 in c2 shares
        // number AS4 with as4 but uses aa2. as3 with aa3 and nt4 with aa1 pass.
        CheckItemRun.assertFix(project, asst, List.of("as2", "nt2", "as5"), List.of());
        // cj1 is outside daily accounts with no group; cj2 uses aab, which includes the bank type,
        // and passes.
        CheckItemRun.assertFix(project, cashJournal, List.of("cj1"), List.of());
        // pj1 is a bank account with FISOUTDAILYACCOUNT '0'; pj2 is a cash account with it set to
        // '1' and passes.
        CheckItemRun.assertFix(project, postToJournal, List.of("pj1"), List.of());
        // pl1 has FPLTYPE '0' under type at4; pl2 keeps the default '1' and passes.
        CheckItemRun.assertFix(project, profitLoss, List.of("pl1"), List.of());
        // pr1 is a bank account whose type at4 has property '4'; pr2, a cash account under
        // property '0', passes.
        CheckItemRun.assertFix(project, property, List.of("pr1"), List.of());
        // tr1 and tr2 both have a customized property of data type '1', but only tr1 has FAC set.
        CheckItemRun.assertFix(project, transaction, List.of("tr1"), List.of());
        // The other org's account first, then the same org's child, then the account's own flags.
        CheckItemRun.assertFix(project, endChange, List.of("ec4", "ec2", "ec5"), List.of());
        // nt2 is a child of the notice account nt1 without the notice flag, and nt3 has the flag
        // but no group; nt4 has both and passes.
        CheckItemRun.assertFix(project, notice, List.of("nt2", "nt3"), List.of());
    }
}
