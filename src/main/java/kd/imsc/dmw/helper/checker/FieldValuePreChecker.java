/*
 * Validates the header row read from each sheet of an upload, keyed by sheet name. Each sheet gets
 * at most one format message, taken from the first rule it fails, and only sheets that pass every
 * format rule are searched for repeated field names. All messages are gathered first and thrown
 * together as one DmwImptException with code 500, so every bad sheet is reported at once.
 */
package kd.imsc.dmw.helper.checker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;
import kd.imsc.dmw.errorcode.DmwImptException;

public class FieldValuePreChecker implements IDataChecker<Map<String, List<ExcelFieldInfoModel>>> {

    private static final Log logger = LogFactory.getLog(FieldValuePreChecker.class);

    @Override
    public void dataCheck(Map<String, List<ExcelFieldInfoModel>> listMap) throws DmwImptException {
        logger.info("列名值重复或为空前置检查器开始检查");
        if (listMap == null || listMap.isEmpty()) {
            throw new DmwImptException(
                    ResManager.loadKDString("文件传入异常，页签为空或者异常。", "FieldValuePreChecker_11", "imsc-dmw-platform", new Object[0]), 500);
        }

        StringBuilder msgBuilder = new StringBuilder();
        Set<Map.Entry<String, List<ExcelFieldInfoModel>>> entries = listMap.entrySet();
        // The list is shared across sheets but cleared for each one, so a name that appears in two
        // different sheets is not treated as a duplicate.
        List<String> valueList = new ArrayList<>(16);
        StringBuilder sameFieldBuilder = new StringBuilder();
        for (Map.Entry<String, List<ExcelFieldInfoModel>> entry : entries) {
            String key = entry.getKey();
            // The rules run in order: empty name, then '.' or ',' in the sheet name, then an empty
            // field name, then '.' or ',' in any field name; each failure appends one line and
            // moves to the next sheet, skipping the duplicate search.
            if (StringUtils.isEmpty(key)) {
                msgBuilder.append(
                        String.format(ResManager.loadKDString("导入文件格式不正确，页签名不能为空。", "FieldValuePreChecker_12", "imsc-dmw-platform", new Object[0]),
                                key))
                        .append("\r\n");
                continue;
            }

            if (key.contains(".")) {
                msgBuilder.append(String.format(
                        ResManager.loadKDString("导入文件格式不正确，页签名%1$s中的特殊字符“.”不允许导入。", "FieldValuePreChecker_13", "imsc-dmw-platform",
                                new Object[0]), key)).append("\r\n");
                continue;
            }

            if (key.contains(",")) {
                msgBuilder.append(String.format(
                        ResManager.loadKDString("导入文件格式不正确，页签名%1$s中的特殊字符”,“不允许导入。", "FieldValuePreChecker_14", "imsc-dmw-platform",
                                new Object[0]), key)).append("\r\n");
                continue;
            }

            List<ExcelFieldInfoModel> values = entry.getValue();
            // The empty-value check runs first, so the later contains calls only see values that
            // passed it.
            if (values.stream().anyMatch(v -> StringUtils.isEmpty(v.getValue()))) {
                msgBuilder.append(String.format(
                        ResManager.loadKDString("导入文件格式不正确，请在页签%s第一行维护字段名称。", "FieldValuePreChecker_15",
                                "imsc-dmw-platform", new Object[0]),
                        key)).append("\r\n");
                continue;
            }
            if (values.stream().anyMatch(v -> v.getValue().contains("."))) {
                msgBuilder.append(String.format(
                                ResManager.loadKDString("导入文件格式不正确，页签%s第一行的特殊字符”.“不允许导入。", "FieldValuePreChecker_16",
                                        "imsc-dmw-platform", new Object[0]), key))
                        .append("\r\n");
                continue;
            }
            if (values.stream().anyMatch(v -> v.getValue().contains(","))) {
                msgBuilder.append(String.format(
                        ResManager.loadKDString("导入文件格式不正确，页签%s第一行的特殊字符“,”不允许导入。", "FieldValuePreChecker_17",
                                "imsc-dmw-platform", new Object[0]), key)).append("\r\n");
                continue;
            }


            valueList.clear();
            List<String> repeateFieldList = new ArrayList<>(16);
            // The first occurrence of a name is kept and each later one is reported with its
            // column; for the headers Name (A), Code (B), Name (C), only Name in column C is
            // listed.
            for (ExcelFieldInfoModel model : values) {
                String value = model.getValue();
                if (valueList.contains(value)) {
                    repeateFieldList.add(String.format(
                            ResManager.loadKDString("%1$s（%2$s列）", "FieldValuePreChecker_21", "imsc-dmw-platform",
                                    new Object[0]), value, model.getColumnLetter()));

                } else {
                    valueList.add(value);
                }
            }
            // Each sheet with duplicates adds one entry that joins its repeated fields.
            if (!repeateFieldList.isEmpty()) {
                sameFieldBuilder.append(
                        String.format(ResManager.loadKDString("页签（%1$s）：%2$s;", "FieldValuePreChecker_22", "imsc-dmw-platform", new Object[0]),
                                key, String.join("、", repeateFieldList)));
            }
        }

        // Duplicate reports from all sheets are wrapped in one block, with a heading and a closing
        // hint, after any format lines.
        if (sameFieldBuilder.length() > 0) {
            msgBuilder.append(
                            ResManager.loadKDString("存在同页签下名称相同的字段：", "FieldValuePreChecker_23", "imsc-dmw-platform", new Object[0]))
                    .append("\r\n")
                    .append(sameFieldBuilder).append("\r\n")
                    .append(ResManager.loadKDString("将无法进行字段映射和取值，请调整后再上传文件。", "FieldValuePreChecker_20", "imsc-dmw-platform", new Object[0]));
        }

        String msg = msgBuilder.toString();
        // An empty message means every sheet passed.
        if (StringUtils.isNotEmpty(msg)) {
            logger.info("Check Data msg {}", msg);
            throw new DmwImptException(msg, 500);
        }
    }
}
