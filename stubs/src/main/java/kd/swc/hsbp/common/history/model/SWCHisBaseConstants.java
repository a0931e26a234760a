/*
 * Stand-in for the payroll base module's SWCHisBaseConstants: the data statuses of versioned data
 * that count as valid: "0" ended, "1" in effect, "2" effective later (kd.bos.stub.History sets
 * them); "-2" is deleted (DataStatusEnum.DELETE).
 */
package kd.swc.hsbp.common.history.model;

import java.util.ArrayList;
import java.util.Arrays;

public class SWCHisBaseConstants {

    /** A new, mutable list on every call (callers add to it). */
    public static ArrayList<String> getValidStatus() {
        return new ArrayList<>(Arrays.asList("0", "1", "2"));
    }
}
