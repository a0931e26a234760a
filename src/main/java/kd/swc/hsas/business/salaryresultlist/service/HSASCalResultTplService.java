/*
 * Holds a public logger for the calculation result template service and nothing more.
 */
package kd.swc.hsas.business.salaryresultlist.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 薪资核算结果模板service
 */
public class HSASCalResultTplService {
    public final Log log = LogFactory.getLog(HSASCalResultTplService.class);
}
