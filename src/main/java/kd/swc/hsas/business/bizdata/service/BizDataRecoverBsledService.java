/*
 * Declares only a public logger instance bound to this class.
 */
package kd.swc.hsas.business.bizdata.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BizDataRecoverBsledService {

    public final Log log =LogFactory.getLog(BizDataRecoverBsledService.class);

}
