/*
 * Tests the four source report lists against reports saved with real xlsx attachments. Each test
 * creates orgs and reports through org and report, builds workbooks with POI in attach, registers
 * them as bos_attachment rows, then opens the list and runs its operations. Downloads come back as
 * temp-file urls, read back through name and read, with zips checked through unzip and PDFs
 * through pageNumbers. SEQ gives every org, report and attachment time a fresh number, so names
 * stay unique and attachment order is fixed. licenceRefusedOnce absorbs the spreadsheet library's
 * first-call refusal before any print runs.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.helper.eas.EasReportHelper;

/**
 * The four source report lists on reports with real xlsx attachments: view (hidden without
 * attachments), download of one file or a zip, print to one numbered PDF, org change, push log.
 */
class EasReportListTest {

    /**
     * Starts from the clock modulo one billion, so numbers differ across runs while the start
     * stays within nine digits.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 1_000_000_000L);

    /**
     * The print runs the spreadsheet library unlicensed: it refuses the code's placeholder key on
     * the first call in a JVM only (that print fails), and runs as evaluation afterwards.
     */
    @BeforeAll
    static void licenceRefusedOnce() {
        // Runs once before any test so the single refused print happens here. Only
        // IllegalStateException is swallowed; any other exception fails the class.
        try {
            EasReportHelper.getWorkbook();
        } catch (IllegalStateException e) {
            // the one refusal
        }
    }

    @Test
    void finReportListViewsDownloadsPrintsAndShowsPushLog() throws IOException {
        DynamicObject org = org();
        // The attachment counts match the files attached below: a has one, b has two, none has
        // none.
        DynamicObject a = report("dmw_fi_report_eas", Map.of("org", org, "reporttime", "2024-12", "attachnum", 1));
        DynamicObject b = report("dmw_fi_report_eas", Map.of("org", org, "reporttime", "2024-11", "attachnum", 2));
        DynamicObject none = report("dmw_fi_report_eas", Map.of("org", org));
        byte[] aFile = attach("dmw_fi_report_eas", a, "attachmentpanelap", "a.xlsx", "资产", "负债");
        byte[] bFile = attach("dmw_fi_report_eas", b, "attachmentpanelap", "b.xlsx", "利润");
        byte[] bFile2 = attach("dmw_fi_report_eas", b, "attachmentpanelap", "b2.xlsx", "现金");
        ListView list = list("dmw_fi_report_eas");

        // The first item of the operation column is visible only for rows with attachments: a
        // shows it, none hides it.
        assertTrue(list.getBillList().getOperationColItems("opcolumn", list.getBillList().indexOf(a.getPkValue()))
                .get(0).isVisible());
        assertFalse(list.getBillList().getOperationColItems("opcolumn", list.getBillList().indexOf(none.getPkValue()))
                .get(0).isVisible());
        list.selectRowsByPk(a.getPkValue());
        list.invokeOperation("viewreport");
        // Viewing the single selected report downloads its one attachment under its own file name.
        assertEquals("a.xlsx", ((Map<?, ?>) list.getDownloads().get(0)).get("name"));

        list.invokeOperation("download_report");
        // A single-report download joins org name, period, report name, number and pk with dashes,
        // for example 公司7-2024-12-报表8-R8- followed by the pk and .xlsx, and holds the attached
        // bytes unchanged.
        String aName = org.getString("name") + "-2024-12-" + a.getString("name") + "-" + a.getString("number") + "-"
                + a.getPkValue();
        assertEquals(aName + ".xlsx", name(list.getDownloads().get(1)));
        assertArrayEquals(aFile, read(list.getDownloads().get(1)));

        list.selectRowsByPk(a.getPkValue(), b.getPkValue());
        list.invokeOperation("download_report");
        String bName = org.getString("name") + "-2024-11-" + b.getString("name") + "-" + b.getString("number") + "-"
                + b.getPkValue();
        // Several reports go into one zip named EAS财务报表 followed by fourteen digits.
        assertTrue(name(list.getDownloads().get(2)).matches("EAS财务报表\\d{14}\\.zip"));
        Map<String, byte[]> zip = unzip(read(list.getDownloads().get(2)));
        // Files take their report's name. b's later attachment gets (1) before the extension so
        // the two names do not collide, and which file gets it follows the createtime order set by
        // attach.
        assertEquals(Set.of(aName + ".xlsx", bName + ".xlsx", bName + "(1).xlsx"), zip.keySet());
        assertArrayEquals(aFile, zip.get(aName + ".xlsx"));
        assertArrayEquals(bFile, zip.get(bName + ".xlsx"));
        assertArrayEquals(bFile2, zip.get(bName + "(1).xlsx"));

        list.invokeOperation("print_report");
        assertTrue(name(list.getDownloads().get(3)).matches("EAS财务报表\\d{14}\\.pdf"));
        // All four sheets across a and b go into one PDF, one page each, numbered 1/4 to 4/4.
        assertEquals(List.of("1/4", "2/4", "3/4", "4/4"), pageNumbers(read(list.getDownloads().get(3))));

        list.invokeOperation("pushreportlog");
        // The push log opens as a bos_list on dmw_reportpushrecord whose first filter is on
        // reporttype.
        ListView log = (ListView) list.getShownForm("bos_list");
        assertEquals("dmw_reportpushrecord", log.getBillFormId());
        assertEquals("reporttype", ((ListShowParameter) log.getFormShowParameter()).getListFilterParameter()
                .getQFilters().get(0).getProperty());
    }

    @Test
    void fiMergeReportListChangesOrgOfReportsWithoutOrg() {
        DynamicObject noOrg = report("dmw_fi_mergereport_eas", Map.of("isorgnull", true, "attachnum", 1));
        DynamicObject withOrg = report("dmw_fi_mergereport_eas", Map.of("orgunitid", org(), "attachnum", 1));
        ListView list = list("dmw_fi_mergereport_eas");

        // A selection with no report lacking an org shows a tip and opens no form.
        list.selectRowsByPk(withOrg.getPkValue());
        list.invokeOperation("modifyreportorg");
        assertTrue(list.getTipNotifications().get(0).contains("报表所属公司为空"));
        assertTrue(list.getShownForms().isEmpty());

        list.selectRowsByPk(noOrg.getPkValue(), withOrg.getPkValue());
        list.invokeOperation("modifyreportorg");
        FormView modify = list.getShownForm("dmw_modifyreportorg");
        // Only the report without an org is passed on in modifyIds, even though both rows are
        // selected.
        assertEquals(Set.of(noOrg.getPkValue()), modify.getFormShowParameter().getCustomParam("modifyIds"));
        // Returning success and closing is enough for the list to show its message and clear the
        // selection; the dialog's own OK is not run here.
        modify.returnDataToParent("success");
        modify.close();
        assertEquals(List.of("指定报表所属公司成功。"), list.getSuccessNotifications());
        assertTrue(list.getSelectedRows().isEmpty());
    }

    @Test
    void bgReportListDownloadsZipNamedBySchemeAndOrg() throws IOException {
        DynamicObject org = org();
        DynamicObject a = report("dmw_bgreport_eas", Map.of("orgunitid", org, "bgschemenumber", "BS1",
                "bgschemename", "年度预算", "attachnum", 1));
        // b has no org and no scheme name, so its zip entry name starts at the scheme number.
        DynamicObject b = report("dmw_bgreport_eas", Map.of("bgschemenumber", "BS1", "attachnum", 1));
        byte[] aFile = attach("dmw_bgreport_eas", a, "rptdataattachment", "a.xlsx", "预算");
        byte[] bFile = attach("dmw_bgreport_eas", b, "rptdataattachment", "b.xlsx", "预算");
        ListView list = list("dmw_bgreport_eas");

        list.selectRowsByPk(a.getPkValue(), b.getPkValue());
        list.invokeOperation("batch_exportzip");

        Map<String, byte[]> zip = unzip(read(list.getDownloads().get(0)));
        // Entry names join scheme name, scheme number, org name, report name, number and pk with
        // dashes, and blank parts are left out together with their dash.
        assertArrayEquals(aFile, zip.get("年度预算-BS1-" + org.getString("name") + "-" + a.getString("name") + "-"
                + a.getString("number") + "-" + a.getPkValue() + ".xlsx"));
        assertArrayEquals(bFile, zip.get("BS1-" + b.getString("name") + "-" + b.getString("number") + "-"
                + b.getPkValue() + ".xlsx"));
    }

    @Test
    void mergeBgReportListPrintsAndChangesOrg() throws IOException {
        DynamicObject a = report("dmw_mergebgreport_eas", Map.of("isorgnull", true, "attachnum", 1));
        // The two sheets give a two-page PDF numbered 1/2 and 2/2.
        attach("dmw_mergebgreport_eas", a, "rptdataattachment", "a.xlsx", "合并", "抵销");
        ListView list = list("dmw_mergebgreport_eas");

        list.selectRowsByPk(a.getPkValue());
        list.invokeOperation("rpt_print");
        assertTrue(name(list.getDownloads().get(0)).matches("EAS合并预算报表\\d{14}\\.pdf"));
        assertEquals(List.of("1/2", "2/2"), pageNumbers(read(list.getDownloads().get(0))));

        // The list passes its own form id as reportformid to the shared dmw_modifyreportorg
        // dialog.
        list.invokeOperation("modifyreportorg");
        FormView modify = list.getShownForm("dmw_modifyreportorg");
        assertEquals("dmw_mergebgreport_eas", modify.getFormShowParameter().getCustomParam("reportformid"));
        modify.returnDataToParent("success");
        modify.close();
        assertEquals(List.of("指定报表所属公司成功。"), list.getSuccessNotifications());
    }

    @Test
    void mergeReportListsSetTheChosenCompanyOnReportsWithoutOne() {
        // Runs the same flow on both merge report lists, which share the dmw_modifyreportorg
        // dialog.
        for (String formId : List.of("dmw_fi_mergereport_eas", "dmw_mergebgreport_eas")) {
            Object[] ids = {report(formId, Map.of("isorgnull", true)).getPkValue(),
                report(formId, Map.of("isorgnull", true)).getPkValue()};
            ListView list = list(formId);
            list.selectRowsByPk(ids);
            list.invokeOperation("modifyreportorg");
            FormView modify = list.getShownForm("dmw_modifyreportorg");

            // OK without an org shows a tip, and both reports must still be flagged isorgnull
            // afterwards.
            modify.click("btnok");
            assertEquals(List.of("请选择报表所属公司。"), modify.getTipNotifications());
            for (DynamicObject report : BusinessDataServiceHelper.load(formId, "isorgnull",
                    new QFilter[]{new QFilter("id", "in", ids)})) {
                assertTrue(report.getBoolean("isorgnull"));
            }

            DynamicObject org = org();
            // After an org is chosen, OK must set orgunitid on every passed report, clear
            // isorgnull and make the list show the success message.
            modify.selectF7("org", 0, org.getPkValue());
            modify.click("btnok");
            for (DynamicObject report : BusinessDataServiceHelper.load(formId, "isorgnull",
                    new QFilter[]{new QFilter("id", "in", ids)})) {
                assertEquals(org.getPkValue(), report.getDynamicObject("orgunitid").getPkValue());
                assertFalse(report.getBoolean("isorgnull"));
            }
            assertEquals(List.of("指定报表所属公司成功。"), list.getSuccessNotifications());
        }
    }

    /** A new org with a unique number and name. */
    static DynamicObject org() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "RO" + SEQ.incrementAndGet());
        // get returns the value just taken by incrementAndGet, so number and name share it; for
        // example, RO42 and 公司42.
        org.set("name", "公司" + SEQ.get());
        SaveServiceHelper.save(new DynamicObject[]{org});
        return org;
    }

    /** A new saved report of the form with a unique number and name and these values. */
    static DynamicObject report(String formId, Map<String, Object> values) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject(formId);
        report.set("number", "R" + SEQ.incrementAndGet());
        report.set("name", "报表" + SEQ.get());
        // The given values are set after number and name, so a map can override either; the report
        // is saved once.
        values.forEach(report::set);
        SaveServiceHelper.save(new DynamicObject[]{report});
        return report;
    }

    /** Attaches an xlsx with these sheets (text and numbers on each) to the report; returns its bytes. */
    static byte[] attach(String formId, DynamicObject report, String panel, String name, String... sheets)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            for (String sheetName : sheets) {
                XSSFSheet sheet = workbook.createSheet(sheetName);
                sheet.createRow(0).createCell(0).setCellValue(sheetName + "项目");
                sheet.getRow(0).createCell(1).setCellValue("金额");
                sheet.createRow(1).createCell(0).setCellValue("货币资金");
                sheet.getRow(1).createCell(1).setCellValue(1234.5);
            }
            workbook.write(out);
        }
        // A random folder for each upload keeps equal file names from different reports apart in
        // the file service.
        String path = "/dmw/" + formId + "/" + UUID.randomUUID() + "/" + name;
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path,
                new ByteArrayInputStream(out.toByteArray())));
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        attachment.set("formid", formId);
        // interid links the attachment to the report through its pk as text, and attachmentpanel
        // names the panel it belongs to.
        attachment.set("interid", String.valueOf(report.getPkValue()));
        attachment.set("attachmentpanel", panel);
        attachment.set("name", name);
        attachment.set("path", path);
        attachment.set("size", (long) out.size());
        // createtime is the current time plus a fresh sequence value in milliseconds, so a later
        // attachment always has a later time, even within the same millisecond; this makes b2.xlsx
        // the (1) file in the zip.
        attachment.set("createtime", new Date(System.currentTimeMillis() + SEQ.incrementAndGet()));
        SaveServiceHelper.save(new DynamicObject[]{attachment});
        return out.toByteArray();
    }

    /** The list of the report form, as the menu opens it. */
    static ListView list(String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        return (ListView) FormView.open(parameter);
    }

    /** The file name of a temp file download. */
    static String name(Object url) {
        String text = (String) url;
        // Takes everything after &name=, six characters, and URL-decodes it. If the marker is
        // missing, indexOf gives -1 and the substring starts at index 5.
        return URLDecoder.decode(text.substring(text.indexOf("&name=") + 6), StandardCharsets.UTF_8);
    }

    /** The content of a temp file download. */
    static byte[] read(Object url) {
        // The url is the temp cache key. An IOException is rethrown unchecked so the helper can be
        // used inline without a throws clause.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) url)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Each entry's bytes are read in full before moving to the next. The LinkedHashMap
            // keeps zip order, and a repeated entry name would overwrite the earlier bytes.
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    /** The last line of each page's text: its number. */
    private static List<String> pageNumbers(byte[] pdf) throws IOException {
        try (PDDocument document = PDDocument.load(pdf)) {
            PDFTextStripper stripper = new PDFTextStripper();
            List<String> numbers = new ArrayList<>();
            // Pages are numbered from 1, and each pass limits the stripper to a single page.
            for (int i = 1; i <= document.getNumberOfPages(); i++) {
                stripper.setStartPage(i);
                stripper.setEndPage(i);
                // Trimming first drops trailing blank lines, so after splitting on any line break
                // the last element is the page number text, for example 3/4.
                String[] lines = stripper.getText(document).trim().split("\\R");
                numbers.add(lines[lines.length - 1].trim());
            }
            return numbers;
        }
    }
}
