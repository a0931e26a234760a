/*
 * Stand-in for the payroll SDK's ApproveOverViewDealEventArgs: the event handed to
 * IApproveBillExtPlugin for an overview item of a custom type; it carries the type, the calc
 * persons and the overview row, and the value an extension sets is the text shown.
 */
package kd.sdk.swc.hsas.common.events.approve;

import java.util.List;
import java.util.Map;

public class ApproveOverViewDealEventArgs {

    private final String type;
    private final List<Long> calPersonIds;
    private String value;
    private final Map<String, Object> overViewEntry;

    public ApproveOverViewDealEventArgs(String type, List<Long> calPersonIds, String value, Map<String, Object> overViewEntry) {
        this.type = type;
        this.calPersonIds = calPersonIds;
        this.value = value;
        this.overViewEntry = overViewEntry;
    }

    public String getType() {
        return type;
    }

    public List<Long> getCalPersonIds() {
        return calPersonIds;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Map<String, Object> getOverViewEntry() {
        return overViewEntry;
    }
}
