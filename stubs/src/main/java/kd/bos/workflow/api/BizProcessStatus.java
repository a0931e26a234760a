/*
 * Stand-in for the workflow engine's BizProcessStatus: where a business record's process stands
 * (current node, a participant there, the process status), read from a wf_bizprocstatus row.
 */
package kd.bos.workflow.api;

public class BizProcessStatus {

    private String currentNodeName;
    private String participantName;
    private String processStatus;

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public void setCurrentNodeName(String currentNodeName) {
        this.currentNodeName = currentNodeName;
    }

    public String getParticipantName() {
        return participantName;
    }

    public void setParticipantName(String participantName) {
        this.participantName = participantName;
    }

    public String getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(String processStatus) {
        this.processStatus = processStatus;
    }
}
