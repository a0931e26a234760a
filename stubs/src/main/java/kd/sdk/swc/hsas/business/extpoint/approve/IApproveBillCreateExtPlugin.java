/*
 * Stand-in for the payroll SDK's IApproveBillCreateExtPlugin: the extension point called while
 * approval bills are created for calculation tasks (splitting persons into bills, dealing with the
 * persons of a bill, validating before creation).
 */
package kd.sdk.swc.hsas.business.extpoint.approve;

import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillCalPersonDealEventArgs;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillSplitEventArgs;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillValidateEventArgs;

public interface IApproveBillCreateExtPlugin {

    void onSplitCalPersonToBill(CreateApproveBillSplitEventArgs splitEvent);

    void beforeCreateSetCalPersonSet(CreateApproveBillCalPersonDealEventArgs calPersonDealEvent);

    void beforeDoPreValidate(CreateApproveBillValidateEventArgs validateEvent);
}
