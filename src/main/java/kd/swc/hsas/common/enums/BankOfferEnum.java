/*
 * The bank-offer state of a pay detail (hsas_paydetail.bankofferstatus). "1" (not exported) is
 * confirmed by the reset of account-modify copies, and the account-modify filter takes "1" and "4",
 * the states in which the detail is not in a bank file: "4" is therefore the invalidated state.
 * "2" (exporting) and "3" (exported) are not revealed by any caller and were chosen.
 */
package kd.swc.hsas.common.enums;

import java.util.Arrays;
import java.util.List;

public enum BankOfferEnum {

    UNDEXPORT("1"),
    EXPORTING("2"),
    EXPORTED("3"),
    INVALIDED("4");

    private final String code;

    BankOfferEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The states in which a detail is in no bank file, so it may still be paid another way. */
    public static String[] getBankOfferArray() {
        return new String[] {UNDEXPORT.code, INVALIDED.code};
    }

    /** The states in which a detail is being or has been written to a bank file. */
    public static List<String> getBankOfferExportArray() {
        return Arrays.asList(EXPORTING.code, EXPORTED.code);
    }
}
