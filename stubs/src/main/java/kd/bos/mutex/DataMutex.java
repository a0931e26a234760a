/*
 * Stand-in for the platform's DataMutex: the network locks users hold on records while they edit
 * them. The locks held are rows of the stand-in entity "bos_datamutex" (dataobjid, groupid,
 * entitykey, userid); getLockInfo answers the holder of one record's lock in a mutex group.
 */
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class DataMutex implements Closeable {

    public static DataMutex create() {
        return new DataMutex();
    }

    /** The lock on the record in the group: "userid", "dataobjid", "groupid", "entitykey"; empty when none. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> info = new HashMap<>();
        QFilter filter = new QFilter("dataobjid", "=", dataObjId);
        filter.and("groupid", "=", groupId).and("entitykey", "=", entityKey);
        DynamicObject[] rows = Store.get().load("bos_datamutex", null, new QFilter[] {filter}, null, 0, 1);
        if (rows.length > 0) {
            for (String key : new String[] {"dataobjid", "groupid", "entitykey", "userid"}) {
                info.put(key, rows[0].getString(key));
            }
        }
        return info;
    }

    /** Nothing to release: reading lock info holds none. */
    @Override
    public void close() throws IOException {
    }
}
