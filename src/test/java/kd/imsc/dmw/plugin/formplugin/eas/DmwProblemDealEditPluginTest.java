/*
 * Seeds both sides of a dimension lookup. On the migrate link, a t_bd_asstacttype row points at a
 * fresh table holding three values. Locally, a target dimension type, a dmw_eas_dimension with the
 * same number and one assistant data detail in the type's group are saved. The dmw_problemdeal
 * form defaults the source dimension from the target and, on query, fills easentry from the source
 * table and xhentry from target data; rows renders both entries for comparison. The second test
 * uses a type whose values come from bd_currency.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The problem lookup: picking the target dimension defaults the source one, and query finds the
 * given values in the source dimension's table and in the target base data.
 */
class DmwProblemDealEditPluginTest {

    @Test
    void looksValuesUpOnBothSides() {
        String tag = String.valueOf(System.nanoTime());
        // The table name is unique to the run because it is created below without if not exists.
        String table = "T_DIM" + tag;
        EasSource.link(EasSource.MIGRATE_LINK);
        // The if-not-exists forms let the statements run whether or not t_bd_asstacttype and its
        // columns are already on the link; the inserted row ties the dimension number D plus tag
        // to the new table.
        EasSource.run(EasSource.MIGRATE_LINK,
            "create table if not exists t_bd_asstacttype (fid varchar(44))",
            "alter table t_bd_asstacttype add column if not exists fnumber varchar(80)",
            "alter table t_bd_asstacttype add column if not exists frealtiondataobject varchar(80)",
            "insert into t_bd_asstacttype (fid, fnumber, frealtiondataobject) values ('" + tag + "', 'D" + tag + "', '"
                + table + "')",
            "create table " + table + " (fid varchar(44), fnumber varchar(80), fname_l2 varchar(80))",
            "insert into " + table + " values ('e1', 'V1', '一'), ('e2', 'V2', '二'), ('e3', 'V3', '三')");
        DynamicObject group = EasSource.record("bos_assistantdatagroup", "分组");
        DynamicObject type = EasSource.record("bd_asstacttype", "维度");
        type.set("number", "D" + tag);
        // This test covers value type 2 with a group: the detail saved in that same group is the
        // only target row expected.
        type.set("valuetype", "2");
        type.set("assistanttype", group);
        DynamicObject dimension = EasSource.record("dmw_eas_dimension", "维度");
        dimension.set("number", "D" + tag);
        DynamicObject detail = EasSource.record("bos_assistantdata_detail", "一");
        detail.set("number", "V1");
        detail.set("group", group);
        SaveServiceHelper.save(new DynamicObject[]{type, dimension, detail});

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_problemdeal");
        FormView view = FormView.open(parameter);
        // Setting the target type is expected to select the source dimension that has the same
        // number, D plus tag.
        view.getModel().setValue("xhasst", type.getPkValue());
        assertEquals(dimension.getPkValue(), ((DynamicObject) view.getModel().getValue("easasst")).getPkValue());

        // With query field C the values are matched as numbers: V1;V3 gives source rows e1 and e3,
        // while the target side has only V1.
        view.getModel().setValue("queryfield", "C");
        view.getModel().setValue("asstvalue", "V1;V3");
        view.click("query");
        assertEquals(List.of("e1|V1|一", "e3|V3|三"), rows(view, "easentry", "eas"));
        assertEquals(List.of(detail.getPkValue() + "|V1|一"), rows(view, "xhentry", "xh"));

        // With A the values are source ids given in any order. Target data has no V2 detail, so
        // the target side still returns only the V1 detail.
        view.getModel().setValue("queryfield", "A");
        view.getModel().setValue("asstvalue", "e2;e1");
        view.click("query");
        assertEquals(List.of("e1|V1|一", "e2|V2|二"), rows(view, "easentry", "eas"));
        assertEquals(List.of(detail.getPkValue() + "|V1|一"), rows(view, "xhentry", "xh"));
    }

    @Test
    void looksBaseDataUpInTheValueSourceEntity() {
        EasSource.link(EasSource.MIGRATE_LINK);
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("id", "bd_currency");
        entity.set("number", "bd_currency");
        DynamicObject type = EasSource.record("bd_asstacttype", "币别");
        type.set("valuetype", "1");
        // Type 1 reads its values from the entity named by valuesource; the bos_entityobject for
        // bd_currency is saved in the same call.
        type.set("valuesource", "bd_currency");
        SaveServiceHelper.save(new DynamicObject[]{entity, type});
        DynamicObject currency = EasSource.record("bd_currency", "币");

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_problemdeal");
        FormView view = FormView.open(parameter);
        view.getModel().setValue("xhasst", type.getPkValue());
        view.getModel().setValue("queryfield", "C");
        view.getModel().setValue("asstvalue", currency.getString("number"));
        view.click("query");
        // Only the target side is checked here: its row carries the currency's pk, number and
        // name.
        assertEquals(List.of(currency.getPkValue() + "|" + currency.getString("number") + "|币"), rows(view, "xhentry", "xh"));
    }

    /** The entry's rows as id|number|name, sorted. */
    private static List<String> rows(FormView view, String entry, String prefix) {
        // Sorting makes the comparison independent of the order in which the query fills the
        // entry.
        return view.getModel().getEntryEntity(entry).stream()
            .map(r -> r.getString(prefix + "id") + "|" + r.getString(prefix + "number") + "|" + r.getString(prefix + "name"))
            .sorted().collect(Collectors.toList());
    }
}
