/*
 * Prepares bank card assignment for pay details and saves the result. findDetailAbleToAssign loads
 * the details that are still eligible. The set...ForBatchDTO methods then fill each
 * AssignBankCardDTO in bulk, each with at most one query for the whole list, and
 * setBankCardForBatchDetail writes the chosen cards back. The fillers depend on each other: the
 * pay setting entry id and the pay setting must be set before the seq, and the salary file must be
 * set before the bank card list and the person range. A lookup that finds nothing leaves null in
 * the DTO rather than throwing.
 */
package kd.swc.hsas.business.assignbankcard;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.thread.UpdatePaySettingThread;
import kd.swc.hsas.common.constants.AssignBankCardConstants;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

import org.apache.commons.lang.exception.ExceptionUtils;

public class AssignBankCardHelper implements AssignBankCardConstants {

    private static final Log logger = LogFactory.getLog(UpdatePaySettingThread.class);

    /**
     * Find DetailAbleToAssign
     *
     * @param payDetailIdList
     * @return
     */
    public static DynamicObject[] findDetailAbleToAssign(List<Long> payDetailIdList, String appId) {
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        // Starts from the given ids and keeps only details that must be paid by card and are not
        // abandoned.
        QFilter detailFilter = new QFilter("id", "in", payDetailIdList);
        detailFilter.and("ismustbankcard", "=", Boolean.TRUE);
        detailFilter.and("abandonedstatus", "=", Boolean.FALSE);
        // The hold status must be the release code, a single space or null, so details with no
        // hold status stored still pass.
        String[] onHoldStatusStr = new String[] {String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()), " "};
        QFilter onHoldFilter = new QFilter("onholdstatus", "in", onHoldStatusStr);
        onHoldFilter.or("onholdstatus", "is null", null);
        detailFilter.and(onHoldFilter);
        // A card id of 0 or null means no card is assigned yet, so details that already have a
        // card are left out.
        QFilter perBankCardFilter = new QFilter("perbankcard.id", "=", 0L);
        perBankCardFilter.or("perbankcard.id", "is null", null);
        detailFilter.and(perBankCardFilter);
        // The linked account modify bill must be in status E, blank or absent.
        QFilter billStatusFilter = new QFilter("acctmodifybill.billstatus", "=", "E");
        billStatusFilter.or("acctmodifybill.billstatus", "=", " ");
        billStatusFilter.or("acctmodifybill.billstatus", "is null", null);
        detailFilter.and(billStatusFilter);
        /* 增加权限过滤条件 */
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(RequestContext.get().getCurrUserId(),
                                                                                                          appId,
                                                                                                          "hsas_paydetail",
                                                                                                          "47150e89000000ac");
        // With no permission filters returned, the always-false condition 1 != 1 makes the load
        // return an empty array instead of every detail.
        if (authorizedDataRuleQFilter == null) {
            detailFilter.and(new QFilter("1", "!=", 1));
            logger.info("have no right filter to assign bank card for these details.");
        } else {
            // Each rule filter is ANDed, so a detail must pass all of them.
            for (QFilter filter : authorizedDataRuleQFilter) {
                detailFilter.and(filter);
            }
            logger.info("add right filters to assign bank card for these details.");
        }
        DynamicObject[] paydetailResults = detailHelper.loadDynamicObjectArray(new QFilter[] {detailFilter});
        return paydetailResults;
    }

    /**
     * 批量分配数据
     *
     * @param dtoForSetCardList
     */
    public static void setBankCardForBatchDetail(List<AssignBankCardDTO> dtoForSetCardList) {
        // payDetails has one slot per DTO and is filled in list order.
        int index = 0;
        DynamicObject[] payDetails = new DynamicObject[dtoForSetCardList.size()];
        Set<Long> calPersonSet = new HashSet<>(16);
        for (AssignBankCardDTO assignBankCardDTO : dtoForSetCardList) {
            DynamicObject payDetail = assignBankCardDTO.getPayDetail();
            Long chosenPerBankCard = assignBankCardDTO.getChosenPerBankCard();
            // The chosen card and bank are only set on the in-memory detail here; nothing is
            // stored until the update inside the transaction.
            payDetail.set("perbankcard", chosenPerBankCard);
            payDetail.set("bank", assignBankCardDTO.getChosenBankId());
            payDetails[index++] = payDetail;
            // A set, so a calculation person shared by several details is loaded and stamped once.
            calPersonSet.add(payDetail.getLong("calpersonid"));
        }
        // Calculation persons are queried before the transaction opens; only the two writes run
        // inside it.
        DynamicObject[] calPersons = setCalPersonModify(calPersonSet);
        // Both writes share one new transaction, so details and calculation persons are saved
        // together or not at all.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 更新明细数据
            SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
            payDetailHelper.update(payDetails);
            // 更新人员信息
            SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
            calPersonHelper.save(calPersons);
        } catch (Exception e) {
            logger.error("AssignBankCard Error: ", e);
            // Any failure marks both writes for rollback and is rethrown as a business exception
            // whose text is the full stack trace.
            txHandle.markRollback();
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            // Closing in finally ends the transaction on both the success and the failure path.
            txHandle.close();
        }
    }

    /**
     * Set calPerson's modifier and modifyTime.
     *
     * @param calPersonSet
     * @return DynamicObject[]
     */
    private static DynamicObject[] setCalPersonModify(Set<Long> calPersonSet) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonSet);
        // Only modifier and modifytime are loaded, since these are the only fields stamped before
        // the save.
        DynamicObject[] calPersons = calPersonHelper.query("modifier,modifytime", new QFilter[] {filter});
        long currUserId = RequestContext.get().getCurrUserId();
        // One Date is shared, so every person in the batch gets the same modify time.
        Date date = new Date();
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("modifier", currUserId);
            calPerson.set("modifytime", date);
        }
        return calPersons;
    }

    /**
     * 设置paySettingEntryId信息
     *
     * @param assignBankCardDTOList 数据
     */
    public static void setPaySettingEntryIdForBatchDTO(List<AssignBankCardDTO> assignBankCardDTOList) {
        // 从明细获取paySettingEntryId
        assignBankCardDTOList.forEach(assignBankCardDTO -> {
            DynamicObject payDetail = assignBankCardDTO.getPayDetail();
            // The entry id is read from the detail's own paysettingentryid field;
            // setSeqForBatchDTO compares against it, so this must run first.
            Long paySettingEntryId = payDetail.getLong("paysettingentryid");
            assignBankCardDTO.setPaySettingEntryId(paySettingEntryId);
        });
    }

    /**
     * 设置薪资组等级排序信息
     *
     * @param assignBankCardDTOList 薪资组信息
     */
    public static void setSeqForBatchDTO(List<AssignBankCardDTO> assignBankCardDTOList) {
        // Ids go into a set so each pay setting and its entries are read in a single query.
        Set<Long> paySettingIds = Sets.newHashSetWithExpectedSize(16);
        Map<Long, DynamicObjectCollection> paySettingEntryCollectionMap = Maps.newHashMapWithExpectedSize(16);
        // 查询薪资组信息
        assignBankCardDTOList.forEach(assignBankCardDTO -> {
            DynamicObject paySetting = assignBankCardDTO.getPaySetting();
            Long paySettingId = paySetting.getLong("id");
            paySettingIds.add(paySettingId);
        });
        SWCDataServiceHelper entryHelper = new SWCDataServiceHelper("hsas_paysetting");
        QFilter[] entryFilters = new QFilter[] {new QFilter("id", "in", paySettingIds)};
        DynamicObject[] paySettingQuerys = entryHelper.query("id,entryentity,entryentity.id,entryentity.seq", entryFilters);
        Stream.of(paySettingQuerys).forEach(paySettingQuery -> {
            Long paySettingId = paySettingQuery.getLong("id");
            DynamicObjectCollection entryEntity = paySettingQuery.getDynamicObjectCollection("entryentity");
            paySettingEntryCollectionMap.put(paySettingId, entryEntity);
        });
        assignBankCardDTOList.forEach(assignBankCardDTO -> {
            Long paySettingEntryId = assignBankCardDTO.getPaySettingEntryId();
            DynamicObject paySetting = assignBankCardDTO.getPaySetting();
            Long paySettingId = paySetting.getLong("id");
            DynamicObjectCollection entryEntity = paySettingEntryCollectionMap.get(paySettingId);
            // Takes the seq of the entry whose id equals the DTO's entry id, e.g. entries 11 and
            // 12 with seq 1 and 2 give seq 2 for entry id 12; with no match the seq is not set
            // here.
            for (DynamicObject entry : entryEntity) {
                Long entryId = entry.getLong("id");
                Integer seq = entry.getInt("seq");
                if (paySettingEntryId.equals(entryId)) {
                    assignBankCardDTO.setSeq(seq);
                }
            }
        });
    }

    /**
     * 设置薪资关系信息
     *
     * @param assignBankCardDTOList 数据
     */
    public static void setSalaryFileForBatchDTO(List<AssignBankCardDTO> assignBankCardDTOList) {
        // 获取薪酬关系id
        Set<Long> salaryFileIds = assignBankCardDTOList.stream()
            .map(data -> data.getPayDetail().getLong("salaryfilehis.id"))
            .collect(Collectors.toSet());
        // 查询薪酬关系
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        String selectProperties = "id,org,status,payrollregion,employee,number,payrollgroup,empgroup,payrollregion,adminorg.name";
        // The ids come from salaryfilehis.id on each detail and are looked up in hsas_salaryfile.
        QFilter salaryFileFilter = new QFilter("id", "in", salaryFileIds);
        QFilter[] filters = new QFilter[] {salaryFileFilter};
        DynamicObject[] query = helper.query(selectProperties, filters);
        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(query.length);
        for (DynamicObject salaryFile : query) {
            salaryFileMap.put(salaryFile.getLong("id"), salaryFile);
        }
        // 设置薪酬关系
        assignBankCardDTOList.forEach(assignBankCardDTO -> {
            DynamicObject payDetail = assignBankCardDTO.getPayDetail();
            DynamicObject salaryFile = payDetail.getDynamicObject("salaryfilehis");
            // A detail whose salary file is not returned by the query gets null.
            assignBankCardDTO.setSalaryFile(salaryFileMap.get(salaryFile.getLong("id")));
        });
    }

    /**
     * 设置薪资组信息
     *
     * @param assignBankCardDTOList 数据
     */
    public static void setPaySettingForBatchDTO(List<AssignBankCardDTO> assignBankCardDTOList) {
        assignBankCardDTOList.forEach(assignBankCardDTO -> {
            DynamicObject payDetail = assignBankCardDTO.getPayDetail();
            // The pay setting is taken from the detail's paysettinghis reference, so no query is
            // made.
            DynamicObject paySetting = payDetail.getDynamicObject("paysettinghis");
            assignBankCardDTO.setPaySetting(paySetting);
        });
    }

    /**
     * 设置部分可用银行卡信息
     *
     * @param assignBankCardDTOList 数据
     */
    public static void setEableBankCardSetForBatchDTO(List<AssignBankCardDTO> assignBankCardDTOList) {
        List<Long> employeeIdList = Lists.newArrayListWithExpectedSize(10);
        Map<Long, List<DynamicObject>> employeeIdPerBankCardListMap = Maps.newHashMapWithExpectedSize(16);
        assignBankCardDTOList.forEach(assignBankCardDTO -> {
            DynamicObject salaryFile = assignBankCardDTO.getSalaryFile();
            // Needs setSalaryFileForBatchDTO first, since the employee is read from the salary
            // file.
            if (salaryFile == null) {
                return;
            }
            Long employeeId = salaryFile.getLong("employee.id");
            employeeIdList.add(employeeId);
        });
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_perbankcard");
        String selectProperties = "id,employee.id,accountrelation.id,cardpurpose,sourcevid,bankdeposit.id";
        // Only cards of these employees that are not deleted are loaded, and addHisCurrFilter adds
        // its history condition to the same filter.
        QFilter filter = new QFilter("employee.id", "in", employeeIdList);
        filter.and("isdelete", "=", Boolean.FALSE);
        BaseDataHisHelper.addHisCurrFilter(filter);
        QFilter[] filters = new QFilter[] {filter};
        DynamicObject[] perBankCardObjects = helper.query(selectProperties, filters);
        for (DynamicObject perBankCardObject : perBankCardObjects) {
            Long employeeId = perBankCardObject.getLong("employee.id");
            // Groups cards by employee; DTOs of the same employee end up sharing one list object.
            List<DynamicObject> perBankCardObjectList = employeeIdPerBankCardListMap.getOrDefault(employeeId, Lists.newArrayListWithExpectedSize(10));
            perBankCardObjectList.add(perBankCardObject);
            employeeIdPerBankCardListMap.put(employeeId, perBankCardObjectList);
        }
        assignBankCardDTOList.forEach(assignBankCardDTO -> {
            DynamicObject salaryFile = assignBankCardDTO.getSalaryFile();
            Long employeeId = salaryFile == null ? null : salaryFile.getLong("employee.id");
            // An employee with no card gets null rather than an empty list;
            // MatchBankCardByRuleStrategy treats both as having no card.
            List<DynamicObject> perBankCardIdList = employeeIdPerBankCardListMap.get(employeeId);
            assignBankCardDTO.setPerBankCardList(perBankCardIdList);
        });
    }

    /**
     * 设置部分人员范围信息
     *
     * @param assignBankCardDTOList 数据
     */
    public static void setPersonRangeForBatchDTO(List<AssignBankCardDTO> assignBankCardDTOList) {
        // payRuleMap keeps one rule object per id while payRuleSalaryFileIdListMap gathers salary
        // file ids under that id, so each rule is evaluated once for all its files.
        Map<Long, DynamicObject> payRuleMap = new HashMap<>(16);
        Map<Long, List<Long>> payRuleSalaryFileIdListMap = new HashMap<>(16);
        // key salaryFileId value personRangeDto
        Map<Long, PersonRangeDTO> personFileInfo = new HashMap<>(16);
        assignBankCardDTOList.forEach(assignBankCardDTO -> {
            DynamicObject payRule = assignBankCardDTO.getPayRule();
            DynamicObject salaryFile = assignBankCardDTO.getSalaryFile();
            // DTOs with no pay rule or no salary file are skipped here and end with a null person range.
            if (payRule != null && salaryFile != null) {
                Long payRuleId = payRule.getLong("id");
                payRuleMap.put(payRuleId, payRule);
                List<Long> salaryIdList = payRuleSalaryFileIdListMap.getOrDefault(payRuleId, new ArrayList<>(10));
                salaryIdList.add(salaryFile.getLong("id"));
                payRuleSalaryFileIdListMap.put(payRuleId, salaryIdList);
            }
        });
        payRuleSalaryFileIdListMap.forEach((payRuleId, idList) -> {
            DynamicObject payRule = payRuleMap.get(payRuleId);
            // The helper fills personFileInfo for the given ids, so results for every rule land in
            // the one map keyed by salary file id.
            PaySalarySettingHelper.getSalaryFilePersonRangeRule(payRule, idList, personFileInfo);
        });
        assignBankCardDTOList.forEach(assignBankCardDTO -> {
            DynamicObject salaryFile = assignBankCardDTO.getSalaryFile();
            // A salary file with no entry in the map gets a null person range.
            PersonRangeDTO personRangeDTO = salaryFile == null ? null : personFileInfo.get(salaryFile.getLong("id"));
            assignBankCardDTO.setPersonRange(personRangeDTO);
        });
    }
}
