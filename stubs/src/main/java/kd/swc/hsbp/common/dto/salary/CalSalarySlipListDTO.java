/*
 * Stand-in for the payroll base module's CalSalarySlipListDTO: the calculation persons of one task
 * in a salary-slip release (first release, re-release) or withdrawal, with their count.
 */
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a person count with either the first-release and re-release id lists or the withdrawal
 * list, depending on the constructor; the list a constructor does not set stays an empty list, not
 * null, and the count is never checked against the lists' sizes.
 */
public class CalSalarySlipListDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private int calPersonCount;
    private List<Long> calFirst = new ArrayList<>(10);
    private List<Long> calRepeat = new ArrayList<>(10);
    private List<Long> calRecover = new ArrayList<>(10);

    public CalSalarySlipListDTO(int calPersonCount, List<Long> calFirst, List<Long> calRepeat) {
        this.calPersonCount = calPersonCount;
        this.calFirst = calFirst;
        this.calRepeat = calRepeat;
    }

    public CalSalarySlipListDTO(int calPersonCount, List<Long> calRecover) {
        this.calPersonCount = calPersonCount;
        this.calRecover = calRecover;
    }

    public int getCalPersonCount() {
        return calPersonCount;
    }

    public void setCalPersonCount(int calPersonCount) {
        this.calPersonCount = calPersonCount;
    }

    public List<Long> getCalFirst() {
        return calFirst;
    }

    public List<Long> getCalRepeat() {
        return calRepeat;
    }

    public List<Long> getCalRecover() {
        return calRecover;
    }
}
