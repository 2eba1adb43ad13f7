/*
 * Rewrites hand-written SELECT statements by index arithmetic on the text, and runs small database
 * calls. findSelect, findFrom, findWhere and findOrderyBy locate keywords through findMinIndex.
 * changeCountSql and changePageSql then splice into the original text a COUNT projection, a top N
 * limit, a greater-than condition on a paging field, and that field as a sort key.
 * buildPaginationSql and buildCountSql do similar jobs with case-insensitive patterns instead. The
 * remaining methods hand queries, statements, transactions and id generation to the platform DB
 * and TX classes; only constant keywords and patterns are shared.
 */
package kd.imsc.dmw.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.isc.util.except.IscBizException;
import kd.imsc.dmw.errorcode.DmwBizException;

public class DbUtil {

    public static final String FROM_FIELD = "FROM";
    public static final String SELECT_FIELD = "SELECT";
    public static final String WHERE_FIELD = "WHERE";
    public static final Pattern SELECT_PATTERN = Pattern.compile("(?i)select");

    /**
     * Both need a leading space, so a keyword glued to the previous word is not matched.
     */
    private static final Pattern WHERE_PATTERN = Pattern.compile("(?i) where");
    private static final Pattern FROM_PATTERN = Pattern.compile("(?i) from");

    public static String changeCountSql(String sql) {
        // i points just past SELECT and j just past FROM. E.g. "select a, b from t" gives i = 6
        // and j = 16, producing "select COUNT(1) as c from t", with the keyword spelling kept from
        // the input.
        int i = findSelect(sql);
        int j = findFrom(sql);
        String countSql = sql.substring(i - SELECT_FIELD.length(), i)
                + " COUNT(1) as c "
                + sql.substring(j - FROM_FIELD.length());
        return countSql;
    }

    public static String changePageSql(String sql, int pageSize, Object pageStartValue, String pageField) {
        int i = findSelect(sql);
        int w = findWhere(sql);
        int k = findOrderyBy(sql);
        // The start value is quoted as a literal with single quotes doubled, and compared with >,
        // so the next page begins after the last value seen.
        String whereFilter = " " + pageField + " > '" + escapeLiteral(pageStartValue) + "' ";
        String pageSql;
        //第一页，提取页
        if (pageStartValue == null) {
            // First page: only the top limit and the paging field as sort key are added.
            pageSql = pageStartValIsNull(sql, pageSize, pageField, i, k);
            return pageSql;
        }
        //不是第一页，加条件查询
        if (w > 0) {
            // An existing WHERE gets the page condition placed in front of its conditions, joined
            // by and.
            pageSql = hasWhereDeal(sql, pageSize, pageField, i, w, k, whereFilter + "and");
        } else {
            pageSql = notWhereDeal(sql, pageSize, pageField, i, k, whereFilter);
        }
        return pageSql;
    }

    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    private static String notWhereDeal(String sql, int pageSize, String pageField, int i, int k, String whereFilter) {
        String pageSql;
        if (k < 0) {
            // No ORDER BY: a new where clause and an order by on the paging field are appended at
            // the end.
            pageSql = sql.substring(i - SELECT_FIELD.length(), i)
                    + " top " + pageSize
                    + " " + sql.substring(i)
                    + " where" + whereFilter
                    + " order by " + pageField;
        } else {
            // k - 9 is where ORDER BY starts, so the new where clause goes in just before it and
            // the paging field becomes the first sort key.
            pageSql = sql.substring(i - SELECT_FIELD.length(), i)
                    + " top " + pageSize
                    + " " + sql.substring(i, k - ORDER_BY_FIELD.length() - 1)
                    + " where" + whereFilter
                    + sql.substring(k - ORDER_BY_FIELD.length() - 1, k)
                    + pageField + ", "
                    + sql.substring(k);
        }
        return pageSql;
    }

    private static String hasWhereDeal(String sql, int pageSize, String pageField, int i, int w, int k, String whereFilter) {
        String pageSql;
        if (k < 0) {
            // w points just past WHERE. E.g. "select a from t where x=1" with field id, value 5
            // and size 10 gives "select top 10  a from t where id > '5' and x=1 order by id".
            pageSql = sql.substring(i - SELECT_FIELD.length(), i)
                    + " top " + pageSize + " "
                    + sql.substring(i, w)
                    + whereFilter
                    + sql.substring(w)
                    + " order by " + pageField;
        } else {
            pageSql = sql.substring(i - SELECT_FIELD.length(), i)
                    + " top " + pageSize + " "
                    + sql.substring(i, w)
                    + whereFilter
                    + sql.substring(w, k)
                    + pageField + ", "
                    + sql.substring(k);
        }
        return pageSql;
    }

    private static String pageStartValIsNull(String sql, int pageSize, String pageField, int i, int k) {
        String pageSql;
        if (k < 0) {
            pageSql = sql.substring(i - SELECT_FIELD.length(), i)
                    + " top " + pageSize + " "
                    + sql.substring(i)
                    + " order by " + pageField;
        } else {
            // k points just past "ORDER BY ", so the paging field is put ahead of the existing
            // sort keys.
            pageSql = sql.substring(i - SELECT_FIELD.length(), i)
                    + " top " + pageSize + " "
                    + sql.substring(i, k) + " " + pageField + ","
                    + sql.substring(k);
        }
        return pageSql;
    }

    /**
     * 找SELECT
     */
    private static int findSelect(String sql) {
        // Only the all-upper or all-lower spelling followed by a space is searched; if neither is
        // found, IscBizException is thrown. The returned index is just past the keyword.
        int index = findMinIndex(sql, SELECT_FIELD + " ", 0);
        if (index < 0) {
            String errMsg = ResManager.loadKDString("没有找到SELECT关键字. sql=", "DbUtil_0",
                    "imsc-dmw-platform", new Object[0]);
            throw new IscBizException(errMsg + sql + '。');
        }
        return index + SELECT_FIELD.length();
    }

    private static final String ORDER_BY_FIELD = "ORDER BY";

    /**
     * 找排序
     */
    private static int findOrderyBy(String sql) {
        int k = findMinIndex(sql, ORDER_BY_FIELD + " ", 0);
        // Adds 9 for ORDER BY and its trailing space, giving the start of the first sort key, or
        // -1 when absent.
        return k < 0 ? k : k + ORDER_BY_FIELD.length() + 1;
    }

    public static int findFrom(String sql) {
        int j = findFrom0(sql, 0);
        // A match preceded by a non-space character is part of a longer word, so the search moves
        // on to the next occurrence.
        while (sql.charAt(j - 1) > ' ') {
            j = findFrom0(sql, j + 1);
        }
        return j + FROM_FIELD.length();
    }

    public static int findWhere(String sql) {
        int i = findWhere0(sql, 0);
        if (i < 0) {
            return i;
        }
        // Same skipping of matches that sit inside a longer word, as in findFrom.
        while (sql.charAt(i - 1) > ' ') {
            i = findWhere0(sql, i + 1);
        }
        return i + WHERE_FIELD.length();
    }

    public static int findMinIndex(String sql, String key, int start) {
        int i;
        int j;
        // indexOf gives -1 when absent, which & 0xFFFF turns into 65535. The min therefore picks
        // whichever spelling was found, and -1 is returned only when neither was.
        i = sql.indexOf(key.toUpperCase(), start) & 0xFFFF;
        j = sql.indexOf(key.toLowerCase(), start) & 0xFFFF;
        if ((i == 65535) && (j == 65535)) {
            return -1;
        } else {
            return Math.min(i, j);
        }
    }

    private static int findFrom0(String sql, int start) {
        int j;
        j = findMinIndex(sql, FROM_FIELD + " ", start);
        if (j < 0) {
            String errMsg = ResManager.loadKDString("没有找到FROM关键字. sql=", "DbUtil_1",
                    "imsc-dmw-platform", new Object[0]);
            throw new DmwBizException(errMsg + sql + '。');
        }
        return j;
    }

    private static int findWhere0(String sql, int start) {
        int i;
        i = findMinIndex(sql, WHERE_FIELD + " ", start);
        return i;
    }

    /**
     * 批量生成分页sql
     */
    public static String buildPaginationSql(String sql) {
        Matcher selectMatcher = DbUtil.SELECT_PATTERN.matcher(sql);
        if (selectMatcher.find()) {
            int selectIndex = selectMatcher.start();
            StringBuilder sqlBuild = new StringBuilder(sql);
            // Inserts " top 1000" after the first select in any letter case. The where test runs
            // on the original text, and the appended clause keeps a %s format placeholder for the
            // lower bound of a.FID, ordered by a.fid.
            sqlBuild.insert(selectIndex + SELECT_FIELD.length(), " top 1000");
            Matcher whereMatcher = WHERE_PATTERN.matcher(sql);
            if (!whereMatcher.find()) {
                sqlBuild.insert(sqlBuild.length(), " where a.FID >%s order by a.fid");
            } else {
                sqlBuild.insert(sqlBuild.length(), " and a.FID >%s order by a.fid");
            }
            return sqlBuild.toString();
        }
        return sql;
    }

    /**
     * 生成count sql
     */
    public static String buildCountSql(String sql) {

        // Hands the text, the select and from patterns and the count projection to
        // StringUtils.replaceBetween.
        return StringUtils.replaceBetween(sql, DbUtil.SELECT_PATTERN,
                DbUtil.FROM_PATTERN, " count(1) as c");
    }

    /**
     * @description 获取数据检查记录数
     */
    public static Long getDataCheckSize(String splitCompanys,
                                        String period, String traceId) {
        String sql = "select count(1) as qty from t_dmw_datacheck where forg = ?" +
                " AND fperiod = ?"
                + " AND fversion = ?";
        // Counts rows on the imsc route matching org, period and version as bound parameters; with
        // no row the handler yields 0.
        Long c = DB.query(DBRoute.of("imsc"), sql, new Object[]{splitCompanys, period, traceId}, r -> {
            if (r.next()) {
                return r.getLong("qty");
            } else {
                return 0L;
            }
        });
        return c;
    }

    /**
     * @description 执行查询
     */
    public static <T> T query(DBRoute dbRoute, String sql, ResultSetHandler<T> rh) {
        // Runs without bind parameters, so the SQL must be complete as given.
        return DB.query(dbRoute, sql, (Object[]) null, rh);
    }

    /**
     * @description 执行sql
     */
    public static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
        return DB.execute(dbRoute, sql, params);
    }

    /**
     * @description 开启事务
     */
    public static TXHandle required() {
        // Delegates to TX.required and returns its handle unchanged.
        return TX.required();
    }

    /**
     * @description 根据表名生成id
     */
    public static long genLongId(String tableName) {
        // Id generation is delegated to DB.genLongId, keyed by the table name.
        return DB.genLongId(tableName);
    }

}
