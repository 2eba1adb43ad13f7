/*
 * Saves unsaved bills of dmw_acc_convert, dmw_cash_convert and dmw_universal_convert through the
 * save operation and compares the full list of messages, split per line. record stores named base
 * data that rows can reference. mapping builds an enabled bill with a fresh number and its key
 * field but does not save it, so each save is the one under test. Duplicate checks compare a bill
 * with stored bills that have the same source code, with or without the same org. The dimension
 * checks work row by row within the bill.
 */
package kd.imsc.dmw.plugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The refusals of the mapping tables' save validators: duplicates against stored mappings (with and
 * without orgs), duplicate and incomplete dimension rows, target dimensions the target account
 * lacks, and the general mapping's repeated rows and orgs; a disabled mapping is not checked.
 */
class ConvSaveValidatorTest {

    @Test
    void accountMappingRefusals() {
        DynamicObject org = record("dmw_eas_org", "一");
        DynamicObject type1 = record("bd_asstacttype", "客户");
        DynamicObject type2 = record("bd_asstacttype", "供应商");
        DynamicObject dim = record("dmw_eas_dimension", "客户");
        String src = "S" + System.nanoTime();
        DynamicObject stored = mapping("dmw_acc_convert", "srcacctnum", src);
        // The source codes differ by the "o" suffix, so each duplicate case below matches exactly
        // one stored bill: the one without an org or the one with it.
        DynamicObject storedWithOrg = mapping("dmw_acc_convert", "srcacctnum", src + "o");
        storedWithOrg.getDynamicObjectCollection("org").addNew().set("fbasedataid", org);
        SaveServiceHelper.save(new DynamicObject[]{stored, storedWithOrg});
        // The account carries only the type1 check item, so a row that targets type2 is refused.
        DynamicObject account = record("bd_accountview", "应收");
        account.getDynamicObjectCollection("checkitementry").addNew().set("asstactitem", type1);
        SaveServiceHelper.save(new DynamicObject[]{account});

        DynamicObject bill = mapping("dmw_acc_convert", "srcacctnum", src);
        bill.set("taracctnum", account.getString("number"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // Rows 1 and 2 share the same source dim and target type1, which gives two row-duplicate
        // messages. Row 3 has a target with no source and no target value code, which gives the
        // required-value message and, through type2, the missing-dimension message.
        rows.addNew().set("srcasst", dim);
        rows.addNew().set("srcasst", dim);
        rows.get(0).set("tarasst", type1);
        rows.get(1).set("tarasst", type1);
        rows.addNew().set("tarasst", type2);
        // Expected order: the stored duplicate, the required value, the source and target row
        // duplicates, then the lacking target dimension.
        assertEquals(List.of("该单据中源科目编码" + src + "与" + stored.getString("number") + "单据中数据重复，请复核数据。",
            "当“源核算维度”为空，“目标核算维度”不为空时，“目标核算维度值-编码”必录。",
            "该单据中源核算维度第1行与第2行重复，请复核数据。",
            "该单据中目标核算维度第1行与第2行重复，请复核数据。",
            "该单据中目标科目的核算维度无供应商核算维度，请复核数据。"), save("dmw_acc_convert", bill));

        DynamicObject withOrg = mapping("dmw_acc_convert", "srcacctnum", src + "o");
        withOrg.getDynamicObjectCollection("org").addNew().set("fbasedataid", org);
        // With an org, the message puts the org name and "+" before the source code.
        assertEquals(List.of("该单据中一+源科目编码" + src + "o与" + storedWithOrg.getString("number")
            + "单据中数据重复，请复核数据。"), save("dmw_acc_convert", withOrg));
        // With enable set to "0", the same bill that failed five checks saves with no messages.
        bill.set("enable", "0");
        assertEquals(List.of(), save("dmw_acc_convert", bill));
    }

    @Test
    void cashMappingRefusals() {
        DynamicObject org = record("dmw_eas_org", "二");
        DynamicObject dim = record("dmw_eas_dimension", "项目");
        String src = "C" + System.nanoTime();
        DynamicObject stored = mapping("dmw_cash_convert", "srccashnum", src);
        stored.getDynamicObjectCollection("org").addNew().set("fbasedataid", org);
        SaveServiceHelper.save(new DynamicObject[]{stored});

        DynamicObject bill = mapping("dmw_cash_convert", "srccashnum", src);
        // The stored bill has an org and this one has none, so no duplicate is found; a match
        // needs the same org.
        assertEquals(List.of(), save("dmw_cash_convert", bill));
        // Adding that org brings the duplicate, and the two rows with the same dim bring the
        // row-duplicate message.
        bill.getDynamicObjectCollection("org").addNew().set("fbasedataid", org);
        bill.getDynamicObjectCollection("entryentity").addNew().set("srcasst", dim);
        bill.getDynamicObjectCollection("entryentity").addNew().set("srcasst", dim);
        assertEquals(List.of("该单据中二+源现金流量项目编码" + src + "与" + stored.getString("number") + "单据中数据重复，请复核数据。",
            "该单据中源核算维度第1行与第2行重复，请复核数据。"), save("dmw_cash_convert", bill));
    }

    @Test
    void generalMappingRefusals() {
        DynamicObject org = record("dmw_eas_org", "三");
        DynamicObject bill = mapping("dmw_universal_convert", "name", "通用");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // Rows 1 and 2 are identical A→X with no orgs, which gives the empty-orgs and duplicate
        // messages. Rows 3 to 5 share source B with different targets. Only rows 4 and 5 get org
        // 三, so only that pair is refused.
        for (String[] row : new String[][]{{"A", "X"}, {"A", "X"}, {"B", "Y"}, {"B", "Z"}, {"B", "W"}}) {
            DynamicObject entry = rows.addNew();
            entry.set("srcnum", row[0]);
            entry.set("tarnum", row[1]);
        }
        rows.get(3).getDynamicObjectCollection("orgentry").addNew().set("fbasedataid", org);
        rows.get(4).getDynamicObjectCollection("orgentry").addNew().set("fbasedataid", org);
        assertEquals(List.of("该单据中同源对象编码第1行与第2行EAS组织不能全部为空，请复核数据。",
            "该单据中源对象编码第1行与第2行数据重复，请复核数据。",
            "该单据中同源对象编码第4行与第5行EAS组织(三)重复，请复核数据。"), save("dmw_universal_convert", bill));
    }

    private static DynamicObject record(String entity, String name) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // The number is unique per call. The name is what messages quote, such as "供应商" and "一".
        obj.set("number", "N" + System.nanoTime());
        obj.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** An enabled mapping, not saved, with the field set. */
    private static DynamicObject mapping(String entity, String field, String value) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", "M" + System.nanoTime());
        obj.set("enable", "1");
        obj.set(field, value);
        return obj;
    }

    /** The save's refusals, one per message line. */
    private static List<String> save(String entity, DynamicObject bill) {
        List<IOperateInfo> infos = OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{bill},
            OperateOption.create()).getAllErrorOrValidateInfo();
        // One info may hold several lines joined by "\n", and each line becomes its own element.
        // split drops trailing empty strings.
        return infos.stream().flatMap(i -> List.of(i.getMessage().split("\n")).stream()).collect(Collectors.toList());
    }
}
