/*
 * Shows accounting data from an external EAS database (account books, periods, currencies or
 * period types) in a list, instead of reading the list's own entity. On initialize, the plugin
 * looks up the configured database link and chooses extra columns from the "datasource" custom
 * parameter. It then registers listeners that add those columns and replace the list's data
 * provider. The provider builds SQL for the chosen datasource and adds a where clause built from
 * quick filter values that filterContainerSearchClick stored in the page cache. It runs the query
 * through EasQueryHelper, sorts the rows by number and copies each into the list with a composite
 * "#"-joined id.
 */
package kd.imsc.dmw.plugin.formplugin.checkdata;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.imsc.dmw.helper.eas.EasQueryHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.tpl.ImbdBdTplListPlugin;

public class EasDataListPlugin extends ImbdBdTplListPlugin {

    /**
     * Used only as the separator passed to String.join when building row ids; it is never used as
     * a regular expression.
     */
    private static final String ID_REGEX = "#";

    @Override
    public void initialize() {
        super.initialize();
        // Runs after the parent initialize so the list control is available to attach the column
        // and data provider listeners to.
        addListDataProvider();
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // The cached JSON is read back by the data provider's getData, so a search click must
        // happen before its filter can affect the rows loaded.
        super.filterContainerSearchClick(args);
        // 将快速过滤条件加入缓存
        this.getView().getPageCache().put("fastFilterValues", JSON.toJSONString(args.getFastFilterValues()));
    }

    /**
     * 添加列表数据提供对象
     */
    private void addListDataProvider() {
        // When the view has no control with this key, no listeners are registered and the list
        // keeps its default columns and data.
        BillList list = this.getView().getControl("billlistap");
        if (list == null) {
            return;
        }

        DynamicObject dataBaseLinkDynObj = QueryServiceHelperUtils.queryOne("isc_database_link",
                "id", new QFilter("number", "=", "IMSC_EAS_MIGRATE").toArray());
        // Without a link record, the tip is shown and both listeners are skipped, so the list
        // falls back to its default provider.
        if (dataBaseLinkDynObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请先完成连接配置。",
                    "EasDataListPlugin_0", "imsc-dmw-platform", new Object[0]));
            return;
        }

        // Insertion order decides both the order in which columns are added and the order in which
        // fields are copied into each row; "currency" and "periodtype" add no extra columns and
        // show only number and name.
        Map<String, LocaleString> fileNameMap = new LinkedHashMap<>(5);
        String datasource = CommonUtils.getStringCustomParamValue(this.getView(), "datasource");
        switch (datasource) {
            case "booktype":
                fileNameMap.put("periodtypename", new LocaleString(ResManager.loadKDString("期间类型",
                        "EasDataListPlugin_1", "imsc-dmw-platform", new Object[0])));
                fileNameMap.put("accountable", new LocaleString(ResManager.loadKDString("科目表",
                        "EasDataListPlugin_2", "imsc-dmw-platform", new Object[0])));
                fileNameMap.put("basecurrencyname", new LocaleString(ResManager.loadKDString("本位币",
                        "EasDataListPlugin_3", "imsc-dmw-platform", new Object[0])));
                fileNameMap.put("ismainbook", new LocaleString(ResManager.loadKDString("主业务账簿",
                        "EasDataListPlugin_4", "imsc-dmw-platform", new Object[0])));
                fileNameMap.put("isenable", new LocaleString(ResManager.loadKDString("启用状态",
                        "EasDataListPlugin_5", "imsc-dmw-platform", new Object[0])));
                break;
            case "period":
                fileNameMap.put("periodyear", new LocaleString(ResManager.loadKDString("会计年度",
                        "EasDataListPlugin_6", "imsc-dmw-platform", new Object[0])));
                fileNameMap.put("periodnumber", new LocaleString(ResManager.loadKDString("期间",
                        "EasDataListPlugin_7", "imsc-dmw-platform", new Object[0])));
                fileNameMap.put("begindate", new LocaleString(ResManager.loadKDString("开始日期",
                        "EasDataListPlugin_8", "imsc-dmw-platform", new Object[0])));
                fileNameMap.put("enddate", new LocaleString(ResManager.loadKDString("结束日期",
                        "EasDataListPlugin_9", "imsc-dmw-platform", new Object[0])));
                fileNameMap.put("isadjustperiod", new LocaleString(ResManager.loadKDString("调整期间",
                        "EasDataListPlugin_10", "imsc-dmw-platform", new Object[0])));
                fileNameMap.put("periodtypename", new LocaleString(ResManager.loadKDString("会计期间类型",
                        "EasDataListPlugin_11", "imsc-dmw-platform", new Object[0])));
                break;
            default:
                break;
        }

        // Each extra column takes its key and field key from the map key and turns off column
        // filtering and sorting, since the rows come from the external query rather than the
        // entity.
        list.addCreateListColumnsListener(e -> {
            for (Map.Entry<String, LocaleString> mapEntry : fileNameMap.entrySet()) {
                ListColumn listColumn = new ListColumn();
                listColumn.setKey(mapEntry.getKey());
                listColumn.setCaption(mapEntry.getValue());
                listColumn.setListFieldKey(mapEntry.getKey());
                listColumn.setColumnFilter(false);
                listColumn.setColumnOrder(false);
                e.getListColumns().add(listColumn);
            }
        });

        // 创建列表数据提供对象
        list.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            @Override
            public void createListDataProvider(BeforeCreateListDataProviderArgs e) {
                e.setListDataProvider(new ListDataProvider() {
                    @Override
                    public DynamicObjectCollection getData(int start, int limit) {
                        //获取列表原始数据
                        DynamicObjectCollection rows = super.getData(1, 1);
                        //清空数据
                        rows.clear();
                        StringBuilder sqlBuilder = new StringBuilder();
                        // Deserialises the JSON written by filterContainerSearchClick back into a
                        // list of maps.
                        List<Map<String, List<String>>> fastFilterValueList = (List<Map<String, List<String>>>) JSON.parseObject(EasDataListPlugin.this.getView().getPageCache().get("fastFilterValues"), List.class);
                        switch (datasource) {
                            case "booktype":
                                //账簿
                                sqlBuilder.append("select a.fid id,a.fnumber number,a.fname_l2 name,b.fnumber periodtypenumber,b.fname_l2 periodtypename,c.fname_l2 accountable,");
                                sqlBuilder.append("d.fnumber basecurrencynumber,d.fname_l2 basecurrencyname,a.fismaster ismainbook,a.fislock isenable");
                                sqlBuilder.append(" from t_bks_acountscheme a left join t_bd_periodtype b on a.fperiodtypeid =b.fid ");
                                sqlBuilder.append("left join t_bd_accounttable c on a.faccounttableid =c.fid left join t_bd_currency d on a.fcurrencyid =d.fid");
                                break;
                            case "period":
                                //会计期间
                                sqlBuilder.append("select a.fid id,a.fnumber number,a.fdescription_l2 name, a.fperiodyear periodyear, a.fperiodnumber periodnumber, a.fbegindate begindate,a.fenddate enddate,");
                                sqlBuilder.append("a.fisadjustperiod isadjustperiod,b.fname_l2 periodtypename from t_bd_period a left join t_bd_periodtype b on a.ftypeid =b.fid");
                                break;
                            case "currency":
                                //币别
                                sqlBuilder.append("SELECT a.fid id,a.fnumber number,a.fname_l2 name FROM T_BD_Currency a ");
                                break;
                            case "periodtype":
                                //会计期间类型
                                sqlBuilder.append("SELECT a.fid id,a.fnumber number,a.fname_l2 name FROM T_BD_PERIODTYPE a ");
                                break;
                            default:
                                break;
                        }

                        // An empty builder means the datasource matched no case, so no where
                        // clause is added and no query runs; the empty collection is returned.
                        if (sqlBuilder.length() > 0) {
                            //币别剔除指定的两条数据
                            String currencyFilter = "a.fid not in ('11111111-1111-1111-1111-111111111111DEB58FDC','22222222-2222-2222-2222-222222222222DEB58FDC')";
                            if (!CommonUtils.isNull(fastFilterValueList)) {
                                // Only the first quick filter entry is read, through its
                                // "FieldName" and "Value" lists.
                                List<String> fileNameList = fastFilterValueList.get(0).get("FieldName");
                                List<String> valueList = fastFilterValueList.get(0).get("Value");
                                int index = 0;
                                sqlBuilder.append(" where (");
                                // Every value is matched against every selected field and all
                                // conditions are joined with "or". For example, fields [number,
                                // name] and values [x, y] give ( a.fnumber like '%%x%%' or
                                // a.fname_l2 like '%%x%%' or a.fnumber like '%%y%%' or a.fname_l2
                                // like '%%y%%').
                                for (String value : valueList) {
                                    // 转义单引号，防止拼接SQL注入
                                    String escapedValue = value == null ? null : value.replace("'", "''");
                                    if (fileNameList.contains("number")) {
                                        sqlBuilder.append(index == 0 ? " " : " or").append(" a.fnumber like '%%").append(escapedValue).append("%%'");
                                    }
                                    if (fileNameList.contains("name")) {
                                        if ("period".equals(datasource)) {
                                            // Skips the leading " or" only for the first value
                                            // when number is not also selected, because in that
                                            // case the name condition opens the clause; "period"
                                            // matches its description column instead of a name
                                            // column.
                                            sqlBuilder.append(index <= 0 && !fileNameList.contains("number") ? "" : " or").append(" a.fdescription_l2 like '%%").append(escapedValue).append("%%'");
                                        } else {
                                            sqlBuilder.append(index <= 0 && !fileNameList.contains("number") ? "" : " or").append(" a.fname_l2 like '%%").append(escapedValue).append("%%'");
                                        }
                                    }
                                    index++;
                                }
                                sqlBuilder.append(")");

                                // The currency exclusion is joined with "and" after the closing
                                // parenthesis, so it applies to every "or" branch of the filter.
                                if ("currency".equals(datasource)) {
                                    sqlBuilder.append(" and ").append(currencyFilter);
                                }
                            } else {
                                // Without a quick filter, only the currency case gets a where
                                // clause; the other datasources return all rows.
                                if ("currency".equals(datasource)) {
                                    sqlBuilder.append(" where ").append(currencyFilter);
                                }
                            }

                        }

                        if (sqlBuilder.length() > 0) {
                            // Declares begindate and enddate as date columns for the query helper;
                            // other columns are left to the helper's handling.
                            Map<String, DataType> dataTypeMap = new HashMap<>(16);
                            dataTypeMap.put("begindate", DataType.DateType);
                            dataTypeMap.put("enddate", DataType.DateType);
                            DataSet resultList = EasQueryHelper.queryEasData(dataBaseLinkDynObj.getLong("id"), sqlBuilder.toString(), dataTypeMap);
                            //排序
                            if (resultList != null) {
                                // Rows are sorted by number before they are copied, and
                                // try-with-resources closes the sorted DataSet after the loop.
                                try (DataSet resultListOrder = resultList.orderBy(new String[]{"number"})) {
                                    while (resultListOrder.hasNext()) {
                                        Row map = resultListOrder.next();
                                        DynamicObjectType rowType = rows.getDynamicObjectType();
                                        DynamicObject row = new DynamicObject(rowType);
                                        row.set("number", map.get("number"));
                                        row.set("name", map.get("name"));
                                        // Copies each extra column whose alias in the SQL matches
                                        // its map key, so every key in fileNameMap must appear as
                                        // a column alias in the query for its datasource.
                                        for (Map.Entry<String, LocaleString> mapEntry : fileNameMap.entrySet()) {
                                            row.set(mapEntry.getKey(), map.get(mapEntry.getKey()));
                                        }

                                        // Builds the id as id#number#name, putting a single space
                                        // in place of an empty number or name so every part keeps
                                        // its position. For example, fid A1, number 001 and an
                                        // empty name give "A1# 001# " joined as "A1#001# ".
                                        String id = String.join(ID_REGEX, String.valueOf(map.get("id")), StringUtil.isEmpty(map.get("number")) ? " " : String.valueOf(map.get("number")), StringUtil.isEmpty(map.get("name")) ? " " : String.valueOf(map.get("name")));

                                        // Account book rows append period type number and name and
                                        // base currency number and name, in that order, to make
                                        // eight "#"-separated parts.
                                        if ("booktype".equals(datasource)) {
                                            id = String.join(ID_REGEX, id,
                                                    StringUtil.isEmpty(map.get("periodtypenumber")) ? " " : String.valueOf(map.get("periodtypenumber")),
                                                    StringUtil.isEmpty(map.get("periodtypename")) ? " " : String.valueOf(map.get("periodtypename")),
                                                    StringUtil.isEmpty(map.get("basecurrencynumber")) ? " " : String.valueOf(map.get("basecurrencynumber")),
                                                    StringUtil.isEmpty(map.get("basecurrencyname")) ? " " : String.valueOf(map.get("basecurrencyname")));
                                        }
                                        row.set("id", id);
                                        rows.add(row);
                                    }
                                }
                            }
                        }
                        // Returns the rows built from the query; it is still the empty cleared
                        // collection when no link query ran or it returned no DataSet.
                        return rows;
                    }
                });
            }
        });

    }
}
