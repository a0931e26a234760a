/*
 * A way of recomputing one salary file's pay setting from its pay rule. strategyMethod answers
 * true when the pay setting on the DTO was rebuilt and is to be saved; every failure or warning is
 * reported to OBSERVER, which the concrete strategy sets.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.updateobject;

import kd.swc.hsas.business.paysalarysetting.paysetting.entity.ErrorResultObserver;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;

public abstract class BasePaySettingStrategy {

    protected ErrorResultObserver OBSERVER;

    public abstract boolean strategyMethod(UpdatePaySettingDTO updatePaySettingDTO);
}
