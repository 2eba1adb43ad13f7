/*
 * Saves two check results that differ only in check status, then runs exportlist on each in its
 * own view form and on the list filtered to this run's numbers. The result in status B is expected
 * to be refused with an error and the one in status C to export. On the list, one refused row in
 * the selection blocks the whole export, and the error names that row's number. The list helper is
 * shared with the scheme test.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The export of check results, refused on the result and on its list while a check has not ended.
 */
class DmwDataCheckResultTest {

    @Test
    void exportWaitsForTheCheckToEnd() {
        // The nanosecond suffix keeps this run's numbers apart from rows saved by earlier runs, so
        // the list filter matches only the two results saved here.
        String u = String.valueOf(System.nanoTime());
        DynamicObject running = result("R1-" + u, "B");
        DynamicObject done = result("R2-" + u, "C");

        FormView bill = openResult(running);
        // A refused operation returns null and leaves exactly one error notification.
        assertNull(bill.invokeOperation("exportlist"));
        assertEquals(List.of("核对状态为未开始或进行中不允许该操作。"), bill.getErrorNotifications());
        assertNotNull(openResult(done).invokeOperation("exportlist"));

        ListView list = list("dmw_checkresult", u);
        // With both rows selected, the single unfinished result refuses the whole batch: nothing
        // is returned, and the message is prefixed with R1's number and a full-width colon and
        // ends in a line break.
        list.selectRowsByPk(running.getPkValue(), done.getPkValue());
        assertNull(list.invokeOperation("exportlist"));
        assertEquals(List.of("R1-" + u + "：核对状态为未开始或进行中不允许该操作。\n"), list.getErrorNotifications());
        list.selectRowsByPk(done.getPkValue());
        list.invokeOperation("exportlist");
        // A download appears only once the unfinished row has left the selection.
        assertEquals(1, list.getDownloads().size());
    }

    private static DynamicObject result(String number, String checkstatus) {
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("dmw_checkresult");
        result.set("number", number);
        result.set("checkstatus", checkstatus);
        SaveServiceHelper.save(new DynamicObject[] {result});
        return result;
    }

    private static FormView openResult(DynamicObject result) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("dmw_checkresult");
        parameter.setPkId(result.getPkValue());
        parameter.setStatus(OperationStatus.VIEW);
        return FormView.open(parameter);
    }

    /** The list of the entity showing the records whose number holds the text. */
    static ListView list(String entity, String text) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        // The like filter wraps the text in percent signs, so any number containing it matches;
        // for example, text 123 matches both R1-123 and R2-123.
        parameter.getListFilterParameter().setFilter(new QFilter("number", "like", "%" + text + "%"));
        return (ListView) FormView.open(parameter);
    }
}
