/*
 * Part of the platform stand-in: the base-data service of the individual-tax app (itc
 * itcBaseDataApiService), a host that is not rebuilt. The combo options it keeps are itc_basedata
 * rows (country id, property name, value, name; names chosen); findBaseData answers, under "data",
 * a table of the country's options: row the country id, column the property, cell the options
 * (value to name) in the order of the rows. A property without rows has no cell.
 */
package kd.bos.stub.itc;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.HashBasedTable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class BaseDataApiService {

    public Map<String, Object> findBaseData(Long countryId, List<String> props) {
        HashBasedTable<String, String, LinkedHashMap<String, String>> table = HashBasedTable.create();
        DynamicObject[] rows = new SWCDataServiceHelper("itc_basedata").queryOriginalArray("property,value,name",
                new QFilter[] {new QFilter("country", "=", countryId), new QFilter("property", "in", props)});
        for (DynamicObject row : rows) {
            String prop = row.getString("property");
            LinkedHashMap<String, String> options = table.get(String.valueOf(countryId), prop);
            if (options == null) {
                options = new LinkedHashMap<>();
                table.put(String.valueOf(countryId), prop, options);
            }
            options.put(row.getString("value"), row.getString("name"));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", table);
        return result;
    }
}
