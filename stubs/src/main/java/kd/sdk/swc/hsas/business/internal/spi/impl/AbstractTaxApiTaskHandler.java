/*
 * Stand-in for the SDK's AbstractTaxApiTaskHandler: the base of the task handlers. The service
 * has stored the accept id before a handler is called, so the base accept callback has nothing
 * more to do and answers success.
 */
package kd.sdk.swc.hsas.business.internal.spi.impl;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.swc.hsas.business.internal.spi.TaxApiTaskHandler;

public abstract class AbstractTaxApiTaskHandler implements TaxApiTaskHandler {

    @Override
    public Map<String, Object> acceptIdCallback(String taskId, String acceptId) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        return result;
    }
}
