/*
 * Holds the details of one person whose operation failed: the person id, file number, name and
 * error message. A no-argument constructor supports setter-based filling, and an all-fields
 * constructor supports direct building.
 */
package kd.swc.hsas.business.progress;

/**
 * 
 * Description: 人员操作失败明细dto
 * 
 */
public class CalPersonOPFailDetail {

    /**
     * The id is a primitive long, so an object made with the no-argument constructor reports 0
     * rather than null until setPersonId is called.
     */
    private long personId; // 人员id
    private String fileNumber; // 工号
    private String personName; // 姓名
    private String errorMsg; // 错误信息

    public CalPersonOPFailDetail() {
        super();
    }

    public CalPersonOPFailDetail(long personId, String fileNumber, String personName, String errorMsg) {
        super();
        this.personId = personId;
        this.fileNumber = fileNumber;
        this.personName = personName;
        this.errorMsg = errorMsg;
    }

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    public String getFileNumber() {
        return fileNumber;
    }

    public void setFileNumber(String fileNumber) {
        this.fileNumber = fileNumber;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

}
