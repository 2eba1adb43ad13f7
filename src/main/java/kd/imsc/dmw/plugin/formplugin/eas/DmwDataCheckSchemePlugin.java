/*
 * Edit form plugin for a data check scheme: the user picks a check object and a check basis (an
 * isc_data_copy_trigger record), and grid cells are then filled from that trigger's mappings and
 * parameters. buildIscValueMap reads the trigger's isc_data_copy record and stores parameter,
 * source, target and candidate-key maps as JSON in the page cache, and setCandidateKeyByIsc,
 * openDataSelectPage and setParamEntry read them back from there. Grid cells open a modal
 * dmw_field_selection page, and setFieldValue writes its return into the clicked row. The docheck
 * operation is checked in beforeDoOperation, then opens dmw_docheck, whose return opens the
 * dmw_checkresult bill in a new tab.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.imsc.dmw.utils.BusinessDataServiceHelperUtils;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.QFilterUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.dmw.utils.StringUtils;
import kd.imsc.imbd.common.utils.FormUtil;
import kd.imsc.imbd.formplugin.AbstractImbdDymicPlugin;

/**
 * Description: 核对方案
 */
public class DmwDataCheckSchemePlugin extends AbstractImbdDymicPlugin implements BeforeF7SelectListener, CellClickListener {

    /**
     * Allowed values of allintegrattype and initintegrattype in the check-object F7 filter. A
     * check object is offered only when both fields hold one of these three strings.
     */
    private static final String[] filterArray = new String[]{"isc_data_copy_trigger", "", " "};


    public DmwDataCheckSchemePlugin() {
        super();
    }

    /**
     * Wires the F7 hooks for checkobject and parameasobj into beforeF7Select, and click and
     * cell-click events into click and cellClick. Without these registrations those handlers get
     * no events from these controls.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // F7监听
        FormUtil.addF7Listener(this, new String[]{"checkobject", "parameasobj"});
        // 点击事件监听
        addClickListeners(new String[]{"parameasfield", "checkbasis"});
        // 单元格监听
        EntryGrid treeEntry = this.getView().getControl("verifyparamrangeentry");
        // Both entry grids report cell clicks to the same cellClick, which dispatches by field key
        // rather than by grid.
        treeEntry.addCellClickListener(this);
        EntryGrid treeEntry1 = this.getView().getControl("verifyelemententry");
        treeEntry1.addCellClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    /**
     * For an existing scheme (any status but ADDNEW), this restores the check basis display text
     * and rebuilds the cached ISC maps and candidate-key options. Those maps live only in the page
     * cache and not in the saved record.
     */
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        final OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW != status) {
            // checkbasis is shown as the stored checkbasisname, so the display text matches the
            // saved id.
            this.getModel().setValue("checkbasis",this.getModel().getValue("checkbasisname"));
            // 解析ISC表的映射关系
            buildIscValueMap(getModel().getValue("checkbasisid"));
            // 设置候选主键
            setCandidateKeyByIsc();
            // The setValue calls above mark the model as changed. Resetting the flag keeps a plain
            // open of a saved scheme from counting as an edit.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Guards docheck: the scheme must be saved, and its stored enable and status must be "1" and
     * "C", which the error text describes as enabled and audited. Otherwise the operation is
     * cancelled with an error.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        final FormOperate op = (FormOperate) args.getSource();
        final String opKey = op.getOperateKey();
        // 执行核对
        if ("docheck".equals(opKey)) {
            // An unsaved scheme has a null or zero primary key, so it fails here before any query
            // runs.
            final Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
            if (pkValue == null || pkValue == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("单据状态为可用且已审核才支持”执行核对“。", "DmwDataCheckSchemePlugin_1", "imsc-dmw-platform", new Object[0]));
                args.setCancel(true);
            } else {
                final QFilter qFilter = new QFilter("id", "=", pkValue);
                // The database copy is read rather than the form values, so unsaved edits to
                // enable or status do not count.
                final DynamicObject dataCheck = QueryServiceHelperUtils.queryOne("dmw_datacheck_scheme", "id,enable,status", qFilter.toArray());
                if (!"1".equals(dataCheck.getString("enable")) || !"C".equals(dataCheck.getString("status"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("单据状态为可用且已审核才支持”执行核对“。", "DmwDataCheckSchemePlugin_1", "imsc-dmw-platform", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Runs only for the docheck key and opens the modal dmw_docheck page built in
     * openDataCheckPage.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        final String key = e.getOperateKey();
        if ("docheck".equals(key)) {
            // 打开数据核对页面
            this.openDataCheckPage();
        }
    }

    /**
     * Only checkbasis is handled here. parameasfield is also registered for clicks but has no
     * branch; its grid cell is served by cellClick.
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final String key = ((Control) evt.getSource()).getKey();
        if ("checkbasis".equals(key)) {
            // 打开核对依据F7
            this.checkBasisF7();
        }
    }

    /**
     * Sets the F7 list filter per field. checkobject keeps the all-data filter and adds both
     * integration-type limits, parameasobj replaces it with a modeltype filter, and any other
     * field gets the all-data filter alone.
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        final String name = evt.getProperty().getName();
        final ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        QFilter f7Filter = QFilterUtils.getAllDataQFilter();
        if ("checkobject".equals(name)) {  // 核对对象
            // Both conditions are ANDed, so an object whose all or initial integration type falls
            // outside filterArray is hidden.
            f7Filter.and("allintegrattype","in",filterArray);
            f7Filter.and("initintegrattype","in",filterArray);

        } else if ("parameasobj".equals(name)) {  // 对象：单据名称
            // 单据类型的过滤
            f7Filter = new QFilter("modeltype","=","BaseFormModel");
        }
        // For parameasobj this filter is only modeltype = BaseFormModel, because the assignment
        // above discards the all-data filter.
        formShowParameter.getListFilterParameter().setFilter(f7Filter);
    }


    /**
     * Reacts to the first entry of the change set only. row is that entry's row index, used by the
     * paramkey case.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String name = e.getProperty().getName();
        final Object newValue = e.getChangeSet()[0].getNewValue();
        final int row = e.getChangeSet()[0].getRowIndex();
        switch (name) {
            case "checkobject": {
                // 核对对象修改，删除核对依据
                this.checkObjectChange(newValue);
                break;
            }
            case "checkbasis": {   //核对依据
                // 构建ISC数据复制触发器信息映射
                if (CommonUtils.isNull(newValue)) {
                    // Only a cleared checkbasis is handled here. Passing 0L empties the cached
                    // maps, zeroes checkbasisid, blanks checkbasisname and clears the
                    // candidate-key options; a chosen basis is handled through checkbasisid
                    // instead.
                    buildIscValueMap(0L);
                    setCandidateKeyByIsc();
                }
                break;
            }
            // checkbasisid is set by objectCallBack, checkObjectChange and buildIscValueMap
            // itself. Each new id rebuilds the cached maps and the candidate-key options.
            case "checkbasisid": {
                // 构建ISC数据复制触发器信息映射
                buildIscValueMap(newValue);
                // 设置候选主键
                setCandidateKeyByIsc();
                break;
            }
            // Fills paramstandard and fieldtype for the changed row from the cached parameter map.
            case "paramkey": {
                // 设置核对参数的参数描述
                setParamEntry(row);
                break;
            }
            default:
                break;

        }
    }


    /**
     * Opens the field picker for the clicked cell. Each case passes the page-cache key of the map
     * to choose from, the row and the field key; the picker returns these so closedCallBack can
     * write the right cell. Other fields are ignored.
     */
    @Override
    public void cellClick(final CellClickEvent evt) {
        final String fieldKey = evt.getFieldKey();
        final int row = evt.getRow();
        switch (fieldKey) {
            // The EAS field column picks from sourceMap, the same list the source field column
            // uses.
            case "parameasfield": {  // EAS对象字段
                this.openDataSelectPage("sourceMap", row, "parameasfield", ResManager.loadKDString("EAS字段选择", "DmwDataCheckSchemePlugin_5", "imsc-dmw-platform", new Object[0]));
                break;
            }
            case "sourceobjfield": {
                this.openDataSelectPage("sourceMap", row, "sourceobjfield", ResManager.loadKDString("源对象选择", "DmwDataCheckSchemePlugin_3", "imsc-dmw-platform", new Object[0]));
                break;
            }
            case "targetobjfield": {
                this.openDataSelectPage("targetMap", row, "targetobjfield", ResManager.loadKDString("目标对象选择", "DmwDataCheckSchemePlugin_2", "imsc-dmw-platform", new Object[0]));
                break;
            }
            case "paramkey": {
                this.openDataSelectPage("paramMap", row, "paramkey", ResManager.loadKDString("参数选择", "DmwDataCheckSchemePlugin_4", "imsc-dmw-platform", new Object[0]));
                break;
            }
        }
    }

    @Override
    public void cellDoubleClick(final CellClickEvent evt) {

    }

    /**
     * Dispatches returns by action id: field picks go to setFieldValue, the check-basis F7 goes to
     * objectCallBack, and the dmw_docheck page goes to openCheckResult. A null return from the
     * picker changes nothing.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String eventActionId = closedCallBackEvent.getActionId();
        if ("dmw_field_selection".equals(eventActionId)) {
            final Object retData = closedCallBackEvent.getReturnData();
            if (retData != null) {
                // For every type, the picker returns the chosen key under parameasfield and its
                // label under paramfieldname. type and row echo the custom parameters set in
                // openDataSelectPage.
                final Map<String, Object> map = (Map<String, Object>) retData;
                final String paramField = (String) map.get("parameasfield");
                final String paramFieldMame = (String) map.get("paramfieldname");
                final String type = (String) map.get("type");
                final int row = (int) map.get("row");
                this.setFieldValue(type, paramFieldMame, paramField, row);
            }
        } else if ("checkbasis".equals(eventActionId)) {
            this.objectCallBack(closedCallBackEvent);
        } else if ("dmw_checkresult".equals(eventActionId)) {
            this.openCheckResult(closedCallBackEvent);
        }
    }

    /**
     * 构建ISC数据复制触发器信息映射，将参数key、参数值、源key、源值、目标key、目标值拼接后存于视图缓存中
     *
     * @param newValue 核对依据Id
     */
    public void buildIscValueMap(final Object newValue) {
        // 目标候选值MAP
        final Map<String, String> targetCandidateMap = new HashMap<>(16);
        // 目标值MAP
        final Map<String, String> targetMap = new HashMap<>(16);
        // 源值MAP
        final Map<String, String> sourceMap = new HashMap<>(16);
        // 参数MAP
        final Map<String, String> paramMap = new HashMap<>(16);
        // 参数信息MAP
        final Map<String, Map<String, String>> paramMapMap = new HashMap<>(16);
        // 核对依据Id
        long checkBasisId = 0L;
        // 核对依据名称
        String checkBasisName = "";

        // Only a Long id is looked up. null or any other type leaves every map empty, so the cache
        // and model are reset to an empty state, with checkbasisid 0 and checkbasisname empty.
        if (newValue instanceof Long) {
            final long triggerId = (long) newValue;

            final QFilter qFilter = new QFilter("id", "=", triggerId);
            // 获取映射、参数、源、目标
            final DynamicObject trigger = QueryServiceHelperUtils.queryOne("isc_data_copy_trigger", "id,number,name,data_copy,data_copy.id", qFilter.toArray());
            // When no trigger has this id, the maps stay empty and the id and name fall back to 0
            // and the empty string below.
            if (trigger != null) {
                checkBasisId = trigger.getLong("id");
                checkBasisName = trigger.getString("name");

                // The trigger's data_copy reference leads to the isc_data_copy record, whose
                // mapping_entries and param_entries supply all the maps.
                final DynamicObject iscDataCopy = BusinessDataServiceHelperUtils.loadSingle(trigger.getLong("data_copy.id"), "isc_data_copy");
                if (iscDataCopy != null) {
                    final DynamicObjectCollection mapEntries = iscDataCopy.getDynamicObjectCollection("mapping_entries");
                    final DynamicObjectCollection paramEntries = iscDataCopy.getDynamicObjectCollection("param_entries");

                    // Each mapping row can add a target entry and a source entry independently; a
                    // side is skipped when its column or description is empty. Keys are column
                    // names, so a repeated column keeps the last row's description.
                    if (mapEntries != null) {
                        for (final DynamicObject entry : mapEntries) {
                            // 目标名称
                            final String tarValueTemp = entry.getString("tar_desc");
                            // 目标字段
                            final String tarKey = entry.getString("mapping_tar_column");
                            // 非空判断
                            if (StringUtils.isNotEmpty(tarKey) && StringUtils.isNotEmpty(tarValueTemp)) {
                                // 取前半部分内容
                                final String tarValue = StringUtils.getFirstSplitPart(tarValueTemp, "-");
                                targetMap.put(tarKey, tarValue);
                                // 是否候选主键
                                final boolean isCandidate = entry.getBoolean("candidate_key");
                                if (isCandidate) {
                                    // targetCandidateMap is a subset of targetMap holding only
                                    // target columns flagged candidate_key; these later become the
                                    // candidatekey options.
                                    targetCandidateMap.put(tarKey, tarValue);
                                }
                            }
                            // 源名称
                            final String srcValueTemp = entry.getString("src_desc");
                            // 源字段
                            final String srcKey = entry.getString("mapping_src_column");
                            // 非空判断
                            if (StringUtils.isNotEmpty(srcValueTemp) && StringUtils.isNotEmpty(srcKey)) {
                                // 取前半部分内容
                                final String srcValue = StringUtils.getFirstSplitPart(srcValueTemp, "-");
                                sourceMap.put(srcKey, srcValue);
                            }
                        }
                    }
                    // Parameter rows are not filtered for empty values. Each params_name maps to
                    // its label in paramMap, and to its label, data type and remark in
                    // paramMapMap; a later duplicate name replaces the earlier one.
                    if (paramEntries != null) {
                        for (final DynamicObject param : paramEntries) {
                            // 参数key值
                            final String key = param.getString("params_name");
                            // 参数名称
                            final String value = param.getString("params_label");
                            // 字段值类型
                            final String type = param.getString("params_data_type");
                            // 参数标准
                            final String standard = param.getString("params_remark");
                            paramMap.put(key, value);
                            final Map<String, String> tempMap = new HashMap<>(4);
                            tempMap.put("paramname", value);
                            tempMap.put("fieldtype", type);
                            tempMap.put("paramstandard", standard);
                            paramMapMap.put(key, tempMap);
                        }
                    }
                }
            }
        }
        // 将参数、源、目标的JSON信息放入页面缓存
        this.getView().getPageCache().put("paramMap", JSON.toJSONString(paramMap));
        // All five cache keys are written even when nothing was found, so no map from a previous
        // basis outlives a change. paramMapMap feeds setParamEntry, and targetCandidateMap feeds
        // setCandidateKeyByIsc.
        this.getView().getPageCache().put("paramMapMap", JSON.toJSONString(paramMapMap));
        this.getView().getPageCache().put("sourceMap", JSON.toJSONString(sourceMap));
        this.getView().getPageCache().put("targetMap", JSON.toJSONString(targetMap));
        this.getView().getPageCache().put("targetCandidateMap", JSON.toJSONString(targetCandidateMap));
        // 将checkBasisId的ID和名称放入model中
        this.getModel().setValue("checkbasisid", checkBasisId);
        // checkbasisid and checkbasisname are written back from the query result, so a missing
        // trigger resets both.
        this.getModel().setValue("checkbasisname", checkBasisName);
    }

    /**
     * 设置候选主键
     */
    public void setCandidateKeyByIsc() {
        //候选主键数据
        final String candidateMapStr = this.getView().getPageCache().get("targetCandidateMap");
        // 候选主键选择框
        final ComboEdit candidateKey = this.getView().getControl("candidatekey");
        // The option list is rebuilt from scratch, so options from a former basis disappear. With
        // no cached map, the combo is left with no options.
        final List<ComboItem> opItems = new ArrayList<>(8);
        // 若存在候选主键
        if (StringUtils.isNotEmpty(candidateMapStr)) {
            // The cached JSON is parsed as a raw Map. Each target column becomes an option value
            // with its description as caption; for example, an entry fnumber → Number gives an
            // option valued fnumber and captioned Number.
            final Map<String, String> candidateMap = JSON.parseObject(candidateMapStr, Map.class);
            for (final Map.Entry<String, String> entry : candidateMap.entrySet()) {
                opItems.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
            }
        }
        candidateKey.setComboItems(opItems);
    }

    /**
     * 打开数据选择页面
     *
     * @param map     JSON信息在页面中的KEY
     * @param row     行号
     * @param type    类型：源、目标
     * @param caption 标题
     */
    public void openDataSelectPage(final String map, final int row, final String type, final String caption) {
        // A saved scheme whose stored status is C or B ignores the click and opens no picker.
        // Unsaved schemes skip this check.
        final Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        if (pkValue != null && pkValue != 0) {
            final QFilter qFilter = new QFilter("id", "=", pkValue);
            final DynamicObject dataCheck = QueryServiceHelperUtils.queryOne("dmw_datacheck_scheme", "id,status", qFilter.toArray());
            final String status = dataCheck.getString("status");
            if ("C".equals(status) || "B".equals(status)) {
                return;
            }
        }
        // When the clicked cell is empty, both its value and its description column are cleared
        // first, through setFieldValue with nulls.
        final Object value = this.getModel().getValue(type, row);
        if (CommonUtils.isNull(value)) {
            this.setFieldValue(type, null, null, row);
        }
        // 解析ISC表的映射关系
        this.buildIscValueMap(this.getModel().getValue("checkbasisid"));
        // The maps are rebuilt from the current checkbasisid just before use, so the picker sees
        // the trigger's current mappings even if the cache was not filled yet.
        final String mapStr = this.getView().getPageCache().get(map);
        if (StringUtils.isNotEmpty(mapStr)) {
            final FormShowParameter parameter = new FormShowParameter();
            parameter.setCaption(caption);
            parameter.setFormId("dmw_field_selection");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // valueMap is the JSON of the chosen map. row and type come back in the return data so
            // closedCallBack can route the pick to this cell.
            parameter.setCustomParam("valueMap", mapStr);
            parameter.setCustomParam("row", row);
            parameter.setCustomParam("type", type);
            // The action id dmw_field_selection routes the picker's return to setFieldValue
            // through closedCallBack.
            parameter.setCloseCallBack(new CloseCallBack(this, "dmw_field_selection"));
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择”对象核对依据“。", "DmwDataCheckSchemePlugin_0", "imsc-dmw-platform", new Object[0]));
        }
    }

    /**
     * 打开数据核对中间页
     */
    public void openDataCheckPage() {
        final FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("dmw_docheck");
        // Each verifyparamrangeentry row is flattened into a string map of its key, name,
        // standard, field type and parameasobj id. The resulting list goes to dmw_docheck as JSON.
        final DynamicObjectCollection paramEntries = (DynamicObjectCollection) this.getModel().getEntryEntity("verifyparamrangeentry");
        if (!CommonUtils.isNull(paramEntries)) {
            final List<Map<String, String>> paramEntryMap = new ArrayList<>(paramEntries.size());
            for (final DynamicObject param : paramEntries) {
                final Map<String, String> tempMap = new HashMap<>(8);
                tempMap.put("paramkey", param.getString("paramkey"));
                tempMap.put("paramname", param.getString("paramname"));
                tempMap.put("paramstandard", param.getString("paramstandard"));
                tempMap.put("fieldtype", param.getString("fieldtype"));
                final DynamicObject paramObj = param.getDynamicObject("parameasobj");
                String formId = "";
                // An empty parameasobj is sent as an empty string rather than being left out.
                if (paramObj != null) {
                    formId = paramObj.getString("id");
                }
                tempMap.put("parameasobj", formId);
                paramEntryMap.add(tempMap);
            }
            parameter.setCustomParam("verifyparamrangeentry", JSON.toJSONString(paramEntryMap));
        }
        // Closing dmw_docheck leads to openCheckResult through the dmw_checkresult action id.
        parameter.setCloseCallBack(new CloseCallBack(this, "dmw_checkresult"));
        // The scheme's primary key tells dmw_docheck which scheme to run.
        parameter.setCustomParam("imscDataCheckSchemeId", this.getModel().getDataEntity().getPkValue());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * 核对依据F7页面
     */
    public void checkBasisF7() {
        final DynamicObject checkData = (DynamicObject) this.getModel().getValue("checkobject");
        // Without a check object, or when the object has neither scheme id, the F7 lists every
        // trigger the all-data filter allows.
        QFilter f7filter = QFilterUtils.getAllDataQFilter();
        // The current checkbasisid is passed as the preselected row.
        final List<Object> idSelect = new ArrayList<>(2);
        idSelect.add(this.getModel().getValue("checkbasisid"));
        // 只关联当前核对对象的核对方案
        if (checkData != null) {
            final QFilter qFilter = new QFilter("id", "=", checkData.getLong("id"));
            final DynamicObject migObjects = QueryServiceHelperUtils.queryOne("dmw_migrateobject_eas", "id,number,name,initschemeid,allschemeid", qFilter.toArray());
            final long iniSchemeId = migObjects.getLong("initschemeid");
            final long allSchemeId = migObjects.getLong("allschemeid");
            // When at least one scheme id is set, the list is limited to those two ids; for
            // example, initschemeid 5 and allschemeid 0 give id in (5, 0).
            if (iniSchemeId != 0 || allSchemeId != 0) {
                final long[] idArray = new long[]{iniSchemeId, allSchemeId};
                f7filter = new QFilter("id", "in", idArray);
            }
        }
        // Opens isc_data_copy_trigger in bos_listf7. objectCallBack handles the selection that
        // returns under the checkbasis action id.
        kd.imsc.dmw.utils.FormUtil.openF7Page(this, "isc_data_copy_trigger", "bos_listf7", "checkbasis", f7filter, idSelect, false);
    }


    /**
     * 核对对象修改
     *
     * @param newValue
     */
    public void checkObjectChange(final Object newValue) {
        // All fields derived from the previous object are cleared first, so a cleared check object
        // leaves group, check basis and candidate key empty.
        this.getModel().setValue("group", null);
        this.getModel().setValue("checkbasis", null);
        this.getModel().setValue("checkbasisid", null);
        this.getModel().setValue("checkbasisname", null);
        this.getModel().setValue("candidatekey", null);
        if (newValue instanceof DynamicObject) {
            final DynamicObject checkObj = (DynamicObject) newValue;
            final DynamicObject migModule = checkObj.getDynamicObject("group");
            if (migModule != null) {
                this.getModel().setValue("group", migModule);
            }
            final long initId = checkObj.getLong("initschemeid");
            final long allId = checkObj.getLong("allschemeid");
            // The basis is filled in only when the choice is unambiguous: both scheme ids are
            // equal, or one of them is 0. With initschemeid 5 and allschemeid 5 or 0, trigger 5 is
            // used; with 5 and 7 nothing is set, and the user picks through checkBasisF7.
            if (initId == allId || initId == 0 || allId == 0) {
                // Prefers the initial scheme id. When both ids are 0, the lookup uses id 0.
                final long id = initId != 0 ? initId : allId;
                final QFilter qFilter = new QFilter("id", "=", id);
                final DynamicObject trigger = QueryServiceHelperUtils.queryOne("isc_data_copy_trigger", "id,name", qFilter.toArray());
                if (trigger != null) {
                    this.getModel().setValue("checkbasis", trigger.getString("name"));
                    this.getModel().setValue("checkbasisid", trigger.getLong("id"));
                    this.getModel().setValue("checkbasisname", trigger.getString("name"));
                }
            }
        }
    }


    /**
     * 设置字段的值
     *
     * @param type            类型：EAS对象、源、目标
     * @param paramFieldName  参数名称
     * @param paramField      参数
     * @param row             行号
     */
    public void setFieldValue(final String type, final String paramFieldName, final String paramField, final int row) {
        // For each type, the description column is written before the key column in the same row;
        // an unknown type writes nothing. A paramkey write goes through propertyChanged, which
        // fills that row's parameter details.
        switch (type) {
            case "parameasfield": {
                this.getModel().setValue("paramfieldname", paramFieldName, row);
                this.getModel().setValue("parameasfield", paramField, row);
                break;
            }
            case "sourceobjfield": {
                this.getModel().setValue("sourcefielddes", paramFieldName, row);
                this.getModel().setValue("sourceobjfield", paramField, row);
                break;
            }
            case "targetobjfield": {
                this.getModel().setValue("targetfielddes", paramFieldName, row);
                this.getModel().setValue("targetobjfield", paramField, row);
                break;
            }
            case "paramkey": {
                this.getModel().setValue("paramname", paramFieldName, row);
                this.getModel().setValue("paramkey", paramField, row);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 核对依据回调
     *
     * @param event
     */
    public void objectCallBack(final ClosedCallBackEvent event) {
        // The F7 return is a selected-row collection. Only its first row is used, and an empty
        // selection leaves the fields unchanged.
        final ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        if (!CollectionUtils.isEmpty(rows)) {
            final Object pk = rows.get(0).getPrimaryKeyValue();
            final String name = rows.get(0).getName();
            this.getModel().setValue("checkbasis", name);
            // checkbasisid receives the selected trigger's primary key, and its case in
            // propertyChanged rebuilds the maps.
            this.getModel().setValue("checkbasisid", pk);
            this.getModel().setValue("checkbasisname", name);
        }
    }

    /**
     * 设置核对参数的参数信息
     *
     * @param row
     */
    public void setParamEntry(final int row) {
        // 核对参数信息
        final String paramMapListStr = this.getView().getPageCache().get("paramMapMap");
        final String paramKey = (String) this.getModel().getValue("paramkey");
        // Does nothing when the cache has no parameter map or no key is set.
        if (StringUtils.isNotEmpty(paramMapListStr) && StringUtils.isNotEmpty(paramKey)) {
            final Map<String, Map<String, String>> paramMapMap = JSON.parseObject(paramMapListStr, Map.class);
            final Map<String, String> keyMap = paramMapMap.get(paramKey);
            if (keyMap != null) {
                final String type = keyMap.get("fieldtype");
                String realType = "";
                // Maps the ISC data type, ignoring case, to a fieldtype code: string → D, integer
                // → B, datetime → C. Any other type writes an empty code.
                switch (type.toLowerCase()) {
                    case "string":
                        realType = "D";
                        break;
                    case "integer":
                        realType = "B";
                        break;
                    case "datetime":
                        realType = "C";
                        break;
                }
                this.getModel().setValue("paramstandard", keyMap.get("paramstandard"), row);
                this.getModel().setValue("fieldtype", realType, row);
            }
        }
    }

    /**
     * Opens the check result bill returned by dmw_docheck in a new main tab, using the returned id
     * as its primary key. With no return data, nothing opens.
     */
    public void openCheckResult(final ClosedCallBackEvent event) {
        final BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("dmw_checkresult");
        final Object retData = event.getReturnData();
        if (retData != null) {
            final Map<String, Object> map = (Map<String, Object>) retData;
            final Object id = map.get("id");
            parameter.setPkId(id);
            // The page id joins this page's id and the result id; for example, page P and id 42
            // give P42. The same result opened from this page therefore always gets the same page
            // id.
            parameter.setPageId(this.getView().getPageId() + id);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setParentPageId(this.getView().getPageId());
            this.getView().showForm(parameter);
        }
    }

}
