/*
 * The pay details of one bank card assignment run that are matched by pay rule, and what the match
 * threads made of them: the details a card was chosen for, and those left without one. The result
 * lists are shared by the threads.
 */
package kd.swc.hsas.business.assignbankcard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AssignBankCardType {

    private final List<AssignBankCardDTO> detailCardMatchByRule;

    private final List<AssignBankCardDTO> matchedList = Collections.synchronizedList(new ArrayList<>(16));

    private final List<AssignBankCardDTO> unmatchedList = Collections.synchronizedList(new ArrayList<>(16));

    public AssignBankCardType(List<AssignBankCardDTO> detailCardMatchByRule) {
        this.detailCardMatchByRule = detailCardMatchByRule;
    }

    public List<AssignBankCardDTO> getDetailCardMatchByRule() {
        return detailCardMatchByRule;
    }

    public List<AssignBankCardDTO> getMatchedList() {
        return matchedList;
    }

    public List<AssignBankCardDTO> getUnmatchedList() {
        return unmatchedList;
    }
}
