/*
 * Carries one pay result through the write-back. It holds the bill and entry ids and pay outcome
 * supplied by the caller, plus the detail id, employee id, amount and currency filled in along the
 * way. It also holds the write-back outcome that handlers report. Handlers call writeBackFail to
 * mark a result failed, and the reasons are later collected from every result whose
 * isWriteBackSuccess is false.
 */
package kd.swc.hsas.business.agencypay.payresult.vo;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 代发支付结果
 */
public class AgentPayResult {

    private long payBillId;
    private long payBillEntryId;
    /**
     * Outcome of the payment itself, kept apart from isWriteBackSuccess, which tracks whether
     * recording that outcome succeeded.
     */
    private boolean isPaySuccess;
    private String failReason;
    /**
     * Pay detail id taken from the matched bill entry's paydetail.id once the entry passes
     * validation; it stays 0 until then.
     */
    private long detailId;
    /**
     * Copied onto the entry's paystate field; the values the handlers work with are "1", "0" and
     * "-1".
     */
    private String payState;
    /**
     * Starts true, so a result counts as written back unless some step calls writeBackFail.
     */
    private boolean isWriteBackSuccess = true;
    private String backFailReason;
    private Long casAgentBillEntryId;
    private Long userId;
    private Long employeeId;
    private BigDecimal payAmount;
    private Long payCurrencyId;

    public AgentPayResult() {
    }

    /**
     * payState is not set here, so it stays null unless it is set separately before the write-back
     * copies it onto the entry.
     */
    public AgentPayResult(long payBillId, long payBillEntryId, boolean isSuccess, String failReason) {
        this.payBillId = payBillId;
        this.payBillEntryId = payBillEntryId;
        this.isPaySuccess = isSuccess;
        this.failReason = failReason;
    }

    public long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(long payBillId) {
        this.payBillId = payBillId;
    }

    public long getPayBillEntryId() {
        return payBillEntryId;
    }

    public void setPayBillEntryId(long payBillEntryId) {
        this.payBillEntryId = payBillEntryId;
    }

    public boolean isPaySuccess() {
        return isPaySuccess;
    }

    public void setPaySuccess(boolean paySuccess) {
        isPaySuccess = paySuccess;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public long getDetailId() {
        return detailId;
    }

    public void setDetailId(long detailId) {
        this.detailId = detailId;
    }

    public String getPayState() {
        return payState;
    }

    public void setPayState(String payState) {
        this.payState = payState;
    }

    public boolean isWriteBackSuccess() {
        return isWriteBackSuccess;
    }

    public void setWriteBackSuccess(boolean writeBackSuccess) {
        isWriteBackSuccess = writeBackSuccess;
    }

    public String getBackFailReason() {
        return backFailReason;
    }

    public Long getCasAgentBillEntryId() {
        return casAgentBillEntryId;
    }

    public void setCasAgentBillEntryId(Long casAgentBillEntryId) {
        this.casAgentBillEntryId = casAgentBillEntryId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public BigDecimal getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(BigDecimal payAmount) {
        this.payAmount = payAmount;
    }

    public Long getPayCurrencyId() {
        return payCurrencyId;
    }

    public void setPayCurrencyId(Long payCurrencyId) {
        this.payCurrencyId = payCurrencyId;
    }

    /**
     * Failure messages accumulate instead of overwriting: calling with "A" and then "B" leaves
     * backFailReason as "A;B".
     */
    public void writeBackFail(String msg) {
        this.isWriteBackSuccess = false;
        if (StringUtils.isEmpty(backFailReason)) {
            backFailReason = msg;
        } else {
            backFailReason = backFailReason + ";" + msg;
        }
    }

    @Override
    public String toString() {
        return "AgentPayResult{"
                + "payBillId=" + payBillId
                + ", payBillEntryId=" + payBillEntryId
                + ", isPaySuccess=" + isPaySuccess
                + ", failReason='" + failReason + '\''
                + ", detailId=" + detailId
                + ", payState='" + payState + '\''
                + ", isWriteBackSuccess=" + isWriteBackSuccess
                + ", backFailReason='" + backFailReason + '\''
                + '}';
    }
}
