/*
 * Part of the platform stand-in: the payroll calculation service (hscs IHSCSService), a host
 * that is not rebuilt. It records each call with its arguments, for the caller's next step to be
 * seen, and answers nothing.
 */
package kd.bos.stub.hscs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

    public void handleTaxDirectCalError(Long calTaskId, Long calRecordId, Long calBatchId, Map<Long, String> errors, String step) {
        record("handleTaxDirectCalError", calTaskId, calRecordId, calBatchId, errors, step);
    }
}
