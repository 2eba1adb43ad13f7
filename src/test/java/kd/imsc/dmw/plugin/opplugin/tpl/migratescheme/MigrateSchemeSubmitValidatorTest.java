/*
 * Runs the submit operation of dmw_migratescheme_nc by primary key and checks both its hard
 * refusal and its warning. The voucher object depends on the account object. The two schemes
 * differ only in the execution numbers they give: 1 and 0 in the first, 3 for the account and 2
 * for the voucher in the second.
 */
package kd.imsc.dmw.plugin.opplugin.tpl.migratescheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imsc.dmw.plugin.formplugin.tpl.MigrateObjectTestData;

class MigrateSchemeSubmitValidatorTest {

    private static OperationResult submit(long scheme) {
        return OperationServiceHelper.executeOperate("submit", "dmw_migratescheme_nc", new Object[]{scheme},
                OperateOption.create());
    }

    @Test
    void submitRefusesEmptyExecutionNumbersAndWarnsOfLateDependencies() {
        long module = MigrateObjectTestData.module("nc", "5");
        long account = MigrateObjectTestData.object("nc", module, 1, "科目", "A");
        long voucher = MigrateObjectTestData.object("nc", module, 2, "凭证", "A", account);

        long empty = MigrateObjectTestData.scheme("nc", "A",
                new Object[]{account, "5.001", 1}, new Object[]{voucher, "5.002", 0});
        // An execution number of 0 counts as empty, and the submit fails with that single message.
        OperationResult refused = submit(empty);
        assertFalse(refused.isSuccess());
        assertEquals(List.of("执行顺序号为空，请赋值。"),
                refused.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).toList());

        long late = MigrateObjectTestData.scheme("nc", "A",
                new Object[]{account, "5.001", 3}, new Object[]{voucher, "5.002", 2});
        // A Warning-level message does not stop the submit: isSuccess is true and the stored
        // status becomes "B". The message ends with a newline.
        OperationResult warned = submit(late);
        assertTrue(warned.isSuccess());
        IOperateInfo warning = warned.getAllErrorOrValidateInfo().get(0);
        assertEquals(ErrorLevel.Warning, warning.getLevel());
        assertEquals("迁移对象凭证的依赖迁移对象科目执行迁移排序在后。\n", warning.getMessage());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(late, "dmw_migratescheme_nc");
        assertEquals("B", saved.getString("status"));
        // The first stored tree entry is the voucher, which carries the lower number 2, although
        // it was passed second.
        assertEquals(voucher, saved.getDynamicObjectCollection("treeentryentity").get(0).getDynamicObject("migrateobject").getPkValue());
    }
}
