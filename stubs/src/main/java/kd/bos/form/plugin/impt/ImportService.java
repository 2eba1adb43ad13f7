package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the platform's import task: imports the xlsx file at "Url" (a temp file URL or a
 * path in the attachment file service) into the entity "BillFormId" and writes the outcome into
 * the import log "logId" (bos_importlog: importstatus "1", total, failed, data
 * {@code {"info": {formId: ImportLogger}}}).
 *
 * <p>The file is the standard template ({@code kd.bos.mservice.svc.expt.ExportServiceImpl}): the
 * sheet named by the form (else the first), row 0 the field keys (blank: a column not imported),
 * entry fields as "entry.field", one data row per record; a row whose head columns are all empty
 * adds entry rows to the record above. Values: a reference by the number of the referenced record (its id where it has no
 * number), a combo by value or caption, a boolean as true/false/1/0/是/否, a date as a date cell or
 * yyyy-MM-dd[ HH:mm:ss]. Options from the job or the page ("pageId") custom params: "Type" new
 * (add only; a record already there fails), override (update only; a missing record fails) or
 * overridenew; "KeyFields" the comma separated head fields that find the record; "OverrideEntry"
 * "true" replaces the entries of a record updated. Each record is saved through the entity's save
 * operation; a record that fails is logged with its row number and reason and copied to an error
 * file (errFile, a temp file URL). The progress goes to the task and to the page cache
 * ("Cached_Import_Logger": {"progress": n}).
 */
public class ImportService extends AbstractTask {
    private static final String ERROR_COLUMN = "错误原因";

    private final DataFormatter formatter = new DataFormatter();
    private final ImportLogger logger = new ImportLogger();
    private final Map<Row, String> failedRows = new LinkedHashMap<>();
    private Map<String, Object> params;
    private IFormView view;
    private String formId;
    private DynamicObjectType type;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        this.params = params;
        this.view = SessionManager.getCurrent().getView((String) params.get("pageId"));
        this.formId = option("BillFormId", null);
        String url = option("Url", "");
        try (InputStream in = open(url); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            this.type = EntityMetadataCache.getDataEntityType(formId);
            Sheet sheet = workbook.getSheet(formId) == null ? workbook.getSheetAt(0) : workbook.getSheet(formId);
            importSheet(sheet);
        } catch (IOException | RuntimeException e) {
            logger.getMsgs().add("文件“" + url + "”无法读取：" + e.getMessage());
        }
        writeLog();
    }

    private String option(String key, String defaultValue) {
        Object value = params.get(key);
        if (value == null && view != null) {
            value = view.getFormShowParameter().getCustomParam(key);
        }
        return value == null ? defaultValue : value.toString();
    }

    private static InputStream open(String url) {
        if (url.contains("tempfile/download.do")) {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        }
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }

    private void importSheet(Sheet sheet) {
        Row header = sheet.getRow(0);
        List<String> keys = new ArrayList<>();
        for (int c = 0; header != null && c < header.getLastCellNum(); c++) {
            keys.add(text(header.getCell(c)));
        }
        List<List<Row>> records = new ArrayList<>();
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row == null || isBlank(row, keys, null)) {
                continue;
            }
            if (records.isEmpty() || !isBlank(row, keys, "")) {
                records.add(new ArrayList<>());
            }
            records.get(records.size() - 1).add(row);
        }
        logger.setTotal(records.size());
        String unknown = keys.stream().filter(k -> !k.isEmpty() && property(k) == null).collect(Collectors.joining("、"));
        for (int i = 0; i < records.size(); i++) {
            List<Row> record = records.get(i);
            String error = unknown.isEmpty() ? importRecord(keys, record) : "模板中的字段" + unknown + "在“" + formId + "”中不存在";
            if (error != null) {
                logger.setFailed(logger.getFailed() + 1);
                logger.getMsgs().add("第" + (record.get(0).getRowNum() + 1) + "行：" + error);
                record.forEach(row -> failedRows.put(row, error));
            }
            int progress = (i + 1) * 100 / records.size();
            IPageCache cache = SessionManager.getCurrent().getPageCache((String) params.get("pageId"));
            cache.put("Cached_Import_Logger", "{\"progress\":" + progress + "}");
            feedbackProgress(progress);
        }
        if (!failedRows.isEmpty()) {
            logger.setErrFile(errorFile(header, keys.size()));
        }
    }

    /** Whether the row has no text in the columns of the entry (null: all columns, "": the head). */
    private static boolean isBlank(Row row, List<String> keys, String entry) {
        DataFormatter f = new DataFormatter();
        for (int c = 0; c < keys.size(); c++) {
            String key = keys.get(c);
            boolean inEntry = entry == null || entry.equals(key.contains(".") ? key.substring(0, key.indexOf('.')) : "");
            if (inEntry && !f.formatCellValue(row.getCell(c)).trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The property of a column key: a head field, or "entry.field" of an entry; null if none. */
    private IDataEntityProperty property(String key) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            IDataEntityProperty p = type.findProperty(key);
            return p instanceof DynamicCollectionProperty ? null : p;
        }
        IDataEntityProperty entry = type.findProperty(key.substring(0, dot));
        return entry instanceof EntryProp
                ? ((EntryProp) entry).getDynamicCollectionItemPropertyType().findProperty(key.substring(dot + 1)) : null;
    }

    /** Imports one record (its rows); returns the reason when it fails. */
    private String importRecord(List<String> keys, List<Row> rows) {
        try {
            String importType = option("Type", "new");
            DynamicObject data = find(keys, rows.get(0));
            if (data != null && "new".equals(importType)) {
                return "数据已存在";
            }
            if (data == null && "override".equals(importType)) {
                return "数据不存在";
            }
            boolean isNew = data == null;
            if (isNew) {
                data = BusinessDataServiceHelper.newDynamicObject(formId);
            }
            List<String> clearedEntries = new ArrayList<>();
            for (Row row : rows) {
                Map<String, DynamicObject> entryRows = new HashMap<>();
                for (int c = 0; c < keys.size(); c++) {
                    Object value = value(row.getCell(c));
                    String key = keys.get(c);
                    if (value == null || key.isEmpty() || (!key.contains(".") && row != rows.get(0))) {
                        continue;
                    }
                    IDataEntityProperty p = property(key);
                    if (!key.contains(".")) {
                        data.set(p, convert((DynamicProperty) p, value));
                        continue;
                    }
                    String entry = key.substring(0, key.indexOf('.'));
                    DynamicObjectCollection entries = data.getDynamicObjectCollection(entry);
                    if (!isNew && !clearedEntries.contains(entry) && "true".equals(option("OverrideEntry", "false"))) {
                        entries.clear();
                    }
                    clearedEntries.add(entry);
                    entryRows.computeIfAbsent(entry, e -> entries.addNew()).set(p, convert((DynamicProperty) p, value));
                }
            }
            OperationResult result = SaveServiceHelper.saveOperate(formId, new DynamicObject[]{data}, OperateOption.create());
            if (!result.isSuccess()) {
                List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
                return infos.isEmpty() ? result.getMessage()
                        : infos.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("；"));
            }
            return null;
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }

    /** The stored record whose key fields hold the row's values; null without key fields or match. */
    private DynamicObject find(List<String> keys, Row row) {
        String keyFields = option("KeyFields", "");
        List<QFilter> filters = new ArrayList<>();
        for (String key : keyFields.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(keyFields.split(","))) {
            int c = keys.indexOf(key.trim());
            Object value = c < 0 ? null : value(row.getCell(c));
            if (value == null) {
                return null;
            }
            filters.add(new QFilter(key.trim(), "=", convert((DynamicProperty) type.findProperty(key.trim()), value)));
        }
        if (filters.isEmpty()) {
            return null;
        }
        DynamicObject found = QueryServiceHelper.queryOne(formId, "id", filters.toArray(new QFilter[0]));
        return found == null ? null : BusinessDataServiceHelper.loadSingle(found.get("id"), formId);
    }

    /** A cell's value: a Date for a date cell, else its text trimmed; null when empty. */
    private Object value(Cell cell) {
        if (cell != null && cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
            return cell.getDateCellValue();
        }
        String text = text(cell);
        return text.isEmpty() ? null : text;
    }

    private String text(Cell cell) {
        return formatter.formatCellValue(cell).trim();
    }

    private static Object convert(DynamicProperty p, Object value) {
        String text = value.toString();
        String name = p.getName();
        try {
            switch (p.getKind()) {
                case "decimal":
                    return new BigDecimal(text);
                case "int":
                    return Integer.valueOf(text);
                case "long":
                    return Long.valueOf(text);
                case "bool":
                    return bool(name, text);
                case "date":
                    return value instanceof Date ? value : new SimpleDateFormat(text.length() > 10
                            ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
                case "combo":
                    return combo((ComboProp) p, text);
                case "ref":
                    return ref((BasedataProp) p, text);
                default:
                    return text;
            }
        } catch (NumberFormatException | ParseException e) {
            throw new IllegalArgumentException("字段" + name + "的值“" + text + "”格式不正确", e);
        }
    }

    private static Boolean bool(String name, String text) {
        if (Arrays.asList("true", "1", "是").contains(text.toLowerCase())) {
            return Boolean.TRUE;
        }
        if (Arrays.asList("false", "0", "否").contains(text.toLowerCase())) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("字段" + name + "的值“" + text + "”不是布尔值");
    }

    private static String combo(ComboProp p, String text) {
        for (ValueMapItem item : p.getComboItems()) {
            if (item.getValue().equals(text) || text.equals(item.getName().getLocaleValue())) {
                return item.getValue();
            }
        }
        throw new IllegalArgumentException("字段" + p.getName() + "的值“" + text + "”不在下拉选项中");
    }

    /** The key of the referenced record by its number, or by its id where it has no number. */
    private static Object ref(BasedataProp p, String text) {
        String entity = p.getBaseEntityId();
        boolean byNumber = EntityMetadataCache.getDataEntityType(entity).findProperty("number") != null;
        DynamicObject found = QueryServiceHelper.queryOne(entity, "id",
                new QFilter(byNumber ? "number" : "id", "=", byNumber ? text : Long.valueOf(text)).toArray());
        if (found == null) {
            throw new IllegalArgumentException("字段" + p.getName() + "引用的“" + text + "”不存在");
        }
        return found.get("id");
    }

    /** The failed rows, under the header and with their reasons, as a temp file; returns its URL. */
    private String errorFile(Row header, int columns) {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(formId);
            List<Row> rows = new ArrayList<>();
            rows.add(header);
            rows.addAll(failedRows.keySet());
            for (int r = 0; r < rows.size(); r++) {
                Row target = sheet.createRow(r);
                for (int c = 0; c < columns; c++) {
                    target.createCell(c).setCellValue(text(rows.get(r).getCell(c)));
                }
                target.createCell(columns).setCellValue(r == 0 ? ERROR_COLUMN : failedRows.get(rows.get(r)));
            }
            workbook.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(formId + "_error.xlsx", out.toByteArray(), 7200);
        } catch (IOException e) {
            logger.getMsgs().add("错误文件生成失败：" + e.getMessage());
            return null;
        }
    }

    /** Ends the import in its log (made when the job names none that exists). */
    private void writeLog() {
        Object logId = params.get("logId");
        DynamicObject log = logId == null || logId.toString().isEmpty() ? null
                : BusinessDataServiceHelper.loadSingle(Long.valueOf(logId.toString()), "bos_importlog");
        if (log == null) {
            log = BusinessDataServiceHelper.newDynamicObject("bos_importlog");
            log.set("name", formId);
            log.set("importtype", "1");
            log.set("createtime", new Date());
        }
        JSONObject info = new JSONObject();
        info.put(formId, JSON.toJSON(logger));
        JSONObject data = new JSONObject();
        data.put("info", info);
        log.set("data", data.toJSONString());
        log.set("total", logger.getTotal());
        log.set("failed", logger.getFailed());
        log.set("importstatus", "1");
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
