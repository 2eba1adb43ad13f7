/*
 * Runs the scheme-entry upgrade on two schemes and checks which entry rows survive and which sort
 * numbers it writes. One scheme has no execution numbers (all 0) and gets an extra row that
 * carries a module. The other already has an execution number of 4. The objects table is patched
 * first so the upgrade can read a module and sort number for every object.
 */
package kd.imsc.dmw.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.plugin.formplugin.tpl.MigrateObjectTestData;

class DeleteMigSchemeEntryServiceImplTest {

    /**
     * Reloads the scheme from the store, so it reflects what the upgrade saved. Each row becomes
     * "object name:default sort number:execution sort number", and list equality then checks both
     * row order and values.
     */
    private static List<String> entries(long scheme) {
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(scheme, "dmw_migratescheme_eas")
                .getDynamicObjectCollection("treeentryentity");
        return rows.stream().map(r -> r.getDynamicObject("migrateobject").getString("name") + ":"
                + r.getString("sortnumdefault") + ":" + r.getInt("sortnumexec")).toList();
    }

    @Test
    void upgradeDeletesModuleRowsAndRenumbersSchemesWithoutExecutionNumbers() {
        // The module number "201" becomes the prefix of the rewritten default sort numbers, and
        // the object sort numbers 7, 12 and 3 become three-digit suffixes.
        long module = MigrateObjectTestData.module("eas", "201");
        long a = MigrateObjectTestData.object("eas", module, 7, "a", "A");
        long b = MigrateObjectTestData.object("eas", module, 12, "b", "A");
        long c = MigrateObjectTestData.object("eas", module, 3, "c", "A");
        long plain = MigrateObjectTestData.scheme("eas", "A",
                new Object[]{a, "1.1", 0}, new Object[]{b, "", 0}, new Object[]{c, "9", 0});
        long numbered = MigrateObjectTestData.scheme("eas", "A", new Object[]{a, "1.1", 4}, new Object[]{c, "9", 0});
        DynamicObject withModule = BusinessDataServiceHelper.loadSingle(plain, "dmw_migratescheme_eas");
        // Sets a module value on this extra row; the row is gone after the upgrade, leaving a, b
        // and c only.
        DynamicObject moduleRow = withModule.getDynamicObjectCollection("treeentryentity").addNew();
        moduleRow.set("migrateobject_id", b);
        moduleRow.set("model", module);
        SaveServiceHelper.save(new DynamicObject[]{withModule});

        // The upgrade reads every EAS object and needs its module and sort number: objects other
        // tests left without them get this test's module.
        DB.execute(DBRoute.of("imsc"), "update t_dmw_migration_easobject set fgroupid = ? where fgroupid is null"
                + " or fgroupid not in (select fid from t_dmw_module)", new Object[]{module});
        // Turns null sort numbers into 0, so every object has a sort number the upgrade can
        // format.
        DB.execute(DBRoute.of("imsc"), "update t_dmw_migration_easobject set fsortnum = 0 where fsortnum is null");

        UpgradeResult result = new DeleteMigSchemeEntryServiceImpl()
                .afterExecuteSqlWithResult("1.0", "1", "imsc", "dmw_upgrade.sql");

        assertTrue(result.isSuccess());
        assertTrue(result.getLog().contains("EAS迁移方案删除领域、模块分录行数据成功。"), result.getLog());
        // Worked example: c gets 201.003 and execution number 1, a gets 201.007 and 2, b gets
        // 201.012 and 3. Execution numbers follow the ascending default sort numbers, not the row
        // order.
        assertEquals(List.of("a:201.007:2", "b:201.012:3", "c:201.003:1"), entries(plain));
        // A scheme with any non-zero execution number keeps its default and execution sort numbers
        // unchanged.
        assertEquals(List.of("a:1.1:4", "c:9:0"), entries(numbered));
    }
}
