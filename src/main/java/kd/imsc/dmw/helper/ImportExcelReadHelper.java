/*
 * Reads .xlsx workbooks for the multi-sheet import using Apache POI. getAllSheetInfo loads the
 * whole workbook and turns one header row of each visible sheet (hidden ones too when needHide is
 * set) into ExcelFieldInfoModel entries, keyed by trimmed sheet name. batchReadRowContentByFile
 * passes a file and the mapped sheet names to ExcelReader with a ReadSheetRowHandler and returns
 * the AllEntityDataInfoModel that handler collects. convertToLetterColumnName supplies the column
 * letters used in models and error messages. getSameElements and mapFields let callers compare
 * header values with other field lists.
 */
package kd.imsc.dmw.helper;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.engine.multiimport.model.AllEntityDataInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ExcelSheetMappingModel;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.utils.CommonUtils;

import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ImportExcelReadHelper {

    /**
     * Holds only static helpers, so instances are not created.
     */
    private ImportExcelReadHelper() {

    }

    private static final Log logger = LogFactory.getLog(ImportExcelReadHelper.class);

    /**
     * 获取所有Sheet的单据头列头信息
     *
     * @param inputStream Excel文件输入流
     **/
    public static Tuple<List<String>, Map<String, List<ExcelFieldInfoModel>>> getAllSheetInfo(InputStream inputStream, int rowIndex, boolean needHide) throws DmwImptException {
        // The 1001 code is also used for every other failure in this class.
        if (inputStream == null) {
            throw new DmwImptException("inputStream is null", 1001);
        }
        // The workbook is closed when the block exits, including on any thrown DmwImptException.
        try (XSSFWorkbook xssfWorkbook = new XSSFWorkbook(inputStream);) {
            //获取当前Excel文件的所有的sheet数量
            int sheetNum = xssfWorkbook.getNumberOfSheets();
            List<String> sheetNameList = new ArrayList<>(16);
            Map<String, List<ExcelFieldInfoModel>> sheetInfoMap = new HashMap<>(16);
            //遍历所有的sheet
            for (int i = 0; i < sheetNum; i++) {
                //判断当前sheet是否是隐藏
                boolean sheetHidden = xssfWorkbook.isSheetHidden(i);
                // A skipped hidden sheet appears in neither the returned name list nor the map.
                if (!sheetHidden || needHide) {
                    XSSFSheet sheetAt = xssfWorkbook.getSheetAt(i);
                    int firstRowNum = sheetAt.getFirstRowNum();
                    int lastRowNum = sheetAt.getLastRowNum();
                    // The trimmed name is the map key and list entry, while setSheetName below
                    // stores the untrimmed name.
                    String sheetName = sheetAt.getSheetName().trim();
                    // rowIndex is 0-based. If it lies outside the sheet's first–last row range,
                    // the sheet counts as empty and the whole read stops at this first bad sheet.
                    if (firstRowNum > rowIndex || lastRowNum < rowIndex) {
                        throw new DmwImptException(String.format(ResManager.loadKDString("文件传入异常，页签%1$s为空或者异常。", "ImportExcelReadHelper_2", "imsc-dmw-platform"), sheetName), 1001);
                    }
                    XSSFRow row = sheetAt.getRow(rowIndex);
                    // A row index inside the range can still have no row object, for example a
                    // blank line between populated rows.
                    if (row == null) {
                        throw new DmwImptException(String.format(ResManager.loadKDString("文件传入异常，页签%1$s为空或者异常。", "ImportExcelReadHelper_2", "imsc-dmw-platform"), sheetName), 1001);
                    }
                    // getLastCellNum is one past the last cell, so the loop bound is exclusive. A
                    // gap inside the header aborts with an error naming the 1-based row and the
                    // letter column; for example, rowIndex 0 and j 2 report row 1, column C.
                    short firstCellNum = row.getFirstCellNum();
                    short lastCellNum = row.getLastCellNum();
                    List<ExcelFieldInfoModel> columns = new ArrayList<>(8);
                    for (int j = firstCellNum; j < lastCellNum; j++) {
                        XSSFCell cell = row.getCell(j);
                        if (cell == null) {
                            throw new DmwImptException(String.format(ResManager.loadKDString("模板存在异常，页签%1$s中第%2$s行第%3$s列数据为空或者异常。", "ImportExcelReadHelper_1", "imsc-dmw-platform"), sheetName, rowIndex + 1, convertToLetterColumnName(j + 1)), 1001);
                        }
                        ExcelFieldInfoModel excelFieldInfoModel = new ExcelFieldInfoModel();
                        //从0开始的页签序号与列号
                        excelFieldInfoModel.setRow(i);
                        excelFieldInfoModel.setColumn(j);
                        //从A开始的列字母
                        excelFieldInfoModel.setColumnLetter(convertToLetterColumnName(j + 1));
                        excelFieldInfoModel.setValue(cell.toString().trim());
                        // Sheet numbers count all sheets, hidden ones included, so the third sheet
                        // is "S3" even when the second is skipped.
                        excelFieldInfoModel.setSheetNumber("S" + (i + 1));
                        excelFieldInfoModel.setSheetName(sheetAt.getSheetName());
                        columns.add(excelFieldInfoModel);
                    }
                    sheetNameList.add(sheetName);
                    // If two sheets trim to the same name, the list gets both names but the map
                    // keeps only the later sheet's columns.
                    sheetInfoMap.put(sheetName, columns);
                }
            }
            return Tuple.create(sheetNameList, sheetInfoMap);
        } catch (IOException e) {
            logger.error("ImportExcelReadHelper->getAllSheetInfo->IOException:", e);
            throw new DmwImptException("File IO Exception", e, 1001);
        } catch (NotOfficeXmlFileException e) {
            logger.error("ImportExcelReadHelper->getAllSheetInfo->NotOfficeXmlFileException:", e);
            throw new DmwImptException(ResManager.loadKDString("文件传入异常，页签为空或者异常。", "ImportExcelReadHelper_0", "imsc-dmw-platform"), e, 1001);
        }
    }

    /**
     * 将Excel列号转换为列标识
     *
     * @param columnNumber Excel列从A列开始的列号
     **/
    public static String convertToLetterColumnName(int columnNumber) {
        // Inputs of zero or less, or above 230, give an empty string rather than letters.
        if (columnNumber <= 0 || columnNumber > 230) {
            return "";
        }
        StringBuilder str = new StringBuilder();
        // Converts with letters A=1..Z=26 and no zero digit; the decrement shifts each digit to
        // 0..25 before mapping it to 'A'..'Z'. For 28: 27 % 26 = 1 gives 'B' and 27 / 26 = 1; then
        // 0 % 26 = 0 gives 'A'; reversed, this yields "AB".
        while (columnNumber > 0) {
            columnNumber--;
            str.append((char) (columnNumber % 26 + 65));
            columnNumber /= 26;
        }
        return str.reverse().toString();
    }

    public static AllEntityDataInfoModel batchReadRowContentByFile(File file, List<ExcelSheetMappingModel> sheetMappingList) throws KDException {
        // A missing file or an empty mapping list is rejected before any reading.
        if (file == null || !file.exists() || CommonUtils.isNull(sheetMappingList)) {
            throw new KDException(new ErrorCode("", ""), "file or sheetName is null", 1001);
        }
        try (FileInputStream fileInputStream = new FileInputStream(file);) {
            ExcelReader excelReader = new ExcelReader();
            ReadSheetRowHandler rowHandler = new ReadSheetRowHandler(sheetMappingList);
            List<String> sheetList = new ArrayList<>(16);
            // The sheet names read are the keys of each mapping's form id map; duplicates across
            // mappings are not removed.
            sheetMappingList.forEach(e -> sheetList.addAll(e.getFormIdMap().keySet()));
            excelReader.read(fileInputStream, sheetList, rowHandler);
            return rowHandler.getAllEntityDataInfo();
        } catch (Exception e) {
            throw new KDException(new ErrorCode("", ""),
                    ResManager.loadKDString("文件传入异常，页签为空或者异常。", "ImportExcelReadHelper_0", "imsc-dmw-platform"), e, 1001);
        }
    }

    /**
     * 获取两个list中相同元素
     *
     * @param list1 list1
     * @param list2 list2
     * @return list
     */
    public static <T> List<T> getSameElements(List<T> list1, List<T> list2) {
        // A null list yields an empty result instead of an exception.
        if (list1 == null || list2 == null) {
            return new ArrayList<>(0);
        }
        logger.info("list1 fields {}", JSON.toJSONString(list1));
        logger.info("list2 fields {}", JSON.toJSONString(list2));
        // Keeps list1's order and duplicates, compares elements with equals, and scans list2 once
        // for each element of list1.
        return list1.stream().filter(list2::contains).collect(Collectors.toList());
    }

    public static List<String> mapFields(List<ExcelFieldInfoModel> list1) {
        // Null yields an empty list; otherwise each header cell's trimmed text is returned, in
        // column order.
        if (list1 == null) {
            return new ArrayList<>(0);
        }
        return list1.stream().map(ExcelFieldInfoModel::getValue).collect(Collectors.toList());
    }
}
