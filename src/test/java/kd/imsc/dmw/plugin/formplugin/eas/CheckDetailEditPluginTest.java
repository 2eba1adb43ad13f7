/*
 * Checks how the check step's pages show the rows to fix of a check item, taken from a
 * CheckItemLog. The hand-fix page lists the source side's rows marked A, then this side's rows
 * marked B, with repeated rows dropped, and it shortens a long validation message for display
 * while keeping the full text. A detail page opened without a log shows a tip and no rows.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.helper.tpl.MigrateCheckItemHelper;

/**
 * The rows to fix of a check item, as the check step's pages show them from the item's log: the
 * source side's rows (A) and this side's (B), each list without repeats.
 */
class CheckDetailEditPluginTest {

    /**
     * Rows differ only in id and errortype; the other fields are fixed, so duplicates depend on
     * those two.
     */
    private static Map<String, Object> row(String id, String errorType) {
        return Map.of("id", id, "errortype", errorType, "name", "张三", "number", "P" + id, "orgname", "总部");
    }

    @Test
    void handFixPageListsTheRowsOfBothSides() {
        CheckItemLog log = new CheckItemLog();
        // The source side repeats (u1, E1) once; the page keeps one of them together with (u1,
        // E2).
        log.setFixSrcSysDataList(List.of(row("u1", "E1"), row("u1", "E1"), row("u1", "E2")));
        log.setFixXhSysDataList(List.of(row("u1", "E1")));
        // A 250-character message is cut to 197 characters plus "..." (200 in all) in errmsg, and
        // kept whole in errmsg_tag.
        log.setValidateInfo("x".repeat(250));
        FormShowParameter guide = new FormShowParameter();
        guide.setFormId("dmw_check_page");
        FormView parent = FormView.open(guide);

        // The page is shown from the guide page opened just above.
        MigrateCheckItemHelper.openHandFixPage(parent, log, 1L, "dmw_migratecheckitem_eas");

        FormView page = parent.getShownForm("dmw_hand_fix");
        assertEquals(List.of("A u1 E1", "A u1 E2", "B u1 E1"), page.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("sourcesystem") + " " + r.get("id") + " " + r.getString("errortype"))
                .collect(Collectors.toList()));
        assertEquals("x".repeat(197) + "...", page.getModel().getValue("errmsg"));
        assertEquals("x".repeat(250), page.getModel().getValue("errmsg_tag"));
    }

    @Test
    void noLogLeavesTheDetailEmpty() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_check_detail");
        // CheckDetailEditPlugin is added to the form with no log passed, so the page finds no data
        // to show.
        parameter.addCustPlugin(CheckDetailEditPlugin.class.getName());
        FormView page = FormView.open(parameter);
        assertEquals(List.of("检查项检查数据不存在。"), page.getTipNotifications());
        assertEquals(0, page.getModel().getEntryEntity("entryentity").size());
    }
}
