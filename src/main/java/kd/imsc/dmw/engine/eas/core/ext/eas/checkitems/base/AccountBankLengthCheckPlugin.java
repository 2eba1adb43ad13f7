/*
 * Flags bank account records in the linked source database whose account number is longer than 30
 * characters. doExecute runs one SQL query through an IscService built from the parameter's db
 * link id. Each returned row becomes an error message and an A fix entry. The data set is then
 * closed, and buildCheckItemLog fills the returned log.
 */
package kd.imsc.dmw.engine.eas.core.ext.eas.checkitems.base;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

/**
 * 银行账户长度检查
 *
 **/
public class AccountBankLengthCheckPlugin extends AbstractCheckPlugin {

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        //银行账户长度不应大于30位
        String sql = "select a.fid,a.fnumber,a.fname_l2,a.FBANKACCOUNTNUMBER from T_BD_AccountBanks as a " +
                "where len(a.FBANKACCOUNTNUMBER)>30";
        IscService service = new IscServiceImpl(param.getDbLinkId());
        DataSet resultList = executePageQuery(service, sql, null);
        try {
            if (resultList != null) {
                while (resultList.hasNext()) {
                    Row result = resultList.next();
                    Object easId = result.get("fid");
                    Object easNum = result.get("fnumber");
                    Object easName = result.get("fname_l2");
                    // The field label is loaded first and then passed into the shared message
                    // template as its %s argument.
                    String fieldName = ResManager.loadKDString("银行账户的“银行账号”长度", "AccountBankLengthCheckPlugin_0", "imsc-dmw-platform", new Object[]{});
                    String errMsg = ResManager.loadKDString("EAS系统中%s不合规。", "AbstractCheckPlugin_8", "imsc-dmw-platform", new Object[]{fieldName});
                    buildErrMsg(errMsg);
                    buildFixDataList("A", easId, easNum, easName, errMsg);
                }
            }
        } finally {
            // Closing happens in finally, so the data set is released even when reading a row
            // throws.
            if (resultList != null) {
                resultList.close();
            }
        }
        buildCheckItemLog(checkItemLog);
        return checkItemLog;

    }
}
