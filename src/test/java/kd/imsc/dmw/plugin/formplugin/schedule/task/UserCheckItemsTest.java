/*
 * Seeds one source with persons, users, positions and position members, then runs six user and
 * person check items in a single project. It then compares each item's source and target fix
 * lists. Most rows are built to break one rule, so a change in one plugin's rule shows up mainly
 * in its own assertion. The platform-side settings the items read are reset first, so results do
 * not depend on earlier data.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.UserAssociateCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.UserIDNumCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.UserMailCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.UserNameComplianceCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.UserPhoneNumCheckPlugin;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.base.UserPositionDuplCheckPlugin;

/**
 * The user and person check items run by the check step on one source: each reports only
 * the persons or users that break its rule.
 */
class UserCheckItemsTest {

    @Test
    void usersAndPersons() {
        CheckItemRun run = CheckItemRun.newLink();
        // p1 is valid in every column. p2's ID number differs from p1's only in its last digit,
        // p3's email has no at sign, and p4's mobile number has five digits.
        run.source("create table T_BD_Person (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80),"
                        + " FIDCARDNO varchar(40), FEMAIL varchar(80), FCELL varchar(40))",
                "insert into T_BD_Person values ('p1', 'P1', 'Li', '110105199003071239', 'li@example.com', '13812345678')",
                "insert into T_BD_Person values ('p2', 'P2', 'Wang', '110105199003071230', null, null)",
                "insert into T_BD_Person values ('p3', 'P3', 'Zhao', null, 'zhao-at-example', null)",
                "insert into T_BD_Person values ('p4', 'P4', 'Sun', null, null, '12345')",
                "create table T_PM_User (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(80),"
                        + " FPERSONID varchar(44), FTYPE varchar(4))",
                "insert into T_PM_User values ('u1', 'li_lei', 'Li', 'p1', '20')",
                "insert into T_PM_User values ('u2', '_admin', 'Admin', null, '10')",
                "insert into T_PM_User values ('u3', 'wang', 'Wang', '', '20')",
                "create table T_ORG_Position (FID varchar(44))",
                "insert into T_ORG_Position values ('pos1')",
                "insert into T_ORG_Position values ('pos2')",
                "create table T_ORG_PositionMember (FPERSONID varchar(44), FPOSITIONID varchar(44), FISPRIMARY varchar(1))",
                "insert into T_ORG_PositionMember values ('p1', 'pos1', '1')",
                "insert into T_ORG_PositionMember values ('p1', 'pos1', '0')",
                "insert into T_ORG_PositionMember values ('p2', 'pos9', '1')",
                "insert into T_ORG_PositionMember values ('p3', 'pos2', '0')",
                "insert into T_ORG_PositionMember values ('p4', 'pos2', '1')");
        // Replaces any stored bos_user parameters with a single one, under a fixed id, that turns
        // the user name check on.
        DeleteServiceHelper.delete("bos_billparameter", new QFilter("formid", "=", "bos_user").toArray());
        CheckItemRun.fixed("bos_billparameter", 6_000_001L,
                Map.of("formid", "bos_user", "name", "enableusernamecheck", "value", "true"));
        // Removes every telephone format, so the phone check runs with none configured.
        DeleteServiceHelper.delete("cts_telephoneformat", new QFilter("id", "!=", 0L).toArray());
        DynamicObject idNum = CheckItemRun.item(UserIDNumCheckPlugin.class);
        DynamicObject mail = CheckItemRun.item(UserMailCheckPlugin.class);
        DynamicObject phone = CheckItemRun.item(UserPhoneNumCheckPlugin.class);
        DynamicObject userName = CheckItemRun.item(UserNameComplianceCheckPlugin.class);
        DynamicObject associate = CheckItemRun.item(UserAssociateCheckPlugin.class);
        DynamicObject position = CheckItemRun.item(UserPositionDuplCheckPlugin.class);
        DynamicObject project = run.project(idNum, mail, phone, userName, associate, position);

        run.check(project);

        // Only p2's ID number is reported; the null ID numbers of p3 and p4 are not.
        CheckItemRun.assertFix(project, idNum, List.of("p2"), List.of());
        CheckItemRun.assertFix(project, mail, List.of("p3"), List.of());
        CheckItemRun.assertFix(project, phone, List.of("p4"), List.of());
        // u2's number begins with an underscore, which the name rule rejects.
        CheckItemRun.assertFix(project, userName, List.of("u2"), List.of());
        // u2 also has no person, yet the associate item reports only u3, which has an empty person
        // id and type 20, together with one fixed platform-side id.
        CheckItemRun.assertFix(project, associate, List.of("u3"), List.of(707220783235202048L));
        // p1 holds pos1 twice, p2 a position that does not exist, p3 no primary position.
        CheckItemRun.assertFix(project, position, List.of("p1", "p2", "p3"), List.of());
    }
}
