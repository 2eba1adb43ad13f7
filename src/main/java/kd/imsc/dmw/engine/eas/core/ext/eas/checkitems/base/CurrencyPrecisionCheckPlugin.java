/*
 * Checks that three source currencies, BB01, BB02 and BB03, carry a precision no larger than the
 * price and amount precisions of their local bd_currency counterparts CNY, USD and HKD. doExecute
 * reads both sides and routes each source row through a switch to judgeIfEqual with its local
 * number. judgeIfEqual collects the needed precisions in paramMap. After the loop, two fixed
 * record ids are registered under isc_value_conver_rule, and both maps go to the superclass before
 * the log is built.
 */
package kd.imsc.dmw.engine.eas.core.ext.eas.checkitems.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

/**
 * 币种精度/基础-币种
 *
 * @see AbstractCheckPlugin
 **/
public class CurrencyPrecisionCheckPlugin extends AbstractCheckPlugin {
    private static final String PRICE_PRECISION = "priceprecision";
    private static final String AMT_PRECISION = "amtprecision";

    public CurrencyPrecisionCheckPlugin() {
        super("bd_currency", "");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        String sql = "select a.fid,a.fnumber,a.fname_l2,a.FPRECISION from T_BD_Currency as a " +
                "where a.fnumber in ('BB01','BB02','BB03')";
        IscService service = new IscServiceImpl(param.getDbLinkId());
        DataSet resultList = executePageQuery(service, sql, null);
        Set<String> fieldList = new HashSet<>(2);
        fieldList.add("id");
        fieldList.add("number");
        fieldList.add("name");
        fieldList.add(PRICE_PRECISION);
        fieldList.add(AMT_PRECISION);
        QFilter filter = new QFilter("number", "in", new String[]{"CNY", "USD", "HKD"});
        Map<String, List<Object>> map = queryXhData(fieldList, filter.toArray());
        Map<String, Object> paramMap = new HashMap<>(2);
        if (resultList != null) {
            while (resultList.hasNext()) {
                Row result = resultList.next();
                String easNum = (String) result.get("fnumber");
                // Only the three numbers named in the SQL are expected here; any other number
                // falls to the default branch and is ignored.
                switch (easNum) {
                    case "BB01":
                        judgeIfEqual(result, map, paramMap, "CNY");
                        break;
                    case "BB02":
                        judgeIfEqual(result, map, paramMap, "USD");
                        break;
                    case "BB03":
                        judgeIfEqual(result, map, paramMap, "HKD");
                        break;
                    default:
                        break;
                }
            }
        }
        Map<String, List<Object>> errorXhIdMap = new HashMap<>(8);
        List<Object> repairIdList = new ArrayList<>(2);
        // The id list is fixed, so it is registered the same way whether or not any currency
        // failed.
        repairIdList.add(2194203034853076992L);
        repairIdList.add(718026423818011648L);
        errorXhIdMap.put("isc_value_conver_rule", repairIdList);
        setErrorXhIdMap(errorXhIdMap);
        setParamMap(paramMap);
        buildCheckItemLog(checkItemLog);
        return checkItemLog;

    }

    /**
     * Handles one source row: finds the local currency by number and parses both precisions as
     * integers. When the source value is larger, it records that value per precision kind in
     * paramMap under the local number.
     */
    private void judgeIfEqual(Row result, Map<String, List<Object>> map, Map<String, Object> paramMap, String xhNumber) {
        Object easId = result.get("fid");
        Object easName = result.get("fname_l2");
        Object easNum = result.get("fnumber");
        String tempPrecision = result.get("fprecision").toString();
        int easPrecision = Integer.parseInt(tempPrecision);
        List<Object> idListXh = map.get("id");
        List<Object> numListXh = map.get("number");
        List<Object> nameListXh = map.get("name");
        List<Object> precisionListXh = map.get(PRICE_PRECISION);
        List<Object> amtPrecisionListXh = map.get(AMT_PRECISION);
        int index = numListXh.indexOf(xhNumber);
        // A missing local currency yields a message and sets isSupportRepair to no in paramMap,
        // with no fix entries and no precision comparison.
        if (index == -1) {
            String errMsg = String.format(ResManager.loadKDString("星瀚中缺少“编码”为%s的币种。",
                    "CurrencyPrecisionCheckPlugin_1", "imsc-dmw-platform", new Object[]{}), xhNumber);
            buildErrMsg(errMsg);
            paramMap.put("isSupportRepair", "no");
            return;
        }
        int xhPrecision = Integer.parseInt((String) precisionListXh.get(index));
        int xhAmtPrecision = Integer.parseInt((String) amtPrecisionListXh.get(index));
        // Worked example: source precision 4 against local price precision 2 and amount precision
        // 4 fails only the price side. The map for that currency becomes {price=4}, and both rows
        // get fix entries.
        if (easPrecision > xhPrecision || easPrecision > xhAmtPrecision) {
            String errMsg = String.format(ResManager.loadKDString("EAS“编码”为%s的币种“精度”与星瀚不同。",
                    "CurrencyPrecisionCheckPlugin_0", "imsc-dmw-platform", new Object[]{}), easNum);
            Object temp = paramMap.get(xhNumber);
            // An existing map stored under the same local number by an earlier row is reused, so
            // repeated rows add keys to it rather than replace it.
            Map<String, Integer> precisionMap = temp != null ? (Map) temp : new HashMap<>(2);
            if (easPrecision > xhPrecision) {
                precisionMap.put("price", easPrecision);
            }
            if (easPrecision > xhAmtPrecision) {
                precisionMap.put("amt", easPrecision);
            }
            paramMap.put(xhNumber, precisionMap);
            buildErrMsg(errMsg);
            buildFixDataList("A", easId, easNum, easName, errMsg);
            buildFixDataList("B", idListXh.get(index), xhNumber, nameListXh.get(index), errMsg);
        }
    }

}
