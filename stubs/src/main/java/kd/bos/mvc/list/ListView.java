package kd.bos.mvc.list;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Stand-in for the platform's list view: a FormView (opened from a ListShowParameter by
 * FormView.open) showing the rows of the entity billFormId in its BillList control "billlistap".
 * Its plug-ins are the entity metadata's "listplugins", the list form's "plugins" and those added;
 * its columns are the entity's fields, its operation columns the entity metadata's
 * "listoperationcolumns" ({key: [operation keys]}).
 * After the opening life cycle the rows are read: setFilter of the list plug-ins over the list
 * filter (and the keys of a linked query), then the BillList's provider.
 *
 * <p>The user's actions: select rows (on the BillList, or {@link #selectRowsByPk}), click or
 * double-click a row, click a hyperlink, search with the fast filter, invoke an operation on the
 * selected rows ("refresh", "view"/"modify" open the bill of the row in focus, "new" a new bill,
 * keys containing "exportlist" export the rows to an .xlsx file offered as a download, any other
 * runs through OperationServiceHelper on the selected rows), and in an F7 list return the selected
 * rows to the parent ({@link #returnSelection}).
 */
public class ListView extends FormView {
    private static final Set<String> CHANGING_OPERATIONS = Set.of("save", "delete", "submit", "unsubmit", "audit",
        "unaudit", "enable", "disable");
    private List<Map<String, List<Object>>> fastFilterValues;

    public ListView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    protected List<String> pluginClassNames() {
        List<String> names = new ArrayList<>();
        JSONObject metadata = EntityMetadataCache.getMetadataJson(getBillFormId());
        JSONArray listed = metadata == null ? null : metadata.getJSONArray("listplugins");
        if (listed != null) {
            listed.forEach(n -> names.add(n.toString()));
        }
        names.addAll(super.pluginClassNames());
        return names;
    }

    @Override
    protected void openForm() {
        super.openForm();
        if (!isCancelled()) {
            // The list's own toolbar sends its item clicks to every list plug-in, as the platform's list does.
            kd.bos.form.control.Toolbar toolbar = getControl("toolbarap", kd.bos.form.control.Toolbar.class);
            for (Object plugin : getPlugins()) {
                if (plugin instanceof kd.bos.form.control.events.ItemClickListener
                    && !toolbar.getItemClickListeners().contains(plugin)) {
                    toolbar.addItemClickListener((kd.bos.form.control.events.ItemClickListener) plugin);
                }
            }
            JSONObject metadata = EntityMetadataCache.getMetadataJson(getBillFormId());
            if (metadata != null) {
                for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(getBillFormId()).getProperties()) {
                    if (!(p instanceof DynamicCollectionProperty) && !"id".equals(p.getName())) {
                        ListColumn column = new ListColumn();
                        column.setKey(p.getName());
                        column.setListFieldKey(p.getName());
                        getBillList().getListColumns().add(column);
                    }
                }
            }
            JSONObject columns = metadata == null ? null : metadata.getJSONObject("listoperationcolumns");
            if (columns != null) {
                for (String key : columns.keySet()) {
                    getBillList().getOperationColumns().add(
                        new ListOperationColumnDesc(key, columns.getJSONArray(key).toJavaList(String.class)));
                }
            }
            refresh();
        }
    }

    public BillList getBillList() {
        return getControl("billlistap", BillList.class);
    }

    /** Reads the rows again (setFilter, then the provider); the selection is cleared. */
    public void refresh() {
        ListShowParameter parameter = getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        if (parameter.getLinkQueryPkIdCollection() != null) {
            filters.add(new QFilter("id", "in", new ArrayList<>(parameter.getLinkQueryPkIdCollection())));
        }
        QFilter fastFilter = fastFilter();
        if (fastFilter != null) {
            filters.add(fastFilter);
        }
        SetFilterEvent e = new SetFilterEvent(this, filters, null, parameter.getListFilterParameter().getOrderBy());
        fireListPlugins(p -> p.setFilter(e));
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        if (e.getMainOrgQFilter() != null) {
            all.add(e.getMainOrgQFilter());
        }
        ListDataProvider provider = new ListDataProvider();
        provider.setEntityId(getBillFormId());
        provider.setQFilters(all);
        provider.setOrderBy(e.getOrderBy());
        getBillList().load(provider);
    }

    private QFilter fastFilter() {
        QFilter filter = null;
        for (Map<String, List<Object>> row : fastFilterValues == null ? List.<Map<String, List<Object>>>of()
            : fastFilterValues) {
            for (Object field : row.getOrDefault("FieldName", List.of())) {
                for (Object value : row.getOrDefault("Value", List.of())) {
                    QFilter like = new QFilter(String.valueOf(field), "like", "%" + value + "%");
                    filter = filter == null ? like : filter.or(like);
                }
            }
        }
        return filter;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return getBillList().getCurrentSelectedRowInfo();
    }

    /** The user selects the rows of these primary keys (those shown). */
    public void selectRowsByPk(Object... pkValues) {
        BillList list = getBillList();
        int[] rows = new int[pkValues.length];
        for (int i = 0; i < pkValues.length; i++) {
            rows[i] = list.indexOf(pkValues[i]);
            if (rows[i] < 0) {
                throw new IllegalArgumentException("The list does not show the row " + pkValues[i]);
            }
        }
        list.selectRows(rows);
    }

    /** The user clicks a row (0 based): it gets the focus, then listRowClick. */
    public void rowClick(int row) {
        BillList list = getBillList();
        list.setCurrentRow(row);
        ListRowClickEvent e = new ListRowClickEvent(list, row, list.getCurrentSelectedRowInfo());
        fireListPlugins(p -> p.listRowClick(e));
    }

    /**
     * The user double-clicks a row: listRowDoubleClick, then, unless the form's configuration no
     * longer allows it, an F7 list returns the row and another list opens its bill ("view").
     */
    public void rowDoubleClick(int row) {
        BillList list = getBillList();
        list.setCurrentRow(row);
        ListRowClickEvent e = new ListRowClickEvent(list, row, list.getCurrentSelectedRowInfo());
        fireListPlugins(p -> p.listRowDoubleClick(e));
        if (!getFormShowParameter().getFormConfig().isAllowDoubleClick()) {
            return;
        }
        if (((ListShowParameter) getFormShowParameter()).isLookUp()) {
            list.selectRows(row);
            returnSelection();
        } else {
            invokeOperation("view");
        }
    }

    /**
     * The user clicks the hyperlink of a field in a row: billListHyperLinkClick, then "view" unless
     * a plug-in cancelled it.
     */
    public void billListHyperLinkClick(String fieldName, int row) {
        BillList list = getBillList();
        list.setCurrentRow(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(list, fieldName, row);
        fireListPlugins(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            invokeOperation("view");
        }
    }

    /**
     * The user searches with the fast filter (rows of "FieldName" and "Value" lists):
     * filterContainerSearchClick, then the rows whose fields contain a value are read.
     */
    public void filterSearch(List<Map<String, List<Object>>> values) {
        fastFilterValues = values;
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, values);
        fireListPlugins(p -> p.filterContainerSearchClick(args));
        refresh();
    }

    /** The user confirms an F7 list: the selected rows go to the parent and the list closes. */
    public void returnSelection() {
        returnDataToParent(new ListSelectedRowCollection(getSelectedRows()));
        close();
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        OperationResult result = super.invokeOperation(operateKey);
        if (result != null && result.isSuccess() && CHANGING_OPERATIONS.contains(operateKey)) {
            refresh();
        }
        return result;
    }

    @Override
    protected OperationResult doOperation(String operateKey) {
        switch (operateKey) {
            case "close":
                return super.doOperation(operateKey);
            case "refresh":
                refresh();
                return new OperationResult(operateKey);
            case "view":
            case "modify":
                ListSelectedRow row = getCurrentSelectedRowInfo();
                if (row == null && !getSelectedRows().isEmpty()) {
                    row = getSelectedRows().get(0);
                }
                if (row != null) {
                    showBill(row.getPrimaryKeyValue(), "view".equals(operateKey) ? OperationStatus.VIEW
                        : OperationStatus.EDIT);
                }
                return new OperationResult(operateKey);
            case "new":
            case "addnew":
                showBill(null, OperationStatus.ADDNEW);
                return new OperationResult(operateKey);
            default:
                break;
        }
        if (operateKey.contains("exportlist")) {
            exportList();
            return new OperationResult(operateKey);
        }
        Object[] pks = getSelectedRows().getPrimaryKeyValues();
        if (pks.length == 0 && getCurrentSelectedRowInfo() != null) {
            pks = new Object[] {getCurrentSelectedRowInfo().getPrimaryKeyValue()};
        }
        JSONObject metadata = EntityMetadataCache.getMetadataJson(getBillFormId());
        if (metadata == null || metadata.getString("table") == null) {
            return OperationServiceHelper.executeOperate(operateKey, getBillFormId(), new DynamicObject[0],
                OperateOption.create());
        }
        return OperationServiceHelper.executeOperate(operateKey, getBillFormId(), pks, OperateOption.create());
    }

    private void showBill(Object pkId, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.setPkId(pkId);
        parameter.setStatus(status);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showForm(parameter);
    }

    /**
     * Exports the selected rows (all rows when none is selected) to an .xlsx file, named by the
     * list plug-ins' beforeExportFile, and offers it as a download (its path).
     */
    private void exportList() {
        BeforeExportFileEvent e = new BeforeExportFileEvent(this,
            EntityMetadataCache.getDataEntityType(getBillFormId()), getBillFormId() + ".xlsx");
        fireListPlugins(p -> p.beforeExportFile(e));
        BillList list = getBillList();
        DynamicObjectCollection rows = list.getRows();
        List<DynamicObject> exported = new ArrayList<>();
        for (ListSelectedRow selected : getSelectedRows()) {
            exported.add(rows.get(list.indexOf(selected.getPrimaryKeyValue())));
        }
        if (exported.isEmpty()) {
            exported.addAll(rows);
        }
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(getBillFormId());
            List<String> columns = new ArrayList<>();
            if (rows.getDynamicObjectType() != null) {
                for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
                    columns.add(p.getName());
                }
            }
            Row header = sheet.createRow(0);
            for (int c = 0; c < columns.size(); c++) {
                header.createCell(c).setCellValue(columns.get(c));
            }
            for (int r = 0; r < exported.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < columns.size(); c++) {
                    Object value = exported.get(r).get(columns.get(c));
                    row.createCell(c).setCellValue(value == null ? "" : String.valueOf(value));
                }
            }
            File file = new File(Files.createTempDirectory("export").toFile(), e.getFileName());
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            download(file.getPath());
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void fireListPlugins(Consumer<AbstractListPlugin> event) {
        firePlugins(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }
}
