/*
 * The condition of a pay rule's special row as the rule page keeps it: the serialized filter
 * condition (ruleContent) and a flag whose meaning is not revealed by its callers, which always
 * pass false; it was taken as "the condition was modified".
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

public class PayRuleDetailDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Boolean modified;
    private final String ruleContent;

    public PayRuleDetailDTO(Boolean modified, String ruleContent) {
        this.modified = modified;
        this.ruleContent = ruleContent;
    }

    public Boolean getModified() {
        return modified;
    }

    public String getRuleContent() {
        return ruleContent;
    }
}
