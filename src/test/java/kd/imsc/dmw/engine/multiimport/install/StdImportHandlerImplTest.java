/*
 * Checks the standard import of a sub data package. checkSubDataPackageFile validates the
 * configuration and file and gathers every problem into one error message. executeImport imports
 * the workbook into the configured form and reports the log id, the total, the failures and a
 * message naming the failed rows. The workbook is written with POI under the header row used for
 * dmw_project.
 */
package kd.imsc.dmw.engine.multiimport.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.multiimport.model.SubDataConfigureInfo;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallInfo;
import kd.imsc.dmw.engine.multiimport.model.SubDataInstallResult;
import kd.imsc.dmw.errorcode.DmwImptException;

/**
 * The standard import of a sub data package: the package file is checked, uploaded and imported
 * into its form by the platform's import, and the totals and failures come back from the log.
 */
class StdImportHandlerImplTest {

    /**
     * JUnit creates a new test instance per test method, so each test gets its own handler.
     */
    private final StdImportHandlerImpl handler = new StdImportHandlerImpl();

    @Test
    void importsPackageAndReturnsTotals() throws Exception {
        // A unique number prefix keeps the rows of this run apart from earlier runs.
        String number = "SI" + System.nanoTime();
        // An existing project that the first row must overwrite under the "overridenew" type with
        // number as the key field.
        DynamicObject old = BusinessDataServiceHelper.newDynamicObject("dmw_project");
        old.set("number", number + "1");
        old.set("name", "旧");
        SaveServiceHelper.save(new DynamicObject[]{old});
        Path dir = Files.createTempDirectory("pkg");
        // Row 1 updates the existing project, row 2 adds a new one and row 3 has status "Z", which
        // must fail. Counting the header, the failure is sheet row 4, as in "第4行".
        xlsx(dir.resolve("p.xlsx"), new String[][]{{number + "1", "新", "C"}, {number + "2", "加", "A"},
                {number + "3", "错", "Z"}});

        SubDataInstallResult result = handler.executeImport(config(dir, "p.xlsx", "dmw_project"), true);

        assertNotNull(result.getLogId());
        assertEquals(3, result.getTotal());
        assertEquals(1, result.getFailed());
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("第4行"), result.getMessage());
        assertEquals("新", BusinessDataServiceHelper.loadSingle(old.getPkValue(), "dmw_project").getString("name"));
        assertTrue(QueryServiceHelper.exists("dmw_project", new QFilter("number", "=", number + "2").toArray()));
    }

    @Test
    void refusesIncompletePackages() throws IOException {
        Path dir = Files.createTempDirectory("pkg");
        // An xlsx workbook saved as p.csv, so that only the file extension causes the refusal.
        xlsx(dir.resolve("p.csv"), new String[0][]);
        assertTrue(handler.checkSubDataPackageFile(null).getErrorMsg().contains("子包配置信息为空"));
        // An empty file name, a directory that does not exist and no form id must all be reported
        // in the one message.
        String missing = handler.checkSubDataPackageFile(config(dir.resolve("none"), "", null)).getErrorMsg();
        assertTrue(missing.contains("子包文件名为空") && missing.contains("存放路径为空或不存在")
                && missing.contains("无安装到指定页面单据标识"), missing);
        assertTrue(handler.checkSubDataPackageFile(config(dir, "p.csv", "dmw_project")).getErrorMsg()
                .contains("只允许.zip或.xlsx格式"));
        SubDataConfigureInfo noInstall = config(dir, "p.csv", "dmw_project");
        // Without install information the import throws instead of returning a result, with code
        // 404.
        noInstall.setInstallInfo(null);
        DmwImptException e = assertThrows(DmwImptException.class, () -> handler.executeImport(noInstall, true));
        assertEquals(404, e.getCode());
        assertTrue(e.getMessage().contains("无安装具体配置文件"));
    }

    private static SubDataConfigureInfo config(Path dir, String fileName, String formId) {
        SubDataInstallInfo install = new SubDataInstallInfo();
        install.setFormId(formId);
        install.setKeyFields("number");
        // Together with the key field "number", this makes the first row overwrite the existing
        // project instead of failing as a duplicate.
        install.setDataImportType("overridenew");
        SubDataConfigureInfo config = new SubDataConfigureInfo();
        config.setFileDirectory(dir.toString());
        config.setFileName(fileName);
        config.setInstallInfo(install);
        return config;
    }

    /** The rows under the standard template's header of dmw_project. */
    private static void xlsx(Path file, String[][] rows) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file.toFile())) {
            Sheet sheet = workbook.createSheet("dmw_project");
            String[] header = {"number", "name", "projectstatus"};
            // Row 0 is the header; sheet row r holds rows[r - 1], so an empty rows array gives a
            // sheet with only the header.
            for (int r = 0; r <= rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < header.length; c++) {
                    row.createCell(c).setCellValue(r == 0 ? header[c] : rows[r - 1][c]);
                }
            }
            workbook.write(out);
        }
    }
}
