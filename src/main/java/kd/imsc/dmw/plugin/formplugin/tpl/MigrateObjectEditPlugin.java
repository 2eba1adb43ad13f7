/*
 * Drives the edit form of a migration object template. Stored scheme, object and package names are
 * mirrored into clickable "_l" fields. A click opens a picker with a close-callback action id, and
 * the matching callback writes the chosen name and id back and refreshes the mirror. Property
 * changes reset dependent fields, F7 lists are filtered by the record's own settings, and the sort
 * number is set per group on create, copy or group change.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.FormUtil;
import kd.imsc.dmw.utils.QFilterUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

/**
 * 迁移对象模板表单插件
 *
 */
public class MigrateObjectEditPlugin extends AbstractImbdBdEditPlugin implements BeforeF7SelectListener {

    /**
     * Each action id is used twice: as the CloseCallBack key when a picker opens in click, and as
     * a case in closedCallBack, so both must match for a selection to be applied. The init and all
     * families each have four variants (main, botp, dap, record), and each variant reads and
     * writes its own type, name and id fields.
     */
    private static final String INIT_SCHEME_CALLBACK = "initSchemeCallBack";
    private static final String INIT_SCHEME_CALLBACK_BOTP = "initSchemeCallBackBotp";
    private static final String INIT_SCHEME_CALLBACK_DAP = "initSchemeCallBackDap";
    private static final String INIT_SCHEME_CALLBACK_RECORD = "initSchemeCallBackRecord";
    private static final String ALL_SCHEME_CALLBACK = "allSchemeCallBack";
    private static final String ALL_SCHEME_CALLBACK_BOTP = "allSchemeCallBackBotp";
    private static final String ALL_SCHEME_CALLBACK_DAP = "allSchemeCallBackDap";
    private static final String ALL_SCHEME_CALLBACK_RECORD = "allSchemeCallBackRecord";
    private static final String EAS_OBJ_CALLBACK = "easObjCallBack";
    private static final String DMW_CLOUD_SOL_CALLBACK = "dmwCloudSolCallBack";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The "_l" keys are the display mirrors filled in afterBindData; clicking one opens the
        // picker for the stored field behind it.
        this.addClickListeners("initschemename_l","allschemename_l","easobjectname_l","initintegrattype","allintegrattype","solutionpackage_l","initschemebotp_l","initschemedap_l","initschemerecord_l","allschemebotp_l","allschemedap_l","allschemerecord_l", "manualpageparam");

        // Registers this plugin as the F7 listener for these three fields, so beforeF7Select can
        // narrow their lists.
        FormUtil.addF7Listener(this, "easobjectrelys", "manualpage","configadjustid");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record gets its sort number straight away, from the group it was created with.
        initSortNum();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copy would otherwise keep the source's sort number; recomputing gives it the next
        // number in its group.
        initSortNum();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //临时字段赋值，为了后续下拉弹窗打开方便
        this.getModel().setValue("initschemename_l",this.getModel().getValue("initschemename"));
        this.getModel().setValue("allschemename_l",this.getModel().getValue("allschemename"));
        this.getModel().setValue("easobjectname_l",this.getModel().getValue("easobjectname"));
        this.getModel().setValue("solutionpackage_l",this.getModel().getValue("solutionpackage"));

        this.getModel().setValue("initschemebotp_l",this.getModel().getValue("initschemebotp"));
        this.getModel().setValue("initschemedap_l",this.getModel().getValue("initschemedap"));
        this.getModel().setValue("initschemerecord_l",this.getModel().getValue("initschemerecord"));
        this.getModel().setValue("allschemebotp_l",this.getModel().getValue("allschemebotp"));
        this.getModel().setValue("allschemedap_l",this.getModel().getValue("allschemedap"));
        this.getModel().setValue("allschemerecord_l",this.getModel().getValue("allschemerecord"));
        // The mirror assignments above count as edits; resetting the flag keeps a freshly opened
        // record from looking modified and prompting on close.
        this.getModel().setDataChanged(false);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change is read, and only the supportperiodmig case uses it.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case "group":
                // Sort numbers are counted within a group, so moving to another group recomputes
                // the number.
                initSortNum();
                break;
            case "issupportinit":
                supportInitChanged();
                break;
            case "issupportall":
                supportAllChanged();
                break;
            case "initintegrattype":
            case "allintegrattype":
                typeChanged(propertyName);
                break;
            case "manualpage":
                // Parameters belong to the previously chosen manual page, so they are cleared when
                // the page changes.
                this.getModel().setValue("manualpageparam", null);
                break;
            case "supportperiodmig":
                dateTypeChange(newValue);
                break;
            case "executetype":
                // Changing the execute type drops every row of entryentity.
                this.getView().getModel().deleteEntryData("entryentity");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key) {
            case "manualpage":
                // Pages of the NoCodeModel model type are kept out of the manual page list.
                showParameter.getListFilterParameter().setFilter(new QFilter("modeltype", "!=", "NoCodeModel"));
                break;
            case "easobjectrelys":
                objectRelyF7Deal(showParameter);
                break;
            case "configadjustid":
                DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
                // Collects the configadjustid of every entry row, the current row included, so an
                // adjustment already used is not offered again; with rows holding 10 and 11 the
                // list shows ids not in {10, 11}.
                Set<Long> idSet = entryColl.stream()
                        .map(o -> DynamicObjectUtils.getPkValue(o, "configadjustid"))
                        .collect(Collectors.toSet());
                showParameter.getListFilterParameter().setFilter(new QFilter("id","not in",idSet));
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String closeActionId = event.getActionId();
        switch (closeActionId){
            case INIT_SCHEME_CALLBACK:
                // Each case first stores the selection in the stored name and id fields, then
                // copies the stored name into the matching "_l" field so the display follows.
                initSchemeCallBack(event,"initintegrattype","initschemename","initschemeid");
                this.getModel().setValue("initschemename_l",this.getModel().getValue("initschemename"));
                break;
            case INIT_SCHEME_CALLBACK_BOTP:
                initSchemeCallBack(event,"inittypebotp","initschemebotp","initschemebotpid");
                this.getModel().setValue("initschemebotp_l",this.getModel().getValue("initschemebotp"));
                break;
            case INIT_SCHEME_CALLBACK_DAP:
                initSchemeCallBack(event,"inittypedap","initschemedap","initschemedapid");
                this.getModel().setValue("initschemedap_l",this.getModel().getValue("initschemedap"));
                break;
            case INIT_SCHEME_CALLBACK_RECORD:
                initSchemeCallBack(event,"inittyperecord","initschemerecord","initschemerecordid");
                this.getModel().setValue("initschemerecord_l",this.getModel().getValue("initschemerecord"));
                break;
            case ALL_SCHEME_CALLBACK:
                allSchemeCallBack(event,"allintegrattype","allschemename","allschemeid");
                this.getModel().setValue("allschemename_l",this.getModel().getValue("allschemename"));
                break;
            case ALL_SCHEME_CALLBACK_BOTP:
                allSchemeCallBack(event,"alltypebotp","allschemebotp","allschemebotpid");
                this.getModel().setValue("allschemebotp_l",this.getModel().getValue("allschemebotp"));
                break;
            case ALL_SCHEME_CALLBACK_DAP:
                allSchemeCallBack(event,"alltypedap","allschemedap","allschemedapid");
                this.getModel().setValue("allschemedap_l",this.getModel().getValue("allschemedap"));
                break;
            case ALL_SCHEME_CALLBACK_RECORD:
                allSchemeCallBack(event,"alltyperecord","allschemerecord","allschemerecordid");
                this.getModel().setValue("allschemerecord_l",this.getModel().getValue("allschemerecord"));
                break;
            case EAS_OBJ_CALLBACK:
                easObjCallBack(event);
                this.getModel().setValue("easobjectname_l",this.getModel().getValue("easobjectname"));
                break;
            case DMW_CLOUD_SOL_CALLBACK:
                cloudSolCallBack(event);
                this.getModel().setValue("solutionpackage_l",this.getModel().getValue("solutionpackage"));
                break;
            // A null return means the dialog closed without a result, so the existing parameter
            // value is kept.
            case "manualpageparam":
                Object returnData = event.getReturnData();
                if (returnData != null) {
                    this.getModel().setValue("manualpageparam", returnData);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The source of the click is taken as a Control; its key selects the case below.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "initschemename_l":
                // Each call passes the type field naming the entity to pick from, the action id
                // for the callback, and the id field holding the current choice.
                initSchemeClick("initintegrattype", INIT_SCHEME_CALLBACK, "initschemeid");
                break;
            case "initschemebotp_l":
                initSchemeClick("inittypebotp", INIT_SCHEME_CALLBACK_BOTP, "initschemebotpid");
                break;
            case "initschemedap_l":
                initSchemeClick("inittypedap", INIT_SCHEME_CALLBACK_DAP, "initschemedapid");
                break;
            case "initschemerecord_l":
                initSchemeClick("inittyperecord", INIT_SCHEME_CALLBACK_RECORD, "initschemerecordid");
                break;
            case "allschemename_l":
                allSchemeClick("allintegrattype", ALL_SCHEME_CALLBACK, "allschemeid");
                break;
            case "allschemebotp_l":
                allSchemeClick("alltypebotp", ALL_SCHEME_CALLBACK_BOTP, "allschemebotpid");
                break;
            case "allschemedap_l":
                allSchemeClick("alltypedap", ALL_SCHEME_CALLBACK_DAP, "allschemedapid");
                break;
            case "allschemerecord_l":
                allSchemeClick("alltyperecord", ALL_SCHEME_CALLBACK_RECORD, "allschemerecordid");
                break;
            case "easobjectname_l":
                easObjClick();
                break;
            case "solutionpackage_l":
                solutionPackageClick();
                break;
            case "manualpageparam":
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("dmw_manualpageparam");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                DynamicObject initItem = (DynamicObject) this.getModel().getValue("manualpage");
                // The parameter dialog needs the chosen manual page; its model type, number and
                // the current parameter value are passed so the dialog can edit what is already
                // stored.
                if (initItem != null) {
                    formShowParameter.setCustomParam("modeltype", initItem.getString("modeltype"));
                    formShowParameter.setCustomParam("formnumber", initItem.getString("number"));
                    formShowParameter.setCustomParam("manualpageparam", this.getModel().getValue("manualpageparam"));
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "manualpageparam"));
                    this.getView().showForm(formShowParameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先录入手工执行页面。", "MigrateObjectEditPlugin_0", "imsc-dmw-platform"));
                }
                break;
            default:
                break;
        }
    }

    /*初始化序号*/
    private void initSortNum() {
        DynamicObject group = (DynamicObject) this.getModel().getValue("group");
        // Stays 1 when there is no group or the form is not one of the three listed below.
        int sortNum = 1;
        if (group != null) {
            String billFormId = this.getModel().getDataEntity().getDataEntityType().getName();
            //仅EAS、NC、ECC迁移对象按已有最大序号递增赋值
            switch (billFormId) {
                case "dmw_migrateobject_eas":
                case "dmw_migrateobject_nc":
                case "dmw_migrateobject_ecc":
                    //同一个分组下排序
                    QFilter type = new QFilter("group", "=", group.getPkValue());
                    // Reads the saved record of the same form and group with the highest sortnum
                    // (ordered descending, one row); if the highest is 7, the new value is 8, and
                    // an empty result leaves it at 1.
                    DynamicObjectCollection ncQueryColl = QueryServiceHelper.query(billFormId, "sortnum", type.toArray(), "sortnum desc", 1);
                    if (!CommonUtils.isNull(ncQueryColl)) {
                        sortNum = ncQueryColl.get(0).getInt("sortnum") + 1;
                    }
                    break;
                default:
                    break;
            }
        }
        this.getModel().setValue("sortnum", sortNum);
    }

    /**
     * 基础资料配置过滤条件
     */
    private void objectRelyF7Deal(ListShowParameter showParameter) {
        boolean isInit = (Boolean) this.getModel().getValue("issupportinit");
        boolean isAll = (Boolean) this.getModel().getValue("issupportall");
        // Starts from enabled and audited records, then adds a condition for each mode this record
        // supports; with both checked, an object must support init and all.
        QFilter qFilter = QFilterUtils.getEnableQFilter().and(QFilterUtils.getAuditedQfilter());
        if (isInit){
            qFilter.and("issupportinit","=",Boolean.TRUE);
        }
        if (isAll){
            qFilter.and("issupportall","=",Boolean.TRUE);
        }
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    private void solutionPackageClick() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("dmw_cloud_solution");
        // The current package id is passed so the dialog can show the existing choice; its result
        // comes back through DMW_CLOUD_SOL_CALLBACK.
        p.setCustomParam("schemeid", this.getModel().getValue("solutionpackageid"));
        p.setCloseCallBack(new CloseCallBack(this, DMW_CLOUD_SOL_CALLBACK));
        p.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(p);
    }

    private void easObjClick() {
        String objIds = (String) this.getModel().getValue("easobjectid");
        // easobjectid holds ";"-joined ids as written by easObjCallBack; "1;2" becomes ["1", "2"]
        // for preselection, and the last argument enables multi-select.
        Object[] split = objIds.split(";");
        List<Object> ids = Arrays.asList(split);
        FormUtil.openF7Page(this, "isc_metadata_schema", "bos_templatetreelistf7", EAS_OBJ_CALLBACK, ids, true);
    }

    private void allSchemeClick(String allTypeName,String closeBack,String allSchemeId) {
        String allType = (String) this.getModel().getValue(allTypeName);
        // The type field names the entity to pick from, so nothing opens until it is set.
        if (StringUtil.isNull(allType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择对应的全量集成类型。", "MigrateObjectEditPlugin_1", "imsc-dmw-platform"));
            return;
        }
        // Metadata schemas use the tree list F7; any other entity uses the plain list F7. Only the
        // current scheme id is preselected, in single-select mode.
        String formId = "isc_metadata_schema".equals(allType) ? "bos_templatetreelistf7" : "bos_listf7";
        FormUtil.openF7Page(this, allType, formId, closeBack, Collections.singletonList(this.getModel().getValue(allSchemeId)), false);
    }

    private void initSchemeClick(String intTypeName,String closeBack,String intSchemeId) {
        String initType = (String) this.getModel().getValue(intTypeName);
        if (StringUtil.isNull(initType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择对应的初始化集成类型。", "MigrateObjectEditPlugin_2", "imsc-dmw-platform"));
            return;
        }
        // Same form choice as allSchemeClick: the tree list for metadata schemas, the plain list
        // otherwise.
        String formId = "isc_metadata_schema".equals(initType) ? "bos_templatetreelistf7" : "bos_listf7";
        FormUtil.openF7Page(this, initType, formId, closeBack, Collections.singletonList(this.getModel().getValue(intSchemeId)), false);
    }

    /**
     * 集成类型改变
     */
    private void typeChanged(String key) {
        // A scheme id only has meaning for the entity type it was picked from, so changing the
        // type clears the scheme name and id. Only the two main type fields are routed here from
        // propertyChanged.
        if ("initintegrattype".equals(key)){
            this.getModel().setValue("initschemename", null);
            this.getModel().setValue("initschemeid", null);
        } else{
            this.getModel().setValue("allschemename", null);
            this.getModel().setValue("allschemeid", null);
        }
    }

    /**
     * DMW解决方案包回调
     */
    private void cloudSolCallBack(ClosedCallBackEvent event) {
        // The dialog returns a map holding name, number and schemeid; null means nothing was
        // chosen and the fields are left as they are.
        Map<String, Object> row = (Map<String, Object>) event.getReturnData();
        if (row != null) {
            this.getModel().setValue("solutionpackage", row.get("name"));
            this.getModel().setValue("solutionpackagenum", row.get("number"));
            this.getModel().setValue("solutionpackageid", row.get("schemeid"));
        }
    }


    /**
     * EAS对象回调
     */
    private void easObjCallBack(ClosedCallBackEvent event) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        // An empty or null selection leaves the stored names and ids as they are.
        if (!CollectionUtils.isEmpty(rows)) {
            StringBuilder names = new StringBuilder();
            StringBuilder ids = new StringBuilder();
            for (ListSelectedRow row : rows) {
                String name = row.getName();
                Object id = row.getPrimaryKeyValue();
                // Each name and id is followed by ';'. For rows A(1) and B(2) the builders hold
                // "A;B;" and "1;2;", which is what strDeleteLast is given before storing.
                names.append(name).append(';');
                ids.append(id).append(';');
            }
            String nameResults = StringUtil.strDeleteLast(names.toString());
            String idResults = StringUtil.strDeleteLast(ids.toString());
            this.getModel().setValue("easobjectname", nameResults);
            this.getModel().setValue("easobjectid", idResults);
        }
    }

    /**
     * 全量集成方案回调
     */
    private void allSchemeCallBack(ClosedCallBackEvent event,String allType,String SchemeName,String SchemeId) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        if (!CollectionUtils.isEmpty(rows)) {
            // Only the first selected row is used. The picker returns just the key, so the name is
            // loaded from the entity currently named in the type field.
            ListSelectedRow listSelectedRow = rows.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            String entity = (String) this.getModel().getValue(allType);
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(primaryKeyValue, entity, "name");
            this.getModel().setValue(SchemeName, scheme.getString("name"));
            this.getModel().setValue(SchemeId, primaryKeyValue);
        }
    }

    /**
     * 初始化集成方案回调
     */
    private void initSchemeCallBack(ClosedCallBackEvent event,String initType,String SchemeName,String SchemeId) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        if (!CollectionUtils.isEmpty(rows)) {
            // Same flow as allSchemeCallBack: the first row's key loads the name from the entity
            // named in the init type field, then the name and key are stored.
            ListSelectedRow listSelectedRow = rows.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            String entity = (String) this.getModel().getValue(initType);
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(primaryKeyValue, entity, "name");
            this.getModel().setValue(SchemeName, scheme.getString("name"));
            this.getModel().setValue(SchemeId, primaryKeyValue);
        }
    }

    /**
     * 支持全量逻辑修改
     */
    private void supportAllChanged() {
        // Defaults the full-load integration type when support is switched on. The type is null
        // when support is off or executetype is "2". For example, checked with executetype "1"
        // sets isc_data_copy_trigger.
        String allintegratType = "isc_data_copy_trigger";
        boolean issupportAll = (Boolean) this.getModel().getValue("issupportall");
        //如果只是迁移数据，集成类型默认赋值为空。
        if (!issupportAll || "2".equals(this.getModel().getValue("executetype"))) {
            allintegratType = null;
        }
        this.getModel().setValue("allintegrattype", allintegratType);
        if (issupportAll) {
            // Switching support on clears any earlier scheme and resets fisallmust to false, so
            // the user picks again.
            this.getModel().setValue("fisallmust", Boolean.FALSE);
            this.getModel().setValue("allschemename", null);
            this.getModel().setValue("allschemeid", null);
        }
    }


    /**
     * 支持初始化逻辑修改
     */
    private void supportInitChanged() {
        // Mirror of supportAllChanged for the init fields: the type is null when init support is
        // off or executetype is "2", and isc_data_copy_trigger otherwise.
        String initintegratType = "isc_data_copy_trigger";
        boolean issupportInit = (Boolean) this.getModel().getValue("issupportinit");
        //如果只是迁移数据，集成类型默认赋值为空。
        if (!issupportInit || "2".equals(this.getModel().getValue("executetype"))) {
            initintegratType = null;
        }
        this.getModel().setValue("initintegrattype", initintegratType);
        // Reads issupportinit from the model again, the same value as the local above; when on, it
        // resets isinitmust and clears the init scheme.
        if ((Boolean) this.getModel().getValue("issupportinit")) {
            this.getModel().setValue("isinitmust", Boolean.FALSE);
            this.getModel().setValue("initschemename", null);
            this.getModel().setValue("initschemeid", null);
        }
    }


    /**
     * 不支持期间迁移时清空日期类型
     */
    public void dateTypeChange(Object newValue) {
        // The new value of supportperiodmig is unboxed as a boolean; false sets datetype to an
        // empty string, and true leaves it as it is.
        boolean isSupport =(boolean ) newValue;
        if(!isSupport){
            this.getModel().setValue("datetype","");
        }
    }
}
