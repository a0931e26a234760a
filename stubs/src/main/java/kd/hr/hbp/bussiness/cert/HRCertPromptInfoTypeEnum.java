/*
 * Stand-in for the HR base module's HRCertPromptInfoTypeEnum: the kinds of licence prompts, named
 * as the prompt's infoType.
 */
package kd.hr.hbp.bussiness.cert;

public enum HRCertPromptInfoTypeEnum {
    FORBIDDEN, EXCEED, WARNING, NORMAL;

    public String getName() {
        return name();
    }
}
