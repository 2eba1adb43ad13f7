/*
 * Builds download file names for budget and financial report records and exports those reports'
 * spreadsheet attachments in three ways: as separate .xlsx files, as one zip, or as one merged PDF
 * with page numbers. The PDF path runs from exportRptDataToPdf through getSubPdfUrlsList,
 * readExcel and getWorkbook. There each attachment is downloaded and its sheets are rewritten with
 * POI, then converted to PDF by the spreadsheet library, parked in the temp-file cache and merged.
 * Every result goes to the temp-file cache, gets download permission and is handed to the view.
 * The rest of the code keeps push-record tables up to date with direct SQL on the imsc route:
 * entry sub-statuses, a success/total progress string, the pushed flag on reports, and a bill
 * status derived from its entries.
 */
package kd.imsc.dmw.helper.eas;

import com.grapecity.documents.excel.IWorksheet;
import com.grapecity.documents.excel.OpenFileFormat;
import com.grapecity.documents.excel.PageOrientation;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;
import com.kingdee.bos.ctrl.swing.KDFont;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.engine.eas.core.log.ReportPushLog;
import kd.imsc.dmw.entity.RowDataInfo;
import kd.imsc.dmw.enums.MergeReportTypeEnum;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DateUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.FileUtils;
import kd.imsc.dmw.utils.StringUtil;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Holds only static helpers and keeps no state besides the logger.
 */
public class EasReportHelper {

    private static final Log logger = LogFactory.getLog(EasReportHelper.class);

    /**
     * Joins scheme name, scheme number, org name, report name and number, each followed by "-"
     * only when non-empty, then the primary key with no trailing dash. For example, name "A" with
     * an empty number and pk 9 gives "A-9". It reads the org name through the loaded "orgunitid"
     * reference, so it needs a fully loaded record rather than a query row.
     */
    public static String getBgRptDownFileName(DynamicObject rptDynObj) {
        StringBuilder builder = new StringBuilder();
        builder.append(getDynString(rptDynObj, "bgschemename"));
        builder.append(getDynString(rptDynObj, "bgschemenumber"));
        builder.append(getDynString(rptDynObj.getDynamicObject("orgunitid"), "name"));
        builder.append(getDynString(rptDynObj, "name"));
        builder.append(getDynString(rptDynObj, "number"));
        builder.append(rptDynObj.getPkValue());
        return builder.toString();
    }

    /**
     * Same order as getBgRptDownFileName, but reads the flattened "orgunitid.name" and "id"
     * columns, as a QueryServiceHelper row carries them.
     */
    public static String getBgRptDownFileNameByQuery(DynamicObject rptDynObj) {
        StringBuilder builder = new StringBuilder();
        builder.append(getDynString(rptDynObj, "bgschemename"));
        builder.append(getDynString(rptDynObj, "bgschemenumber"));
        builder.append(getDynString(rptDynObj, "orgunitid.name"));
        builder.append(getDynString(rptDynObj, "name"));
        builder.append(getDynString(rptDynObj, "number"));
        builder.append(rptDynObj.getString("id"));
        return builder.toString();
    }

    /**
     * Merged budget variant: org tree name comes first, and the merge org name sits between the
     * scheme number and the report name.
     */
    public static String getMergeBgRptDownFileName(DynamicObject rptDynObj) {
        StringBuilder builder = new StringBuilder();
        builder.append(getDynString(rptDynObj, "orgtreename"));
        builder.append(getDynString(rptDynObj, "bgschemename"));
        builder.append(getDynString(rptDynObj, "bgschemenumber"));
        builder.append(getDynString(rptDynObj, "orgmergename"));
        builder.append(getDynString(rptDynObj, "name"));
        builder.append(getDynString(rptDynObj, "number"));
        builder.append(rptDynObj.getString("id"));
        return builder.toString();
    }

    /**
     * Financial report name: org name from the loaded "org" reference, then report time, name,
     * number and primary key, with the same "-" rule.
     */
    public static String getFiRptDownFileName(DynamicObject rptDynObj) {
        StringBuilder builder = new StringBuilder();
        builder.append(getDynString(rptDynObj.getDynamicObject("org"), "name"));
        builder.append(getDynString(rptDynObj, "reporttime"));
        builder.append(getDynString(rptDynObj, "name"));
        builder.append(getDynString(rptDynObj, "number"));
        builder.append(rptDynObj.getPkValue());
        return builder.toString();
    }

    /**
     * Query-row variant of getFiRptDownFileName, reading "org.name" and "id" directly.
     */
    public static String getFiRptDownFileNameByQuery(DynamicObject rptDynObj) {
        StringBuilder builder = new StringBuilder();
        builder.append(getDynString(rptDynObj, "org.name"));
        builder.append(getDynString(rptDynObj, "reporttime"));
        builder.append(getDynString(rptDynObj, "name"));
        builder.append(getDynString(rptDynObj, "number"));
        builder.append(rptDynObj.getString("id"));
        return builder.toString();
    }

    /**
     * Appends the rptype display name and the report date as yyyy-MM-dd only when present, each
     * with its own "-". If both are absent, the name is just merge org, name, number and id.
     */
    public static String getFiMergeRptDownFileName(DynamicObject rptDynObj) {
        StringBuilder builder = new StringBuilder();
        builder.append(getDynString(rptDynObj, "orgmergename"));
        String rpType = MergeReportTypeEnum.getName(rptDynObj.getString("rptype"));
        if (StringUtil.isNotEmpty(rpType)) {
            builder.append(rpType).append("-");
        }
        Date reportDate = rptDynObj.getDate("reportdate");
        if (reportDate != null) {
            builder.append(DateUtils.format(rptDynObj.getDate("reportdate"), "yyyy-MM-dd")).append("-");
        }
        builder.append(getDynString(rptDynObj, "name"));
        builder.append(getDynString(rptDynObj, "number"));
        builder.append(rptDynObj.getString("id"));
        return builder.toString();
    }

    /**
     * Turns an empty or missing value into "" so that absent fields add neither text nor a
     * separator; any other value gets a trailing "-".
     */
    private static String getDynString(DynamicObject rptDynObj, String key) {
        String value = DynamicObjectUtils.getString(rptDynObj, key);
        if (StringUtil.isEmpty(value)) {
            return "";
        } else {
            return value + "-";
        }
    }

    /**
     * Merges every attachment in the map into one PDF with "page/total" footers and downloads it.
     * It throws DmwBizException when CommonUtils.isNull reports the map as empty.
     */
    public static void exportRptDataToPdf(Map<String, List<Map<String, Object>>> attachments,
                                          String tempName, IFormView view) {
        if (CommonUtils.isNull(attachments)) {
            throw new DmwBizException(ResManager.loadKDString("该报表无报表数据附件。",
                    "EasReportHelper_0", "imsc-dmw-platform"));
        }
        // All attachments are converted to PDF before merging starts; a failure there throws out
        // of this method instead of being logged below.
        List<String> subPdfUrlsList = getSubPdfUrlsList(attachments);
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        PDFMergerUtility mergePdf = new PDFMergerUtility();
        mergePdf.setDocumentMergeMode(PDFMergerUtility.DocumentMergeMode.OPTIMIZE_RESOURCES_MODE);
        mergePdf.setAcroFormMergeMode(PDFMergerUtility.AcroFormMergeMode.JOIN_FORM_FIELDS_MODE);
        for (String f : subPdfUrlsList) {
            mergePdf.addSource(cache.getInputStream(f));
        }
        String currTimeFormat = DateUtils.getCurrTimeFormat("yyyyMMddHHmmss");
        // The target name is tempName followed by a 14-digit yyyyMMddHHmmss timestamp and ".pdf".
        // It names both the merge destination and the cached files.
        String targetPath = tempName + currTimeFormat + ".pdf";
        mergePdf.setDestinationFileName(targetPath);
        String pdfUrl;
        try (ByteArrayOutputStream pdfOutputStream = new ByteArrayOutputStream()) {
            mergePdf.setDestinationStream(pdfOutputStream);
            // setupTempFileOnly makes PDFBox buffer the merge in temporary files instead of on the
            // heap.
            mergePdf.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());
            // The merged bytes are cached first so that they can be reloaded as a PDDocument for
            // numbering.
            pdfUrl = cache.saveAsUrl(targetPath, pdfOutputStream.toByteArray(), 5000);
            // 在每页底部居中添加页码
            PDDocument document = PDDocument.load(cache.getInputStream(pdfUrl));
            int numberOfPages = document.getNumberOfPages();
            for (int i = 0; i < numberOfPages; i++) {
                PDPage page = document.getPage(i);
                float width = page.getMediaBox().getWidth();
                // APPEND adds content after the page's own streams. The final true resets the
                // graphics context, so the page's existing transformations do not move the footer.
                PDPageContentStream pageContentStream = new PDPageContentStream(document, page,
                        PDPageContentStream.AppendMode.APPEND, true, true);
                pageContentStream.beginText();
                // The footer sits 20 points above the bottom edge, starting 10 points left of
                // centre. On a 595-point-wide page it starts at x = 287.5.
                pageContentStream.newLineAtOffset(width / 2 - 10, 20);
                try {
                    // Loads the file at KDFont.getFontFilesDir() as a Type0 font. If that path
                    // does not exist, or loading throws, the built-in SYMBOL font at 8 points is
                    // used instead.
                    File file = new File(KDFont.getFontFilesDir());
                    if (!file.exists()) {
                        pageContentStream.setFont(PDType1Font.SYMBOL, 8);
                    } else {
                        pageContentStream.setFont(PDType0Font.load(document, file), 8);
                    }
                } catch (Exception e) {
                    pageContentStream.setFont(PDType1Font.SYMBOL, 8);
                }
                // For the third page of twelve this writes "3/12".
                pageContentStream.showText(
                        String.format("%d/%s", (i + 1), numberOfPages));
                pageContentStream.endText();
                pageContentStream.restoreGraphicsState();
                pageContentStream.close();
            }
            // 清空合并结果，只保存加了页码的文档
            pdfOutputStream.reset();
            document.save(pdfOutputStream);
            pdfUrl = cache.saveAsUrl(targetPath, pdfOutputStream.toByteArray(), 5000);
            addDownloadPermission(pdfUrl, view);
            view.download(pdfUrl);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Rewrites an .xlsx in memory before PDF conversion. Each sheet's string cells are detached
     * and recreated, number formats may be rewritten, and columns are autosized. The input stream
     * is always closed. On IOException the returned buffer holds whatever was written, possibly
     * nothing.
     */
    public static ByteArrayOutputStream readExcel(InputStream stream) {
        ByteArrayOutputStream outputStream= new ByteArrayOutputStream();
        try (XSSFWorkbook workBook = new XSSFWorkbook(stream)) {
            int sheetNumber = workBook.getNumberOfSheets();
            // Registers the rewritten number-format strings with the workbook so that they get
            // format indexes.
            XSSFDataFormat dataFormat = workBook.createDataFormat();
            for (int index = 0; index < sheetNumber; index++) {
                int maxColumn = 0;
                boolean isColumnHide = false;
                XSSFSheet sheet = workBook.getSheetAt(index);
                //第一行
                int firstIndex = sheet.getFirstRowNum();
                //最后一行
                int lastIndex = sheet.getLastRowNum();
                // Maps row index to column index to a captured string cell: its value, its style,
                // and the row's first and last cell numbers at capture time.
                Map<Integer, Map<Integer, RowDataInfo>> rowIndexMap = new HashMap(16);
                for (int i = firstIndex; i <= lastIndex; i++) {
                    XSSFRow xRow = sheet.getRow(i);
                    if (xRow != null) {
                        //行的第一个单元格
                        int first = xRow.getFirstCellNum();
                        //行的最后一个单元格
                        int last = xRow.getLastCellNum();
                        // POI's getLastCellNum is one past the last cell index, so maxColumn is
                        // used later as an exclusive bound.
                        maxColumn = maxColumn <= last ? last : maxColumn;
                        // The bound is inclusive, so the last step reads the position one past the
                        // final cell, gets null and skips it.
                        for (int j = first; j <= last; j++) {
                            XSSFCell cell = xRow.getCell(j);
                            // Once any visited column is hidden, the flag stays true and
                            // autosizing is skipped for the whole sheet.
                            if (!isColumnHide) {
                                isColumnHide = sheet.isColumnHidden(j);
                            }
                            if (cell == null || sheet.isColumnHidden(j)) {
                                continue;
                            }
                            if (CellType.STRING.equals(cell.getCellType())) {
                                if (cell.getCellStyle() != null) {
                                    // Cell styles live at workbook level, so resetting to format 0
                                    // (General) also changes every other cell that shares this
                                    // style.
                                    cell.getCellStyle().setDataFormat(0);
                                }
                                Map<Integer, RowDataInfo> columnIndexMap = rowIndexMap.get(i);
                                if (CommonUtils.isNull(columnIndexMap)) {
                                    columnIndexMap = new HashMap<>(16);
                                    columnIndexMap.put(j, new RowDataInfo(j,
                                            cell.getStringCellValue(), cell.getCellStyle(), first, last));
                                    rowIndexMap.put(i, columnIndexMap);
                                } else {
                                    columnIndexMap.put(j, new RowDataInfo(j,
                                            cell.getStringCellValue(), cell.getCellStyle(), first, last));
                                }
                                // The string cell is removed here and recreated from the captured
                                // data in the second pass.
                                xRow.removeCell(cell);
                            } else if (!hasVer7Method()
                                    && CellType.NUMERIC.equals(cell.getCellType())
                                    && cell.getCellStyle() != null) {
                                cell.getCellStyle().setDataFormat(dataFormat.getFormat(
                                        fixExcelFormat(cell.getCellStyle().getDataFormatString())));
                            }
                        }
                    }
                }
                // Second pass: recreates the removed string cells with their saved value and
                // style.
                for (int i = firstIndex; i <= lastIndex; i++) {
                    XSSFRow xRow = sheet.getRow(i);
                    if (xRow != null) {
                        //行的第一个单元格
                        int first = xRow.getFirstCellNum();
                        //行的最后一个单元格
                        int last = xRow.getLastCellNum();
                        Map<Integer, RowDataInfo> columnIndexMap = rowIndexMap.get(i);
                        if (CommonUtils.isNull(columnIndexMap)) {
                            continue;
                        }
                        // Removing cells can shrink the row's current first/last numbers, so the
                        // span recorded at capture is used. Every entry of one row was captured
                        // with the same span, so the first key from the HashMap is enough.
                        Integer columnIndex = columnIndexMap.keySet().iterator().next();
                        for (Map.Entry<Integer, RowDataInfo> integerRowDataInfoEntry : columnIndexMap.entrySet()) {
                            Integer key = integerRowDataInfoEntry.getKey();
                            RowDataInfo value = integerRowDataInfoEntry.getValue();
                            if (key.equals(columnIndex)) {
                                first = value.getRowFirstCellNum();
                                last = value.getRowLastCellNum();
                            }
                        }
                        for (int j = first; j <= last; j++) {
                            XSSFCell cell = xRow.getCell(j);
                            // Positions that still have a cell are left alone; only empty
                            // positions that have a captured entry are recreated.
                            if (cell != null) {
                                continue;
                            }
                            if (columnIndexMap.containsKey(j)) {
                                XSSFCell crateCell = xRow.createCell(j, CellType.STRING);
                                RowDataInfo info = columnIndexMap.get(j);
                                crateCell.setCellValue(info.getCellValue());
                                crateCell.setCellStyle(info.getCellStyle());
                            }
                        }
                    }
                }
                // Autosizes columns 0 to maxColumn-1 and takes merged cells into account.
                if (!isColumnHide) {
                    for (int i = 0; i < maxColumn; i++) {
                        sheet.autoSizeColumn(i, true);
                    }
                }
            }
            workBook.write(outputStream);
        } catch (IOException e) {
            logger.error(e);
        }finally {
            try {
                stream.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
        return outputStream;
    }

    /**
     * A null or empty format becomes the default four-section number format. Formats without
     * exactly four ";" sections are returned unchanged. Otherwise the replacements run in order.
     * For example, "#,##0_);(#,##0);-;@" first becomes "#,##0_);(#,##0);0.00;@" when "-" is
     * replaced, and then "#,##0;(#,##0);0.00;@" when "_)" is removed. The "??_" replacement must
     * run before "_)" is stripped.
     */
    private static String fixExcelFormat(String format) {
        if (format == null || format.isEmpty()) {
            return "#,##0.00_);(#,##0.00);0.00;@";
        }
        String[] parts = format.split(";");
        if (parts == null || parts.length != 4) {
            return format;
        }
        return format.replaceAll("_\\(\\*", "").replaceAll("_\\(@\\)", "@").replaceAll(";_\\(\\*", ";").replaceAll("\\?\\?_", "0.00").replace("-", "0.00").replaceAll("_\\)", "");
    }

    /**
     * Turns each attachment into a temp-cache PDF URL, in the map's iteration order. Empty
     * attachment lists are skipped.
     */
    private static List<String> getSubPdfUrlsList(Map<String, List<Map<String, Object>>> attachments) {
        List<String> subPdfUrlsList = new ArrayList<>(16);
        for (Map.Entry<String, List<Map<String, Object>>> map : attachments.entrySet()) {
            List<Map<String, Object>> value = map.getValue();
            if (CollectionUtils.isEmpty(value)) {
                continue;
            }
            for (Map<String, Object> valuemap : value) {
                String filename = (String) valuemap.get("name");
                String type = "\\." + (String) valuemap.get("type");
                // Strips the extension by splitting on "." plus the type and keeping the first
                // piece, so "report.xlsx" with type "xlsx" gives "report".
                filename = filename.split(type)[0];
                String relativeUrl = (String) valuemap.get("relativeUrl");
                try {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    FileServiceFactory.getAttachmentFileService().download(relativeUrl, outputStream, null);
                    // Downloads into memory, normalizes the file with readExcel, and opens the
                    // result in the spreadsheet library.
                    try (InputStream stream = new ByteArrayInputStream(readExcel(new ByteArrayInputStream(outputStream.toByteArray())).toByteArray())) {
                        Workbook workbook = EasReportHelper.getWorkbook();
                        workbook.setEnableCalculation(false);
                        workbook.open(stream, OpenFileFormat.Xlsx);
                        for (IWorksheet iWorksheet : workbook.getWorksheets()) {
                            // Landscape pages, shrink-to-fit on the used range, and scaling to one
                            // page wide and one tall put each sheet on a single PDF page.
                            iWorksheet.getPageSetup().setOrientation(PageOrientation.Landscape);
                            if (iWorksheet.getUsedRange() != null) {
                                iWorksheet.getUsedRange().setShrinkToFit(true);
                            }
                            iWorksheet.getPageSetup().setIsPercentScale(false);
                            iWorksheet.getPageSetup().setFitToPagesWide(1);
                            iWorksheet.getPageSetup().setFitToPagesTall(1);
                        }
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        workbook.save(out, SaveFileFormat.Pdf);
                        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                        String dowmPdfUrl = cache.saveAsUrl(filename + ".pdf", out.toByteArray(), 5000);
                        subPdfUrlsList.add(dowmPdfUrl);
                    }
                } catch (Exception e) {
                    String msg = ResManager.loadKDString("该报表无报表数据附件。",
                            "EasReportHelper_0", "imsc-dmw-platform");
                    logger.error(msg, e);
                    throw new DmwBizException(msg, e);
                }
            }
        }
        return subPdfUrlsList;
    }

    /**
     * Previews only the first attachment; when there is none, it shows a tip instead of throwing.
     */
    public static void viewRptAttachment(Object pkValue, String formId, String attachPanelKey, IFormView view) {
        List<Map<String, Object>> sourceFileList =
                AttachmentServiceHelper.getAttachments(formId, pkValue, attachPanelKey);
        if (sourceFileList == null || sourceFileList.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("该报表无报表数据附件。",
                    "EasReportHelper_0", "imsc-dmw-platform"));
        } else {
            view.previewAttachment(sourceFileList.get(0));
        }
    }

    /**
     * Downloads each attachment separately. With three attachments the files are
     * downFileName.xlsx, downFileName(1).xlsx and downFileName(2).xlsx, and ".xlsx" is added
     * whatever the stored type.
     */
    public static void singleRptDataExport(Object pkValue, String downFileName,
                                           String formId, String attachPanelKey, IFormView view) {
        List<Map<String, Object>> attachments =
                AttachmentServiceHelper.getAttachments(formId, pkValue, attachPanelKey, true);
        if (CommonUtils.isNull(attachments)) {
            throw new DmwBizException(ResManager.loadKDString("该报表无报表数据附件。",
                    "EasReportHelper_0", "imsc-dmw-platform"));
        }
        //如果存在多条件附件，则增加(i)
        for (int i = 0; i < attachments.size(); i++) {
            Map<String, Object> map = attachments.get(i);
            String relativeUrl = (String) map.get("relativeUrl");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            FileServiceFactory.getAttachmentFileService().download(relativeUrl, outputStream, null);
            String filename = downFileName;
            if (i > 0) {
                filename += "(" + i + ")";
            }
            filename += ".xlsx";
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String downUrl = cache.saveAsUrl(filename, outputStream.toByteArray(), 5000);
            addDownloadPermission(downUrl, view);
            view.download(downUrl);
        }
    }

    /**
     * Puts all attachments of all given primary keys into one zip. An empty name map returns
     * without doing anything.
     */
    public static void batchRptDataExport(Map<Object, String> downFileNameMap, String zipFileName, String formId,
                                          String attachPanelKey, IFormView view) {
        if (CommonUtils.isNull(downFileNameMap)) {
            return;
        }
        ByteArrayOutputStream zipOutputStream = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zipOutputStream)) {
            Map<String, List<Map<String, Object>>> attachments =
                    AttachmentServiceHelper.getAttachments(formId, downFileNameMap.keySet().toArray(), attachPanelKey,
                            true);
            if (CommonUtils.isNull(attachments)) {
                throw new DmwBizException(ResManager.loadKDString("该报表无报表数据附件。",
                        "EasReportHelper_0", "imsc-dmw-platform"));
            }
            for (Map.Entry<String, List<Map<String, Object>>> attachmentMap : attachments.entrySet()) {
                // Attachment map keys are primary-key strings parsed to long, for example "123" to
                // 123L. The boxed Long must match downFileNameMap's keys for the name lookup to
                // succeed.
                long pkId = Long.parseLong(attachmentMap.getKey());
                List<Map<String, Object>> value = attachmentMap.getValue();
                //如果存在多条件附件，则增加(i)
                for (int i = 0; i < value.size(); i++) {
                    Map<String, Object> valuemap = value.get(i);
                    String url = (String) valuemap.get("url");
                    String relativeUrl = (String) valuemap.get("relativeUrl");
                    // Grants permission on each attachment's own URL before it is read into the
                    // zip.
                    addDownloadPermission(url, view);
                    String filename = downFileNameMap.get(pkId);
                    if (i > 0) {
                        filename += "(" + i + ")";
                    }
                    filename += ".xlsx";
                    toZip(relativeUrl, zos, filename);
                }
            }
        } catch (Exception e) {
            String msg = ResManager.loadKDString("批量导出执行失败：",
                    "EasReportHelper_1", "imsc-dmw-platform");
            logger.error(msg, e);
            throw new DmwBizException(msg, e);
        }
        // This runs after the try block has closed the ZipOutputStream, which writes the zip's
        // central directory, so the bytes read here form a complete archive.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String currTimeFormat = DateUtils.getCurrTimeFormat("yyyyMMddHHmmss");
        String filename = zipFileName + currTimeFormat;
        String downUrl = cache.saveAsUrl(filename + ".zip", zipOutputStream.toByteArray(), 5000);
        addDownloadPermission(downUrl, view);
        view.download(downUrl);
    }

    /**
     * List views grant permission under their bill form id. Any other view is cast to BillView, so
     * callers must pass one of these two view types.
     */
    private static void addDownloadPermission(String downUrl, IFormView view) {
        if (view instanceof ListView) {
            FileUtils.addDownloadPermission(((ListView) view).getBillFormId(), downUrl,
                    view.getFormShowParameter().getServiceAppId());
        } else {
            FileUtils.addDownloadPermission(((BillView) view).getFormId(), downUrl,
                    view.getFormShowParameter().getServiceAppId());
        }
    }

    /**
     * Copies the stored file into a new zip entry in 1 KB chunks. ZipOutputStream throws
     * ZipException on a duplicate entry name.
     */
    private static void toZip(String url, ZipOutputStream zos, String filename) throws IOException {
        InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url);
        zos.putNextEntry(new ZipEntry(filename));
        int n = 0;
        byte[] buf = new byte[1024];
        while ((n = inputStream.read(buf)) != -1) {
            zos.write(buf, 0, n);
        }
        zos.closeEntry();
    }

    /**
     * Sets the license on every call before creating a Workbook, always with the non-development
     * branch.
     */
    public static Workbook getWorkbook() {
        setLicenseKey(false);
        return new Workbook();
    }

    /**
     * Returns the input unchanged when decryption throws.
     */
    private static String aesDecrypt(String str) {
        String decryptStr = str;
        try {
			decryptStr = EncrypterFactory.getAesEncrypter().decrypt(str);
		} catch (Exception e) {
		    // got error, return str
		}
        return decryptStr;
    }

    /**
     * 设置版权
     *
     * @param isDev 是否是开发环境
     */
    private static void setLicenseKey(boolean isDev) {
        // isDev picks the license pair. Within each pair, hasVer7Method picks either the plain
        // string or the stored value, which passes through aesDecrypt first.
        if (isDev) {
            if (hasVer7Method()) {
                String devLicense2 = "<GCEXCEL_LICENSE_KEY>";
                String lic = "<LICENSE_PREFIX>" + devLicense2;
                Workbook.SetLicenseKey(lic);
            } else {
                String devLicense =
                    "F1ZDDh96rNsdBmzbFxlPNeOQWfCdpQTgUOSe7jO8uEuQYW0lQhbzhCOtwQkcWn3me07oqOKaBOhwFEmU9FYxoPZZor/CxKWxPV3/QNa0Pj4VLZbIXvCMrRF57ICt5wPnuf/dHCQo/h/P2XHXb1xyTkmgtMy2wznPJ8WAdn6LA7NRlgpQ5i+Pxw5XFlwFigoPeqT/XCWW06j/EZavFu+bSeVx+bApXKas7wLShOVu+eDq5hG8KOHTzOBkYrTli2G23+YUDqE1CDRVBN13+K1NkY39fDXdpQPecD6HJZSecR6WQXco5n9SrnOl7OuyZTT+pi16InIv+3wqJVWY761xPC/lKlh8/QaTSDiadIha+GAhphb3fXRONDvM9g4WgLi1LriNEtIvApweEBS3vo84+ZJmOuthe03018U7FSDRLHcjrloUgqLjNIuqO3ZpB+WA3g/+LDlZx3mm58Xzm65HSPtk8mPUO3pZQJMzMcax5kVenULAlQZdv3WQQG0yLlwxXcUOHzZNp4r1ww1Xq8D2dg==";
                // 解密
                devLicense = aesDecrypt(devLicense);
                Workbook.SetLicenseKey(devLicense);
            }
        } else {
            if (hasVer7Method()) {
                String deployLicensestr2 = "<GCEXCEL_LICENSE_KEY>";
                String lic = "<LICENSE_PREFIX>" + deployLicensestr2;
                Workbook.SetLicenseKey(lic);
            } else {
                String deployLicensestr =
                    "s6cb0lCuZwk4iemdyhz8K2FmyuoET9bAKjVWA8ucCYP+F7fpMK2cJoJHhCBYKoOGNuAoi0dVgzqINPsx82101M9Fft0HYL4uAeHbGcRo5XhwsiIMnMSuxo/cxVRVjJjx1zk6P68bCsfx+xxt26pqAzx72fc5R27YiHI8aHKjr6VZm1LE2cXplf0z2kq43RO+trfciq2XSnPfdCf33L9fND0hR3emHl9pCzifW8HswSz/IPclS7VZ2isZYDOimjuvdkGEgWD2IiIdzp6pASvLcU8jSb9m1rMyzq+RpZLRKySq5qROU725Ia6PWqJP22lW/sFSULKKqzw7pKwCqowYVAizgKubc+R6ZivvcJZSLtL1LqyBO0KUf4Cf/bKkQ/30BR/PB/EAm0xoA4TjNMg02vetxvbAxMAtf/6fJ+rlDsOdq1LDrFwdwqLDVihY2AYJR2wOqy8dpJvORl8JQmePn4EyiOy2pAjqf39Bmlb2a5xo4Vmv/2Nrq/hHzUq5kLM0";
                // 解密
                deployLicensestr = aesDecrypt(deployLicensestr);
                Workbook.SetLicenseKey(deployLicensestr);
            }
        }
    }

    /**
     * Detects the library generation by reflection. getMethod never returns null, so an absent
     * getValueJsonSerializer shows up as NoSuchMethodException and gives false.
     */
    private static boolean hasVer7Method() {
        try {
            Method method = Workbook.class.getMethod("getValueJsonSerializer");
            return method != null;
        } catch (NoSuchMethodException | SecurityException e) {
            return false;
        }
    }

    /**
     * First batch-updates entry rows from the logs, then recomputes the record's progress, then
     * flags the affected reports as pushed. Table names come from entity metadata aliases, not
     * literals.
     */
    public static void updatePushRecordEntry(List<ReportPushLog> reportPushLogList) {
        if (CommonUtils.isNull(reportPushLogList)) {
            return;
        }
        StringBuilder updateSql = new StringBuilder();
        DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject("dmw_reportpushrecord");
        String recordEntryTableName = newDynObj.getDynamicObjectCollection("entryentity")
                .getDynamicObjectType().getAlias();
        // 更新推送记录单分录表单状态、错误信息
        updateSql.append(" update ").append(recordEntryTableName).append(" set fpushsubstatus=?,fsuberrorinfo=?," +
                "fsuberrorinfo_tag=?,fbcmreportid=? ");
        updateSql.append(" where fentryid=? ");
        List<Object[]> paramsList = new ArrayList<>(8);
        // 更新报表表单状态
        Set<Long> reportIdSet = new HashSet<>();
        for (ReportPushLog reportPushLog : reportPushLogList) {
            //成功：3  失败：4
            String subStatus = reportPushLog.isSuccess() ? "3" : "4";
            // The message is cut to 255 characters for fsuberrorinfo, and the full text goes to
            // fsuberrorinfo_tag.
            String subErrorMsg = StringUtil.subDataDeal(reportPushLog.getPushResultMsg(), 255);
            // The parameter order must match the placeholders: status, short message, full
            // message, BCM report ids, entry id.
            paramsList.add(new Object[]{subStatus, subErrorMsg, reportPushLog.getPushResultMsg(),
                    reportPushLog.getBcmReportIds(), reportPushLog.getPushRecordEntryId()});
            // Only positive EAS report ids are collected; the set drops duplicates.
            if (reportPushLog.getEasReportId() > 0) {
                reportIdSet.add(reportPushLog.getEasReportId());
            }
        }
        DB.executeBatch(DBRoute.of("imsc"), updateSql.toString(), paramsList);
        String recordTableName = newDynObj.getDynamicObjectType().getAlias();
        // Every log is taken to belong to the first log's push record.
        long pushRecordId = reportPushLogList.get(0).getPushRecordId();
        QFilter filter = new QFilter("id", "=", pushRecordId);
        // The query returns one row per entry, so size is the entry count. It runs after the batch
        // update, so new statuses count: 3 of 5 entries at "3" gives "3/5".
        DynamicObjectCollection recordDynObjColl = QueryServiceHelper.query("dmw_reportpushrecord",
                String.join(",", "pushstatus", "entryentity.pushsubstatus"), filter.toArray());
        long count = recordDynObjColl.stream()
                .filter(o -> "3".equals(o.getString("entryentity.pushsubstatus")))
                .count();
        String pushgrogress = count + "/" + recordDynObjColl.size();
        updateSql.setLength(0);
        updateSql.append(" update ")
                .append(recordTableName)
                .append(" set fpushgrogress=? ")
                .append("where fid =? ");
        DB.execute(DBRoute.of("imsc"), updateSql.toString(), new Object[]{pushgrogress, pushRecordId});

        if (!reportIdSet.isEmpty()) {
            // The first log's report type chooses the table for all ids: "1" means
            // dmw_fi_report_eas, and any other value means the merged-report form.
            String formId = "1".equals(reportPushLogList.get(0).getEasReportType())
                    ? "dmw_fi_report_eas" : "dmw_fi_mergereport_eas";
            DynamicObject rptDynObj = BusinessDataServiceHelper.newDynamicObject(formId);
            String rptTableName = rptDynObj.getDynamicObjectType().getAlias();
            updateSql.setLength(0);
            updateSql.append(" update ")
                    .append(rptTableName)
                    .append(" set fispushreport='1' ")
                    .append("where fid in ")
                    .append(CommonUtils.getSqlInStr(reportIdSet.size()));
            List<Object[]> paramsList2 = new ArrayList<>();
            paramsList2.add(reportIdSet.toArray());
            DB.executeBatch(DBRoute.of("imsc"), updateSql.toString(), paramsList2);
        }
    }

    /**
     * 更新推送记录单单据状态，并非直接设置状态，需要从分录状态计算得出
     */
    public static void updatePushRecordBillStatusByEntry(long pushRecordId) {
        // Derives the status from the entries first, then writes it, which also clears the error
        // info.
        String status = getPushStatusByEntryStatus(pushRecordId);
        updatePushRecordBillStatus(pushRecordId, status);
    }

    public static void updatePushRecordBillStatus(long pushRecordId, String pushStatus) {
        DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject("dmw_reportpushrecord");
        //推送记录单主表
        String recordTableName = newDynObj.getDynamicObjectType().getAlias();
        StringBuilder updateSql = new StringBuilder();
        // 更新报表推送状态
        updateSql.append(" update ").append(recordTableName).append(" set fpushstatus=?,ferrorinfo=' ',ferrorinfo_tag=null");
        updateSql.append(" where fid =? ");
        DB.execute(DBRoute.of("imsc"), updateSql.toString(), new Object[]{pushStatus, pushRecordId});
    }

    /**
     * 将推送中（2）的分录设置为推送异常（4）
     */
    public static void repairEntryStatusByIn(long pushRecordId) {
        DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject("dmw_reportpushrecord");
        String recordEntryTableName = newDynObj.getDynamicObjectCollection("entryentity")
                .getDynamicObjectType().getAlias();
        StringBuilder updateSql = new StringBuilder();
        // Only entries currently at "2" change; entries in any other status keep it.
        updateSql.append(" update ").append(recordEntryTableName)
                .append(" set fpushsubstatus=? where fid =? and fpushsubstatus=?");
        DB.execute(DBRoute.of("imsc"), updateSql.toString(), new Object[]{"4", pushRecordId,
                "2"});
    }

    /**
     * 根据分录子状态计算单据状态
     */
    public static String getPushStatusByEntryStatus(long pushRecordId) {
        // Needs the record to exist, because get(0) below reads the header fields from the first
        // row.
        QFilter qFilter = new QFilter("id", "=", pushRecordId);
        DynamicObjectCollection pushRecordEntryColl = QueryServiceHelper.query("dmw_reportpushrecord",
                String.join(",", "pushstatus",
                        "entryentity.pushsubstatus","errorinfo"), qFilter.toArray());
        //记录状态：推送中：2 已推送：3 未成功推送：4
        String pushStatus = pushRecordEntryColl.get(0).getString("pushstatus");
        List<String> entryStatus = pushRecordEntryColl.stream()
                .map(e -> e.getString("entryentity.pushsubstatus"))
                .collect(Collectors.toList());
        //1 未执行：分录是否都是未执行
        List<String> allPlanList = entryStatus.stream()
                .filter(s -> "1".equals(s)).collect(Collectors.toList());
        // Every branch overwrites the stored status. All "1" gives "4" if errorinfo is set and "1"
        // otherwise; any "2" gives "2"; all "3" gives "3"; anything else gives "4". For example,
        // ["3","1"] gives "4".
        if (allPlanList.size() == entryStatus.size()) {
            //都是未执行,记录状态：错误信息有记录，则置为 未成功推送 否则置为 未执行
            if (StringUtil.isNotEmpty(pushRecordEntryColl.get(0).getString("errorinfo"))) {
                pushStatus = "4";
            } else {
                pushStatus = "1";
            }
        } else {
            //2 推送中：如果分录中有推送中，则记录是推送中
            boolean hasIn = entryStatus.stream().anyMatch(s -> "2".equals(s));
            if (hasIn) {
                pushStatus = "2";
            } else {//3 已推送：如果分录都是已推送，则记录是已推送
                //如果都是成功，则是成功
                List<String> allSuccessList = entryStatus.stream()
                        .filter(s -> "3".equals(s)).collect(Collectors.toList());
                if (allSuccessList.size() == entryStatus.size()) {
                    pushStatus = "3";
                } else {//如果是混合,则是失败
                    pushStatus = "4";
                }
            }
        }
        return pushStatus;
    }
    /**
     * Delegates directly to AttachmentServiceHelper with the same arguments and returns its map of
     * attachment lists.
     */
    public static Map<String, List<Map<String,Object>>> getAttachments(String formId, Object[] pkIds, String attachKey, boolean enableTempAccess){
        return AttachmentServiceHelper.getAttachments(formId,pkIds,attachKey,enableTempAccess);
    }
}
