/*
 * Form plugin that looks up dimension values typed as a semicolon-separated string and shows the
 * matches in two entry grids: xhentry, filled from platform entities, and easentry, filled from an
 * EAS database reached through an ISC link. Clicking the query button runs okClick, which clears
 * both grids, works out the xh source entity from the xhasst field and the EAS table through
 * getEASAsstTable, then fills the grids according to the queryfield mode A to D. In modes A and B
 * the numbers found on one side drive the query for the other side, while modes C and D query both
 * sides directly with the raw input. Changing xhasst presets easasst to the EAS dimension with the
 * same number, and both F7 fields get an obtain-org button on their lookup lists.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.helper.eas.EasQueryHelper;
import kd.imsc.dmw.utils.FormUtil;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.imbd.formplugin.AbstractImbdDymicPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * Implements BeforeF7SelectListener so this instance can be handed to FormUtil.addF7Listener in
 * registerListener and receive lookup events for xhasst and easasst.
 */
public class DmwProblemDealEditPlugin extends AbstractImbdDymicPlugin implements BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(DmwProblemDealEditPlugin.class.getName());

    public static final String ENTRY_ENTITY = "entryentity";

    /**
     * Registers the query button for click and passes the two dimension F7 fields to FormUtil
     * together with this listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //给查询按钮加click监听
        this.addClickListeners(new String[]{"query"});
        FormUtil.addF7Listener(this, "xhasst", "easasst");
    }

    /**
     * Only the query button starts work here; any other clicked control just runs the parent
     * handler.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast assumes every click source is a Control, which holds for controls registered
        // through addClickListeners.
        String key = ((Control) evt.getSource()).getKey();
        // 查询
        if ("query".equals(key)) {
            this.okClick();
        }
    }

    /**
     * For either dimension field, the lookup list parameters get an extra button from
     * EasQueryHelper before the list opens; F7 selection on any other field is left as it is.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();

        if ("xhasst".equals(name) || "easasst".equals(name)) {
            //显示表单参数
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            EasQueryHelper.addObtainOrgButton(formShowParameter);
        }
    }

    /**
     * Only a change of xhasst has an effect; editing easasst or any other field triggers nothing
     * here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();

        switch (propertyName) {
            case "xhasst":
                //维度更改时设置默认EAS维度
                this.asstChangeDeal();
                break;
            default:
                break;
        }
    }

    /**
     * Finds the dmw_eas_dimension row whose number equals the chosen xhasst number and writes its
     * id into easasst. If xhasst is cleared to null, nothing happens and easasst keeps its old
     * value. If no row matches, a tip naming the number is shown and easasst is also left
     * unchanged.
     */
    private void asstChangeDeal() {
        DynamicObject xhAsst = (DynamicObject) this.getModel().getValue("xhasst");
        if (xhAsst != null) {
            String number = xhAsst.getString("number");
            QFilter qFilter = new QFilter("number", "=", number);
            //根据星瀚维度编码查询EAS维度
            DynamicObject easDimen = QueryServiceHelperUtils.queryOne("dmw_eas_dimension", "id", qFilter.toArray());
            if (easDimen == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("根据星瀚核算维度编码%s,找不到对应的EAS维度信息。", "DmwProblemDealEditPlugin_0", "imsc-dmw-platform", new Object[0]), number));
                return;
            }
            //设置默认值
            this.getModel().setValue("easasst", easDimen.get("id"));
        }
    }

    /**
     * Runs one search: reads the mode from queryfield and the raw input from asstvalue, then fills
     * the grids. Both grids are emptied before the empty-input check, so an empty search also
     * clears the previous results.
     */
    private void okClick() {
        String queryField = (String) this.getModel().getValue("queryfield");
        String asstValue = (String) this.getModel().getValue("asstvalue");
        // Clearing both grids first means that every row shown afterwards comes from this click
        // alone.
        this.getModel().deleteEntryData("easentry");
        this.getModel().deleteEntryData("xhentry");
        if (StringUtils.isEmpty(asstValue)) {
            this.getView().showTipNotification(ResManager.loadKDString("传入维度值为空。", "DmwProblemDealEditPlugin_1", "imsc-dmw-platform", new Object[0]));
            return;
        }
        // For example "1001;1002" becomes ["1001","1002"]; String.split drops trailing empty
        // pieces but keeps inner ones, so "a;;b" gives ["a","","b"].
        String[] asstValues = asstValue.split(";");
        DynamicObject xhAsst = (DynamicObject) this.getModel().getValue("xhasst");
        DynamicObject easAsst = (DynamicObject) this.getModel().getValue("easasst");
        // The ISC database link numbered IMSC_EAS_MIGRATE supplies the connection id that
        // IscServiceImpl uses for every EAS query in this method.
        QFilter qFilter = new QFilter("number", "=", "IMSC_EAS_MIGRATE");
        //获取连接信息实体
        DynamicObject isdObj = QueryServiceHelperUtils.queryOne("isc_database_link", "id", qFilter.toArray());
        IscService service = new IscServiceImpl(isdObj.getLong("id"));
        // Resolved once, before any mode runs. An empty string means no EAS table is known, and
        // every EAS grid fill below is then skipped.
        String easAsstTable = getEASAsstTable(easAsst, service);


        // These stay as empty entity and null group unless xhasst has a non-empty number and a
        // valuetype of "1" or "2".
        String xhAsstEntity = "";
        Object xhAsstGroup = null;

        if (xhAsst != null && StringUtils.isNotEmpty(xhAsst.getString("number"))) {
            String valuetype = xhAsst.getString("valuetype");
            // valuetype "1" takes the entity number from the valuesource object. "2" reads from
            // bos_assistantdata_detail and keeps the assistanttype primary key as the group filter
            // used by every mode.
            if ("1".equals(valuetype)) {
                DynamicObject valueSource = xhAsst.getDynamicObject("valuesource");
                xhAsstEntity = valueSource.getString("number");
            } else if ("2".equals(valuetype)) {
                DynamicObject asstValueSource = xhAsst.getDynamicObject("assistanttype");
                xhAsstEntity = "bos_assistantdata_detail";
                xhAsstGroup = asstValueSource.getPkValue();

            }
        }
        // Mode A treats the inputs as EAS fid values. The EAS rows found fill easentry, and their
        // fnumber values are then matched against the xh entity's number field to fill xhentry.
        if ("A".equals(queryField)) {
            //按EAS维度id
            Set<Object> numbers = new HashSet<>(8);

            if (StringUtils.isNotEmpty(easAsstTable)) {
                // The table name is taken from EAS metadata and concatenated unquoted, while
                // toSqlInStr quotes each fid; for inputs 11 and 22 this gives "... where a.fid in
                // ('11','22')".
                String sql = "select a.fid,a.fnumber,a.fname_l2 from " + easAsstTable + " a where a.fid in (" + toSqlInStr(asstValues) + ")";
                DataSet rows = service.pageQuery(sql, null);
                try {
                    DynamicObjectCollection easEntry = this.getModel().getEntryEntity("easentry");
                    // On a null DataSet the tip is shown and the method returns here, so no grid
                    // is filled and the final updateView does not run.
                    if (rows == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("未找到数据。", "DmwProblemDealEditPlugin_2", "imsc-dmw-platform", new Object[0]));
                        return;
                    }
                    while (rows.hasNext()) {
                        Row next = rows.next();
                        DynamicObject entry = easEntry.addNew();
                        entry.set("easid", next.getString("fid"));
                        entry.set("easnumber", next.getString("fnumber"));
                        entry.set("easname", next.getString("fname_l2"));
                        numbers.add(next.getString("fnumber"));

                    }

                    // Pushes the rows appended to the collection into the model's entry cache.
                    this.getModel().updateEntryCache(easEntry);
                } finally {
                    // Closing the DataSet in finally releases it even if reading a row throws.
                    if (rows != null) {
                        rows.close();
                    }
                }
            }

            //根据EAS维度编码设置星瀚维度快速选择
            if (CollectionUtils.isNotEmpty(numbers) && StringUtils.isNotEmpty(xhAsstEntity)) {
                QFilter qFilter1 = new QFilter("number", "in", numbers);
                DynamicObjectCollection querys;
                // For assistant data the number filter is narrowed to the assistant type group,
                // which excludes rows of other types that have the same number.
                if ("bos_assistantdata_detail".equals(xhAsstEntity)) {
                    qFilter1.and("group", "=", xhAsstGroup);
                    querys = QueryServiceHelperUtils.query(xhAsstEntity, "id,number,name", qFilter1.toArray());
                } else {
                    querys = QueryServiceHelperUtils.query(xhAsstEntity, "id,number,name", qFilter1.toArray());
                }

                DynamicObjectCollection xhEntry = this.getModel().getEntryEntity("xhentry");


                for (DynamicObject query : querys) {
                    DynamicObject entry = xhEntry.addNew();
                    entry.set("xhid", query.getString("id"));
                    entry.set("xhnumber", query.getString("number"));
                    entry.set("xhname", query.getString("name"));
                }
                this.getModel().updateEntryCache(xhEntry);
            }
        } else if ("B".equals(queryField)) {
            //按星瀚维度id
            Set<Object> numbers = new HashSet<>(8);
            //根据星瀚维度id设置星瀚维度快速选择
            if (xhAsst != null) {
                // Mode B treats the inputs as xh ids, so each one must parse as a long. A single
                // bad value such as "12a" logs the error, shows a tip and ends the whole search,
                // leaving both grids cleared.
                List<Long> xhIds = new ArrayList<>(16);
                for (String value : asstValues) {
                    try {
                        xhIds.add(Long.valueOf(value));
                    } catch (NumberFormatException e) {
                        log.error("转换long失败", e);
                        this.getView().showTipNotification(ResManager.loadKDString("请输入long类型数据。", "DmwProblemDealEditPlugin_3", "imsc-dmw-platform", new Object[0]));
                        return;
                    }
                }
                // The xh rows found fill xhentry, and their numbers feed the EAS lookup by fnumber
                // further down.
                QFilter qFilter1 = new QFilter("id", "in", xhIds);
                DynamicObjectCollection querys;
                if ("bos_assistantdata_detail".equals(xhAsstEntity)) {
                    qFilter1.and("group", "=", xhAsstGroup);
                    querys = QueryServiceHelperUtils.query(xhAsstEntity, "id,number,name", qFilter1.toArray());
                } else {
                    querys = QueryServiceHelperUtils.query(xhAsstEntity, "id,number,name", qFilter1.toArray());
                }

                // Unlike modes C and D, an empty xh result stops the method here with a tip, so
                // the EAS side is never queried.
                if (CollectionUtils.isEmpty(querys)) {
                    this.getView().showTipNotification(ResManager.loadKDString("未找到数据。", "DmwProblemDealEditPlugin_2", "imsc-dmw-platform", new Object[0]));
                    return;
                }

                DynamicObjectCollection xhEntry = this.getModel().getEntryEntity("xhentry");


                for (DynamicObject query : querys) {
                    DynamicObject entry = xhEntry.addNew();
                    entry.set("xhid", query.getString("id"));
                    entry.set("xhnumber", query.getString("number"));
                    entry.set("xhname", query.getString("name"));
                    numbers.add(query.getString("number"));

                }
                this.getModel().updateEntryCache(xhEntry);
            }

            //根据星瀚维度编码设置EAS维度快速选择
            if (CollectionUtils.isNotEmpty(numbers) && StringUtils.isNotEmpty(easAsstTable)) {
                // numbers holds the strings read from the xh rows, so the String array conversion
                // works; for example {"X1","X2"} gives "where a.fnumber in ('X1','X2')".
                String sql = "select a.fid,a.fnumber,a.fname_l2 from " + easAsstTable + " a where a.fnumber in (" + toSqlInStr(numbers.toArray(new String[0])) + ")";
                DataSet rows = service.pageQuery(sql, null);
                try {
                    DynamicObjectCollection easEntry = this.getModel().getEntryEntity("easentry");
                    if (rows == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("未找到数据。", "DmwProblemDealEditPlugin_2", "imsc-dmw-platform", new Object[0]));
                        return;
                    }
                    while (rows.hasNext()) {
                        Row next = rows.next();
                        DynamicObject entry = easEntry.addNew();
                        entry.set("easid", next.getString("fid"));
                        entry.set("easnumber", next.getString("fnumber"));
                        entry.set("easname", next.getString("fname_l2"));

                    }

                    this.getModel().updateEntryCache(easEntry);
                } finally {
                    if (rows != null) {
                        rows.close();
                    }
                }
            }
        } else if ("C".equals(queryField)) {
            //按维度编码
            Set<Object> numbers = new HashSet<>(8);
            //根据星瀚维度编码设置星瀚维度快速选择
            if (xhAsst != null) {
                // Mode C treats the inputs as numbers on both sides. xh rows are matched by number
                // here and EAS rows by fnumber below, each side independently of the other's
                // result.
                QFilter qFilter1 = new QFilter("number", "in", asstValues);
                DynamicObjectCollection querys;
                if ("bos_assistantdata_detail".equals(xhAsstEntity)) {
                    qFilter1.and("group", "=", xhAsstGroup);
                    querys = QueryServiceHelperUtils.query(xhAsstEntity, "id,number,name", qFilter1.toArray());
                } else {
                    querys = QueryServiceHelperUtils.query(xhAsstEntity, "id,number,name", qFilter1.toArray());
                }

                DynamicObjectCollection xhEntry = this.getModel().getEntryEntity("xhentry");


                for (DynamicObject query : querys) {
                    DynamicObject entry = xhEntry.addNew();
                    entry.set("xhid", query.getString("id"));
                    entry.set("xhnumber", query.getString("number"));
                    entry.set("xhname", query.getString("name"));
                    numbers.add(query.getString("number"));

                }
                this.getModel().updateEntryCache(xhEntry);
            }

            //根据EAS维度编码设置EAS维度快速选择
            if (StringUtils.isNotEmpty(easAsstTable)) {
                // Matches EAS rows by fnumber straight from the input. Here a null DataSet is
                // skipped without a tip and the method goes on, so the view is still refreshed.
                String sql = "select a.fid,a.fnumber,a.fname_l2 from " + easAsstTable + " a where a.fnumber in (" + toSqlInStr(asstValues) + ")";
                DataSet rows = service.pageQuery(sql, null);
                try {
                    DynamicObjectCollection easEntry = this.getModel().getEntryEntity("easentry");
                    if (rows != null) {
                        while (rows.hasNext()) {
                            Row next = rows.next();
                            DynamicObject entry = easEntry.addNew();
                            entry.set("easid", next.getString("fid"));
                            entry.set("easnumber", next.getString("fnumber"));
                            entry.set("easname", next.getString("fname_l2"));

                        }
                    }


                    this.getModel().updateEntryCache(easEntry);
                } finally {
                    if (rows != null) {
                        rows.close();
                    }
                }
            }
        } else if ("D".equals(queryField)) {
            //根据星瀚维度名称设置星瀚维度快速选择
            if (xhAsst != null) {
                // Mode D treats the inputs as names, matched against the xh name field here and
                // the EAS fname_l2 column below. Every row with a matching name appears, even when
                // several rows share a name but have different numbers.
                QFilter qFilter1 = new QFilter("name", "in", asstValues);
                DynamicObjectCollection querys;
                if ("bos_assistantdata_detail".equals(xhAsstEntity)) {
                    qFilter1.and("group", "=", xhAsstGroup);
                    querys = QueryServiceHelperUtils.query(xhAsstEntity, "id,number,name", qFilter1.toArray());
                } else {
                    querys = QueryServiceHelperUtils.query(xhAsstEntity, "id,number,name", qFilter1.toArray());
                }

                DynamicObjectCollection xhEntry = this.getModel().getEntryEntity("xhentry");


                for (DynamicObject query : querys) {
                    DynamicObject entry = xhEntry.addNew();
                    entry.set("xhid", query.getString("id"));
                    entry.set("xhnumber", query.getString("number"));
                    entry.set("xhname", query.getString("name"));


                }
                this.getModel().updateEntryCache(xhEntry);
            }

            //根据EAS维度名称设置EAS维度快速选择
            if (StringUtils.isNotEmpty(easAsstTable)) {
                // Names must match fname_l2 exactly, so a value with extra spaces finds no row.
                String sql = "select a.fid,a.fnumber,a.fname_l2 from " + easAsstTable + " a where a.fname_l2 in (" + toSqlInStr(asstValues) + ")";
                DataSet rows = service.pageQuery(sql, null);
                try {
                    DynamicObjectCollection easEntry = this.getModel().getEntryEntity("easentry");
                    if (rows != null) {
                        while (rows.hasNext()) {
                            Row next = rows.next();
                            DynamicObject entry = easEntry.addNew();
                            entry.set("easid", next.getString("fid"));
                            entry.set("easnumber", next.getString("fnumber"));
                            entry.set("easname", next.getString("fname_l2"));

                        }
                    }


                    this.getModel().updateEntryCache(easEntry);
                } finally {
                    if (rows != null) {
                        rows.close();
                    }
                }
            }
        }
        // Refreshes the view once after the grids have changed; the early returns above reach the
        // end without this refresh.
        this.getView().updateView();
    }

    /**
     * Builds the body of a SQL IN list: each value is wrapped in single quotes with any inner
     * quote doubled, and values are joined by commas. For example {"A","O'B"} gives 'A','O''B'. A
     * null element becomes '' and an empty array gives an empty string.
     */
    private static String toSqlInStr(String[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            String value = values[i] == null ? "" : values[i];
            sb.append('\'').append(value.replace("'", "''")).append('\'');
        }
        return sb.toString();
    }

    /**
     * Finds the EAS table that holds the values of the easasst dimension. It first reads
     * t_bd_asstacttype.frealtiondataobject for the dimension number and, if that yields nothing,
     * falls back to t_gl_assistcustomizedtype.fdatatablename. It returns an empty string when
     * easasst is null, has no number, or neither lookup gives a name.
     */
    private String getEASAsstTable(DynamicObject easAsst, IscService service) {
        String eastable = "";
        if (easAsst != null && !StringUtils.isEmpty(easAsst.getString("number"))) {
            // 单引号转义，防止拼接SQL注入
            String easAsstNumber = easAsst.getString("number").replace("'", "''");
            String sql = "select fid,frealtiondataobject from t_bd_asstacttype where fnumber = '" + easAsstNumber + "'";
            //查询
            List<Map<String, Object>> resultList = (List) service.executeQuerySql(sql, 1L);

            if (CollectionUtils.isNotEmpty(resultList)) {
                // If several rows come back, the value from the last row is kept.
                for (Map<String, Object> employee : resultList) {
                    eastable = (String) employee.get("frealtiondataobject");
                }
            }
            // The fallback query runs only when the first lookup found no row or a null or empty
            // table name.
            if (StringUtils.isEmpty(eastable)) {
                String assistSql = "select fid,fdatatablename from t_gl_assistcustomizedtype where fnumber = '" + easAsstNumber + "'";
                List<Map<String, Object>> mapList = (List) service.executeQuerySql(assistSql, 1L);
                if (CollectionUtils.isNotEmpty(mapList)) {
                    for (Map<String, Object> employee : mapList) {
                        eastable = (String) employee.get("fdatatablename");
                    }
                }
            }
            return eastable;
        }

        return eastable;
    }
}
