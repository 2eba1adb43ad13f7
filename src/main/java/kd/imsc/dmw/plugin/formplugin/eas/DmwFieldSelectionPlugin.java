/*
 * Shows a single-pick field list built from a key-to-name JSON map and reports the choice to the
 * opener. The confirm button closes the dialog only when a row is selected, and it leaves a btnok
 * marker in the page cache. beforeClosed runs on every close, including cancel. It always returns
 * the row and type custom params, and adds the first selected field's id and name only when the
 * marker is set.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtils;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * 字段选择页面插件
 */

public class DmwFieldSelectionPlugin extends ImbdDymicTplEditPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok","btncancel"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取自定义参数
        String valueMapStr = (String)formShowParameter.getCustomParam("valueMap");
        if (StringUtils.isNotEmpty(valueMapStr)) {
            // Each map entry becomes a row, with the key as id and the value as name; an empty or
            // absent valueMap leaves the grid empty.
            Map<String, String>  valueMap = (Map<String, String>) JSON.parseObject(valueMapStr, Map.class);
            DynamicObjectCollection repairEntryEntity = getView().getModel().getEntryEntity("entryentity");
            for (Map.Entry<String, String> entry : valueMap.entrySet()) {
                DynamicObject row = repairEntryEntity.addNew();
                row.set("id", entry.getKey());
                row.set("name", entry.getValue());

            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (("btnok").equals(key)) {
            final EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length==0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择字段。", "DmwFieldSelectionPlugin_0", "imsc-dmw-platform", new Object[0]));
            } else {
                // The marker lets beforeClosed tell a confirmed close from a cancel or any other
                // close, since all of them pass through it.
                this.getView().getPageCache().put("btnok", "btnok");
                this.getView().close();
            }

        }else if(("btncancel").equals(key)){
            this.getView().close();
        }

    }



    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String isOk = this.getView().getPageCache().get("btnok");
        // 获得分录控件
        final EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("entryentity");
        final Map<String, Object> map = new HashMap<>(2);
        if(!CommonUtils.isNull(entryEntity) && selectRows.length !=0 && ("btnok").equals(isOk)){
            // Only the first selected row is returned, even when several rows are selected.
            map.put("parameasfield", entryEntity.get(selectRows[0]).getString("id"));
            map.put("paramfieldname", entryEntity.get(selectRows[0]).getString("name"));
        }
        // row and type are returned on every close, including cancel, when parameasfield and
        // paramfieldname are absent.
        map.put("row", this.getView().getFormShowParameter().getCustomParam("row"));
        map.put("type", this.getView().getFormShowParameter().getCustomParam("type"));
        this.getView().returnDataToParent(map);

    }
}
