/*
 * Turns selected payroll pay details into bank-account change bills, either from a form
 * (`generateBankAccountModifyBill`) or from an API batch of maps (`modifyPayDetailBankCard`). The
 * API path runs in a fixed order: de-duplicate, lock the pay details, load the referenced records,
 * validate, group by change way and handler, then build and save bills through `dealModifyData`.
 * Both paths end in `genBankAccountModifyBill`, which submits bills stored under key "2" and
 * pushes bills under key "3" straight into the pay-detail update operation. After that, employees
 * get a notice for each message template the current user has configured. The pay-state filter
 * used to pick eligible pay details starts as a default map that extension plugins can change
 * before it is used.
 */
package kd.swc.hsas.business.modifybankaccount.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.paydetail.IPayDetailBankAccountExtPlugin;
import kd.sdk.swc.hsas.common.events.paydetail.BankAccountModifyFilterEventArgs;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.business.modifybankaccount.entity.ModifyPayDetailDTO;
import kd.swc.hsas.business.modifybankaccount.entity.ModifySdkResultDTO;
import kd.swc.hsas.common.constants.BankAccountModifyConstants;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.employee.EmployeeHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Description: 变更银行卡Helper
 */
public class BankAccountModifyHelper implements BankAccountModifyConstants {

    private static Log LOG = LogFactory.getLog(BankAccountModifyHelper.class);

    /**
     * Loads the pay details for the given ids, with only the salary-file, employee, bank-card and
     * payroll-group references that callers read back.
     */
    public static DynamicObject[] getPayDetailInfoArr(Set<Long> pkIdSet) {
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");

        // 查询发放明细
        QFilter payDetailFilter = new QFilter("id", "in", pkIdSet);
        // An empty or unmatched id set yields whatever the query returns for no rows; no existence
        // check is made here.
        return payDetailHelper.query("id,salaryfilehis.id,salaryfilehis.employee.id,perbankcard.id,payrollgroup.id",
                new QFilter[]{payDetailFilter});

    }

    /**
     * Looks up one personal bank card by its primary key, including its account relation, card
     * number, deposit bank and source version reference.
     */
    public static DynamicObject queryPersonBankAccountInfo(Long primaryKey) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_perbankcard");
        QFilter qFilter = new QFilter("id", "=", primaryKey);
        return helper.queryOne("id,username,accountrelation.id," + "bankcardnum,bankdeposit.id,sourcevid",
                qFilter.toArray());
    }

    /**
     * Builds one bill per inner list. The outer map key becomes the key of `acctModifyBillListMap`
     * unchanged, so only groups keyed "2" (submitted) or "3" (handled directly) are acted on by
     * `genBankAccountModifyBill`. Each inner list is one applicant's pay details, and its first
     * element supplies the bill header values.
     */
    public static String generateBankAccountModifyBill(Map<String, Map<String, List<DynamicObject>>> entryEntityGroup,
                                                       IPageCache pageCache) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_acctmodifybill");

        // 基本数据初始化
        Date nowDate = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        Map<String, DynamicObjectCollection> acctModifyBillListMap = Maps.newHashMapWithExpectedSize(2);
        Map<Long, Long> payDetailAndRelatedModifyBillMap = new HashMap<>();
        Map<Long, Long> payDetailAndEmployeeMap = new HashMap<>();
        Map<String, Integer> calRepeatedMsgMap = new HashMap<>();

        // 根据entryEntityGroup的数据量生成ID
        int index = 0;

        // Counts inner lists across all groups, one per bill to create. For example, group "2"
        // with 2 applicants and group "3" with 1 gives 3, and an empty input returns null before
        // any ids are drawn.
        int sumSize = entryEntityGroup.values().stream().map(Map::size).reduce(0, Integer::sum);
        if (sumSize == 0) {
            return null;
        }
        // All bill ids are reserved in one call up front, and `index` hands them out in iteration
        // order, so exactly `sumSize` ids are consumed.
        long[] idArr = DB.genLongIds("hsas_acctmodifybill", sumSize);

        // 根据操作人保存业务数据
        for (Map.Entry<String, Map<String, List<DynamicObject>>> entryEntityGroupMapEntry : entryEntityGroup.entrySet()) {
            // One collection per outer key; it is stored under that key after all of that group's
            // bills are built.
            DynamicObjectCollection acctModifyBillList = new DynamicObjectCollection();
            // 遍历每个申请人的单据
            for (List<DynamicObject> entityList : entryEntityGroupMapEntry.getValue().values()) {
                // 生成基础数据Id
                long id = idArr[index++];
                // 创建实体
                DynamicObject bankAccountModifyBill = helper.generateEmptyDynamicObject();
                bankAccountModifyBill.set("id", id);
                bankAccountModifyBill.set("creator_id", currUserId);
                bankAccountModifyBill.set("createtime", nowDate);

                // 取操作人默认值
                DynamicObject dyObj = entityList.get(0);
                // Modifier and handler both come from the first row's auditor, so all rows of one
                // list are assumed to share that auditor and change way.
                bankAccountModifyBill.set("modifier_id", dyObj.getLong("auditor.id"));
                bankAccountModifyBill.set("handler_id", dyObj.getLong("auditor.id"));
                bankAccountModifyBill.set("acctmodifyway", dyObj.getString("acctmodifyway"));
                bankAccountModifyBill.set("billstatus", "A");
                bankAccountModifyBill.set("updatestatus", "N");

                // The entry collection is fetched from the new bill and set back so that the
                // detail rows added below belong to this bill.
                DynamicObjectCollection modifyDetailCollection = bankAccountModifyBill.getDynamicObjectCollection(
                        "entryentity");
                bankAccountModifyBill.set("entryentity", modifyDetailCollection);

                // Rows are numbered from 0 in the order they are added; a skipped row still
                // consumes a sequence number.
                int seqNum = 0;
                //遍历发放明细
                for (DynamicObject entityData : entityList) {
                    //生成明细数据
                    DynamicObject modifyDetailEntity = helper.generateEmptyEntryDynamicObject("entryentity");
                    modifyDetailEntity.set("seq", seqNum++);
                    modifyDetailEntity.set("acctmodifyreason_id", entityData.getLong("acctmodifyreason.id"));
                    // 附件字段
                    modifyDetailEntity.set("attachmentfield", entityData.getDynamicObjectCollection("attachmentfield"));
                    // 薪资档案ID
                    modifyDetailEntity.set("salaryfilehis_id", entityData.get("salaryfilehis.id"));
                    long payDetailId = entityData.getLong("paydetail.id");
                    // 发放明细ID
                    modifyDetailEntity.set("paydetail_id", payDetailId);
                    // 核算任务ID
                    modifyDetailEntity.set("caltask_id", entityData.get("paydetail.caltask.id"));
                    // 发放明细页面银行卡默认值
                    modifyDetailEntity.set("perbankcard_id", entityData.get("paydetail.perbankcard.id"));
                    // 联系电话与邮箱
                    DynamicObject perContact = entityData.getDynamicObject("percontact");
                    if (perContact != null) {
                        modifyDetailEntity.set("phone", perContact.get("phone"));
                        modifyDetailEntity.set("peremail", perContact.get("peremail"));
                    }
                    String currModifyWay = entityData.getString("acctmodifyway");
                    // 变更方式为3时取页面缓存中最后选择的银行卡
                    if ("3".equals(currModifyWay)) {
                        // For change way "3", the card chosen last on the page is cached under
                        // "last" plus the pay-detail id as JSON holding a `perbankcard` value.
                        String lastModifyInfoJsonStr = pageCache.get("last" + payDetailId);
                        if (lastModifyInfoJsonStr == null) {
                            // Without a cached choice, the row is dropped: it is not added to the
                            // bill, not mapped to the bill id and not considered for a notice.
                            continue;
                        }
                        Map<String, Object> lastModifyInfoJSONObject = SWCJSONUtils.jsonToMap(lastModifyInfoJsonStr);
                        // The cached value is turned into text and parsed, so a cache entry
                        // without `perbankcard` makes `parseLong` fail on the text "null".
                        Long modifyPerBankCardId = Long.parseLong(lastModifyInfoJSONObject.get("perbankcard") + "");
                        modifyDetailEntity.set("modifyperbankcard_id", modifyPerBankCardId);
                    }
                    long currAuditor = entityData.getLong("auditor.id");
                    long personId = entityData.getLong("salaryfilehis.employee.id");
                    // The test uses the first row's change way, not this row's; way "1" lists
                    // never add notice candidates.
                    if (!SWCStringUtils.equals(dyObj.getString("acctmodifyway"), "1")) {
                        String repeatedMsgKey = getRepeatedMsgKey(pageCache, entityData, payDetailId, currAuditor,
                                personId);

                        // Only the first pay detail that produces a given key is kept for
                        // notification, so an employee whose card change repeats across several
                        // pay details gets one message.
                        if (calRepeatedMsgMap.get(repeatedMsgKey) == null) {
                            payDetailAndEmployeeMap.put(payDetailId, personId);
                            calRepeatedMsgMap.put(repeatedMsgKey, 1);
                        }
                    }
                    // Records which bill each pay detail ended up in; later rows for the same pay
                    // detail overwrite earlier ones.
                    payDetailAndRelatedModifyBillMap.put(payDetailId, id);
                    modifyDetailCollection.add(modifyDetailEntity);
                }
                acctModifyBillList.add(bankAccountModifyBill);
            }
            // `put` replaces an earlier entry for the same key.
            acctModifyBillListMap.put(entryEntityGroupMapEntry.getKey(), acctModifyBillList);
        }
        // 保存数据
        String errorLevel = genBankAccountModifyBill(helper, acctModifyBillListMap, payDetailAndRelatedModifyBillMap);
        if (errorLevel == null) {
            sendNoticeIfNotHandedByEmployeeHimself(payDetailAndEmployeeMap);
        }
        return errorLevel;
    }

    /**
     * Builds the de-duplication key as employee, auditor, receiver name, payroll account relation,
     * bank account and bank. With employee 100, auditor 7 and no cached data, the key is
     * "100,7,<receivername>,<payrollacrel id>,<bankaccount>,<bebank id>".
     */
    private static String getRepeatedMsgKey(IPageCache pageCache, DynamicObject entityData, long payDetailId,
                                            long currAuditor, long personId) {
        StringBuilder repeatedMsgKey = new StringBuilder();
        repeatedMsgKey.append(personId).append(',').append(currAuditor).append(',');
        // When the page cached the first-seen values under "first" plus the pay-detail id, those
        // values are used instead of the row's current ones, so edits made later on the page do
        // not change the key.
        String firstModifyInfoJsonStr = pageCache.get("first" + payDetailId);
        if (firstModifyInfoJsonStr != null) {
            Map<String, Object> firstModifyInfoJson = SWCJSONUtils.jsonToMap(firstModifyInfoJsonStr);
            repeatedMsgKey.append(firstModifyInfoJson.get("receivername")).append(',').append(
                            firstModifyInfoJson.get("payrollacrel")).append(',')
                    .append(firstModifyInfoJson.get("bankaccount")).append(',').append(firstModifyInfoJson.get("bebank"));
        } else {
            // Missing JSON values are appended as the text "null", which still gives a stable key.
            repeatedMsgKey.append(entityData.getString("receivername")).append(',').append(
                            entityData.getLong("payrollacrel.id")).append(',').append(entityData.getString("bankaccount"))
                    .append(',').append(entityData.getLong("bebank.id"));
        }
        return repeatedMsgKey.toString();
    }

    /**
     * @Descripiton 变更银行卡单据生成和处理
     */
    private static String genBankAccountModifyBill(SWCDataServiceHelper helper,
                                                   Map<String, DynamicObjectCollection> acctModifyBillListMap,
                                                   Map<Long, Long> payDetailAndRelatedModifyBillMap) {
        // 需要提交的银行卡变更单集合
        DynamicObjectCollection billHandledIndirectly = acctModifyBillListMap.get("2");
        // 不需要提交的银行卡变更单集合
        DynamicObjectCollection billHandledDirectly = acctModifyBillListMap.get("3");
        // 跳过权限与数据校验
        OperationServiceImpl opImpl = new OperationServiceImpl();
        // Both branches use the same options, which skip the right, data-permission and save-data
        // checks for the operations invoked here. Bills under "2" are run through the "submit"
        // operation, and bills under "3" go through `handleModifyBillDirectly`. The method
        // returns null when both succeed, which both callers treat as success, and an error
        // text otherwise.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        operateOption.setVariableValue("skipCheckSaveData", "true");
        // 提交需要确认的单据
        if (!CollectionUtils.isEmpty(billHandledIndirectly)) {
            // The "submit" operation only runs when there is at least one bill to submit.
            if (!opImpl.localInvokeOperation("submit", getBaseData(billHandledIndirectly), operateOption)
                    .isSuccess()) {
                return "system error";
            }
        }
        // 直接处理无需提交的单据
        try {
            handleModifyBillDirectly(getBaseData(billHandledDirectly));
        } catch (KDBizException e) {
            LOG.error("update pay detail by modifying bank account bill failed", e);
            return "system error";
        }
        return null;
    }

    /**
     * Returns an empty array for a null collection, so `handleModifyBillDirectly` always receives
     * a non-null array from this path.
     */
    private static DynamicObject[] getBaseData(DynamicObjectCollection billCol) {
        if (billCol == null) {
            return new DynamicObject[0];
        }
        DynamicObject[] dataArray = billCol.toArray(new DynamicObject[0]);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("hsas_acctmodifybill");
        // Reference fields on the new bills are loaded against the bill entity's metadata before
        // they are passed to operations, which work on the array returned here.
        BusinessDataServiceHelper.loadRefence(dataArray, entityType);
        return dataArray;
    }

    /**
     * @Description 更新需要确认的银行卡变更单据至已提交状态
     */
    private static String updateBillStatusHandledIndirectlyToSubmit(SWCDataServiceHelper helper,
                                                                    DynamicObjectCollection billHandledIndirectly) {
        if (billHandledIndirectly == null || billHandledIndirectly.size() == 0) {
            return null;
        }
        for (DynamicObject dynamicObject : billHandledIndirectly) {
            // 单据设置为已提交
            dynamicObject.set("billstatus", "B");
        }
        TXHandle txHandle = TX.requiresNew();
        try {
            helper.save(billHandledIndirectly);
        } catch (Exception e) {
            LOG.error("modify modifying bank account bill status failed", e);
            txHandle.markRollback();
            return "system error";
        } finally {
            txHandle.close();
        }
        return null;
    }

    /**
     * @Description 处理无需提交的银行卡变更单据
     * @param billHandledDirectly
     */
    private static void handleModifyBillDirectly(DynamicObject[] billHandledDirectly) {
        // With an empty array the numbering loop does nothing, but the update operation is still
        // invoked with no data.
        if (billHandledDirectly != null) {
            for (DynamicObject bankAccountModifyBill : billHandledDirectly) {
                // 生成单据编号
                String number = CodeRuleHelper.getNumber(bankAccountModifyBill, null);
                bankAccountModifyBill.set("billno", number);
            }
            // 更新薪酬福利发放明细数据
            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", "true");
            operateOption.setVariableValue("skipCheckDataPermission", "true");
            operateOption.setVariableValue("skipCheckSaveData", "true");
            // The bills are passed to the "op_updatepaydetail" operation with the same
            // check-skipping options used for submit.
            if (!opImpl.localInvokeOperation("op_updatepaydetail", billHandledDirectly, operateOption).isSuccess()
                    && billHandledDirectly.length > 0) {
                throw new KDBizException("system error");
            }
        }
    }

    /**
     * Maps employee id to that employee's contact record, with phone and email. If an employee has
     * several contact rows, the last one read wins. With no rows the result is an empty map, never
     * null.
     */
    public static Map<Long, DynamicObject> getPerContactMapByEmployeeIds(List<Long> employeeIdList) {
        // "1" = 1 matches every row, so only the employee list passed to `getPerContact` restricts
        // the result.
        QFilter filter = new QFilter("1", "=", 1);
        DynamicObject[] perContactArray = EmployeeHelper.getPerContact(employeeIdList, "id,employee.id,phone,peremail",
                filter);
        if (perContactArray != null && perContactArray.length > 0) {
            Map<Long, DynamicObject> personContactMap = new HashMap<>(perContactArray.length);
            for (DynamicObject perContact : perContactArray) {
                personContactMap.put(perContact.getLong("employee.id"), perContact);
            }
            return personContactMap;
        } else {
            return new HashMap<>(16);
        }
    }

    /**
     * @Description 根据员工ID获取员工ID与用户ID的Map集合
     * @param employeeIdList
     * @return
     */
    public static Map<Long, Long> getUserIdMapByEmployeeIds(List<Long> employeeIdList) {
        // Delegates directly. Callers must handle employees without a user: the way "1" path
        // defaults them to 0, and the notice path passes the missing value on.
        return EmployeeHelper.getUserIdMapByEmployeeIds(employeeIdList);
    }

    /**
     * @Descripiton 发放人不是员工自己的时候，发送消息通知
     * @param payDetailAndRelativeEmployeeMap
     */
    private static void sendNoticeIfNotHandedByEmployeeHimself(Map<Long, Long> payDetailAndRelativeEmployeeMap) {
        // Sends one message per pay detail for each template row of the current user. For example,
        // 2 templates and 3 pay details give 6 messages. Title and content are fixed resource
        // strings, and only the channel and scene come from the template.
        DynamicObject[] msgTmplInfoArr = getMsgTmplInfoArr();
        // 提醒关闭的时候直接停止发送消息
        if (msgTmplInfoArr == null || msgTmplInfoArr.length == 0) {
            return;
        }
        // Employee ids may repeat when one employee has several pay details; the lookup only needs
        // each one to resolve once.
        List<Long> pids = payDetailAndRelativeEmployeeMap.values().stream().collect(Collectors.toList());
        Map<Long, Long> personIdsMapUserIds = getUserIdMapByEmployeeIds(pids);
        for (DynamicObject msgTmplInfo : msgTmplInfoArr) {
            DynamicObject msgTmpl = msgTmplInfo.getDynamicObject("msgtpl");
            // A template row without `msgtpl` ends the whole method, so rows after it are not sent
            // either.
            if (msgTmpl == null) {
                return;
            }
            String channel = msgTmpl.getString("msgchannel");
            String scene = msgTmpl.getString("msgscene");
            String msgContent = ResManager.loadKDString("您好，您的银行卡已发起变更。请知悉。",
                    "BankAccountModifyHelper_1", "swc-hsas-business");
            // One receiver list is reused: it is filled with a single user for each message and
            // cleared after sending.
            List<Long> receviers = new ArrayList<>(1);
            for (Map.Entry<Long, Long> entry : payDetailAndRelativeEmployeeMap.entrySet()) {
                // If the employee has no mapped user, the list holds a null entry for that
                // message.
                receviers.add(personIdsMapUserIds.get(entry.getValue()));
                String msgTitle = ResManager.loadKDString("银行卡变更通知", "BankAccountModifyHelper_0", "swc-hsas-business");
                // The pay-detail id is the business data id, and the title doubles as the message
                // tag.
                MessageInfo msgInfo = initMessageInfo(scene, receviers, Collections.singletonList(channel),
                        entry.getKey(), msgTitle, msgContent, msgTitle);
                MessageCenterServiceHelper.sendMessage(msgInfo);
                receviers.clear();
            }
        }
    }

    /**
     * Templates are the "hsas_acctmodifymsg" rows created by the current user, so whether notices
     * are sent depends on who performs the change.
     */
    private static DynamicObject[] getMsgTmplInfoArr() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_acctmodifymsg");
        QFilter filter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        return helper.query("msgtpl.msgchannel,msgtpl.msgscene,msgtpl.msgtemplate", new QFilter[]{filter});
    }

    /**
     * @Descripiton 初始化消息类MessageInfo
     * @param scene
     * @param recievers
     * @param channels
     * @param bizDataId
     * @param msgTitle
     * @param msgContent
     * @param msgTag
     * @return
     */
    private static MessageInfo initMessageInfo(String scene, List<Long> recievers, List<String> channels,
                                               Long bizDataId, String msgTitle, String msgContent, String msgTag) {
        // The message is typed "message" and linked to the "hsas_paydetail" entity, so `bizDataId`
        // must be a pay-detail id.
        MessageInfo msgInfo = new MessageInfo();
        msgInfo.setTitle(msgTitle);
        msgInfo.setContent(msgContent);
        msgInfo.setTag(msgTag);
        msgInfo.setUserIds(recievers);
        msgInfo.setType("message");
        msgInfo.setEntityNumber("hsas_paydetail");
        msgInfo.setBizDataId(bizDataId);
        msgInfo.setTplScene(scene);
        // Channels are joined with commas, so ["a", "b"] becomes "a,b" and a single channel is
        // passed unchanged.
        StringJoiner notifyType = new StringJoiner(",");
        for (String channel : channels) {
            notifyType.add(channel);
        }
        msgInfo.setNotifyType(notifyType.toString());
        return msgInfo;
    }

    /**
     * Builds the default eligibility filters and lets extension plugins change them before they
     * are used.
     */
    public static BankAccountModifyFilterEventArgs beforeBankAccountModifyFilterEvent() {
        // 查询的业务过滤条件
        QFilter payStateFilter = new QFilter("paystate", "=", "1");
        QFilter bankOfferFilter = new QFilter("bankofferstatus", "in",
                new String[]{"1", "4"});
        QFilter agencyPayStateFilter = new QFilter("agencypaystate", "=", "0");
        QFilter onHoldStatusFilter = new QFilter("onholdstatus", "in", new String[]{"1", " "});

        // Filters are keyed by their property name, so a plugin can replace or remove the rule for
        // one field by that name.
        Map<String, QFilter> fieldFilterMap = new HashMap<>(16);
        fieldFilterMap.put(payStateFilter.getProperty(), payStateFilter);
        fieldFilterMap.put(bankOfferFilter.getProperty(), bankOfferFilter);
        fieldFilterMap.put(agencyPayStateFilter.getProperty(), agencyPayStateFilter);
        fieldFilterMap.put(onHoldStatusFilter.getProperty(), onHoldStatusFilter);

        BankAccountModifyFilterEventArgs filterEvent = new BankAccountModifyFilterEventArgs(fieldFilterMap);

        // `BankAccountServiceImpl` is handed to the proxy factory together with the plugin
        // interface and its name.
        IPayDetailBankAccountExtPlugin extService = new BankAccountServiceImpl();
        HRPluginProxy<IPayDetailBankAccountExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(
                extService, IPayDetailBankAccountExtPlugin.class,
                "kd.sdk.swc.hsas.business.extpoint.paydetail.IPayDetailBankAccountExtPlugin", null);

        // The callback works on `filterEvent` itself, so whatever a plugin does to its map or
        // flags is what the caller reads from the returned object.
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.beforeBankAccountModifyAddFilter(filterEvent);
            return null;
        });
        return filterEvent;
    }

    /**
     * @Description 过滤获取可变更银行卡的发放明细
     * @param pkIdList
     *            发放明细ID
     * @param filterEvent
     *            过滤条件
     * @return 有效的发放明细Id
     */
    public static DynamicObject[] queryValidPkIdList(Set<Long> pkIdList, BankAccountModifyFilterEventArgs filterEvent) {
        // Returns only the ids of the pay details that pass the eligibility filters; callers
        // compare these with the ids they asked for.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        List<QFilter> filterList = getModifyPerBankCardFilter(pkIdList, filterEvent);
        DynamicObject[] pkDyObjArr = helper.query("id", filterList.toArray(new QFilter[0]));
        return pkDyObjArr;
    }

    /**
     * Every filter in the list must hold. The pay-state filter from the event is added only when
     * it is not null.
     */
    private static List<QFilter> getModifyPerBankCardFilter(Set<Long> pkIdList,
                                                            BankAccountModifyFilterEventArgs filterEvent) {
        QFilter payStateFilter = getPayStateFilter(filterEvent);

        List<QFilter> filterList = Lists.newArrayListWithExpectedSize(10);
        if (payStateFilter != null) {
            filterList.add(payStateFilter);
        }
        QFilter pkIdlFilter = new QFilter("id", "in", pkIdList);
        // A pay detail qualifies when it has no linked change bill, or when its bill's status is
        // "E" or blank, as the OR below combines these.
        QFilter billNoFilter = new QFilter("acctmodifybill", "=", 0L);
        QFilter billStatusFilter = new QFilter("acctmodifybill.billstatus", "in",
                new String[]{"E", " "});
        // The OR is built here so that it sits as one element of the list and is ANDed with the
        // others.
        QFilter billFilter = billNoFilter.or(billStatusFilter);
        QFilter abandonedFilter = new QFilter("abandonedstatus", "=", Boolean.FALSE);
        QFilter isMustBankCardFilter = new QFilter("ismustbankcard", "=", "1");

        filterList.add(pkIdlFilter);
        filterList.add(billFilter);
        filterList.add(isMustBankCardFilter);
        filterList.add(abandonedFilter);

        return filterList;
    }

    /**
     * @Description 获取paystate过滤条件
     * @param filterEvent
     * @return
     */
    public static QFilter getPayStateFilter(BankAccountModifyFilterEventArgs filterEvent) {
        // A null event gives no pay-state filter at all, so the caller then relies only on the id,
        // bill, bank-card-required and abandoned checks.
        if (filterEvent == null) {
            return null;
        }

        Map<String, QFilter> fieldFilterMap = filterEvent.getFieldFilterMap();

        QFilter extFilter = null;

        if (!CollectionUtils.isEmpty(fieldFilterMap)) {
            for (Map.Entry<String, QFilter> filterEntry : fieldFilterMap.entrySet()) {
                // All filters in the map are ANDed together. With the four defaults this gives
                // paystate = 1 AND bankofferstatus in (1,4) AND agencypaystate = 0 AND
                // onholdstatus in (1, blank).
                extFilter = extFilter == null ? filterEntry.getValue() : extFilter.and(filterEntry.getValue());
            }
        }

        // `and` is called without using its result, so the code relies on it extending this filter
        // in place; the same pattern appears wherever `and` results are discarded below.
        QFilter presetFilterForPayFail = new QFilter("paystate", "=", PayStateEnum.PAYFAIL.getCode());
        presetFilterForPayFail.and("onholdstatus", "in", new String[]{"1", " "});

        QFilter stateFilter;
        // When pay-failure pay details are allowed, the combined filter becomes (extension
        // filters) OR (pay failed AND on-hold in 1 or blank). If a plugin emptied the map, the
        // preset alone is used, and without that flag the result is null.
        if (filterEvent.isPayFailEffect()) {
            stateFilter = extFilter == null ? presetFilterForPayFail : extFilter.or(presetFilterForPayFail);
        } else {
            stateFilter = extFilter;
        }

        return stateFilter;
    }

    /**
     * @Description 获取当前用户的消息提醒数量
     * @return
     */
    public static int queryMsgTmplCount() {
        // Counts only the current user's template rows whose `msgtpl` is set, and returns 0 when
        // there are none.
        int msgTmplCount = 0;
        DynamicObject[] msgTmplInfoArr = getMsgTmplInfoArr();
        if (msgTmplInfoArr == null || msgTmplInfoArr.length == 0) {
            return msgTmplCount;
        }
        for (DynamicObject msgTmplInfo : msgTmplInfoArr) {
            DynamicObject msgTmpl = msgTmplInfo.getDynamicObject("msgtpl");
            if (msgTmpl != null) {
                msgTmplCount++;
            }
        }
        return msgTmplCount;
    }

    /**
     * @Description 获取消息提醒信息
     * @return
     */
    public static DynamicObject queryMsgTmpl() {
        // Returns a single `msgtpl` reference row for the current user; the result may be null
        // when none exists.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_acctmodifymsg");
        QFilter userFilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        return helper.queryOne("msgtpl.id", userFilter.toArray());
    }

    /**
     * @Description 删除用户消息通知记录
     */
    public static void deleteNoticeMsgTmpl() {
        // Removes all message-template rows created by the current user, which stops future
        // notices in `sendNoticeIfNotHandedByEmployeeHimself`.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_acctmodifymsg");
        long currUserId = RequestContext.get().getCurrUserId();
        // 根据当前人员对应的消息配置集合
        QFilter userFilter = new QFilter("creator", "=", currUserId);
        DynamicObject[] dynamicObjectArr = helper.query("id,msgtpl", new QFilter[]{userFilter});
        if (dynamicObjectArr != null && dynamicObjectArr.length > 0) {
            // The delete call is skipped when nothing matched.
            helper.delete(dynamicObjectArr);
        }
    }

    /**
     * @Description 获取银行卡变更单ID
     * @param payDetailIdSet
     * @return
     */
    public static DynamicObjectCollection getBankAccountBillPkIdList(Set<Long> payDetailIdSet) {
        // Finds bills whose entry rows refer to any given id, either as `modifypaydetail` or as
        // `paydetail`. A bill with several matching rows can appear more than once depending on
        // the query.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_acctmodifybill");
        QFilter payDetailFilter = new QFilter("entryentity.modifypaydetail", "in", payDetailIdSet)
                .or(new QFilter("entryentity.paydetail", "in", payDetailIdSet));
        return helper.queryColl("id", payDetailFilter.toArray(), null);
    }

    /**
     * 变更发放明细的银行卡信息
     *
     * @param dataList
     * @return
     */
    public static ApiResult modifyPayDetailBankCard(List<Map<String, Object>> dataList) {
        // An empty or null batch succeeds with no data. Otherwise the response always succeeds at
        // the API level and reports each pay detail's outcome in `resultList`. A `KDBizException`
        // thrown while saving propagates instead.
        if (CollectionUtils.isEmpty(dataList)) {
            return ApiResult.success(null);
        }
        // 变更方式->处理人->数据
        Map<String, Map<Long, List<ModifyPayDetailDTO>>> modifyWayGroupTable = new HashMap<>(16);
        // `modifyWayGroupTable` is filled inside the check step and consumed by `dealModifyData`
        // there, so it needs no further use here.
        Map<Long, ModifySdkResultDTO> resultMap = checkAndBuildModifyPayDetailData(dataList, modifyWayGroupTable);
        JSONObject data = new JSONObject();
        data.put("resultList", resultMap.values());
        return ApiResult.success(data);
    }

    /**
     * Builds one bill for each change way and handler group that `buildModifyPayDetailData`
     * produced, then saves them through `genBankAccountModifyBill`. On success it writes each bill
     * id into `resultMap`.
     */
    private static void dealModifyData(Map<String, Map<Long, List<ModifyPayDetailDTO>>> modifyWayGroupTable, Map<Long
            , ModifySdkResultDTO> resultMap) {
        // Counts handler groups across all ways, one bill each; with no groups nothing is saved
        // and the results stay as they are.
        int sumSize = modifyWayGroupTable.values().stream().map(Map::size).reduce(0, Integer::sum);

        if (sumSize == 0) {
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_acctmodifybill");

        // 基本数据初始化
        Date nowDate = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        Map<String, DynamicObjectCollection> acctModifyBillListMap = Maps.newHashMapWithExpectedSize(2);
        Map<Long, Long> oldPayDetailAndRelatedModifyBillMap = new HashMap<>(16);
        Map<Long, Long> payDetailAndEmployeeMap = new HashMap<>(16);
        // 判断消息是否重复，同一员工、处理人、银行卡只发送一次
        Set<String> calRepeatedSet = new HashSet<>(16);

        int index = 0;
        // Ids are reserved for every handler group, including empty ones that are skipped below,
        // so some ids may go unused.
        long[] idArr = DB.genLongIds("hsas_acctmodifybill", sumSize);
        // 根据操作人保存业务数据
        for (Map.Entry<String, Map<Long, List<ModifyPayDetailDTO>>> entry : modifyWayGroupTable.entrySet()) {
            String modifyWay = entry.getKey();
            Map<Long, List<ModifyPayDetailDTO>> handlerMap = entry.getValue();
            // 遍历每个处理人的单据
            for (Map.Entry<Long, List<ModifyPayDetailDTO>> handlerEntry : handlerMap.entrySet()) {
                Long handlerId = handlerEntry.getKey();
                List<ModifyPayDetailDTO> modifyPayDetails = handlerEntry.getValue();

                // An empty group is skipped before an id is taken, so the remaining bills still
                // use ids in order.
                if (CollectionUtils.isEmpty(modifyPayDetails)) {
                    continue;
                }

                // 生成基础数据Id
                long id = idArr[index++];
                // 创建实体
                DynamicObject bankAccountModifyBill = helper.generateEmptyDynamicObject();
                bankAccountModifyBill.set("id", id);
                bankAccountModifyBill.set("creator_id", currUserId);
                bankAccountModifyBill.set("createtime", nowDate);

                // Header values come from the group keys, so every row in the bill shares this
                // change way and handler.
                bankAccountModifyBill.set("acctmodifyway", modifyWay);
                bankAccountModifyBill.set("modifier_id", handlerId);
                bankAccountModifyBill.set("handler_id", handlerId);

                bankAccountModifyBill.set("billstatus", "A");
                bankAccountModifyBill.set("updatestatus", "N");

                DynamicObjectCollection modifyDetailCollection = bankAccountModifyBill.getDynamicObjectCollection(
                        "entryentity");
                bankAccountModifyBill.set("entryentity", modifyDetailCollection);

                int seqNum;
                //遍历发放明细
                for (seqNum = 0; seqNum < modifyPayDetails.size(); seqNum++) {
                    ModifyPayDetailDTO modifyPayDetail = modifyPayDetails.get(seqNum);
                    DynamicObject payDetail = modifyPayDetail.getPayDetail();
                    // Entries whose pay detail failed to load are skipped here. Their result keeps
                    // its success flag but gets no bill id mapped.
                    if (payDetail == null) {
                        continue;
                    }
                    Long payDetailId = payDetail.getLong("id");
                    //生成明细数据
                    DynamicObject modifyDetailEntity = helper.generateEmptyEntryDynamicObject("entryentity");
                    modifyDetailEntity.set("seq", seqNum);
                    modifyDetailEntity.set("acctmodifyreason_id", modifyPayDetail.getAcctModifyReasonId());
                    // 附件字段
                    setAttachmentFields(modifyDetailEntity, modifyPayDetail.getAttachmentFields());
                    // 薪资档案ID
                    modifyDetailEntity.set("salaryfilehis_id", modifyPayDetail.getSalaryFileHis());
                    // 发放明细ID
                    modifyDetailEntity.set("paydetail_id", payDetail.getLong("id"));
                    // 核算任务ID
                    modifyDetailEntity.set("caltask_id", modifyPayDetail.getCalTaskId());
                    // 发放明细页面银行卡默认值
                    modifyDetailEntity.set("perbankcard_id", modifyPayDetail.getPerBankcardId());
                    // 联系电话与邮箱
                    DynamicObject perContact = modifyPayDetail.getPerContact();
                    if (perContact != null) {
                        modifyDetailEntity.set("phone", perContact.get("phone"));
                        modifyDetailEntity.set("peremail", perContact.get("peremail"));
                    }
                    // Only set for change way "3"; it holds the card version id found through the
                    // card's boid.
                    DynamicObject modifyPerBankCard = modifyPayDetail.getModifyPerBankCard();
                    if (modifyPerBankCard != null) {
                        modifyDetailEntity.set("modifyperbankcard_id", modifyPerBankCard.getLong("id"));
                    }
                    modifyDetailCollection.add(modifyDetailEntity);

                    // Used after saving to attach the bill id to each successful result.
                    oldPayDetailAndRelatedModifyBillMap.put(payDetailId, id);
                    // Change way "1" never triggers a notice.
                    if (!SWCStringUtils.equals(modifyPayDetail.getAcctModifyWay(), "1")) {
                        Long employeeId = modifyPayDetail.getEmployeeId();
                        StringBuilder repeatedMsgKey = new StringBuilder();
                        repeatedMsgKey.append(employeeId).append(',').append(modifyPayDetail.getHandlerId()).append(
                                ',').append(
                                modifyPayDetail.getPerBankcardId());
                        // The key is employee, handler and original card id. `Set.add` returns
                        // false for repeats, so only the first pay detail with that combination is
                        // notified.
                        if (calRepeatedSet.add(repeatedMsgKey.toString())) {
                            payDetailAndEmployeeMap.put(payDetailId, employeeId);
                        }
                    }
                }
                // 需要提交或不需要提交由变更方式决定
                String acctModifyKey;
                // Ways "1" and "2" are collected under key "2" and submitted; every other way goes
                // under key "3" and is applied directly. `genBankAccountModifyBill` expects
                // exactly these keys.
                if ("1".equals(modifyWay) || "2".equals(modifyWay)) {
                    acctModifyKey = "2";
                } else {
                    acctModifyKey = "3";
                }
                // `getOrDefault` does not store the new collection, so the `put` below is needed
                // for the first bill of each key.
                DynamicObjectCollection acctModifyBillList = acctModifyBillListMap.getOrDefault(acctModifyKey, new DynamicObjectCollection());
                acctModifyBillList.add(bankAccountModifyBill);
                acctModifyBillListMap.put(acctModifyKey, acctModifyBillList);
            }
        }
        // 保存数据
        String errorLevel = genBankAccountModifyBill(helper, acctModifyBillListMap, oldPayDetailAndRelatedModifyBillMap);
        if (errorLevel == null) {
            sendNoticeIfNotHandedByEmployeeHimself(payDetailAndEmployeeMap);
            // Only results still marked successful get a bill id. A pay detail that never reached
            // a bill gets 0.
            resultMap.forEach((payDetailId, result) -> {
                if (result.getModifySuccess()) {
                    Long billId = oldPayDetailAndRelatedModifyBillMap.getOrDefault(payDetailId, 0L);
                    result.setModifySuccess(true);
                    result.setAcctModifyBillId(billId);
                }
            });
        } else {
            // A non-null error level aborts the batch with that text instead of returning per-item
            // results.
            throw new KDBizException(errorLevel);
        }
    }


    /**
     * Runs the API flow in order: de-duplicate, lock, load, validate, build, save and log. Each
     * stage only looks at results still marked successful, so the first failure recorded for a pay
     * detail is the one reported. The caller's `modifyWayGroupTable` is filled as a side effect.
     */
    private static Map<Long, ModifySdkResultDTO> checkAndBuildModifyPayDetailData(List<Map<String, Object>> dataList,
                                                                                  Map<String,
                                                                                          Map<Long, List<ModifyPayDetailDTO>>> modifyWayGroupTable) {
        Map<Long, ModifySdkResultDTO> resultMap = new HashMap<>(16);
        // 数据消重
        for (Map<String, Object> modifyData : dataList) {
            // Input maps are keyed by `payDetailId`, and each id gets exactly one result object in
            // `resultMap`.
            Long payDetailId = MapUtils.getLong(modifyData, "payDetailId");
            ModifySdkResultDTO modifySdkResultDTO = resultMap.get(payDetailId);
            if (modifySdkResultDTO == null) {
                resultMap.put(payDetailId, ModifySdkResultDTO.getInstance(payDetailId, null));
            } else {
                // Because both occurrences share one result object, input [5, 5, 6] marks pay
                // detail 5 as failed with code 40001, and only 6 continues.
                modifySdkResultDTO.setModifySuccess(false);
                modifySdkResultDTO.setErrorCode("40001");
                modifySdkResultDTO.setErrorMsg(
                        ResManager.loadKDString("银行卡变更失败：发放明细存在重复数据。", "BankAccountModifyHelper_2",
                                "swc-hsas-business"));
            }
        }

        Set<Long> payDetailIdSet = new HashSet<>(16);
        // Only pay details that are not duplicated move on to locking.
        resultMap.forEach((payDetailId, result) -> {
            if (result.getModifySuccess()) {
                payDetailIdSet.add(payDetailId);
            }
        });

        // When every input was a duplicate, nothing is locked and the results are returned at
        // once.
        if (payDetailIdSet.isEmpty()) {
            return resultMap;
        }
        String traceId = RequestContext.get().getTraceId();
        // Locks are taken under the request's trace id and the "modifybankacct" key. The returned
        // map lists the ids that could not be locked, with a message for each.
        Map<Long, String> lockFailIdMsgMap = PayDetailLockHelper.lockData(traceId, "modifybankacct",
                Lists.newArrayList(payDetailIdSet));
        // Ids that failed to lock are dropped from the set, so the `finally` block unlocks only
        // what this call actually locked. They are reported with code 40005.
        for (Map.Entry<Long, String> entry : lockFailIdMsgMap.entrySet()) {
            payDetailIdSet.remove(entry.getKey());
            ModifySdkResultDTO result = resultMap.get(entry.getKey());
            result.setModifySuccess(false);
            result.setErrorCode("40005");
            result.setErrorMsg(entry.getValue());
        }

        // Everything between locking and unlocking sits in this try block so that the locks are
        // released even when validation or saving throws.
        try {
            // The same plugin-adjustable eligibility filters used by `queryValidPkIdList` decide
            // which pay details are loaded.
            BankAccountModifyFilterEventArgs filterEvent = beforeBankAccountModifyFilterEvent();
            List<QFilter> filterList = getModifyPerBankCardFilter(payDetailIdSet, filterEvent);
            Map<Long, DynamicObject> payDetailMap = getBaseDataMap("hsas_paydetail", "id",
                    "id,number,salaryfilehis,caltask,perbankcard,abandonedstatus,abandonedres,acctmodifybill",
                    filterList.toArray(new QFilter[0]));
            // Reasons and handlers are looked up only for items still successful, and only among
            // records passing the status and enable filters added by `getBaseDataIdQFilter`.
            Map<Long, DynamicObject> acctModifyReasonMap = getBaseDataMap("hsbs_acctmodifyreason", "id",
                    "id", getBaseDataIdQFilter("acctModifyReasonId", "id", dataList, resultMap).toArray());
            Map<Long, DynamicObject> handlerMap = getBaseDataMap("bos_user", "id", "id",
                    getBaseDataIdQFilter("handlerId", "id", dataList, resultMap).toArray());

            // Cards are matched by `boid`, so the input `modifyPerBankCardId` is a boid. The map
            // built below is keyed by boid, while the card version's own id is what gets stored on
            // the bill.
            QFilter modifyPerBankCardFilter = getBaseDataIdQFilter("modifyPerBankCardId", "boid", dataList, resultMap);
            modifyPerBankCardFilter.and(new QFilter("iscurrentversion", "=", "0"));
            modifyPerBankCardFilter.and(new QFilter("datastatus", "=", "1"));
            modifyPerBankCardFilter.and(new QFilter("isdelete", "=", "0"));

            // Extra filters on version, data status and delete flag narrow the card rows to one
            // per boid for the map; if several rows share a boid, the last one read wins.
            Map<Long, DynamicObject> modifyPerBankCardMap = getBaseDataMap("hsbs_perbankcard", "boid", "id,employee,boid,"
                    + "bankdeposit", modifyPerBankCardFilter.toArray());

            // 检验基础数据Id是否存在
            checkDataMustInput(dataList, resultMap, acctModifyReasonMap, handlerMap, modifyPerBankCardMap,
                    payDetailMap);
            // A pay detail missing from `payDetailMap` failed the eligibility filters, so it is
            // marked 40003. This runs after the required-field check, which therefore reports
            // missing fields first.
            resultMap.forEach((payDetailId, result) -> {
                if (result.getModifySuccess() && payDetailMap.get(payDetailId) == null) {
                    result.setModifySuccess(false);
                    result.setErrorCode("40003");
                    result.setErrorMsg(
                            ResManager.loadKDString("银行卡变更失败：发放明细不符合变更条件。", "BankAccountModifyHelper_3",
                                    "swc-hsas-business"));
                }
            });

            // 检验需要变更的明细
            checkPerBankCard(dataList, resultMap, payDetailMap, modifyPerBankCardMap);
            // Only items that passed every check above are grouped into `modifyWayGroupTable`.
            buildModifyPayDetailData(dataList, resultMap, payDetailMap, modifyPerBankCardMap, modifyWayGroupTable);
            // Bill creation and the per-result bill ids happen here; a save failure throws and
            // skips the operation logging below.
            dealModifyData(modifyWayGroupTable, resultMap);
            // One operation-log entry is written per successful pay detail, using the pay detail's
            // "number" in the message.
            resultMap.forEach((payDetailId, result) -> {
                if (result.getModifySuccess()) {
                    MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("编号%s，变更银行卡成功。",
                            "BankAccountModifyHelper_11", "swc-hsas-business");
                    MultiLangEnumBridge enumBridgeOpName = new MultiLangEnumBridge("变更银行卡",
                            "BankAccountModifyHelper_10", "swc-hsas-business");
                    SWCOpLogServiceHelper.addOpLog(
                            "/UHMBBGZQ65X",
                            "hsas_paydetail",
                            "modifyPayDetailBankCard",
                            enumBridgeOpName,
                            "", enumBridge, new String[]{payDetailMap.get(payDetailId).getString("number")});
                }
            });
        } finally {
            // Unlocks using the set with lock failures removed, so locks held by other requests
            // are not released.
            PayDetailLockHelper.unlockData(traceId, "modifybankacct", Lists.newArrayList(payDetailIdSet));
        }
        return resultMap;
    }

    /**
     * For change way "3", rejects a request whose target card version is already the pay detail's
     * card, reporting code 40004.
     */
    private static void checkPerBankCard(List<Map<String, Object>> dataList, Map<Long, ModifySdkResultDTO> resultMap,
                                         Map<Long, DynamicObject> payDetailMap,
                                         Map<Long, DynamicObject> modifyPerBankCardMap) {
        for (Map<String, Object> modifyData : dataList) {
            Long payDetailId = MapUtils.getLong(modifyData, "payDetailId");
            ModifySdkResultDTO modifySdkResultDTO = resultMap.get(payDetailId);
            if (modifySdkResultDTO != null && modifySdkResultDTO.getModifySuccess()) {
                String acctModifyWay = MapUtils.getString(modifyData, "acctModifyWay");
                // Only way "3" carries a target card; the other ways are not checked here.
                if ("3".equals(acctModifyWay)) {
                    DynamicObject perBankCard = modifyPerBankCardMap.get(
                            MapUtils.getLong(modifyData, "modifyPerBankCardId"));
                    DynamicObject payDetail = payDetailMap.get(payDetailId);
                    if (perBankCard != null && payDetail != null) {
                        Long perBankCardId = perBankCard.getLong("id");
                        // Compares version ids: the card found by boid against the pay detail's
                        // current `perbankcard`. Two different versions of the same card count as
                        // different.
                        if (perBankCardId.equals(payDetail.getLong("perbankcard.id"))) {
                            modifySdkResultDTO.setModifySuccess(false);
                            modifySdkResultDTO.setErrorCode("40004");
                            modifySdkResultDTO.setErrorMsg(
                                    ResManager.loadKDString("选择的银行卡信息与原银行卡信息一致，无法变更银行卡。",
                                            "BankAccountModifyHelper_9", "swc-hsas-business"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the label of every invalid field for a pay detail and reports them together under
     * code 40002, instead of stopping at the first problem.
     */
    private static void checkDataMustInput(List<Map<String, Object>> dataList, Map<Long, ModifySdkResultDTO> resultMap,
                                           Map<Long, DynamicObject> acctModifyReasonMap,
                                           Map<Long, DynamicObject> handlerMap,
                                           Map<Long, DynamicObject> modifyPerBankCardMap,
                                           Map<Long, DynamicObject> payDetailMap) {
        for (Map<String, Object> modifyData : dataList) {
            // A new list is used for each input item, so labels never carry over between pay
            // details.
            List<String> errorList = new ArrayList<>(10);
            Long payDetailId = MapUtils.getLong(modifyData, "payDetailId");
            ModifySdkResultDTO modifySdkResultDTO = resultMap.get(payDetailId);
            if (modifySdkResultDTO != null && modifySdkResultDTO.getModifySuccess()) {
                // A reason id that is missing, disabled or not in status "C" is absent from the
                // map and reported the same as an empty one.
                if (acctModifyReasonMap.get(MapUtils.getLong(modifyData, "acctModifyReasonId")) == null) {
                    errorList.add(ResManager.loadKDString("变更原因", "BankAccountModifyHelper_4", "swc-hsas-business"));
                }

                String acctModifyWay = MapUtils.getString(modifyData, "acctModifyWay");
                // Only ways "1", "2" and "3" are accepted; any other value, including a missing
                // one, is reported as an invalid change way.
                if (!"1".equals(acctModifyWay)
                        && !"2".equals(acctModifyWay)
                        && !"3".equals(acctModifyWay)) {
                    errorList.add(ResManager.loadKDString("变更方式", "BankAccountModifyHelper_5", "swc-hsas-business"));
                }
                // A handler is required only for way "2". Way "1" derives it from the employee and
                // way "3" uses the current user, both in `buildModifyPayDetailData`.
                if ("2".equals(acctModifyWay)
                        && handlerMap.get(MapUtils.getLong(modifyData, "handlerId")) == null) {
                    errorList.add(ResManager.loadKDString("处理人", "BankAccountModifyHelper_6", "swc-hsas-business"));
                }

                // For way "3" the target card must exist and belong to the same employee as the
                // pay detail's salary file; both failures are reported with the same label.
                if ("3".equals(acctModifyWay)) {
                    DynamicObject perBankCard =
                            modifyPerBankCardMap.get(
                                    MapUtils.getLong(modifyData, "modifyPerBankCardId"));
                    if (perBankCard == null) {
                        errorList.add(ResManager.loadKDString("变更后银行卡", "BankAccountModifyHelper_7",
                                "swc-hsas-business"));
                    } else {
                        DynamicObject payDetail = payDetailMap.get(payDetailId);
                        if (payDetail != null) {
                            Long employeeId = perBankCard.getLong("employee.id");
                            // The employee check is skipped when the pay detail did not load; that
                            // case is caught later as not eligible (40003).
                            if (!employeeId.equals(payDetail.getLong("salaryfilehis.employee.id"))) {
                                errorList.add(ResManager.loadKDString("变更后银行卡",
                                        "BankAccountModifyHelper_7", "swc-hsas-business"));
                            }
                        }
                    }
                }


                // With no collected labels, the result keeps its success flag.
                if (!errorList.isEmpty()) {
                    modifySdkResultDTO.setModifySuccess(false);
                    modifySdkResultDTO.setErrorCode("40002");
                    // Labels are wrapped in Chinese quotation marks and separated by "” 、“", so
                    // two missing fields appear as one quoted list inside the formatted message.
                    StringJoiner joiner = new StringJoiner("” 、“", "“", "”");
                    errorList.forEach(joiner::add);
                    modifySdkResultDTO.setErrorMsg(
                            String.format(Locale.ROOT,
                                    ResManager.loadKDString("%s字段为空或不可用，无法变更银行卡。",
                                            "BankAccountModifyHelper_8",
                                            "swc-hsas-business"), joiner.toString()));
                }
            }
        }
    }


    /**
     * Turns each still-successful input map into a `ModifyPayDetailDTO`, fills in the loaded
     * pay-detail and card data, and nests the DTOs by change way and then by handler id into
     * `modifyWayGroupTable`.
     */
    private static void buildModifyPayDetailData(List<Map<String, Object>> dataList,
                                                 Map<Long, ModifySdkResultDTO> resultMap,
                                                 Map<Long, DynamicObject> payDetailMap,
                                                 Map<Long, DynamicObject> modifyPerBankCardMap,
                                                 Map<String, Map<Long, List<ModifyPayDetailDTO>>> modifyWayGroupTable) {
        // 联系方式按员工ID查询
        List<Long> employeeIdList = payDetailMap.values().stream()
                .map(payDetail -> payDetail.getLong("salaryfilehis.employee.id")).collect(Collectors.toList());
        // Contacts are fetched for every loaded pay detail's employee, including ones that later
        // fail, in one query instead of one per item.
        Map<Long, DynamicObject> perContactMap = getPerContactMapByEmployeeIds(employeeIdList);
        // 按变更方式分组
        Map<String, List<ModifyPayDetailDTO>> modifyWayGroupMap = new HashMap<>(16);
        for (Map<String, Object> modifyData : dataList) {
            Long payDetailId = MapUtils.getLong(modifyData, "payDetailId");
            ModifySdkResultDTO modifySdkResultDTO = resultMap.get(payDetailId);
            if (modifySdkResultDTO != null && modifySdkResultDTO.getModifySuccess()) {
                ModifyPayDetailDTO payDetailDTO = new ModifyPayDetailDTO();
                // Input values are copied first, then the loaded pay-detail values are set after
                // them.
                payDetailDTO.setValueByMap(modifyData);
                DynamicObject perBankCard = modifyPerBankCardMap.get(
                        MapUtils.getLong(modifyData, "modifyPerBankCardId"));
                // Only way "3" inputs normally resolve to a card here; for the others the target
                // card stays unset.
                if (perBankCard != null) {
                    payDetailDTO.setModifyPerBankCard(perBankCard);
                }
                DynamicObject payDetail = payDetailMap.get(payDetailId);
                if (payDetail != null) {
                    payDetailDTO.setPayDetail(payDetail);
                    payDetailDTO.setSalaryFileHis(payDetail.getLong("salaryfilehis.id"));
                    payDetailDTO.setEmployeeId(payDetail.getLong("salaryfilehis.employee.id"));
                    payDetailDTO.setCalTaskId(payDetail.getLong("caltask.id"));
                    payDetailDTO.setPerBankcardId(payDetail.getLong("perbankcard.id"));
                    payDetailDTO.setPerContact(perContactMap.get(payDetail.getLong("salaryfilehis.employee.id")));
                }
                // Items are grouped by the raw `acctModifyWay` string, which `checkDataMustInput`
                // has already limited to "1", "2" or "3".
                String acctModifyWay = MapUtils.getString(modifyData, "acctModifyWay");
                // `getOrDefault` does not insert, so the `put` two lines down is what stores a new
                // list.
                List<ModifyPayDetailDTO> detailList = modifyWayGroupMap.getOrDefault(acctModifyWay, new ArrayList<>(10));
                detailList.add(payDetailDTO);
                modifyWayGroupMap.put(acctModifyWay, detailList);
            }
        }
        // 补齐处理人id
        List<ModifyPayDetailDTO> modifyPayDetailList = modifyWayGroupMap.get("1");
        // For way "1" the handler becomes the employee's own user. An employee without a user gets
        // handler 0, which groups all such items into one bill with handler 0.
        if (!CollectionUtils.isEmpty(modifyPayDetailList)) {
            Map<Long, Long> userIdMap = getUserIdMapByEmployeeIds(
                    modifyPayDetailList.stream().map(ModifyPayDetailDTO::getEmployeeId).collect(Collectors.toList()));
            // `getEmployeeId` comes from the loaded pay detail set above, so it is present for
            // every item that passed the checks.
            modifyPayDetailList.forEach(data -> data.setHandlerId(userIdMap.getOrDefault(data.getEmployeeId(), 0L)));
        }
        modifyPayDetailList = modifyWayGroupMap.get("3");
        if (!CollectionUtils.isEmpty(modifyPayDetailList)) {
            // Way "3" items are handled by the current user, so they all end up in one bill per
            // call.
            modifyPayDetailList.forEach(data -> data.setHandlerId(RequestContext.get().getCurrUserId()));
        }
        // 根据变更方式、处理人构造数据
        modifyWayGroupMap.forEach((modifyWay, detailList) -> detailList.forEach(detail -> {
            // Way "2" keeps the handler taken from the input map. For example, two way "2" items
            // with handler 9 and one with handler 4 give two bills.
            Long handlerId = detail.getHandlerId();
            // The `put` calls below store the new map and list the first time a way or handler is
            // seen; `getOrDefault` alone would lose them.
            Map<Long, List<ModifyPayDetailDTO>> handlerMap = modifyWayGroupTable.getOrDefault(modifyWay,
                    new HashMap<>(16));
            List<ModifyPayDetailDTO> modifyPayDetails = handlerMap.getOrDefault(handlerId, new ArrayList<>(10));
            modifyPayDetails.add(detail);
            handlerMap.put(handlerId, modifyPayDetails);
            modifyWayGroupTable.put(modifyWay, handlerMap);
        }));
    }

    /**
     * Builds an `in` filter on `idKey` from the given field of every still-successful input map,
     * restricted to rows with status "C" and enable "1". Callers may add more conditions to the
     * returned filter.
     */
    private static QFilter getBaseDataIdQFilter(String field, String idKey, List<Map<String, Object>> dataList,
                                                Map<Long, ModifySdkResultDTO> resultMap) {
        Set<Long> idSet = new HashSet<>(16);
        for (Map<String, Object> modifyData : dataList) {
            Long payDetailId = MapUtils.getLong(modifyData, "payDetailId");
            ModifySdkResultDTO modifySdkResultDTO = resultMap.get(payDetailId);
            if (modifySdkResultDTO != null && modifySdkResultDTO.getModifySuccess()) {
                // Items whose field is missing add a null id to the set.
                idSet.add(MapUtils.getLong(modifyData, field));
            }
        }
        QFilter filter = new QFilter(idKey, "in", idSet);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        return filter;
    }

    /**
     * Runs one query and keys the rows by the `idKey` value, so duplicate keys keep the last row
     * read.
     */
    private static Map<Long, DynamicObject> getBaseDataMap(String entityName, String idKey, String selectProperties,
                                                           QFilter[] filters) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        DynamicObject[] query = helper.query(selectProperties, filters);
        Map<Long, DynamicObject> mapData = new HashMap<>(16);
        for (DynamicObject data : query) {
            // `idKey` must be one of the selected properties; the callers pass "id" or "boid",
            // which they select.
            mapData.put(data.getLong(idKey), data);
        }
        return mapData;
    }

    /**
     * Adds one row per attachment id to the entry's "attachmentfield" collection. An empty or null
     * list leaves it untouched.
     */
    private static void setAttachmentFields(DynamicObject modifyDetailEntity, List<Long> attachmentFields) {
        if (CollectionUtils.isEmpty(attachmentFields)) {
            return;
        }
        // The row type is taken from the existing collection so that new rows match the field's
        // own structure.
        DynamicObjectCollection attachmentFieldCol = modifyDetailEntity.getDynamicObjectCollection("attachmentfield");
        DynamicObjectType dynamicObjectType = attachmentFieldCol.getDynamicObjectType();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bd_attachment");
        for (Long attachmentFieldId : attachmentFields) {
            // Each row points at a new "bd_attachment" object carrying only the id; the rest of
            // the attachment is not loaded here.
            DynamicObject instance = new DynamicObject(dynamicObjectType);
            DynamicObject attachmentField = (DynamicObject) mainEntityType.createInstance();
            attachmentField.set("id", attachmentFieldId);
            // The reference goes in `fbasedataid`, the row property that holds the linked
            // attachment.
            instance.set("fbasedataid", attachmentField);
            attachmentFieldCol.add(instance);
        }
    }
}
