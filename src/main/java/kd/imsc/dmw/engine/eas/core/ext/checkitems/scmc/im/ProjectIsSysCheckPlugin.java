/*
 * Lists EAS projects flagged as system-created that have no usable link in T_MM_Project, either no
 * joined row or a blank FPROJECTASSISTID. Each one becomes an A fix row under one shared error
 * message. Xinghan data is not queried.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.scmc.im;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.CommonUtils;

/**
 * EAS系统：系统生成的项目的符合度检查
 * 依赖数据: T_BD_Project
 */
public class ProjectIsSysCheckPlugin extends AbstractCheckPlugin {
    public ProjectIsSysCheckPlugin() {
        super("T_BD_Project");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);
        String sql = "select a.fid,a.fnumber,a.fname_l2 from T_BD_Project as a left join T_MM_Project as b on a.fid=b.FPROJECTASSISTID " +//空串和空格两种形式都查出来
                "where a.FISSYSCREATE = '1' and (b.FPROJECTASSISTID is null or b.FPROJECTASSISTID ='' or b.FPROJECTASSISTID =' ')";


        // try-with-resources closes the DataSet even if building fix rows throws.
        try (DataSet resultList = executePageQuery(service, sql, null)) {
            String errMsg = ResManager.loadKDString("存在EAS项目数据为系统生成，但非EAS项目号生成，数据异常，请人工核查。", "ProjectIsSysCheckPlugin_0", "imsc-dmw-platform", new Object[0]);//系统生成的项目，却不存在于T_MM_Project中，需人工核查
            // When CommonUtils.isNull reports no rows, neither the error message nor any fix row
            // is recorded, and the log is still built.
            if (!CommonUtils.isNull(resultList)) {
                buildErrMsg(errMsg);
                // Every returned project becomes its own A row with the same message.
                while (resultList.hasNext()) {
                    Row result = resultList.next();
                    Object easId = result.get("fid");
                    Object easNum = result.get("fnumber");
                    Object easName = result.get("fname_l2");
                    buildFixDataList("A", easId, easNum, easName, errMsg);
                }
            }
        }
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }
}
