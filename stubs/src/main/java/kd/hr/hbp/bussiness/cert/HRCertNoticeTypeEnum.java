/*
 * Stand-in for the HR base module's HRCertNoticeTypeEnum: the kinds of licence notice forms
 * (no licence encoded for the persons, licence occupation exceeded).
 */
package kd.hr.hbp.bussiness.cert;

public enum HRCertNoticeTypeEnum {
    ENCODE, EXCEED;

    public String getName() {
        return name();
    }
}
