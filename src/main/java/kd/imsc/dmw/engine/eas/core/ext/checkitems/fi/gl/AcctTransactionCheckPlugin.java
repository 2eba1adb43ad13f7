package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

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
 * <p>
 * <strong>往来核算的辅助过滤属性</strong>
 * <p>
 * 	1.查询T_BD_AccountView 会计科目基础资料多业务单元视图，基础资料多业务单元，因此查询时关联业务单元基础资料。
 * <p>
 * 	2.过滤条件：
 * <p>
 * 	    1）T_BD_AccountView.fac= 1，认为勾选了“往来核算”参数
 * 	    2）T_BD_AccountView.fcaa为空或为“”，认为没有勾选 核算维度
 * <p>
 * <p><b>z_identify</b>: AcctTransactionCheckPlugin</p>
 * <p> -- sql编写： -- </p>
 * <p>
 *      SELECT * FROM T_BD_AccountView as a
 *      left join T_GL_ASSISTCUSTOMIZEDPROPERTY as b on a.fid = b.FACCOUNTID
 *      left join T_GL_AssistCustomizedType as c on b.FCUSTOMIZEDTYPEID =c.fid
 *      where a.FAC='1' and c.FDATATYPE !='0' and (a.FCAA is null or a.FCAA ='')
 * <p>
 */
public class AcctTransactionCheckPlugin extends AbstractCheckPlugin {
    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param){
        // 初始化日志实体
        CheckItemLog checkItemLog = new CheckItemLog();

        // 数据库主键ID
        Long dbLinkId = param.getDbLinkId();
        IscService iscService = new IscServiceImpl(dbLinkId);
         // An account is returned once for each assist property row whose custom type FDATATYPE is
         // not '0'. The same fid can therefore appear several times and produce several fix
         // entries. Accounts with no assist property row are excluded, because c.FDATATYPE is then
         // null. FCAA counts as unset when it is null or an empty string.
         String sql = "SELECT a.fid,a.fnumber,a.fname_l2,org.fname_l2 as orgname,org.fnumber as orgnum " +
                 " FROM T_BD_AccountView as a " +
                 "left join T_GL_ASSISTCUSTOMIZEDPROPERTY as b on a.fid = b.FACCOUNTID " +
                 "left join T_GL_AssistCustomizedType as c on b.FCUSTOMIZEDTYPEID =c.fid " +
                 "left join T_Org_BaseUnit as org on org.fid = a.FCOMPANYID " +
                 "where a.FAC='1' and c.FDATATYPE !='0' and (a.FCAA is null or a.FCAA ='')";
        // 结果集在使用后自动释放
        try (DataSet resultList = this.executePageQuery(iscService, sql, null)) {
            // 过滤后有记录
            if(!CommonUtils.isNull(resultList)) {
                // 错误信息
                String errMsg = ResManager.loadKDString("EAS系统中存在勾选了“往来核算”但其核算维度均为非业务对象的会计科目。", "AcctTransactionCheckPlugin_0", "imsc-dmw-platform");
                // Set once before the loop, so every fix entry of this check carries the same
                // text.
                this.buildErrMsg(errMsg);

                while(resultList.hasNext()) {
                    Row next = resultList.next();
                    // 列头：fnumber，fname_l2
                    // EAS 查询出的数值
                    Object easId = next.get("fid");
                    Object name = next.get("fname_l2");
                    Object number = next.get("fnumber");
                    // 组织信息
                    Object org_number = next.get("orgnum");
                    // Null when the account's company id has no row in T_Org_BaseUnit.
                    Object org_name = next.get("orgname");
                    // 数据修复
                    this.buildFixDataList("A", easId, number, name,org_number,org_name, errMsg);
                }
            }
        }

        // 构建检查日志
        this.buildCheckItemLog(checkItemLog);

        return checkItemLog;
    }
}
