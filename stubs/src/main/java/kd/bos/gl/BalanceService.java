package kd.bos.gl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the general ledger's balance service ("fi", "gl", "BalanceService"): sums the rows
 * of the stand-in entity {@code gl_balance} (org, booktype, period, account, currency, assgrp and
 * the amounts beginfor ... endlocal) that match the query, by its group-by fields.
 * <p>
 * The query is the JSON of the project's {@code BalanceQueryParam}:
 * <pre>
 * {"orgId": 1, "bookTypeId": 2, "currencyId": 3, "periodId": 4, "specialAccount": false,
 *  "selector": ["beginfor", ..., "org.number", "assgrp"], "groupBy": ["account", "assgrp", ...]}
 * </pre>
 * orgId, bookTypeId, currencyId and periodId filter org, booktype, currency and period (0 or
 * absent: no filter); specialAccount is read but the stand-in ledger has no special accounts.
 * The answer is a JSON array with one object per group: the group-by fields (a reference alone
 * gives its id, "x.number" a field of the referenced entity) and the selector fields, summed when
 * they are amounts.
 */
public class BalanceService {
    private static final String[][] FILTERS = {{"orgId", "org"}, {"bookTypeId", "booktype"},
        {"currencyId", "currency"}, {"periodId", "period"}};

    public String getBalance(String query) {
        JSONObject param = JSON.parseObject(query);
        List<String> groupBy = strings(param.getJSONArray("groupBy"));
        Set<String> fields = new LinkedHashSet<>(groupBy);
        fields.addAll(strings(param.getJSONArray("selector")));
        List<QFilter> filters = new ArrayList<>();
        for (String[] filter : FILTERS) {
            long id = param.getLongValue(filter[0]);
            if (id != 0L) {
                filters.add(new QFilter(filter[1], "=", id));
            }
        }
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_balance", String.join(",", fields),
                filters.toArray(new QFilter[0]))) {
            List<Object> key = new ArrayList<>();
            for (String field : groupBy) {
                key.add(row.get(field));
            }
            Map<String, Object> group = groups.get(key);
            if (group == null) {
                group = new LinkedHashMap<>();
                for (String field : fields) {
                    group.put(field, row.get(field));
                }
                groups.put(key, group);
            } else {
                for (String field : fields) {
                    Object value = row.get(field);
                    if (!groupBy.contains(field) && value instanceof BigDecimal) {
                        BigDecimal sum = (BigDecimal) group.get(field);
                        group.put(field, sum == null ? value : sum.add((BigDecimal) value));
                    }
                }
            }
        }
        return JSON.toJSONString(new ArrayList<>(groups.values()), SerializerFeature.WriteMapNullValue);
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (Object o : array) {
                list.add(o.toString().trim());
            }
        }
        return list;
    }
}
