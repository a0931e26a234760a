/*
 * One bank-offer template chosen for an export: the template (id, version, name), the bank
 * category it is limited to (0 for any), whether it takes details of several banks (mul) and
 * whether it takes the details that have no paying bank or account (noAcctExport). Each choice
 * gets its own id, the key under which the export keeps the pay details it is to write.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.UUID;

public class BankOfferSelectTplDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id = UUID.randomUUID().toString();

    private final Long bankCgSettingId;

    private final String bankCgSettingName;

    private final String bankOfferDesc;

    private final Long bankOfferTplId;

    private final Long bankOfferTplVid;

    private final String bankOfferTplName;

    private final String bankOfferTplNumber;

    private final Boolean mul;

    private final Boolean noAcctExport;

    public BankOfferSelectTplDTO(Long bankCgSettingId, String bankCgSettingName, String bankOfferDesc, Long bankOfferTplId,
        Long bankOfferTplVid, String bankOfferTplName, String bankOfferTplNumber, Boolean mul, Boolean noAcctExport) {
        this.bankCgSettingId = bankCgSettingId;
        this.bankCgSettingName = bankCgSettingName;
        this.bankOfferDesc = bankOfferDesc;
        this.bankOfferTplId = bankOfferTplId;
        this.bankOfferTplVid = bankOfferTplVid;
        this.bankOfferTplName = bankOfferTplName;
        this.bankOfferTplNumber = bankOfferTplNumber;
        this.mul = mul;
        this.noAcctExport = noAcctExport;
    }

    public String getId() {
        return id;
    }

    public Long getBankCgSettingId() {
        return bankCgSettingId;
    }

    public Long getBankOfferTplId() {
        return bankOfferTplId;
    }

    public String getBankOfferTplName() {
        return bankOfferTplName;
    }

    public Boolean getMul() {
        return mul;
    }

    public Boolean getNoAcctExport() {
        return noAcctExport;
    }
}
