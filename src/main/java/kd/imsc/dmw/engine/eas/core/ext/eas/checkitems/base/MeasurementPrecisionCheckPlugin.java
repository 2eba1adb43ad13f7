/*
 * Checks the quantity precision of six source measurement units against the precision of the
 * matching local bd_measureunits records. It pairs CM, G, KG, M, MM and TON with cm, g, kg, m, mm
 * and t. doExecute reads both sides and sends each source row through a switch to judgeIfEqual,
 * which gathers in paramMap the precision each failing unit needs. After the loop, two fixed ids
 * are registered under isc_value_conver_rule, and both maps go to the superclass before the log is
 * built.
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
 * 计量单位精度/基础-计量单位
 *
 * @see AbstractCheckPlugin
 **/
public class MeasurementPrecisionCheckPlugin extends AbstractCheckPlugin {
    private static final String PRECISION = "precision";

    public MeasurementPrecisionCheckPlugin() {
        super("bd_measureunits", "");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        String sql = "select a.fid,a.fnumber,a.fname_l2,a.fqtyprecision " +
                " from T_BD_MeasureUnit as a where a.fnumber in ('CM','G','KG','M','MM','TON') ";
        IscService service = new IscServiceImpl(param.getDbLinkId());
        DataSet resultList = executePageQuery(service, sql, null);
        Set<String> fieldList = new HashSet<>(2);
        fieldList.add("id");
        fieldList.add("number");
        fieldList.add("name");
        fieldList.add(PRECISION);
        // The local numbers are lower case and TON pairs with t, so the switch below is what links
        // each source number to its local one.
        QFilter filter = new QFilter("number", "in", new String[]{"cm", "g", "kg", "m", "mm", "t"});
        Map<String, List<Object>> map = queryXhData(fieldList, filter.toArray());
        Map<String, Object> paramMap = new HashMap<>(8);
        if (resultList != null) {
            while (resultList.hasNext()) {
                Row result = resultList.next();
                String easNum = (String) result.get("fnumber");
                switch (easNum) {
                    case "CM":
                        judgeIfEqual(result, map, paramMap, "cm");
                        break;
                    case "G":
                        judgeIfEqual(result, map, paramMap, "g");
                        break;
                    case "KG":
                        judgeIfEqual(result, map, paramMap, "kg");
                        break;
                    case "M":
                        judgeIfEqual(result, map, paramMap, "m");
                        break;
                    case "MM":
                        judgeIfEqual(result, map, paramMap, "mm");
                        break;
                    case "TON":
                        judgeIfEqual(result, map, paramMap, "t");
                        break;
                    default:
                        break;
                }
            }
        }
        Map<String, List<Object>> errorXhIdMap = new HashMap<>(8);
        List<Object> repairIdList = new ArrayList<>(2);
        // The id list is fixed and is registered even when every unit passes.
        repairIdList.add(1855901196817073152L);
        repairIdList.add(2194211528578723840L);
        errorXhIdMap.put("isc_value_conver_rule", repairIdList);
        setErrorXhIdMap(errorXhIdMap);
        setParamMap(paramMap);
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

    /**
     * Handles one source row: parses the source fqtyprecision, finds the local unit by number and
     * compares the two precisions as integers.
     */
    private void judgeIfEqual(Row result, Map<String, List<Object>> map, Map<String, Object> paramMap, String xhNumber) {
        Object easId = result.get("fid");
        Object easName = result.get("fname_l2");
        Object easNum = result.get("fnumber");
        String tempPrecision = result.get("fqtyprecision").toString();
        int easPrecision = Integer.parseInt(tempPrecision);
        List<Object> idListXh = map.get("id");
        List<Object> numListXh = map.get("number");
        List<Object> nameListXh = map.get("name");
        List<Object> precisionListXh = map.get(PRECISION);
        int index = numListXh.indexOf(xhNumber);
        // A missing local unit still gets a B fix entry carrying the expected number with an empty
        // id and name, and isSupportRepair is set to no.
        if (index == -1) {
            String errMsg = String.format(ResManager.loadKDString("星瀚中缺少“编码”为%s的计量单位。",
                    "MeasurementPrecisionCheckPlugin_1", "imsc-dmw-platform", new Object[]{}), xhNumber);
            buildErrMsg(errMsg);
            buildFixDataList("B", "", xhNumber, "", errMsg);
            paramMap.put("isSupportRepair", "no");
            return;
        }
        int xhPrecision = Integer.parseInt((String) precisionListXh.get(index));
        // Worked example: source KG with precision 4 against local kg with precision 2 stores kg=4
        // in paramMap and adds an A and a B fix entry. An equal or smaller source precision adds
        // nothing.
        if (easPrecision > xhPrecision) {
            String errMsg = String.format(ResManager.loadKDString("EAS“编码”为%s的计量单位“精度”与星瀚不同。",
                    "MeasurementPrecisionCheckPlugin_0", "imsc-dmw-platform", new Object[]{}), easNum);
            // The stored value is a plain integer, and a later row with the same local number
            // overwrites it.
            paramMap.put(xhNumber, easPrecision);
            buildErrMsg(errMsg);
            buildFixDataList("A", easId, easNum, easName, errMsg);
            buildFixDataList("B", idListXh.get(index), xhNumber, nameListXh.get(index), errMsg);
        }
    }

}
