/*
 * A handler that finance calls with the pay results of agency-pay bills; it answers a map with the
 * code ("0" or "500") and the error text.
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import java.util.Map;

public interface IAgentPayResultHandler {

    Object handPayResult(Map<String, Object> param);
}
