/*
 * Configures the combined-key duplicate check for customer groups. The SQL reads the source groups
 * of one fixed group standard and aliases the standard's number as standard. These are compared
 * with bd_customergroup records by full name plus standard number.
 */
package kd.imsc.dmw.engine.eas.core.ext.eas.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * 客户分类名称重复/基础-客户分类
 *
 * @see CombinationVerifyCheckPlugin
 **/
public class PersonGroupDuplCheckPlugin extends CombinationVerifyCheckPlugin {

    public PersonGroupDuplCheckPlugin() {
        super("T_BD_CSSPGroup", "SELECT a.fid,a.fnumber,a.fname_l2,a.FDISPLAYNAME_L2,b.fnumber as standard " +
                "FROM T_BD_CSSPGroup as a " +
                "left join T_BD_CSSPGroupStandard as b on a.FCSSPGROUPSTANDARDID = b.fid " +
                "where a.FCSSPGROUPSTANDARDID = '00000000-0000-0000-0000-000000000002BC122A7F'",
                "bd_customergroup", ResManager.loadKDString("“全称”“客户分类标准”组合值", "PersonGroupDuplCheckPlugin_0", "imsc-dmw-platform", new Object[]{}));
    }

}
