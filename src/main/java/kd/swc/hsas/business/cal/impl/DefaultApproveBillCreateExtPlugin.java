/*
 * Default approval-bill creation extension whose split, calculation-person and pre-validation
 * hooks all do nothing, so every event passes through unchanged.
 */
package kd.swc.hsas.business.cal.impl;

import kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillCreateExtPlugin;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillCalPersonDealEventArgs;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillSplitEventArgs;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillValidateEventArgs;

public class DefaultApproveBillCreateExtPlugin implements IApproveBillCreateExtPlugin{
    
    @Override
    public void onSplitCalPersonToBill(CreateApproveBillSplitEventArgs splitEvent) {
        
    }

    public void beforeCreateSetCalPersonSet(CreateApproveBillCalPersonDealEventArgs calPersonDealEvent) {
        
    }

    public void beforeDoPreValidate(CreateApproveBillValidateEventArgs validateEvent) {
        
    }
}
