package kd.bos.mservice.svc.expt;

import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.web.actions.export.ExportActionResult;

/**
 * Stand-in for the platform's export service: the import template of a form, a workbook with one
 * sheet for the entity whose first row holds the field keys of the entity, "id" left out, and of
 * its entries as "entry.field".
 */
public class ExportServiceImpl {

    public ExportActionResult doExportAction(String type, String exportId, String templateId, boolean fillParent,
        String appId, String formId, String fileName, List<Object> pkIds, Map<String, Object> params) {
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        Sheet sheet = workbook.createSheet(formId);
        Row header = sheet.createRow(0);
        addHeader(header, EntityMetadataCache.getDataEntityType(formId), "");
        return new ExportActionResult(true, workbook);
    }

    private static void addHeader(Row header, DynamicObjectType type, String prefix) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                addHeader(header, ((EntryProp) p).getDynamicCollectionItemPropertyType(),
                    prefix + p.getName() + ".");
            } else if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                int column = Math.max(header.getLastCellNum(), 0);
                header.createCell(column).setCellValue(prefix + p.getName());
            }
        }
    }
}
