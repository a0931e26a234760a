/*
 * Part of the platform stand-in: the payroll calculation service (hscs IHSCSService), a host
 * that is not rebuilt. It records each call with its arguments, for the caller's next step to be
 * seen, and answers nothing; syncCancelCal (a synchronous rollback) also answers, from its input,
 * one result per person: calPersonId, success true, message "".
 */
package kd.bos.stub.hscs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HSCSService {

    private final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<>());

    /** The calls so far: method name, then the arguments. */
    public List<List<Object>> getCalls() {
        return calls;
    }

    private void record(String method, Object... args) {
        List<Object> call = new ArrayList<>(Arrays.asList(args));
        call.add(0, method);
        calls.add(call);
    }

    public void afterTaxCal(Long calTaskId, Long calRecordId, Long calBatchId, List<Long> calPersonIds, Boolean resultCheck) {
        record("afterTaxCal", calTaskId, calRecordId, calBatchId, calPersonIds, resultCheck);
    }

    public void cancelCal(Long calTaskId, Long calRecordId, List<Long> calPersonIds, String cancelType) {
        record("cancelCal", calTaskId, calRecordId, calPersonIds, cancelType);
    }

    public List<Map<String, Object>> syncCancelCal(Long calTaskId, Long calRecordId, List<Long> calPersonIds,
                                                   String cancelType) {
        record("syncCancelCal", calTaskId, calRecordId, calPersonIds, cancelType);
        List<Map<String, Object>> results = new ArrayList<>(calPersonIds.size());
        for (Long calPersonId : calPersonIds) {
            Map<String, Object> result = new HashMap<>(4);
            result.put("calPersonId", calPersonId);
            result.put("success", Boolean.TRUE);
            result.put("message", "");
            results.add(result);
        }
        return results;
    }

    public void handleTaxDirectCalError(Long calTaskId, Long calRecordId, Long calBatchId, Map<Long, String> errors, String step) {
        record("handleTaxDirectCalError", calTaskId, calRecordId, calBatchId, errors, step);
    }
}
