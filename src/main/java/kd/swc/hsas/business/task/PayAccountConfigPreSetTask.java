/*
 * Seeds one system-preset pay rule into hsas_payaccountcfg when run as a scheduled task. execute
 * first runs three guards: an enabled current rule for the country that the HR root org can see, a
 * non-preset rule with the same number or name, and any row with the preset id. If any guard
 * matches, it passes taskId to UpgradeTaskHelper.disableTask and returns. Otherwise getPrePayRule
 * builds the rule with one entry row, which is saved, reloaded and then sent through submit and
 * audit by invokeOperation, with setEntryData applied again before each operation. Only a failed
 * submit or audit throws; every other path ends in disableTask.
 */
package kd.swc.hsas.business.task;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.SWCBaseConstants;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;

/**
 * 预置发放规则
 */
public class PayAccountConfigPreSetTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(PayAccountConfigPreSetTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // One helper serves every query, the save and the reload below, all against
        // hsas_payaccountcfg.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payaccountcfg");
        long rootOrgId = OrgServiceUtil.getHRRootOrgId();
        // The data-permission filter is computed for the HR root org, so the first guard only sees
        // rules that org can access; the enable, status, history and country conditions are ANDed
        // onto it below.
        QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_payaccountcfg", rootOrgId);
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        filter.and(BaseDataHisHelper.getHisCurrFilter());
        filter.and(new QFilter("country", "=", SWCBaseConstants.COUNTRY_ID_CHINA));
        baseDataFilter.and(filter);
        // Guard one: a rule for country 1000001L that is enabled, has status C and is the current
        // history version means there is nothing to seed.
        DynamicObject payRule = helper.loadOne("status,enable,name,number", baseDataFilter.toArray());
        if (payRule != null) {
            logger.info("payRule is exsit, {}", payRule.getString("name"));
            UpgradeTaskHelper.disableTask(taskId);
            return;
        }
        // Guard two: a rule with issyspreset other than 1 that already uses number 1010_S or the
        // localized preset name would clash with the new record, so seeding is abandoned instead
        // of creating a duplicate.
        QFilter repeatFilter = new QFilter("number", "=", "1010_S");
        repeatFilter.or( new QFilter("name", "=", ResManager.loadKDString("中国通用发放规则", "PayAccountConfigPreSetTask_0", "swc-hsas-business", new Object[0])));
        DynamicObject payRuleRepeat = helper.loadOne("id,name",
                new QFilter[] { repeatFilter,
                        new QFilter("issyspreset", "!=", "1")});
        if (payRuleRepeat != null) {
            logger.info("payRule is repeat, {}", payRuleRepeat.getString("name"));
            UpgradeTaskHelper.disableTask(taskId);
            return;
        }
        // Guard three looks up the fixed id 10000000000L directly, so it also finds a preset row
        // that guard one missed because it is disabled, not in status C or not the current
        // version.
        DynamicObject prePayRule = helper.queryOriginalOne("id,name", 10000000000L);
        if (prePayRule != null) {
            logger.info("prePayRule is repeat");
            UpgradeTaskHelper.disableTask(taskId);
            return;
        }
        prePayRule = getPrePayRule();
        helper.saveOne(prePayRule);
        // The rule is reloaded by id so that submit and audit work on the stored record rather
        // than on the object built in memory by getPrePayRule.
        prePayRule = helper.loadSingle(10000000000L);
        if (prePayRule == null) {
            logger.info("prePayRule is null");
            UpgradeTaskHelper.disableTask(taskId);
            return;
        }

        // The same object goes through submit and then audit, so the entry flag is reset before
        // each operation; a failed operation throws KDException before disableTask is reached.
        setEntryData(prePayRule);
        OperationResult operationResult = invokeOperation(new DynamicObject[] { prePayRule }, "submit");
        if (!operationResult.isSuccess()) {
            throw new KDException("submit error");
        }
        setEntryData(prePayRule);
        operationResult = invokeOperation(new DynamicObject[] { prePayRule }, "audit");
        if (!operationResult.isSuccess()) {
            throw new KDException("audit error");
        }
        // After audit, raw SQL sets the modifier column of the 1010_S row to 1, the same user id
        // that getPrePayRule puts in creator and modifier.
        String sql = "update t_hsas_payaccountcfg set fmodifierid = 1 where fnumber = '1010_S'";
        SWCDbUtil.update(SWCConstants.SWC_ROUETE, sql, new Object[0]);
        UpgradeTaskHelper.disableTask(taskId);
    }

    /**
     * Sets oppaysubjectshow to "0" on the first entry row only; a null or empty entry collection,
     * or a null first row, leaves the rule unchanged.
     */
    private void setEntryData(DynamicObject prePayRule){
        DynamicObjectCollection opEntries = prePayRule.getDynamicObjectCollection("opentryentity");
        if (opEntries != null && !opEntries.isEmpty()) {
            DynamicObject entry = opEntries.get(0);
            if (entry != null) {
                entry.set("oppaysubjectshow", "0");
            }
        }
    }

    /**
     * Builds an unsaved rule with the fixed id 10000000000L, number 1010_S, country 1000001L and
     * issyspreset 1, the same values the guards in execute search for; a change to any of them
     * here must also be made there.
     */
    private DynamicObject getPrePayRule() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payaccountcfg");
        DynamicObject payRule = helper.generateEmptyDynamicObject();
        payRule.set("id", 10000000000L);
        payRule.set("name", ResManager.loadKDString("中国通用发放规则", "PayAccountConfigPreSetTask_0", "swc-hsas-business", new Object[0]));
        payRule.set("number", "1010_S");
        payRule.set("country", SWCBaseConstants.COUNTRY_ID_CHINA);
        payRule.set("issyspreset", "1");
        payRule.set("enable", "1");
        payRule.set("status", "A");
        // The HR root org id is turned into a string and stored in createorg, useorg and org.
        String rootOrgId = OrgServiceUtil.getHRRootOrgId() + "";
        payRule.set("createorg", rootOrgId);
        payRule.set("useorg", rootOrgId);
        payRule.set("org", rootOrgId);
        payRule.set("ctrlstrategy", "7");
        payRule.set("creator", 1L);
        payRule.set("createtime", new Date());
        payRule.set("modifier", 1L);
        payRule.set("modifytime", new Date());

        // Exactly one entry row is added, with pay scale 100 and pay type 1010L; its other
        // reference fields are set to "0".
        DynamicObjectCollection opEntryEntity = payRule.getDynamicObjectCollection("opentryentity");
        DynamicObject entity = helper.generateEmptyEntryDynamicObject("opentryentity");
        entity.set("seq", "1");
        entity.set("opsalaryitem", "0");
        entity.set("oppaycurrency", "0");
        entity.set("oppaymentway", "0");
        entity.set("oppayscale", new BigDecimal(100));
        entity.set("oppaysubject", "0");
        entity.set("oppaytype", 1010L);
        entity.set("opbankpurpose", "0");
        entity.set("oppayrollacrelation", "0");
        opEntryEntity.add(entity);

        return payRule;
    }

    /**
     * Runs the named operation locally on the given objects. The option variables ishasright,
     * skipCheckDataPermission and skipCheckSpecialDataPermission are all set to true for the
     * operation.
     */
    private OperationResult invokeOperation(DynamicObject[] dataArray, String opName) {
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        return opImpl.localInvokeOperation(opName, dataArray, operateOption);
    }

}
