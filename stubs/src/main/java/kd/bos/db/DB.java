/*
 * Stand-in for the platform's DB: runs the given SQL, with its parameters, on the embedded H2
 * database (kd.bos.stub.Sql), and hands out ids from the store's one sequence.
 */
package kd.bos.db;

import kd.bos.stub.Sql;
import kd.bos.stub.Store;

public class DB {

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Sql.update(sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Sql.update(sql, params);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Sql.query(sql, params, handler::handle);
    }

    public static long genLongId(String name) {
        return Store.get().nextId();
    }

    public static long[] genLongIds(String name, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().nextId();
        }
        return ids;
    }
}
