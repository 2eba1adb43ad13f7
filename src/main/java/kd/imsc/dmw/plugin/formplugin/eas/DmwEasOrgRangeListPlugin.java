/*
 * Adds a runtime button to an EAS organization selection list; the button pulls organization units
 * from EAS and saves them into dmw_eas_org. afterCreateNewData inserts the button into the
 * flexpanelap2 container. onGetControl supplies a Toolbar for the button's key with this plugin as
 * listener, and click runs the query and save. On success the F7 selected-item list is cleared and
 * a success notice is shown; query errors surface as DmwBizException.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.F7SelectedList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.ButtonAp;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.eas.EasQueryHelper;
import kd.imsc.dmw.utils.StringUtils;

/**
 * EAS组织信息选择页面插件
 */

public class DmwEasOrgRangeListPlugin extends AbstractListPlugin implements TreeNodeClickListener, ClickListener {
    private static final Log logger = LogFactory.getLog(DmwEasOrgRangeListPlugin.class);
    private static final String GET_EAS_PRGDATA = "geteasorgdata";
    /**
     * Target fields in dmw_eas_org and source columns from the EAS query are listed in matching
     * order: number with fnumber, name with fname_l2, abbrname with fsimplename, and orgform with
     * typename.
     */
    private static final String[] XH_FIELDS = {"number", "name", "abbrname","orgform"};
    private static final String[] EAS_FIELDS = {"fnumber", "fname_l2", "fsimplename","typename"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The button is created at runtime, so its key is registered explicitly for click events.
        this.addClickListeners(new String[]{GET_EAS_PRGDATA});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        addGetEasOrgButton();

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // The button has no designed control, so a Toolbar is built on request for its key and
        // given this plugin as item-click listener.
        if (GET_EAS_PRGDATA.equals(e.getKey())) {
            Toolbar toolbar = new Toolbar();
            toolbar.setKey(GET_EAS_PRGDATA);
            toolbar.setView(this.getView());
            toolbar.addItemClickListener(this);
            e.setControl(toolbar);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String controlKey = control.getKey();
        // Because && short-circuits, queryDataAndSave runs only for this key, and the selected
        // list is cleared only when it reports success.
        if (StringUtils.equals(GET_EAS_PRGDATA, controlKey) && this.queryDataAndSave()) {
            F7SelectedList f7 = (F7SelectedList)this.getControl("f7selectedlistap");
            f7.removeAllItems();
            this.getView().showSuccessNotification(ResManager.loadKDString("EAS组织信息已成功获取。", "DmwEasOrgRangeFormPlugin_2", "imsc-dmw-platform", new Object[0]));
        }

    }

    private boolean queryDataAndSave() {
        // 获取自定义参数
        String linkId = String.valueOf((Object) this.getView().getFormShowParameter().getCustomParam("linkId"));
        String msg = "";
        try {
            // Selects only non-union organization units (FIsUnion = '0'). They are left-joined to
            // the admin record for the short name and to the layer type for typename, so units
            // without those records still appear, with nulls.
            DataSet resultList = EasQueryHelper.queryEasData(Long.valueOf(linkId), "select a.Fid,a.FNumber,a.FName_L2,b.FSIMPLENAME,c.FNAME_L2 as typename from T_ORG_BASEUNIT as a left join T_Org_Admin as b on a.fid=b.fid left join T_ORG_LAYERTYPE as c on b.FLAYERTYPEID =c.FID where a.FIsUnion = '0'", null);
            Map<String, String> map = EasQueryHelper.saveXhData("dmw_eas_org", resultList, XH_FIELDS, EAS_FIELDS);
            // Success is signalled by an empty errmsg; a null errmsg counts as failure, since
            // "".equals(null) is false.
            msg = (String)map.get("errmsg");
        } catch (Exception e) {
            logger.error(e);
            throw new DmwBizException(e.getMessage());
        }

        // The list is refreshed whenever the save returns, even when errmsg reports a problem.
        this.getView().updateView();
        return "".equals(msg);
    }

    private void addGetEasOrgButton(){
        // Builds the button metadata, then inserts the created control at index 1 of the
        // flexpanelap2 container, making it the second child.
        ButtonAp addDataPacket = new ButtonAp();
        addDataPacket.setId(GET_EAS_PRGDATA);
        addDataPacket.setKey(GET_EAS_PRGDATA);
        addDataPacket.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7XG4gIGJhY2tncm91bmQ6J3RoZW1lQ29sb3InO1xuICBtYXJnaW4tcmlnaHQ6MTBweDtcbiAgY29sb3I6ICNmZmZmZmY7XG59ICAgICAgICBcbiQ6aG92ZXIge1xuICAgICAgICAgIGNvbG9yOiAjZmZmZmZmICFpbXBvcnRhbnQ7XG4gICAgICAgIH1cbi8qKiBcbiAqIOagt+S+i1xuICog5pSv5oyB5Y6f55SfY3Nz5qC35byP5YaZ5rOV44CCXG4gKiDlvZPliY3lhYPntKDnmoRjbGFzc05hbWXkvb/nlKggXCIkXCIg5Luj5pu/77yM5LiN5pSv5oyB6Ieq5a6a5LmJ5YWD57SgY2xhc3NOYW1l44CCXG4gKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKjjgIJcbiAqIOazqOmHiuWGheWuueS8muiiq+i/h+a7pOS4jeWxleekuuOAglxuICog5aaC6ZyA5L2/55So5bmz5Y+w5Li76aKY6Imy77yM5Y+v5Lul5L2/55SoJ3RoZW1lQ29sb3In5p2l5Luj5oyH44CCXG4gKi9cbi8qKlxuICog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6Imy44CCXG4gKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDondGhlbWVDb2xvcic7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJsuOAglxuICovXG4vKipcbiQge1xuwqDCoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4qL1xuLyoqXG4gKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenOOAglxuwqAqL1xuLyoqXG4kOmhvdmVyIHtcbsKgwqBiYWNrZ3JvdW5kOnJlZDtcbsKgfVxuKi9cbi8qKlxuICog5L+u5pS55b2T5YmN5YWD57Sg5Li6ZGl25qCH562+5a2Q5YWD57Sg44CCXG4gKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4qL1xuIn0=");
        addDataPacket.setName(new LocaleString(ResManager.loadKDString("获取EAS组织信息", "DmwEasOrgRangeFormPlugin_1", "imsc-dmw-platform", new Object[0])));
        List<Map<String, Object>> items = new ArrayList(1);
        items.add(addDataPacket.createControl());
        Container toolbar = (Container)this.getView().getControl("flexpanelap2");
        toolbar.insertControls(1, items);
    }


}
