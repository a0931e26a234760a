/*
 * Stand-in for the payroll base module's CalPayRollTask: a calculation task taking part in an
 * operation: its id, number and name, the validation message set when the operation refuses it,
 * the calc persons the operation covers, the task's country, whether it calculates tax ("1") and
 * handles proration ("0": no), and the operation's parameters (text by key).
 */
package kd.swc.hsbp.common.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalPayRollTask implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long calPayRollTaskId;
    private String number;
    private String calPayRollTaskValidatorErrorMsg;
    private String name;
    private List<Long> calPersons;
    private Long countryId;
    private String openTaxCal;
    private String handleProration;
    private Map<String, String> operationParam = new HashMap<>();

    public Long getCalPayRollTaskId() {
        return calPayRollTaskId;
    }

    public void setCalPayRollTaskId(Long calPayRollTaskId) {
        this.calPayRollTaskId = calPayRollTaskId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCalPayRollTaskValidatorErrorMsg() {
        return calPayRollTaskValidatorErrorMsg;
    }

    public void setCalPayRollTaskValidatorErrorMsg(String calPayRollTaskValidatorErrorMsg) {
        this.calPayRollTaskValidatorErrorMsg = calPayRollTaskValidatorErrorMsg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Long> getCalPersons() {
        return calPersons;
    }

    public void setCalPersons(List<Long> calPersons) {
        this.calPersons = calPersons;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public String getOpenTaxCal() {
        return openTaxCal;
    }

    public void setOpenTaxCal(String openTaxCal) {
        this.openTaxCal = openTaxCal;
    }

    public String getHandleProration() {
        return handleProration;
    }

    public void setHandleProration(String handleProration) {
        this.handleProration = handleProration;
    }

    public Map<String, String> getOperationParam() {
        return operationParam;
    }

    public void setOperationParam(Map<String, String> operationParam) {
        this.operationParam = operationParam;
    }
}
