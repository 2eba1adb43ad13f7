/*
 * Drives a check-parameter confirmation dialog. On creation it fills the entry grid from a JSON
 * list passed by the caller and shows the state of the IMSC_EAS_MIGRATE database link. Clicking a
 * paramvalue cell of an "E" row opens an F7 picker, and the picker's selection is written back to
 * that row through a row index held in the page cache. The link button opens a modal, and closing
 * it refreshes the link status. Confirming gathers the key/value pairs, runs the data check
 * service with the caller's scheme id, and returns the result id to the parent before closing.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.imsc.dmw.mservice.DataCheckServiceImpl;
import kd.imsc.dmw.utils.FormUtil;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.dmw.utils.StringUtils;
import kd.imsc.dmw.utils.StyleUtils;
import kd.imsc.imbd.formplugin.AbstractImbdDymicPlugin;

/**
 * 校验方案确认页面插件
 */

public class DmwDoCheckPlugin extends AbstractImbdDymicPlugin implements CellClickListener {
    private static final Log logger = LogFactory.getLog(DmwDoCheckPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // paramvalue, btnok and linkconfirm are all routed to click, but only btnok and
        // linkconfirm are handled there; paramvalue picking goes through cellClick.
        this.addClickListeners(new String[]{"paramvalue","btnok","linkconfirm"});
        //单元格点击
        EntryGrid treeEntry = (EntryGrid)getView().getControl("entryentity");
        treeEntry.addCellClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化数据
        initializeData();

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if(("btnok").equals(key)){
            DataCheckServiceImpl deal = new DataCheckServiceImpl();

            // Each row contributes paramkey to paramvalue. If two rows share a paramkey, the later
            // row wins because HashMap.put overwrites: rows (org, A) and (org, B) give {org=B}.
            Map<String, Object> param = new HashMap<>(16);
            Map<String, Object> filterParam = new HashMap<>(16);
            DynamicObjectCollection checkEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            for (DynamicObject checkEntry : checkEntrys) {
                filterParam.put(checkEntry.getString("paramkey"),checkEntry.getString("paramvalue"));
            }
            param.put("imscInputParam",filterParam);
            // The scheme id is passed through unchanged from the opener's custom params; if the
            // key is missing, null goes into the map.
            Object id = this.getView().getFormShowParameter().getCustomParams().get("imscDataCheckSchemeId");
            param.put("imsc_do_check_scheme_id",id);
            // The service returns the id of the check result, which the parent receives as {"id":
            // resultId} when this dialog closes.
            long resultId = deal.dateCheckDeal(param);
            Map<String, Object> map = new HashMap<>(2);
            map.put("id", resultId);
            // 设置返回值
            this.getView().returnDataToParent(map);
            //关闭当前页面
            this.getView().close();
        }else if(("linkconfirm").equals(key)){
            this.openIscLinkPage();

        }

    }

    @Override
    public void cellClick(CellClickEvent evt) {

        String fieldKey = evt.getFieldKey();
        int row = evt.getRow();
        // A picker opens only for the paramvalue column of rows whose fieldtype is "E" and whose
        // parameasobj names a form; all other cells do nothing here.
        if("paramvalue".equals(fieldKey)){
            DynamicObjectCollection entryEntities = getView().getModel().getEntryEntity("entryentity");
            String type = (String) entryEntities.get(row).get("fieldtype");
            if("E".equals(type)){
                String formId = entryEntities.get(row).getString("parameasobj");
                if (StringUtils.isNotEmpty(formId)) {
                    try {
                        // The "parameasobj" argument matches the action id that closedCallBack
                        // checks, which routes the selection into objectCallBack.
                        FormUtil.openF7Page(this, formId, "bos_templatetreelistf7", "parameasobj", new ArrayList<>(), true);
                    } catch (Exception ex) {
                        logger.error(ex);
                        getView().showErrorNotification(ex.getMessage());
                    }
                    // The row index is cached so that objectCallBack, which runs after the picker
                    // closes, knows which row to fill. It is stored even when opening the picker
                    // threw an exception.
                    this.getView().getPageCache().put("row", String.valueOf(row));
                }
            }

        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {

    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String closeActionId = closedCallBackEvent.getActionId();
        // Two callbacks arrive here: picker selections tagged parameasobj, and the link modal
        // tagged dmw_easdblink, after which the status label is re-read from the database.
        if ("parameasobj".equals(closeActionId)) {
            objectCallBack(closedCallBackEvent);
        }else if("dmw_easdblink".equals(closeActionId)) {
            this.setLinkStatus();
        }


    }


    public void objectCallBack(final ClosedCallBackEvent event) {
        // Return data is taken as the picker's selected rows; a null or empty collection leaves
        // the cell unchanged.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        // 当前选中的listView行
        if (!CollectionUtils.isEmpty(rows)) {
            StringBuilder names=new StringBuilder();
            for (ListSelectedRow row : rows) {
                String name = row.getName();
                // A semicolon is appended after each name, so A and B give "A;B;", and that string
                // goes through strDeleteLast before it is written.
                names.append(name).append(';');
            }
            String nameResults = StringUtil.strDeleteLast(names.toString());
            // Depends on cellClick having cached the row. The key is overwritten on each picker
            // open, so it holds the row clicked most recently.
            int row = Integer.parseInt(this.getView().getPageCache().get("row"));
            this.getView().getModel().setValue("paramvalue", nameResults, row);
        }

    }

    public void initializeData() {
        this.setLinkStatus();
        String entryStr = (String)this.getView().getFormShowParameter().getCustomParams().get("verifyparamrangeentry");
        if(StringUtils.isNotEmpty(entryStr)){
            // The caller passes a JSON array of objects, and each object becomes one grid row with
            // key, name, standard, type and picker form id; paramvalue is left for the user to
            // fill. A key absent from an object sets null on that field.
            List<Map<String, String>>  paramEntryMap = (List<Map<String, String>>) JSON.parseObject(entryStr, List.class);
            DynamicObjectCollection repairEntryEntity = getModel().getEntryEntity("entryentity");
            for (Map<String, String> map : paramEntryMap) {
                DynamicObject row = repairEntryEntity.addNew();
                row.set("paramkey", map.get("paramkey"));
                row.set("paramname", map.get("paramname"));
                row.set("paramstandard", map.get("paramstandard"));
                row.set("fieldtype", map.get("fieldtype"));
                row.set("parameasobj", map.get("parameasobj"));

            }
        }

    }

    public void setLinkStatus(){
        // Looks up one isc_database_link record by its fixed number.
        QFilter qFilter =new QFilter("number", "=", "IMSC_EAS_MIGRATE");
        DynamicObject iscLink = QueryServiceHelperUtils.queryOne("isc_database_link", "id,number,state", qFilter.toArray());
        String status = ResManager.loadKDString("未知", "DmwDoCheckPlugin_2", "imsc-dmw-platform", new Object[0]);
        String color = "#999999";
        // State F gives 异常 in red and S gives 活跃 in green; any other state, or no record at all,
        // keeps 未知 in grey.
        if(iscLink != null){
            String statusNum = iscLink.getString("state");
            if("F".equals(statusNum)){
                status =ResManager.loadKDString("异常", "DmwDoCheckPlugin_0", "imsc-dmw-platform", new Object[0]);
                color = "#fb2323";
            }else if("S".equals(statusNum)){
                status = ResManager.loadKDString("活跃", "DmwDoCheckPlugin_1", "imsc-dmw-platform", new Object[0]);
                color="#7DC88C";
            }
        }
        this.getModel().setValue("linkstatus",status);
        // The colour is applied to the linkstatus container in a separate style call after the
        // value is set.
        StyleUtils.setContainerStyle(this.getView(), "linkstatus", "", "", color);

    }

    public void openIscLinkPage() {

        // The modal's close callback id dmw_easdblink is what makes closedCallBack refresh the
        // link status.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_easdblink");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "dmw_easdblink"));

        this.getView().showForm(parameter);
    }

}
