/*
 * Stand-in for the payroll SDK's IBankOfferExportService: an external service, named by class in
 * a bank-offer custom field, that answers values per pay detail id and field key.
 */
package kd.sdk.swc.hsas.common.api;

import java.util.Map;

import kd.sdk.swc.hsas.common.events.paydetail.BankOfferExportEventArgs;

public interface IBankOfferExportService {

    Map<Long, Map<String, Object>> fetchDataPayDetail(BankOfferExportEventArgs event);
}
