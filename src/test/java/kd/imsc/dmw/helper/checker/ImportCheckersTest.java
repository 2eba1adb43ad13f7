/*
 * Tests the checks that guard a multi-sheet import, each driven by small workbooks built in
 * memory. The upload check compares a stream against a template serialized the way a scheme stores
 * it, and the head-row check reads sheets through ImportExcelReadHelper. The mapping checks work
 * on an unsaved scheme object whose mapping rows the test adds one by one. The scheme-import check
 * gets parsed scheme JSON paired with attached file bytes. Every refusal is asserted through
 * refuses, which needs a DmwImptException whose message holds the given reason.
 */
package kd.imsc.dmw.helper.checker;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ImportTemplateReadInfoModel;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.helper.ImportExcelReadHelper;
import kd.imsc.dmw.utils.Sha256Util;

/**
 * The checks of an import: an uploaded file against the scheme's template, the sheets' head rows,
 * the scheme's field mapping and import way, and an imported scheme's content; each refusal
 * throws with its reason.
 */
class ImportCheckersTest {

    /**
     * Sheet name first, then the head row cells; xlsx and template both read arrays in this
     * layout.
     */
    private static final String[] HEAD = {"S1", "number", "name"};

    @Test
    void uploadMatchingTemplatePasses() throws Exception {
        // The template's hidden sheet has head x and the upload's has other, and the check still
        // passes, so the test expects hidden sheets' heads to be left out of the comparison.
        String template = template(xlsx(HEAD, new String[]{"Hidden", "x"}));
        assertDoesNotThrow(() -> new DataTemplatePostChecker().dataCheck(
                Tuple.create(in(xlsx(HEAD, new String[]{"Hidden", "other"})), template)));
    }

    @Test
    void dataTemplatePostCheckerRefuses() throws Exception {
        String template = template(xlsx(HEAD));
        DataTemplatePostChecker checker = new DataTemplatePostChecker();
        // Refusals in the order the inputs are tried: a null tuple, a null stream, an empty
        // template string, a renamed sheet, and the same head cells in swapped order, which shows
        // that head order counts.
        refuses("tuple参数为空", () -> checker.dataCheck(null));
        refuses("输入流异常", () -> checker.dataCheck(Tuple.create(null, template)));
        refuses("方案模板数据异常", () -> checker.dataCheck(Tuple.create(in(xlsx(HEAD)), "")));
        refuses("页签名称与模板不一致", () -> checker.dataCheck(Tuple.create(in(xlsx(new String[]{"S2", "number", "name"})), template)));
        refuses("首行字段与模板不一致", () -> checker.dataCheck(Tuple.create(in(xlsx(new String[]{"S1", "name", "number"})), template)));
    }

    @Test
    void fieldValuePreCheckerRefuses() throws Exception {
        FieldValuePreChecker checker = new FieldValuePreChecker();
        refuses("页签为空或者异常", () -> checker.dataCheck(new HashMap<>()));
        // item2 maps each sheet name to its head fields; the sheets hold in turn a dot or a comma
        // in the name, a blank head cell, a dot or a comma in a head cell, a head k repeated in
        // columns A and C, and one valid sheet.
        Map<String, List<ExcelFieldInfoModel>> sheets = ImportExcelReadHelper.getAllSheetInfo(in(xlsx(
                new String[]{"a.b", "x"}, new String[]{"c,d", "x"}, new String[]{"E", "x", " "},
                new String[]{"F", "x.y"}, new String[]{"G", "p,q"}, new String[]{"H", "k", "m", "k"},
                new String[]{"I", "k"})), 0, false).item2;
        // One exception carries every sheet's reason together, so the checker keeps going after
        // the first bad sheet.
        DmwImptException e = assertThrows(DmwImptException.class, () -> checker.dataCheck(sheets));
        // For sheet H the message names the later copy of k, in column C.
        for (String reason : new String[]{"页签名a.b中的特殊字符", "页签名c,d中的特殊字符", "请在页签E第一行维护字段名称",
                "页签F第一行的特殊字符”.“", "页签G第一行的特殊字符“,”", "页签（H）：k（C列）"}) {
            assertTrue(e.getMessage().contains(reason), reason + " in " + e.getMessage());
        }
        assertTrue(!e.getMessage().contains("（I）"));
    }

    @Test
    void mappingCheckersRefuse() {
        FieldMustMidChecker must = new FieldMustMidChecker();
        ImportFieldMidChecker way = new ImportFieldMidChecker();
        refuses("数据传入异常", () -> must.dataCheck(null));
        refuses("数据传入异常", () -> way.dataCheck(null));
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("dmw_impscheme");
        refuses("映射数据为空", () -> must.dataCheck(scheme));
        // A required row mapped to number and an optional row with no field both pass; only a
        // required row with neither a sheet field nor a formula, added next, is refused.
        mapping(scheme, "1", "A", "number", "");
        mapping(scheme, "0", "A", "", "");
        assertDoesNotThrow(() -> must.dataCheck(scheme));
        mapping(scheme, "1", "B", "", "");
        refuses("存在必录字段未完成字段映射", () -> must.dataCheck(scheme));

        scheme.set("std_import_way", "new");
        // The sheet list begins with a comma, so ",S1" holds one sheet name, and a single-sheet
        // new import needs no sheet link value.
        scheme.set("mul_template_sheet_combo", ",S1");
        assertDoesNotThrow(() -> way.dataCheck(scheme));
        scheme.set("mul_template_sheet_combo", ",S1,S2");
        // With two sheets a link field in sheet_rele_combo becomes required.
        refuses("多Sheet页关联识别的唯一值", () -> way.dataCheck(scheme));
        scheme.set("sheet_rele_combo", "number");
        // Once the link is set, the override way is refused next because it asks for its own
        // replace-rule value.
        scheme.set("std_import_way", "override");
        refuses("数据替换规则的唯一值", () -> way.dataCheck(scheme));
    }

    @Test
    void schemeImportCheckerRefuses() {
        // nanoTime keeps the form id new on every run, and saving it as a bos_entityobject gives
        // the scheme a target that exists.
        String formId = "dmw_sch" + System.nanoTime();
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        target.set("id", formId);
        target.set("number", formId);
        SaveServiceHelper.save(new DynamicObject[]{target});
        byte[] tpl = "template".getBytes(StandardCharsets.UTF_8);
        Map<String, byte[]> files = Map.of("t.xlsx", tpl);
        SchemeImportChecker checker = new SchemeImportChecker();

        // The valid scheme is tried first, so each later refusal differs from it in a single part.
        assertDoesNotThrow(() -> checker.dataCheck(Tuple.create(scheme(tpl, formId), files)));
        refuses("入参异常", () -> checker.dataCheck(null));
        refuses("未解析到任何方案信息", () -> checker.dataCheck(Tuple.create(new JSONObject(), files)));
        // The b part alone, with no t part, is taken as edited scheme content.
        refuses("方案信息或者d.sch被修改", () -> checker.dataCheck(Tuple.create(JSON.parseObject("{\"b\":{}}"), files)));
        // One zero byte hashes to a different SHA-256 than the attached t.xlsx bytes, so the
        // attachment counts as altered.
        refuses("方案模板附件被修改", () -> checker.dataCheck(Tuple.create(scheme(new byte[1], formId), files)));
        refuses("无任何目标业务对象", () -> checker.dataCheck(Tuple.create(scheme(tpl), files)));
        // dmw_none is refused as a target even though formId beside it exists.
        refuses("不支持dmw_none的目标业务对象", () -> checker.dataCheck(Tuple.create(scheme(tpl, formId, "dmw_none"), files)));
    }

    /**
     * Builds the t part, which names the template file under t_n and keys its SHA-256 by that
     * name, and the b part listing targets; the JSON round trip turns the nested Map and List into
     * JSONObject and JSONArray, as a parsed scheme file would hold them.
     */
    private static JSONObject scheme(byte[] tpl, String... targets) {
        JSONObject scheme = new JSONObject();
        scheme.put("t", Map.of("t_n", "t.xlsx", "t.xlsx", Sha256Util.inStreamToSha256(new ByteArrayInputStream(tpl))));
        scheme.put("b", Map.of("target", List.of(targets)));
        return JSON.parseObject(scheme.toJSONString());
    }

    private static void mapping(DynamicObject scheme, String required, String selectValue, String sheetField,
            String formula) {
        // Each call appends a mapping row to entryentity; required is "1" or "0", and an empty
        // sheetField or formula leaves that row unmapped.
        DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
        row.set("stdfieldrequired", required);
        row.set("selectvalue", selectValue);
        row.set("sheetfield", sheetField);
        row.set("formuladesc", formula);
    }

    private static void refuses(String reason, Executable check) {
        DmwImptException e = assertThrows(DmwImptException.class, check);
        assertTrue(e.getMessage().contains(reason), reason + " in " + e.getMessage());
    }

    /** The template's sheets and head rows as the scheme keeps them. */
    private static String template(byte[] xlsx) throws DmwImptException {
        // The 0 and false arguments match the call the field test uses, so the template and the
        // checked sheets are read the same way; item1 keeps sheet order and item2 keeps each
        // sheet's head fields.
        Tuple<List<String>, Map<String, List<ExcelFieldInfoModel>>> info = ImportExcelReadHelper.getAllSheetInfo(in(xlsx), 0, false);
        ImportTemplateReadInfoModel model = new ImportTemplateReadInfoModel();
        model.setSheetNameList(info.item1);
        model.setSheetTemplateMap(info.item2);
        // The JSON of this model is what DataTemplatePostChecker receives as the template side of
        // the tuple.
        return JSON.toJSONString(model);
    }

    private static InputStream in(byte[] xlsx) {
        return new ByteArrayInputStream(xlsx);
    }

    /** A workbook with a sheet per array: its name, then its head row; a sheet named Hidden is hidden. */
    private static byte[] xlsx(String[]... sheets) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String[] s : sheets) {
                XSSFSheet sheet = workbook.createSheet(s[0]);
                XSSFRow head = sheet.createRow(0);
                for (int c = 1; c < s.length; c++) {
                    // Cells start at column 0 while the array starts at 1, because s[0] is the
                    // sheet name.
                    head.createCell(c - 1).setCellValue(s[c]);
                }
                // A data cell in row 1 gives every sheet a row below its head.
                sheet.createRow(1).createCell(0).setCellValue("data");
                // The hidden flag is set on every sheet, so only a sheet named exactly Hidden ends
                // up hidden.
                workbook.setSheetHidden(workbook.getSheetIndex(sheet), "Hidden".equals(s[0]));
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }
}
