package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.orm.impl.Tables;

/**
 * Stand-in for the platform's database access: JDBC on ONE embedded H2 database for every route,
 * {@code jdbc:h2:mem:platform;MODE=MSSQLServer;DB_CLOSE_DELAY=-1} (system property
 * {@code platform.db.url} overrides). The tables of every entity with a metadata file are created
 * before the first statement runs. Parameters bind in order (a SqlParameter by its value, a
 * Boolean as '1'/'0'). Ids come from one sequence.
 */
public class DB {
    private static volatile JdbcConnectionPool pool;

    private DB() {
    }

    /** A connection to the platform database (auto-commit); the tables exist. */
    public static Connection getConnection() throws SQLException {
        Connection c = rawConnection();
        Tables.ensureAll();
        return c;
    }

    /** A connection without the table check (for the table builder itself). */
    public static Connection rawConnection() throws SQLException {
        if (pool == null) {
            synchronized (DB.class) {
                if (pool == null) {
                    String url = System.getProperty("platform.db.url",
                            "jdbc:h2:mem:platform;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
                    JdbcConnectionPool p = JdbcConnectionPool.create(url, "sa", "");
                    p.setMaxConnections(50);
                    try (Connection c = p.getConnection(); Statement s = c.createStatement()) {
                        s.execute("CREATE SEQUENCE IF NOT EXISTS platform_id_seq START WITH 1000000000000");
                    }
                    pool = p;
                }
            }
        }
        return pool.getConnection();
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /**
     * The route is ignored here: every DBRoute runs on the same embedded H2 database. The platform
     * sends each route to the database configured for it.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** The rows of the query as a DataSet, columns named as the result set labels them (lower case). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> toDataSet(algoKey, rs));
    }

    private static DataSet toDataSet(String algoKey, ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        for (int i = 0; i < n; i++) {
            names[i] = md.getColumnLabel(i + 1).toLowerCase();
            types[i] = dataType(md.getColumnType(i + 1));
        }
        RowMeta rm = RowMetaFactory.createRowMeta(names, types);
        DataSetBuilder b = Algo.create(algoKey).createDataSetBuilder(rm);
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                row[i] = rs.getObject(i + 1);
            }
            b.append(row);
        }
        return b.build();
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
                return DataType.BooleanType;
            case Types.DATE:
            case Types.TIMESTAMP:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /** Runs one statement; true when it ran. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    /** Runs the statement once per parameter row; the update counts. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    /** Binds parameters in order: a SqlParameter by its value, a Boolean as '1'/'0'. */
    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            int type = Types.VARCHAR;
            if (v instanceof SqlParameter) {
                type = ((SqlParameter) v).getDbType();
                v = ((SqlParameter) v).getValue();
            }
            if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            } else if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            }
            if (v == null) {
                ps.setNull(i + 1, type);
            } else {
                ps.setObject(i + 1, v);
            }
        }
    }

    public static long genLongId(String tableName) {
        return genGlobalLongId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        try (Connection c = rawConnection(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT NEXT VALUE FOR platform_id_seq")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
