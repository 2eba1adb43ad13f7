/*
 * Checks an uploaded data workbook against a template description passed as JSON. The upload is
 * read through a handler into a streaming workbook, written to a temporary file in a per-request
 * folder, and reopened as a file stream, and the folder is deleted in a finally block. The
 * reopened stream is parsed into ordered sheet names and per-sheet field lists. Two private
 * comparisons then require the sheet names to match in order and each sheet's fields to match
 * position by position. Every failure ends in a DmwImptException with code 1001.
 */
package kd.imsc.dmw.helper.checker;

import com.alibaba.fastjson.JSON;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.consts.AppConst;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ImportTemplateReadInfoModel;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.helper.ExcelReader;
import kd.imsc.dmw.helper.ImportExcelReadHelper;
import kd.imsc.dmw.helper.ReadSheetHeadRowHandler;

import org.apache.commons.io.FileUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 任务管理后置检查器
 */
public class DataTemplatePostChecker implements IDataChecker<Tuple<InputStream, String>> {

    private static final Log logger = LogFactory.getLog(DataTemplatePostChecker.class);

    /**
     * item1 is the uploaded Excel stream and item2 the template JSON; all three argument checks
     * run before any file work, so a bad argument never creates the temporary folder.
     */
    @Override
    public void dataCheck(Tuple<InputStream, String> tuple) throws DmwImptException {
        if (tuple == null) {
            throw new DmwImptException(
                    ResManager.loadKDString("tuple参数为空", "DataTemplatePostChecker_0", "imsc-dmw-platform", new Object[0]),
                    1001);
        }
        if (tuple.item1 == null) {
            throw new DmwImptException(
                    ResManager.loadKDString("任务上传的待数据Excel输入流异常。", "DataTemplatePostChecker_1",
                            "imsc-dmw-platform", new Object[0]), 1001);
        }
        if (StringUtils.isEmpty(tuple.item2)) {
            throw new DmwImptException(
                    ResManager.loadKDString("方案模板数据异常", "DataTemplatePostChecker_2", "imsc-dmw-platform",
                            new Object[0]), 1001);
        }

        String appNumberPath = String.join("", AppConst.USER_HOME, File.separator, "KINGDEEDOWNLOAD",
                File.separator, "dmw");
        // The trace id is hashed with SHA-256 into a 64-character hex folder name, so each request
        // gets its own folder; two calls with the same trace id share one folder.
        String traceIdHash = Hashing.sha256()
                .hashString(RequestContext.get().getTraceId(), StandardCharsets.UTF_8).toString();
        String templatePath = String.join(File.separator, appNumberPath, traceIdHash, "template");
        String fileUrlPath = templatePath + File.separator + "template.xlsx";
        File templateFile = new File(templatePath);
        if (!templateFile.exists()) {
            templateFile.mkdirs();
        }

        //对输入流处理
        InputStream inStream = null;
        OutputStream oStream = null;
        try {
            // A window of 1 keeps at most one row per sheet in memory while the handler fills the
            // workbook; the workbook closes at the end of this block, after the file is written
            // and reopened.
            try (SXSSFWorkbook xssfWorkbook = new SXSSFWorkbook(1)) {
                ExcelReader excelReader = new ExcelReader();
                excelReader.read(tuple.item1, new ReadSheetHeadRowHandler(xssfWorkbook));
                oStream = new FileOutputStream(fileUrlPath);
                xssfWorkbook.write(oStream);
                inStream = new FileInputStream(fileUrlPath);
            }
        } catch (Exception e) {
            // Any failure while reading, writing or reopening is reported as an empty or broken
            // sheet, with the original exception kept as the cause.
            throw new DmwImptException(ResManager.loadKDString("文件传入异常，页签为空或者异常。", "DataTemplatePostChecker_5",
                    "imsc-dmw-platform", new Object[0]), e, 1001);
        } finally {
            // Cleanup failures are only logged, so they never replace the exception thrown from
            // the try block.
            try {
                if (templateFile.exists()) {
                    FileUtils.deleteDirectory(templateFile);
                }
            } catch (Exception e) {
                logger.error(e);
            }
            try {
                if (oStream != null) {
                    oStream.close();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        // Reaching this point means the try block above succeeded, because its catch rethrows, so
        // inStream is set on every normal path.
        try {
            if (inStream != null) {
                Tuple<List<String>, Map<String, List<ExcelFieldInfoModel>>> sheetInfo = ImportExcelReadHelper.getAllSheetInfo(inStream, 0, false);
                ImportTemplateReadInfoModel infoModel = JSON.parseObject(tuple.item2, ImportTemplateReadInfoModel.class);
                List<String> sheetNameList = sheetInfo.item1;
                // Sheet names are checked before fields, so an upload with the wrong sheets
                // reports only the sheet message.
                boolean isSheetSame = checkSheetName(infoModel.getSheetNameList(), sheetNameList);
                if (!isSheetSame) throw new DmwImptException(ResManager.loadKDString("上传文件页签名称与模板不一致，请更正后重新上传文件。", "DataTemplatePostChecker_3", "imsc-dmw-platform", new Object[0]), 1001);
                boolean isSimpleName = checkSimpleSheetColumn(infoModel.getSheetTemplateMap(), sheetInfo.item2);
                if (!isSimpleName) throw new DmwImptException(ResManager.loadKDString("上传文件首行字段与模板不一致，请更正后重新上传文件。", "DataTemplatePostChecker_4", "imsc-dmw-platform", new Object[0]), 1001);
            }
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Both lists must have the same size and the same name at each index, so a template [A, B]
     * against an upload [B, A] returns false.
     */
    private boolean checkSheetName(List<String> srcSheetList, List<String> dataSheetList) {
        if (srcSheetList.size() != dataSheetList.size()) {
            return false;
        }
        int size = srcSheetList.size();
        for (int i = 0; i < size; i++) {
            if (!srcSheetList.get(i).equals(dataSheetList.get(i))) return false;
        }
        return true;
    }

    /**
     * Matches each template sheet to the upload sheet with the same name and compares fields by
     * position using each model's toString; the map sizes must match, and a sheet missing from the
     * upload counts as an empty list, which fails unless the template sheet has no fields.
     */
    private boolean checkSimpleSheetColumn(Map<String, List<ExcelFieldInfoModel>> srcSheetList, Map<String, List<ExcelFieldInfoModel>> dataSheetList) {
        if (srcSheetList.size() != dataSheetList.size()) {
            return false;
        }
        Set<Map.Entry<String, List<ExcelFieldInfoModel>>> entries = srcSheetList.entrySet();
        for (Map.Entry<String, List<ExcelFieldInfoModel>> entry : entries) {
            String key = entry.getKey();
            List<ExcelFieldInfoModel> value = entry.getValue();
            List<ExcelFieldInfoModel> dataValues = dataSheetList.getOrDefault(key, new ArrayList<>());
            if (value.size() != dataValues.size()) return false;
            for (int i = 0; i < value.size(); i++) {
                if (!value.get(i).toString().equals(dataValues.get(i).toString())) return false;
            }
        }
        return true;
    }


}
