/*
 * Adds an action to the EAS organization list that opens the dmw_obtain_page modal to fetch org
 * data from EAS. The custom params carry a fixed SQL query, the target table name and two
 * field-name arrays as JSON.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * description: eas组织列表插件
 *
 */
public class EasOrgListPlugin extends AbstractListPlugin {

    private static final String OBTAIN_EAS_ORG = "obtaineasorg";

    /**
     * XH_FIELDS and EAS_FIELDS are kept in matching order, for example name with fname_l2 and
     * orgform with typename.
     */
    private static final String[] XH_FIELDS = {"easfid", "number", "name", "abbrname", "orgform"};

    private static final String[] EAS_FIELDS = {"fid", "fnumber", "fname_l2", "fsimplename", "typename"};

    /**
     * Joins each base unit with its admin org and layer type, and keeps only units whose FIsUnion
     * is '0'; the selected columns follow the order of EAS_FIELDS.
     */
    public static final String QUERY_SQL = "" +
            "select a.Fid,a.FNumber,a.FName_L2,b.FSIMPLENAME,c.FNAME_L2 as typename from T_ORG_BASEUNIT as a " +
            "left join T_Org_Admin as b " +
            "on a.fid=b.fid " +
            "left join T_ORG_LAYERTYPE as c " +
            "on b.FLAYERTYPEID =c.FID " +
            "where a.FIsUnion = '0'";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        if (OBTAIN_EAS_ORG.equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("获取EAS组织数据", "EasOrgListPlugin_0", "imsc-dmw-platform"));
            parameter.setFormId("dmw_obtain_page");
            parameter.setCustomParam("xhFields", JSON.toJSONString(XH_FIELDS));
            parameter.setCustomParam("easFields", JSON.toJSONString(EAS_FIELDS));
            parameter.setCustomParam("sql", QUERY_SQL);
            parameter.setCustomParam("eastablename", "dmw_eas_org");
            parameter.setCustomParam("name", ResManager.loadKDString("获取EAS组织信息", "EasOrgListPlugin_1", "imsc-dmw-platform"));
            getView().showForm(parameter);
        }
    }

}
