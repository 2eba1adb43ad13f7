/*
 * Opens the dmw_migrateobject_eas form through FormView, invokes its save, and checks the
 * validator messages in order. Test modules, objects and schemes come from MigrateObjectTestData.
 * The first test edits a new object's dependency list and its two mode switches. The second opens
 * a stored object, unchecks a mode that a scheme relies on, and checks both the message and that
 * the stored flag is left unchanged.
 */
package kd.imsc.dmw.plugin.opplugin.tpl.migrateobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.plugin.formplugin.tpl.MigrateObjectTestData;

class MigrateObjectSaveValidatorTest {

    /**
     * With no pk a new blank form opens. With a pk the stored object opens in EDIT status, so a
     * save updates that object.
     */
    private static FormView open(Long pk) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("dmw_migrateobject_eas");
        if (pk != null) {
            parameter.setPkId(pk);
            parameter.setStatus(OperationStatus.EDIT);
        }
        return FormView.open(parameter);
    }

    private static List<String> save(FormView view) {
        OperationResult result = view.invokeOperation("save");
        // toList keeps the validator's order, so the assertEquals checks below test order as well
        // as content.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).toList();
    }

    @Test
    void dependenciesMustSupportTheModesOfTheObject() {
        long module = MigrateObjectTestData.module("eas", "92");
        long none = MigrateObjectTestData.object("eas", module, 1, "无迁移", "");
        long full = MigrateObjectTestData.object("eas", module, 2, "仅全量", "B");
        FormView view = open(null);
        view.getModel().setValue("number", MigrateObjectTestData.unique("O"));
        view.getModel().setValue("group", module);
        view.getModel().setValue("issupportinit", true);
        view.getModel().setValue("easobjectrelys", new Object[]{none, full});

        // Messages are grouped per dependency, in the order of the dependency list: "无迁移" draws
        // two and "仅全量" one.
        assertEquals(List.of("依赖迁移对象“无迁移”不支持迁移，请重新选择。",
                "依赖迁移对象“无迁移”支持初始化迁移，但当前对象不支持，请重新选择。",
                "依赖迁移对象“仅全量”支持初始化迁移，但当前对象不支持，请重新选择。"), save(view));
        // With init support off and full support on, only "无迁移" is still refused. Dropping it then
        // gives an empty list, so "仅全量" alone fits the current modes.
        view.getModel().setValue("issupportinit", false);
        view.getModel().setValue("issupportall", true);
        assertEquals(List.of("依赖迁移对象“无迁移”不支持迁移，请重新选择。",
                "依赖迁移对象“无迁移”支持全量迁移，但当前对象不支持，请重新选择。"), save(view));
        view.getModel().setValue("easobjectrelys", new Object[]{full});
        assertEquals(List.of(), save(view));
    }

    @Test
    void modesUsedBySchemesCannotBeUnchecked() {
        long module = MigrateObjectTestData.module("eas", "93");
        long object = MigrateObjectTestData.object("eas", module, 1, "科目", "AB");
        long initScheme = MigrateObjectTestData.scheme("eas", "A", new Object[]{object, "93.001", 1});
        // Scheme names are generated, so each expected message is built from the name loaded back
        // from the stored scheme.
        String initName = BusinessDataServiceHelper.loadSingle(initScheme, "dmw_migratescheme_eas").getString("name");
        FormView view = open(object);
        view.getModel().setValue("issupportinit", false);
        assertEquals(List.of("迁移对象已包含在“初始化迁移”方案" + initName + "中，不允许取消支持初始化迁移。"), save(view));

        // Re-checking init support makes the object savable again before a second scheme that
        // holds it is added.
        view.getModel().setValue("issupportinit", true);
        assertTrue(view.invokeOperation("save").isSuccess());
        long bothScheme = MigrateObjectTestData.scheme("eas", "A,B", new Object[]{object, "93.001", 1});
        String bothName = BusinessDataServiceHelper.loadSingle(bothScheme, "dmw_migratescheme_eas").getString("name");
        view.getModel().setValue("issupportall", false);
        List<String> messages = save(view);
        // Checked with contains because other messages may come with this one.
        assertTrue(messages.contains("迁移对象已包含在初始化迁移和全量迁移方案" + bothName + "中，请勾选初始化迁移信息和全量迁移信息。"),
                messages.toString());
        // The refused save leaves the stored object as it was: issupportall is still true.
        assertTrue(BusinessDataServiceHelper.loadSingle(object, "dmw_migrateobject_eas").getBoolean("issupportall"));
    }
}
