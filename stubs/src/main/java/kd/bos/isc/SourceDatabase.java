package kd.bos.isc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the source system behind a database link of the integration service: one H2
 * database per link number, at the JDBC URL of the system property {@code isc.link.<number>.url},
 * by default {@code jdbc:h2:mem:eas_<number>;MODE=MSSQLServer;DB_CLOSE_DELAY=-1}. Tests seed it
 * through {@link #connect}.
 */
public class SourceDatabase {

    private SourceDatabase() {
    }

    public static String url(String linkNumber) {
        return System.getProperty("isc.link." + linkNumber + ".url",
                "jdbc:h2:mem:eas_" + linkNumber + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
    }

    /** A new connection to the source database of the link. */
    public static Connection connect(String linkNumber) throws SQLException {
        return DriverManager.getConnection(url(linkNumber));
    }

    /**
     * Runs the query on the link's source database: at most limit rows (all when limit is not
     * above 0), each a map from the lower-case column label to its value, in column order. JDBC
     * date escapes are taken as the source's driver takes them, also without a blank ({ts'...'}).
     */
    public static List<Map<String, Object>> query(String linkNumber, String sql, List<Object> params, long limit)
            throws SQLException {
        sql = sql.replaceAll("(?i)\\{(ts|d|t)'", "{$1 '");
        try (Connection conn = connect(linkNumber); PreparedStatement ps = conn.prepareStatement(sql)) {
            if (limit > 0) {
                ps.setMaxRows((int) Math.min(limit, Integer.MAX_VALUE));
            }
            for (int i = 0; params != null && i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        row.put(meta.getColumnLabel(c).toLowerCase(Locale.ROOT), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }
}
