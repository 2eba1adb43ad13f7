/*
 * Loads, once per data check, the lookup tables a check compares against: name and number pairs
 * read by SQL from the EAS side through an IscService bound to the database link numbered
 * IMSC_EAS_MIGRATE, the same kind of pairs read from local base data, and the check scheme's
 * parameter entries. build() is the only path that fills them, because init() is private and the
 * public constructor only stores the context; an instance made with the constructor alone holds
 * empty maps and a null scheme. After build(), callers read the tables through getters that return
 * the fields themselves, so a change one caller makes to a map is seen by every other holder of
 * the same config.
 */
package kd.imsc.dmw.engine.eas.core.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.context.DataCheckContext;

import kd.imsc.dmw.utils.QueryServiceHelperUtils;

/**
 * 数据校验所需配置信息
 */
public class DataCheckConfig {

    /**
     * Company number to name, limited to the numbers listed in the context's companyNumber filter.
     */
    private Map<String, String> easOrgMap = new HashMap<>(16);

    /**
     * Keyed the other way from its neighbours: voucher type name to number, so a name seen in
     * source data can be turned into a number; when two types share a name, the one read last
     * wins.
     */
    private Map<String, String> easVouMap = new HashMap<>(16);

    private Map<String, Object> easCurrencyMap = new HashMap<>(16);

    private Map<String, Object> easCashItemMap = new HashMap<>(16);

    /**
     * Local account id to a two-entry map with the keys number and name; accountNumNamMap holds
     * the same rows keyed by number instead.
     */
    private Map<Long, Map<String, Object>> accountMap = new HashMap<>(16);

    private Map<String, Object> accountNumNamMap = new HashMap<>(16);

    private Map<Long, Map<String, Object>> bdCurrencyMap = new HashMap<>(16);

    private Map<String, Object> bdCurrencyNumNameMap = new HashMap<>(16);

    private Map<String, Object> asstMap = new HashMap<>(16);

    private Map<Long, Map<String, Object>> glCashFlowItemMap = new HashMap<>(16);

    private Map<String, Object> cashFlowItemNumNameMap = new HashMap<>(16);

    private Map<Long, Map<String, Object>> acctBookTypeMap = new HashMap<>(16);

    private Map<String, Object> acctBookTypeNumNameMap = new HashMap<>(16);

    private DataCheckContext context;

    /**
     * Rows of the scheme whose id the context supplies, selected with the entry fields paramkey
     * and parameasfield plus checkbasisid.
     */
    private DynamicObjectCollection dmwDataCheckScheme;

    /**
     * Display text in the form name(number) for the EAS master book type; stays null when no
     * master row comes back.
     */
    private String easBookType;

    /**
     * Only stores the context; use build() to get a config whose tables are filled.
     */
    public DataCheckConfig(DataCheckContext context) {
        this.context = context;
    }

    /**
     * Runs every lookup query before returning, so the returned object is ready to read.
     */
    public static DataCheckConfig build(DataCheckContext context) {
        DataCheckConfig config = new DataCheckConfig(context);
        config.init();
        return config;
    }

    private void init() {
        // The companyNumber filter must be a semicolon-separated string; for example "1001;1002"
        // gives the set {1001, 1002}, and a repeated number collapses into one entry.
        String companyNumber = (String)context.getFilterParams().get("companyNumber");
        String[] splitCompanys = companyNumber.split(";");
        Set<String> companyNumbers = new HashSet<>(Arrays.asList(splitCompanys));

        // EAS的IscService
        QFilter qFilter = new QFilter("number", "=", "IMSC_EAS_MIGRATE");
        // Finds the database link record numbered IMSC_EAS_MIGRATE; every EAS query below goes
        // through the service built from its id, so that record is expected to exist.
        DynamicObject isdObj = BusinessDataServiceHelper.loadSingle("isc_database_link", "id", qFilter.toArray());
        IscService service = new IscServiceImpl(isdObj.getLong("id"));

        // 资源对应表
        //(EAS)财务组织
        String orgSql = "select a.fnumber,a.fname_l2 from t_org_company a ";
        // Each DataSet is opened in try-with-resources so it is closed even if reading a row
        // throws; a null result is treated as no rows.
        try (DataSet orgResults = service.pageQuery(orgSql, null)) {
            if (orgResults != null) {
                while (orgResults.hasNext()){
                    Row map = orgResults.next();
                    String orgNumber = map.get("fnumber").toString();
                    // All companies are read, and the filter is applied here in memory rather than
                    // in the SQL, so only requested numbers are kept.
                    if (companyNumbers.contains(orgNumber)) {
                        easOrgMap.put(orgNumber, map.get("fname_l2").toString());
                    }
                }
            }
        }

        //(EAS)凭证字
        String easVoucherTypeSql = "select a.fnumber,a.fname_l2 from t_bd_vouchertypes a ";
        try (DataSet easVouResults = service.pageQuery(easVoucherTypeSql, null)) {
            if (easVouResults != null) {
                while (easVouResults.hasNext()) {
                    Row easVouResult = easVouResults.next();
                    easVouMap.put(easVouResult.get("fname_l2").toString(),
                        easVouResult.get("fnumber").toString());
                }
            }
        }

        //(EAS)币别
        String easCurrencySql = "select a.fnumber,a.fname_l2 from t_bd_currency a ";
        try (DataSet easCurrencyResults = service.pageQuery(easCurrencySql, null)) {
            if (easCurrencyResults != null) {
                while (easCurrencyResults.hasNext()) {
                    Row easCurrencyResult = easCurrencyResults.next();
                    easCurrencyMap.put(easCurrencyResult.get("fnumber").toString(),
                            easCurrencyResult.get("fname_l2").toString());
                }
            }
        }

        //(EAS)现金流量项目
        String easCashFlowItemSql = "select a.fnumber,a.fname_l2 from T_BD_CashFlowItem a ";
        try (DataSet easCashItemResults = service.pageQuery(easCashFlowItemSql, null)) {
            if (easCashItemResults != null) {
                while (easCashItemResults.hasNext()){
                    Row map = easCashItemResults.next();
                    easCashItemMap.put(map.get("fnumber").toString(), map.get("fname_l2").toString());
                }
            }
        }
        //(EAS)账簿类型，取主账簿
        String easAcctBootSql = "select a.fnumber,a.fname_l2 from T_BKS_ACOUNTSCHEME a WHERE  FIsMaster = 1";
        try (DataSet easAcctBoots = service.pageQuery(easAcctBootSql, null)) {
            if (easAcctBoots != null) {
                while (easAcctBoots.hasNext()){
                    Row map = easAcctBoots.next();
                    // Cast rather than toString, so a null column becomes the text null inside the
                    // concatenated result instead of throwing.
                    String number = (String)map.get("fnumber");
                    String name = (String)map.get("fname_l2");
                    // Overwritten on each row, so if several master rows come back, only the last
                    // one read is kept; for example, number A1 and name Main give Main(A1).
                    easBookType = name + "(" + number + ")";
                }
            }
        }

        //(EAS)辅助核算类型
        String sql = "SELECT a.fid,a.fnumber,a.fname_l2  FROM T_BD_AsstActType a ";
        try (DataSet asstActList = service.pageQuery(sql, null)) {
            if (asstActList != null) {
                while (asstActList.hasNext()) {
                    Row asstActMap = asstActList.next();
                    String asstActName = (String) asstActMap.get("fname_l2");
                    String asstNum = (String) asstActMap.get("fnumber");
                    // Assist accounting type number to name; a repeated number keeps the last row
                    // read.
                    asstMap.put(asstNum, asstActName);
                }
            }
        }

        // From here the tables come from local base data rather than EAS. Each row yields an
        // id-keyed map of number and name plus a number-keyed name lookup, and a later row with
        // the same number replaces the earlier one in the number-keyed map; currencies, cash flow
        // items and book types below follow the same pattern.
        DynamicObjectCollection bdAccountviews = QueryServiceHelperUtils.query("bd_accountview",
            "id,number,name", null);
        for (DynamicObject bdAccountview : bdAccountviews) {
            HashMap<String, Object> actMap = new HashMap<>(4);
            actMap.put("name", bdAccountview.getString("name"));
            actMap.put("number", bdAccountview.getString("number"));
            accountNumNamMap.put(bdAccountview.getString("number"), bdAccountview.getString("name"));
            accountMap.put(bdAccountview.getLong("id"), actMap);
        }

        DynamicObjectCollection bdCurrencys = QueryServiceHelperUtils.query("bd_currency",
            "id,number,name", null);
        for (DynamicObject bdCurrency : bdCurrencys) {
            Map<String, Object> curMap = new HashMap<>(4);
            curMap.put("number", bdCurrency.getString("number"));
            curMap.put("name", bdCurrency.getString("name"));
            bdCurrencyNumNameMap.put(bdCurrency.getString("number"), bdCurrency.getString("name"));
            bdCurrencyMap.put(bdCurrency.getLong("id"), curMap);
        }

        DynamicObjectCollection glCashFlowItems = QueryServiceHelperUtils.query("gl_cashflowitem",
            "id,number,name", null);

        for (DynamicObject glCashFlowItem : glCashFlowItems) {
            Map<String, Object> curMap = new HashMap<>(4);
            curMap.put("number", glCashFlowItem.getString("number"));
            curMap.put("name", glCashFlowItem.getString("name"));
            cashFlowItemNumNameMap.put(glCashFlowItem.getString("number"), glCashFlowItem.getString("name"));
            glCashFlowItemMap.put(glCashFlowItem.getLong("id"), curMap);
        }

        DynamicObjectCollection accountBooksTypes = QueryServiceHelperUtils.query("bd_accountbookstype",
            "id,number,name", null);
        for (DynamicObject accountBooksType : accountBooksTypes) {
            Map<String, Object> curMap = new HashMap<>(4);
            curMap.put("number", accountBooksType.getString("number"));
            curMap.put("name", accountBooksType.getString("name"));
            acctBookTypeNumNameMap.put(accountBooksType.getString("number"), accountBooksType.getString("name"));
            acctBookTypeMap.put(accountBooksType.getLong("id"), curMap);
        }

        // Loads the parameter range entries of the scheme chosen in the context; it runs last but
        // uses none of the tables built above.
        QFilter qFilter3 = new QFilter("id", "=", context.getCheckSchemeId());
        this.dmwDataCheckScheme = QueryServiceHelperUtils.query("dmw_datacheck_scheme",
            "verifyparamrangeentry.paramkey,verifyparamrangeentry.parameasfield,checkbasisid", qFilter3.toArray());
    }

    /**
     * Returns the live map, not a copy; the setters below replace a map wholesale.
     */
    public Map<String, String> getEasOrgMap() {
        return easOrgMap;
    }

    public void setEasOrgMap(Map<String, String> easOrgMap) {
        this.easOrgMap = easOrgMap;
    }

    public Map<String, String> getEasVouMap() {
        return easVouMap;
    }

    public void setEasVouMap(Map<String, String> easVouMap) {
        this.easVouMap = easVouMap;
    }

    public Map<String, Object> getEasCurrencyMap() {
        return easCurrencyMap;
    }

    public void setEasCurrencyMap(Map<String, Object> easCurrencyMap) {
        this.easCurrencyMap = easCurrencyMap;
    }

    public Map<String, Object> getEasCashItemMap() {
        return easCashItemMap;
    }

    public Map<Long, Map<String, Object>> getAccountMap() {
        return accountMap;
    }

    public Map<String, Object> getAccountNumNamMap() {
        return accountNumNamMap;
    }

    public Map<Long, Map<String, Object>> getBdCurrencyMap() {
        return bdCurrencyMap;
    }

    public Map<String, Object> getBdCurrencyNumNameMap() {
        return bdCurrencyNumNameMap;
    }

    public Map<Long, Map<String, Object>> getGlCashFlowItemMap() {
        return glCashFlowItemMap;
    }

    public Map<String, Object> getCashFlowItemNumNameMap() {
        return cashFlowItemNumNameMap;
    }

    public Map<Long, Map<String, Object>> getAcctBookTypeMap() {
        return acctBookTypeMap;
    }

    public Map<String, Object> getAcctBookTypeNumNameMap() {
        return acctBookTypeNumNameMap;
    }

    /**
     * Null until build() has run init(), or whatever a caller last set through the setter.
     */
    public DynamicObjectCollection getDmwDataCheckScheme() {
        return dmwDataCheckScheme;
    }

    public String getEasBookType() {
        return easBookType;
    }

    public void setDmwDataCheckScheme(DynamicObjectCollection dmwDataCheckScheme) {
        this.dmwDataCheckScheme = dmwDataCheckScheme;
    }

    public Map<String, Object> getAsstMap() {
        return asstMap;
    }
}
