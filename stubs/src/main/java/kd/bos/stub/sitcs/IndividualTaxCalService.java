/*
 * Part of the platform stand-in: the individual-tax calculation service of the tax app (sitcs
 * IndividualTaxCalService), a host that is not rebuilt. The tax data status of a calculation
 * person is kept as an sitcs_taxdatastatus row (srcdatakey: the calculation person id, datastatus;
 * entity and field names chosen); getDataStatus answers, per person id of the request's data, its
 * status (none when it has no row), in the answer shape the callers read.
 */
package kd.bos.stub.sitcs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class IndividualTaxCalService {

    public Map<String, Object> getDataStatus(Map<String, Object> request) {
        List<?> keys = (List<?>) request.get("data");
        Map<String, String> statuses = new HashMap<>();
        for (DynamicObject row : new SWCDataServiceHelper("sitcs_taxdatastatus").queryOriginalArray("srcdatakey,datastatus",
                new QFilter[] {new QFilter("srcdatakey", "in", keys)})) {
            statuses.put(row.getString("srcdatakey"), row.getString("datastatus"));
        }
        Map<String, Object> data = new HashMap<>();
        for (Object key : keys) {
            Map<String, Object> one = new HashMap<>();
            one.put("srcDataKey", String.valueOf(key));
            one.put("dataStatus", statuses.get(String.valueOf(key)));
            one.put("success", Boolean.TRUE);
            data.put(String.valueOf(key), one);
        }
        Map<String, Object> response = new HashMap<>();
        response.put("success", Boolean.TRUE);
        response.put("data", data);
        return response;
    }
}
