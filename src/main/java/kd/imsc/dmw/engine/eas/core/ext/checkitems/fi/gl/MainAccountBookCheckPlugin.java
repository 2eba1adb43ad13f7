/*
 * Compares the main account book in EAS (FISMASTER 1) with the Xinghan account book type whose
 * accounttype is 1. The check runs only when EAS returns rows. Exactly one book on each side is
 * required; a number mismatch reports both books with the EAS number as a parameter, and any other
 * count reports a generic error.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;

/**
 * 检查主账簿编码
 * 编码一致
 * 依赖数据：bd_accountbookstype
 */
public class MainAccountBookCheckPlugin extends AbstractCheckPlugin {

    private static final String SQL = "SELECT a.FID,a.FNUMBER,a.fname_l2 FROM T_BKS_AcountScheme as a where a.FISMASTER =1";
    private static final String XH_TABLE_NAME = "bd_accountbookstype" ;


    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        IscService service = new IscServiceImpl(param.getDbLinkId());
        //数据为List<Map<String, Object>>类型
        Object iscDataResult = service.executeQuerySql(SQL, 1000L);
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) iscDataResult;
        // An empty EAS result ends the check with no message, even if Xinghan has zero or several
        // main books.
        if (CollectionUtils.isNotEmpty(resultList)) {
            QFilter filterXh = new QFilter("accounttype", "=", "1");
            DynamicObjectCollection dataArray = QueryServiceHelperUtils.query(XH_TABLE_NAME, "id,number,name,accounttype", filterXh.toArray());
            String errMsg = "";
            // Only a one-to-one pair is compared; zero or several rows on either side, including a
            // null Xinghan result, fall to the else branch.
            if (dataArray != null && dataArray.size() == 1 && resultList.size() == 1) {
                //比较EAS和星瀚中的数据
                DynamicObject mainAccount = dataArray.get(0);
                Map<String, Object> result = resultList.get(0);
                Object easId = result.get("fid");
                Object easNum = result.get("fnumber");
                Object easName = result.get("fname_l2");
                Object xhId = mainAccount.get("id");
                Object xhNum = mainAccount.get("number");
                Object xhName = mainAccount.getString("name");
                // Only numbers are compared, with Object.equals; ids and names may differ without
                // an error.
                if (!xhNum.equals(easNum)) {
                    // The parameter map carries the EAS number and the Xinghan book id.
                    Map<String, Object> paramMap = new HashMap<>(2);
                    paramMap.put("EAS_NUMBER", easNum);
                    paramMap.put("id", mainAccount.get("id"));
                    errMsg = ResManager.loadKDString("EAS系统中的主账簿“编码”不同于星瀚系统。", "MainAccountBookCheckPlugin_1", "imsc-dmw-platform", new Object[0]);
                    setParamMap(paramMap);
                    buildErrMsg(errMsg);
                    buildFixDataList("B", xhId, xhNum, xhName, errMsg);
                    buildFixDataList("A", easId, easNum, easName, errMsg);
                }
            } else {
                errMsg = ResManager.loadKDString("星瀚或EAS系统中不存在或存在多个主账簿。", "MainAccountBookCheckPlugin_0", "imsc-dmw-platform", new Object[0]);
                buildErrMsg(errMsg);
                // The B row has null id, number and name because no single book can be named.
                buildFixDataList("B", null, null, null, errMsg);
            }
        }
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }
}
