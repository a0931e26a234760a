/*
 * Stand-in for the platform's ORM: ids from the store's one sequence; counts of an entity's rows
 * matching filters.
 */
package kd.bos.orm;

import kd.bos.db.DB;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entity, int count) {
        return DB.genLongIds(entity, count);
    }

    public int count(String algoKey, String entity, kd.bos.orm.query.QFilter[] filters) {
        return kd.bos.stub.Store.get().load(entity, "id", filters, null, 0, -1).length;
    }
}
