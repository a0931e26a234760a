/*
 * Part of the platform stand-in: the tax bureau's direct-connect API, a host that is not rebuilt.
 * It answers each request from the request itself: an accept id for a request that names a
 * taxpayer, then a result by kind of request. Person report: each person is reported when name
 * and id number are given. Special deduction: done when the request carries the accept id of a
 * person report. Pension: done when every listed person has an id number. Tax calculation: each person row comes back with its fields and
 * the tax on its income (sre) under the monthly allowance of 5000 at 3 percent (ynse); the first
 * query of a calculation answers "0700" (still computing). Tax office: the competent office of the
 * taxpayer number.
 */
package kd.bos.stub.hscs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class TaxBureau {

    private static final BigDecimal ALLOWANCE = new BigDecimal(5000);
    private static final BigDecimal RATE = new BigDecimal("0.03");

    private final Set<String> computing = new HashSet<>();

    /** The accept id of a request, or null when it names no taxpayer. */
    public String accept(String taskId, JSONObject request) {
        String taxpayer = request.getString("nsrsbh");
        return taxpayer == null || taxpayer.trim().isEmpty() ? null : "ACC-" + taxpayer + "-" + taskId;
    }

    public synchronized JSONObject query(String kind, String acceptId, JSONObject request) {
        switch (kind) {
            case "personreport":
                return personReport(request);
            case "specialdeduction":
                return notBlank(request.getString("accept_id")) ? answer("0000", "success")
                        : answer("9999", "no accepted person report for the taxpayer");
            case "pensionreport":
                return pension(request);
            case "taxcalculate":
                return computing.add(acceptId) ? answer("0700", "computing") : taxCalculation(request);
            case "taxofficesync":
                return taxOffice(request);
            default:
                throw new UnsupportedOperationException("the tax bureau stand-in has no API for " + kind);
        }
    }

    private static JSONObject answer(String code, String msg) {
        JSONObject response = new JSONObject();
        response.put("code", code);
        response.put("msg", msg);
        return response;
    }

    private static JSONObject personReport(JSONObject request) {
        JSONArray results = new JSONArray();
        StringBuilder errors = new StringBuilder();
        JSONArray persons = request.getJSONArray("nsrlb");
        for (int i = 0; persons != null && i < persons.size(); i++) {
            JSONObject person = persons.getJSONObject(i);
            boolean complete = notBlank(person.getString("xm")) && notBlank(person.getString("zzhm"));
            JSONObject result = new JSONObject();
            result.put("xm", person.getString("xm"));
            result.put("zzhm", person.getString("zzhm"));
            result.put("sbzt", complete ? "2" : "3");
            results.add(result);
            if (!complete) {
                errors.append(person.getString("xm")).append(": name and id number are required;");
            }
        }
        JSONObject data = new JSONObject();
        data.put("bsjg", results);
        data.put("errorinfo", errors.toString());
        JSONObject response = answer("0000", "success");
        response.put("data", data);
        return response;
    }

    private static JSONObject pension(JSONObject request) {
        JSONArray persons = request.getJSONArray("rylb");
        for (int i = 0; persons != null && i < persons.size(); i++) {
            if (!notBlank(persons.getJSONObject(i).getString("zzhm"))) {
                return answer("9999", persons.getJSONObject(i).getString("xm") + ": id number is required");
            }
        }
        return persons == null || persons.isEmpty() ? answer("9999", "no person to collect") : answer("0000", "success");
    }

    private static JSONObject taxCalculation(JSONObject request) {
        JSONObject data = new JSONObject();
        JSONObject groups = request.getJSONObject("data");
        for (String group : groups == null ? new HashSet<String>() : groups.keySet()) {
            JSONObject lists = new JSONObject();
            for (Map.Entry<String, Object> list : groups.getJSONObject(group).entrySet()) {
                JSONArray rows = new JSONArray();
                for (Object item : (JSONArray) list.getValue()) {
                    JSONObject row = new JSONObject((JSONObject) item);
                    boolean identified = notBlank(row.getString("zzhm"));
                    row.put("status", identified ? 0 : 1);
                    if (identified) {
                        BigDecimal income = row.getBigDecimal("sre") == null ? BigDecimal.ZERO : row.getBigDecimal("sre");
                        row.put("ynse", income.subtract(ALLOWANCE).max(BigDecimal.ZERO).multiply(RATE).setScale(2, RoundingMode.HALF_UP));
                    } else {
                        row.put("errorinfo", "id number is required");
                    }
                    rows.add(row);
                }
                lists.put(list.getKey(), rows);
            }
            data.put(group, lists);
        }
        JSONObject response = answer("0000", "success");
        response.put("data", data);
        return response;
    }

    private static JSONObject taxOffice(JSONObject request) {
        String taxpayer = request.getString("nsrsbh");
        JSONObject data = new JSONObject();
        data.put("zgswjg", "税务局" + request.getString("areaid") + "-" + taxpayer.substring(Math.max(0, taxpayer.length() - 4)));
        data.put("kjywrbm", taxpayer);
        data.put("djxhid", "1" + taxpayer.replaceAll("\\D", ""));
        data.put("lxdh", "12366");
        data.put("bsyyqq", "2020-01-01");
        JSONObject response = answer("0000", "success");
        response.put("data", data);
        return response;
    }

    private static boolean notBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
