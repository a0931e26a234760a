/*
 * Default extension for the calculation-result cover hook: when asked to fill extra salary items
 * it only logs an info line and leaves the event unchanged.
 */
package kd.swc.hsas.business.cal.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hsas.business.extpoint.payroll.ICalPersonCalResultCoverExtPlugin;
import kd.sdk.swc.hsas.common.events.calperson.CalResultCoverSalaryItemEventArgs;

/**
 * 人员计算结果覆盖扩展点默认插件
 */
public class CalPersonCalResultCoverExtPlugin implements ICalPersonCalResultCoverExtPlugin {

    private static final Log log = LogFactory.getLog(CalPersonCalResultCoverExtPlugin.class);

    @Override
    public void onFillExtSalaryItem(CalResultCoverSalaryItemEventArgs event) {
        log.info("进入计算结果覆盖薪酬项目扩展埋点");
    }
}
