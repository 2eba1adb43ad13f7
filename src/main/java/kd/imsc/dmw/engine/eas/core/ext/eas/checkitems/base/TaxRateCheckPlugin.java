/*
 * Checks that every distinct tax rate used on the source system's entry tables exists among the
 * rates returned by queryXhData. The rates are read through a paged union query over the source
 * connection, normalized to ten decimal places on both sides, and compared through a hash set.
 * Each missing rate is stored under "lack_tax" in the parameter map and produces an error message
 * plus a fix-data entry before the check log is built.
 */
package kd.imsc.dmw.engine.eas.core.ext.eas.checkitems.base;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

public class TaxRateCheckPlugin extends AbstractCheckPlugin {

    private static final Log logger = LogFactory.getLog(TaxRateCheckPlugin.class);

    public TaxRateCheckPlugin() {
        super("bd_taxrate", "");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);
        // UNION removes duplicates, so each distinct rate across all entry tables comes back once;
        // countSql wraps the same union so the row total used for paging matches the rows
        // returned.
        String sql = "SELECT ftaxrate from( select FTaxRate FROM T_SM_PurRequestEntry UNION " +
                "SELECT FTaxRate FROM T_SM_PURORDEREntry UNION " +
                "SELECT FTaxRate FROM T_SM_PURRETURNSENTRY UNION " +
                "SELECT FTaxRate FROM T_SM_PurContractEntry UNION " +
                "SELECT FTaxRate FROM T_SM_SUBCONTRACTORDERENTRY UNION " +
                "SELECT FTaxRate FROM T_SD_SaleContractEntry UNION " +
                "SELECT FTaxRate FROM T_SD_SaleOrderEntry UNION " +
                "SELECT FTaxRate FROM T_SD_SaleReturnsEntry UNION " +
                "SELECT FTaxRate FROM T_IM_PurInWarehsEntry UNION " +
                "SELECT FTaxRate FROM T_IM_SaleIssueEntry UNION " +
                "SELECT FTaxRate FROM T_IM_TransferOrderBillEntry UNION " +
                "SELECT ftaxrate FROM T_AP_OtherBillentry UNION " +
                "SELECT ftaxrate FROM T_AR_OtherBillentry) as result";
        String countSql = "SELECT COUNT(1) as c FROM (SELECT FTaxRate FROM T_SM_PurRequestEntry UNION " +
                "SELECT FTaxRate FROM T_SM_PURORDEREntry UNION " +
                "SELECT FTaxRate FROM T_SM_PURRETURNSENTRY UNION " +
                "SELECT FTaxRate FROM T_SM_PurContractEntry UNION " +
                "SELECT FTaxRate FROM T_SM_SUBCONTRACTORDERENTRY UNION " +
                "SELECT FTaxRate FROM T_SD_SaleContractEntry UNION " +
                "SELECT FTaxRate FROM T_SD_SaleOrderEntry UNION " +
                "SELECT FTaxRate FROM T_SD_SaleReturnsEntry UNION " +
                "SELECT FTaxRate FROM T_IM_PurInWarehsEntry UNION " +
                "SELECT FTaxRate FROM T_IM_SaleIssueEntry UNION " +
                "SELECT FTaxRate FROM T_IM_TransferOrderBillEntry UNION " +
                "SELECT ftaxrate FROM T_AP_OtherBillentry UNION " +
                "SELECT ftaxrate FROM T_AR_OtherBillentry) AS combined_result";
        // Declares ftaxrate as BigDecimal so the cast on each row below holds.
        Map<String, DataType> dataType = new HashMap<>(2);
        dataType.put("ftaxrate", DataType.BigDecimalType);
        DataSet resultList = executePageQuery(service, sql, countSql, dataType);
        Set<String> fieldList = new HashSet<>(3);
        fieldList.add("taxrate");
        Map<String, List<Object>> map = queryXhData(fieldList, new QFilter[0]);
        List<Object> taxListXhTemp = map.get("taxrate");
        Set<BigDecimal> taxSetXh = new HashSet<>(taxListXhTemp.size());
        Map<String, Object> paramMap = new HashMap<>(2);
        List<BigDecimal> lackTaxList = new ArrayList<>(8);
        for(Object tax : taxListXhTemp) {
            // BigDecimal.equals compares scale, so both sides are forced to scale 10: 6, 6.00 and
            // 0.06 become 6.0000000000, 6.0000000000 and 0.0600000000, making 6 and 6.00 a single
            // set entry.
            BigDecimal num = new BigDecimal(String.valueOf(tax)).setScale(10, RoundingMode.HALF_UP);
            taxSetXh.add(num);
        }
        if (resultList != null) {
            try {
                while (resultList.hasNext()) {
                    Row result = resultList.next();
                    BigDecimal tempTax = (BigDecimal) result.get("ftaxrate");
                    // Rows with no rate are skipped instead of reported.
                    if (tempTax == null) {
                        continue;
                    }
                    // Same scale as the set entries, otherwise contains would miss equal values
                    // written with different precision.
                    BigDecimal tax = tempTax.setScale(10, RoundingMode.HALF_UP);
                    if (!taxSetXh.contains(tax)) {
                        lackTaxList.add(tax);
                    }
                }
            } finally {
                // Closed in finally so the dataset is released even if a row cast or lookup
                // throws.
                resultList.close();
            }
        }
        if (!lackTaxList.isEmpty()) {
                paramMap.put("lack_tax",lackTaxList);
            setParamMap(paramMap);
            String nameTemp = ResManager.loadKDString("增值税", "TaxRateRepairPlugin_1",
                    "imsc-dmw-platform");
            for(BigDecimal lackTax : lackTaxList) {
                // 0.060000000000 ->0.06
                String taxValue = lackTax.stripTrailingZeros().toPlainString();
                // The message shows the scale-10 form, e.g. 0.0600000000, not the stripped value.
                String errMsg = ResManager.loadKDString("星瀚中缺少值为（%s）的税率，请一键修复创建或手工创建。", "TaxRateCheckPlugin_0",
                        "imsc-dmw-platform", lackTax.toString());
                buildErrMsg(errMsg);
                // One entry per missing rate, with code V plus the plain rate and name the
                // localized prefix plus rate and a percent sign: for 13 that is V13 and the prefix
                // followed by 13%.
                buildFixDataList("B", null, "V" + taxValue, nameTemp + taxValue + "%", errMsg);
            }
        }
        // Runs even when nothing is missing, so a log is always returned.
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }
}
