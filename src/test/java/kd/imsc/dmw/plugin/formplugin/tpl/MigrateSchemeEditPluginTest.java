/*
 * Drives the eas scheme edit form through a FormView harness. It checks that checking and
 * unchecking migration-object nodes in the tree fills the scheme's object entry, that dependencies
 * pull objects in or out after a confirm, and that the migration mode filters which objects the
 * tree shows. It also covers sorting, submit and unsubmit. Every test starts from a module and
 * objects seeded fresh before it and asserts on entry rows flattened to "id:default
 * number:execution number". Many actions only take effect once answerConfirm is called, so the
 * order of action then answer matters.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class MigrateSchemeEditPluginTest {

    /**
     * Key of the object tree. node() looks objects up under the first root node of this control.
     */
    private static final String TREE = "treeviewap";

    /**
     * Ids are kept as strings because tree nodes and checked node ids are keyed by string. They
     * are reassigned by seed before each test.
     */
    private String module;
    private String o1;
    private String o2;
    private String o3;
    /**
     * The second object's unique name, reused for the tree search and for matching the submit
     * warning.
     */
    private String name2;

    /** Module 91 with o1 (initial), o2 (initial, depends on o1) and o3 (full only). */
    @BeforeEach
    void seed() {
        // The module sort number 91 prefixes its objects' default numbers. The tests expect sort 1
        // to become "91.001" and sort 2 to become "91.002".
        long m = MigrateObjectTestData.module("eas", "91");
        // Unique names keep a search by name2 from matching objects left by other tests.
        long id1 = MigrateObjectTestData.object("eas", m, 1, MigrateObjectTestData.unique("科目"), "A");
        name2 = MigrateObjectTestData.unique("凭证");
        long id2 = MigrateObjectTestData.object("eas", m, 2, name2, "A", id1);
        long id3 = MigrateObjectTestData.object("eas", m, 3, MigrateObjectTestData.unique("余额"), "B");
        module = String.valueOf(m);
        o1 = String.valueOf(id1);
        o2 = String.valueOf(id2);
        o3 = String.valueOf(id3);
    }

    /**
     * With a null pk this opens a new scheme. With a pk it opens that saved scheme in edit status.
     */
    private static FormView open(Long pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("dmw_migratescheme_eas");
        if (pk != null) {
            parameter.setPkId(pk);
            parameter.setStatus(OperationStatus.EDIT);
        }
        return FormView.open(parameter);
    }

    /**
     * Returns null when the object is not in the tree, which the tests use to check filtering by
     * mode.
     */
    private static TreeNode node(FormView view, String id) {
        return view.getControl(TREE, TreeView.class).getNodes().get(0).getTreeNode(id);
    }

    /**
     * Each row becomes, for example, "<o1>:91.001:0" for o1 with default number 91.001 and
     * execution number 0. This lets a whole entry be compared as one list.
     */
    private static List<String> entryObjects(FormView view) {
        return view.getModel().getEntryEntity("treeentryentity").stream()
                .map(r -> r.getDynamicObject("migrateobject").getPkValue() + ":" + r.getString("sortnumdefault")
                        + ":" + r.getInt("sortnumexec"))
                .collect(Collectors.toList());
    }

    /**
     * Only the newest confirm is read, and earlier ones stay in the list. Callers must therefore
     * read it right after the action that raised it.
     */
    private static String lastConfirm(FormView view) {
        return view.getConfirms().get(view.getConfirms().size() - 1).getMessage();
    }

    @Test
    void checkingNodesBuildsTheEntryWithDependenciesAndModeChangesConfirm() {
        FormView view = open(null);
        view.getModel().setValue("migrationmodel", "A");
        // In mode A only initial-mode objects are shown: o2 is present and o3, which is full only,
        // is absent.
        assertNotNull(node(view, o2));
        assertNull(node(view, o3));
        assertFalse(view.isVisible("allscheme"));

        // Checking o2 alone raises the dependency confirm. Yes adds its dependency o1 too, and
        // rows come in default-number order.
        view.treeNodeCheck(TREE, module, o2, true);
        assertTrue(lastConfirm(view).contains("对象依赖"), lastConfirm(view));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of(o1 + ":91.001:0", o2 + ":91.002:0"), entryObjects(view));

        // Unchecking o1, which o2 depends on, asks whether to uncheck together. Yes empties both
        // the entry and the tree's checked ids.
        view.treeNodeCheck(TREE, module, o1, false);
        assertTrue(lastConfirm(view).contains("请确认是否一起取消勾选"), lastConfirm(view));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of(), entryObjects(view));
        assertEquals(List.of(), view.getControl(TREE, TreeView.class).getTreeState().getCheckedNodeIds());

        view.treeNodeCheck(TREE, module, o1, true);
        assertEquals(List.of(o1 + ":91.001:0"), entryObjects(view));
        // Changing mode while rows exist raises a confirm. No puts the value back to "A" and keeps
        // the row. Yes clears the rows and re-filters the tree, so o1 disappears and o3 appears.
        view.getModel().setValue("migrationmodel", "A,B");
        view.answerConfirm(MessageBoxResult.No);
        assertEquals("A", view.getModel().getValue("migrationmodel"));
        assertEquals(1, entryObjects(view).size());
        view.getModel().setValue("migrationmodel", "B");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of(), entryObjects(view));
        assertNull(node(view, o1));
        assertNotNull(node(view, o3));

        // In mode B, o2 is not in the tree, so searching its name only shows the not-found tip.
        // After switching back to A, the same search focuses o2.
        view.search("searchap", name2);
        assertEquals(List.of("未找到匹配的迁移对象。"), view.getTipNotifications());
        view.getModel().setValue("migrationmodel", "A");
        view.search("searchap", name2);
        assertEquals(o2, view.getControl(TREE, TreeView.class).getTreeState().getFocusNodeId());
    }

    @Test
    void checkingANodeFollowsDependenciesOnEachOther() {
        // Makes o1 depend on o2 while o2 already depends on o1, a cycle, then adds o4 depending on
        // o1. Checking o4 must still finish and pull in all three. They are compared as a set
        // because no order is asserted.
        DynamicObject first = BusinessDataServiceHelper.loadSingle(Long.valueOf(o1), "dmw_migrateobject_eas");
        first.getDynamicObjectCollection("easobjectrelys").addNew().set("fbasedataid_id", Long.valueOf(o2));
        SaveServiceHelper.save(new DynamicObject[]{first});
        String o4 = String.valueOf(MigrateObjectTestData.object("eas", Long.valueOf(module), 4,
                MigrateObjectTestData.unique("报表"), "A", Long.valueOf(o1)));
        FormView view = open(null);
        view.getModel().setValue("migrationmodel", "A");

        view.treeNodeCheck(TREE, module, o4, true);
        assertTrue(lastConfirm(view).contains("对象依赖"), lastConfirm(view));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Set.of(o1, o2, o4), entryObjects(view).stream().map(e -> e.split(":")[0]).collect(Collectors.toSet()));
    }

    @Test
    void sortingAndSubmitLockTheTreeAndUnsubmitRebuildsIt() {
        // A saved scheme holding o1 and o2 with execution number 0. Opening it raises no confirm
        // because the stored default numbers match the ones the objects yield now.
        long scheme = MigrateObjectTestData.scheme("eas", "A",
                new Object[]{Long.valueOf(o1), "91.001", 0}, new Object[]{Long.valueOf(o2), "91.002", 0});
        FormView view = open(scheme);
        assertTrue(view.getConfirms().isEmpty());
        assertEquals(Set.of(o1, o2), Set.copyOf(view.getControl(TREE, TreeView.class).getTreeState().getCheckedNodeIds()));

        // Submit is refused while execution numbers are still unset.
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertTrue(view.getErrorNotifications().get(0).contains("执行顺序号为空"));

        // Sorting by default numbers assigns execution numbers 1 and 2 in default order.
        view.invokeOperation("sortbydefault");
        assertEquals(List.of(o1 + ":91.001:1", o2 + ":91.002:2"), entryObjects(view));
        view.getControl("treeentryentity", EntryGrid.class).selectRows(1);
        // setValue takes the row index last. With o1 at 1 and o2 set to 1, updatesequence and
        // sortbysequence give o2:1 then o1:2.
        view.getModel().setValue("sortnumexec", 1, 1);
        view.invokeOperation("updatesequence");
        view.invokeOperation("sortbysequence");
        assertEquals(List.of(o2 + ":91.002:1", o1 + ":91.001:2"), entryObjects(view));

        // Submit still succeeds but reports a message about o2's dependency, since o2 now runs
        // before o1. The stored status becomes B, and the tree nodes turn disabled while staying
        // checked.
        OperationResult submit = view.invokeOperation("submit");
        assertTrue(submit.isSuccess());
        assertTrue(submit.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .anyMatch(m -> m.startsWith("迁移对象" + name2 + "的依赖迁移对象")));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(scheme, "dmw_migratescheme_eas").getString("status"));
        assertTrue(node(view, o1).isDisabled());
        assertEquals(Set.of(o1, o2), Set.copyOf(view.getControl(TREE, TreeView.class).getTreeState().getCheckedNodeIds()));

        // Unsubmit enables the nodes again and keeps both checked.
        view.invokeOperation("unsubmit");
        assertFalse(node(view, o1).isDisabled());
        assertEquals(2, view.getControl(TREE, TreeView.class).getTreeState().getCheckedNodeIds().size());

        // After an execution number is edited by hand, sorting by default asks first. Yes
        // renumbers the rows 1 and 2 in default order.
        view.getModel().setValue("sortnumexec", 5, 0);
        view.invokeOperation("sortbydefault");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of(o1 + ":91.001:1", o2 + ":91.002:2"), entryObjects(view));
    }

    @Test
    void changedDefaultNumbersAreUpdatedWhenConfirmed() {
        // The stored default 91.009 differs from the 91.001 that module 91 and sort 1 give.
        // Opening therefore asks, and Yes saves 91.001 to the database.
        long scheme = MigrateObjectTestData.scheme("eas", "A", new Object[]{Long.valueOf(o1), "91.009", 1});
        FormView view = open(scheme);
        assertTrue(lastConfirm(view).contains("默认顺序号有变"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("91.001", BusinessDataServiceHelper.loadSingle(scheme, "dmw_migratescheme_eas")
                .getDynamicObjectCollection("treeentryentity").get(0).getString("sortnumdefault"));
    }
}
