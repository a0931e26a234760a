/*
 * Part of the platform stand-in: the embedded H2 database that DB / SWCDbUtil run the given SQL
 * on. Its tables are created from the schema resources db/*.sql. Rows of entities whose metadata
 * names a table are mirrored into it on every store write (fid and the f<field>[id] columns the
 * table has). Outside a transaction each statement commits; inside one, a savepoint taken on the
 * first statement is where a rollback returns to.
 */
package kd.bos.stub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Sql {

    /** Reads a result set into a value. */
    public interface Reader<T> {
        T read(ResultSet rs) throws Exception;
    }

    private static Connection conn;
    private static final Map<String, List<String>> COLUMNS = new HashMap<>();

    private Sql() {
    }

    private static Connection conn() throws SQLException {
        if (conn == null) {
            // One H2 in-memory database, kept alive for the life of the JVM by DB_CLOSE_DELAY=-1,
            // is reached through this single connection by every caller, which is why the public
            // methods are synchronized. Commits are made here by hand.
            conn = DriverManager.getConnection("jdbc:h2:mem:swc;DB_CLOSE_DELAY=-1", "sa", "");
            conn.setAutoCommit(false);
            createSchema();
        }
        return conn;
    }

    private static void createSchema() throws SQLException {
        try (Statement st = conn.createStatement()) {
            for (String script : Resources.readAll("db", ".sql")) {
                for (String statement : script.replaceAll("(?m)^\\s*--.*$", "").split(";")) {
                    if (!statement.trim().isEmpty()) {
                        st.execute(statement);
                    }
                }
            }
        }
        conn.commit();
        COLUMNS.clear();
    }

    /** Drops every table and creates the schema again (a new, empty database). */
    public static synchronized void reset() {
        try {
            try (Statement st = conn().createStatement()) {
                st.execute("DROP ALL OBJECTS");
            }
            createSchema();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized int update(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            int count = ps.executeUpdate();
            afterStatement();
            return count;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static synchronized int[] batch(String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            // Each parameter row runs as its own statement, not as one JDBC batch. Outside a
            // transaction each one commits before the next, so a failure at the third row leaves
            // the first two in place.
            counts[i] = update(sql, paramsList.get(i));
        }
        return counts;
    }

    public static synchronized <T> T query(String sql, Object[] params, Reader<T> reader) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return reader.read(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The rows of a query as a DataSet, read by column label (lower case) or position. */
    public static synchronized kd.bos.algo.DataSet queryDataSet(String sql, Object[] params) {
        return query(sql, params, rs -> {
            List<DynamicObject> rows = new ArrayList<>();
            java.sql.ResultSetMetaData meta = rs.getMetaData();
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type =
                    new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("sql");
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.getRawValues().put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                rows.add(row);
            }
            return new ListDataSet(rows);
        });
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        Tx.Transaction tx = Tx.current();
        if (tx != null && tx.savepoint == null) {
            tx.savepoint = conn().setSavepoint();
        }
        PreparedStatement ps = conn().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i] instanceof java.util.Date && !(params[i] instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) params[i]).getTime()) : params[i]);
        }
        return ps;
    }

    private static void afterStatement() throws SQLException {
        if (!Tx.inTransaction()) {
            conn().commit();
        }
    }

    static synchronized void commit() {
        try {
            conn().commit();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized void rollback(Savepoint savepoint) {
        // A transaction that ran no SQL took no savepoint, so there is nothing to roll back.
        if (savepoint == null) {
            return;
        }
        try {
            conn().rollback(savepoint);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> columns(String table) throws SQLException {
        List<String> cols = COLUMNS.get(table);
        if (cols == null) {
            cols = new ArrayList<>();
            try (ResultSet rs = conn().getMetaData().getColumns(null, null, table.toUpperCase(Locale.ROOT), null)) {
                while (rs.next()) {
                    cols.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
                }
            }
            COLUMNS.put(table, cols);
        }
        return cols;
    }

    /** Writes a stored row into its entity's table, when the metadata names one that exists. */
    static synchronized void mirror(DynamicObject row) {
        String table = row.getDataEntityType().getAlias();
        if (table == null) {
            return;
        }
        try {
            List<String> cols = columns(table);
            if (!cols.contains("fid")) {
                return;
            }
            List<String> names = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            for (String col : cols) {
                Object v = columnValue(row, col);
                // Null values are left out of the MERGE, and H2's MERGE ... KEY updates only the
                // listed columns. So when a field is cleared, its column keeps the old value.
                if (v != null || "fid".equals(col)) {
                    names.add(col);
                    params.add(v);
                }
            }
            String marks = String.join(",", java.util.Collections.nCopies(names.size(), "?"));
            update("MERGE INTO " + table + " (" + String.join(",", names) + ") KEY (fid) VALUES (" + marks + ")",
                    params.toArray());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object columnValue(DynamicObject row, String col) {
        Map<String, Object> raw = row.getRawValues();
        if ("fid".equals(col)) {
            return Values.plain(row.getPkValue());
        }
        if (!col.startsWith("f")) {
            return null;
        }
        String name = col.substring(1);
        Object v = raw.get(name);
        // For a column such as fcurrencyid the raw field currencyid is read first, then currency.
        // Entry collections are not mirrored, and booleans become "1" / "0".
        if (v == null && name.endsWith("id")) {
            v = raw.get(name.substring(0, name.length() - 2));
        }
        if (v instanceof DynamicObjectCollection) {
            return null;
        }
        v = Values.plain(v);
        return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v;
    }

    static synchronized void mirrorDelete(DynamicObject row) {
        String table = row.getDataEntityType().getAlias();
        if (table != null) {
            update("DELETE FROM " + table + " WHERE fid = ?", new Object[] {Values.plain(row.getPkValue())});
        }
    }

    /** Every row of every table as text, by table and first column: what the start prints the changes of. */
    public static synchronized Map<String, Map<Object, String>> snapshot() {
        Map<String, Map<Object, String>> all = new java.util.TreeMap<>();
        try (ResultSet tables = conn().getMetaData().getTables(null, "PUBLIC", null, new String[] {"TABLE"})) {
            while (tables.next()) {
                String table = tables.getString("TABLE_NAME").toLowerCase(Locale.ROOT);
                all.put(table, query("SELECT * FROM " + table, null, rs -> {
                    Map<Object, String> rows = new java.util.LinkedHashMap<>();
                    java.sql.ResultSetMetaData meta = rs.getMetaData();
                    while (rs.next()) {
                        StringBuilder sb = new StringBuilder("{");
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            sb.append(i > 1 ? ", " : "").append(meta.getColumnLabel(i).toLowerCase(Locale.ROOT))
                                    .append('=').append(rs.getObject(i));
                        }
                        rows.put(rs.getObject(1), sb.append('}').toString());
                    }
                    return rows;
                }));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return all;
    }
}
