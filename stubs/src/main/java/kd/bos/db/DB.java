/*
 * Stand-in for the host platform's database access: plain JDBC on the database named by the system
 * property kd.db.url, by default an in-memory H2 database in MSSQLServer mode. Every route reaches
 * that one database. The first connection runs the host's script (host-schema.sql, from stubs/)
 * and then the project's (nova-schema.sql); both may run again on a file database. A statement in
 * KSQL's form "IF NOT EXISTS (query) statement" runs the statement only when the query finds no row.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DB {

    public static final String URL_PROPERTY = "kd.db.url";
    private static final String DEFAULT_URL = "jdbc:h2:mem:aidb;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    private static final Pattern IF_NOT_EXISTS = Pattern.compile("(?is)\\s*IF NOT EXISTS \\((SELECT .+?)\\)\\s+(.+)");
    private static volatile boolean initialized;

    private static Connection connect() throws SQLException {
        Connection conn = DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL), "sa", "");
        if (!initialized) {
            synchronized (DB.class) {
                if (!initialized) {
                    try (Statement st = conn.createStatement()) {
                        st.execute("RUNSCRIPT FROM 'classpath:/host-schema.sql'");
                        st.execute("RUNSCRIPT FROM 'classpath:/nova-schema.sql'");
                    }
                    initialized = true;
                }
            }
        }
        return conn;
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection conn = connect(); PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        Matcher ifNotExists = IF_NOT_EXISTS.matcher(sql);
        if (ifNotExists.matches()) {
            if (query(route, ifNotExists.group(1), null, ResultSet::next)) {
                return 0;
            }
            sql = ifNotExists.group(2);
        }
        try (Connection conn = connect(); PreparedStatement ps = prepare(conn, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static int execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * The table's column names, lower-case, in table order.
     */
    public static List<String> getColumnNames(DBRoute route, String tableName) {
        return query(route, "SELECT * FROM " + tableName + " WHERE 1 = 0", null, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<String> names = new ArrayList<>(md.getColumnCount());
            for (int i = 1; i <= md.getColumnCount(); i++) {
                names.add(md.getColumnName(i).toLowerCase(Locale.ROOT));
            }
            return names;
        });
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        try (Connection conn = connect();
             ResultSet rs = conn.getMetaData().getTables(null, null, tableName.toUpperCase(Locale.ROOT), null)) {
            return rs.next();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
