/*
 * Stand-in for the payroll base module's CashIntergrationNewEnum: the preset cash (finance)
 * integration systems a pay subject names. Their ids are not revealed by any caller; they are
 * chosen here.
 */
package kd.swc.hsbp.common.enums;

public enum CashIntergrationNewEnum {

    KINGDEE(1010L),
    SKY(1020L);

    private final long id;

    CashIntergrationNewEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
