/*
 * Loads a seed file into the stand-in store and the embedded database. A seed is JSON:
 * "store" maps an entity to its rows (field to value; a list of objects is an entry; a reference
 * is given by the id of its row), "tables" maps a table to rows inserted as they are (column to
 * value), and "params" is the parameter map the scheduled task is started with.
 */
package kd.swc.hsas.example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Sql;
import kd.bos.stub.Store;

public final class Seed {

    private Seed() {
    }

    /** Loads the file and answers its task parameters. */
    public static Map<String, Object> load(String path) throws IOException {
        return loadJson(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** Loads a seed given as JSON text and answers its task parameters. */
    public static Map<String, Object> loadJson(String json) {
        JSONObject seed = JSON.parseObject(json);
        JSONObject store = seed.getJSONObject("store");
        if (store != null) {
            Store.get().put(store);
        }
        JSONObject tables = seed.getJSONObject("tables");
        for (String table : tables == null ? Collections.<String>emptySet() : tables.keySet()) {
            for (Object row : tables.getJSONArray(table)) {
                JSONObject columns = (JSONObject) row;
                String marks = String.join(",", Collections.nCopies(columns.size(), "?"));
                Sql.update("INSERT INTO " + table + " (" + String.join(",", columns.keySet()) + ") VALUES (" + marks + ")",
                        columns.values().toArray());
            }
        }
        JSONObject params = seed.getJSONObject("params");
        return params == null ? new HashMap<>() : new HashMap<>(params);
    }
}
