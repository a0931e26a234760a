/*
 * Static utilities shared by agency pay bill generation: JSON conversion, pay detail and
 * organisation lookups, default bill naming, amount scaling and thousands formatting, and the
 * filter that decides which pay details can still go onto a bill. getQFilter builds the base
 * conditions and getQFilterByCashSystem narrows them by the bill's cash integration system.
 * Permission checks read each bill's payroll groups from the multi-select field that
 * setPayRollGroups fills and compare them with the groups the user may use. The only shared state
 * is the logger and one static helper.
 */
package kd.swc.hsas.business.agencypay;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CashIntergrationNewEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
  * @Description : 代发单工具类
  */
public class AgencyPayHelper {
    protected static final Log logger = LogFactory.getLog(AgencyPayHelper.class);
    /**
     * Created once when the class loads and reused by getCashInterGration on every call.
     */
    private static final SWCDataServiceHelper CASH_INTERGRATION_HELPER = new SWCDataServiceHelper("hsbs_financermethod");

    /**
     * Private constructor: the class exposes only static methods and is never instantiated.
     */
    private AgencyPayHelper() {

    }

    /**
     *
     * 将对象转换成json字符串
     * @param obj 对象
     * @return String
     */
    public static String toJsonString(Object obj) {

        // Empty input short-circuits to null instead of being serialized.
        if (SWCObjectUtils.isEmpty(obj)) {
            return null;
        }

        return SerializationUtils.toJsonString(obj);
    }

    /**
     *
     * 将json字符串转成对应的对象
     * @param json json字符串
     * @return T
     */
    public static <T> T jsonToObject(String json, Class<?> clazzName) {

        if (SWCStringUtils.isEmpty(json)) {
            return null;
        }

        // The cast to T is unchecked, so a mismatch between clazzName and the caller's target type
        // surfaces as ClassCastException at the caller's assignment, not here.
        return (T)SerializationUtils.fromJsonString(json, clazzName);
    }

    /**
     *
     * 查询工资发放记录
     * @param selectProperties 需要返回的字段
     * @param keySet           发放记录Id
     * @return DynamicObject[]
     */
    public static DynamicObject[] queryPayDetail(String selectProperties, Set<String> keySet) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", keySet)};
        return helper.query(selectProperties, filters);
    }

    /**
     *
     * 生成默认的单据名称
     * @param billno  单号
     * @param orgName 组织名称
     * @return LocaleString
     */
    public static LocaleString createDefaultBillName(String billno, String orgName) {

        // 获取默认的单据名称
        if (SWCStringUtils.isEmpty(billno) || SWCStringUtils.isEmpty(orgName)) {

            // Either value missing gives an empty name rather than a partial one.
            return new LocaleString("");
        }

        // Only the second and third dash-separated segments are used: billno P-Q-R with org name
        // Org gives OrgQR. A billno with fewer than three segments is appended whole, and any
        // segments past the third are dropped.
        String[] billnoArray = billno.split("-");
        StringBuilder sb = new StringBuilder(orgName);
        // 单据名称：组织名称 + 单号第二段 + 单号第三段
        if (billnoArray.length >= 3) {

            String dateStr = billnoArray[1];
            String serialNum = billnoArray[2];
            sb.append(dateStr);
            sb.append(serialNum);
        } else {

            sb.append(billno);
        }
        // 单据名称长度不超过 100
        if (sb.length() > 100) {

            // Names longer than 100 characters are cut to their first 100.
            return new LocaleString(sb.substring(0, 100));
        }
        return new LocaleString(sb.toString());
    }

    /**
     * 根据组织id查询组织
     *
     * @param userOrgId
     * @return
     */
    public static DynamicObject queyOrgById(long userOrgId) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_org");
        return helper.queryOne(userOrgId);
    }

    /**
     * 根据组织id查询组织（多个id）
     *
     * @param userOrgIds 组织ID列表
     * @return
     */
    public static DynamicObject[] queyOrgByIds(Set<Long> userOrgIds) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_org");
        return helper.query(userOrgIds.toArray());
    }

    /**
     * 查看关联代发单
     *
     * @param view
     * @param billIdSet
     */
    public static void viewAgencyPayBill(IFormView view, Set<Long> billIdSet) {
        // Opens the agency pay bill list in a new main tab, filtered to the given bill ids, and
        // sends tblnew in a hiddenList custom parameter serialized as JSON.
        ListShowParameter bill = new ListShowParameter();
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bill.setBillFormId("hsas_agencypaybill");
        String caption = ResManager.loadKDString("关联薪资代发单", "SWCPayDetailAgencyList_5", "swc-hsas-formplugin");
        bill.setCaption(caption);
        ListFilterParameter listFilterParameter = bill.getListFilterParameter();
        List<String> hiddenList = Lists.newArrayListWithExpectedSize(10);
        hiddenList.add("tblnew");
        bill.setCustomParam("hiddenList", SerializationUtils.toJsonString(hiddenList));
        QFilter qFilter = new QFilter("id", "in", billIdSet);
        listFilterParameter.setFilter(qFilter);
        bill.setListFilterParameter(listFilterParameter);
        view.showForm(bill);
    }

    /**
     * String转Long
     *
     * @param billIdSet
     * @return Set<Long>
     */
    public static Set<Long> stringToLong(Set<String> billIdSet) {
        Set<Long> billIds = new HashSet<>(billIdSet.size());
        for (String billId : billIdSet) {
            // Long.valueOf throws NumberFormatException for any non-numeric id, and duplicate
            // values collapse in the set.
            billIds.add(Long.valueOf(billId));
        }
        return billIds;
    }

    /**
     * 设置精度
     *
     * @param amount
     * @param scale
     * @return
     */
    public static BigDecimal setAmountScale(BigDecimal amount, int scale) {
        // Half-up rounding: 1.235 at scale 2 becomes 1.24 and 1.234 becomes 1.23; a null amount
        // throws NullPointerException.
        return amount.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 格式化
     *
     * @param text
     * @return
     */
    public static String formateDecimal(String text) {

        if (SWCObjectUtils.isEmpty(text)) {
            return "0";
        }
        // Only a dot after the first character splits the text: 1234567.89 becomes 1,234,567 plus
        // .89. Text starting with a dot takes the else branch, where
        // addThousandSeparatorForInteger returns it unchanged because it contains a dot.
        int index = text.indexOf('.');
        if (index > 0) {
            String integerPartial = text.substring(0, index); // 整数部分
            String decimalPartial = text.substring(index); // 小数部分
            return addThousandSeparatorForInteger(integerPartial) + decimalPartial; // 加千分号
        } else {
            return addThousandSeparatorForInteger(text);
        }
    }

    /**
     * : 代发单的整数部分添加千分号
     *
     * @param text 整数部分的字符串
     * @return : String
     */
    public static String addThousandSeparatorForInteger(String text) {
        // Text containing a dot is returned as is, so only whole-number strings are grouped.
        int index = text.indexOf('.');
        if (index != -1) {
            return text;
        }
        int length = text.length();

        ArrayList<String> stringContainer = new ArrayList<>();

        // Groups are cut from the right: 1234567 gives 567, then 234, then 1 as the remainder;
        // appending them in reverse with commas and dropping the last comma yields 1,234,567.
        // Three digits or fewer form one group and get no comma.
        while (length > 3) { // 取三位
            stringContainer.add(text.substring(length - 3, length));
            length -= 3;
        }
        stringContainer.add(text.substring(0, length)); // 存放不足三位的数据
        StringBuilder sb = new StringBuilder();

        for (int i = stringContainer.size() - 1; i >= 0; i--) {
            sb.append(stringContainer.get(i));
            sb.append(',');
        }
        sb.deleteCharAt(sb.length() - 1); // 删除末尾的逗号
        return sb.toString();
    }

    /**
     * @Description : 根据现金系统获取发放记录过滤器（包含现金系统）
     *
     * @param billId                      单据Id
     * @param detailIds                   发放记录Id
     * @param payrollGroupIds             薪资组Id
     * @param orgId                       组织Id
     * @param agencyPayBill               代发单实体
     * @return : QFilter
     */
    public static QFilter getQFilterByCashSystem(long billId, Set<Long> detailIds, List<Long> payrollGroupIds,
                                                 long orgId, DynamicObject agencyPayBill) {

        QFilter filter = getQFilter(billId, detailIds, payrollGroupIds, orgId);
        // A null bill counts as cash system id 0.
        long cashSysId = agencyPayBill != null ? agencyPayBill.getLong("cashintergrationsys.id") : 0;

        // For the two cash system ids checked here, only pay details whose historical pay subject
        // uses that same system are kept; any other id, 0 included, accepts every pay detail that
        // has some cash system set.
        if (cashSysId == CashIntergrationNewEnum.SKY.getId()
            || cashSysId == CashIntergrationNewEnum.KINGDEE.getId()) {

            filter.and(new QFilter("paysubjecthis.cashintergrationsys.id", "=", cashSysId));
        } else {

            filter.and(new QFilter("paysubjecthis.cashintergrationsys.id", "!=", 0L));
        }

        return filter;
    }

    /**
     * @Description : 获取发放记录过滤器
     *
     * @param billId
     * @param detailIds
     * @param payrollGroupIds
     * @param orgId
     * @return : QFilter
     */
    public static QFilter getQFilter(long billId, Set<Long> detailIds, List<Long> payrollGroupIds, long orgId) {

        // 获取Q过滤器
        QFilter filter = new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode()); // 过滤出未发放记录

        // Every later condition is ANDed onto the unpaid-state filter, so a pay detail must pass
        // all of them to be picked up.
        QFilter agencyStateFilter = new QFilter("agencypaystate", "=", AgencyPayStateEnum.NOT_GENERATE.getCode());
        // 代发单生成：未生成
        filter.and(agencyStateFilter);

        // 银行报盘状态
        filter.and(new QFilter("bankofferstatus", "in", BankOfferEnum.getBankOfferArray()));

        // The stopped, abandoned and on-hold statuses are compared as strings of their enum codes.
        QFilter onHoldFilter = new QFilter("onholdstatus", "not in",
                                           new String[] {String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()),
                                                         String.valueOf(OnHoldStatusEnum.ABANDON.getCode()),
                                                         String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode())});
        filter.and(onHoldFilter);

        // This checks the separate abandonedstatus boolean, apart from the on-hold status list
        // above.
        QFilter abandonFilter = new QFilter("abandonedstatus", "!=", Boolean.TRUE);
        filter.and(abandonFilter);

        // 未关联调整单或调整单状态为E
        QFilter modifyBillFilter = new QFilter("acctmodifybill", "=", 0L);
        modifyBillFilter.or( new QFilter("acctmodifybill.billstatus", "=", "E"));
        filter.and(modifyBillFilter);


        QFilter isNeedBankCardQFilter = new QFilter("ismustbankcard", "=", Boolean.TRUE);
        isNeedBankCardQFilter.and("perbankcard.id", "!=", Integer.valueOf(0));

        QFilter noNeedBankCardQFilter = new QFilter("ismustbankcard", "=", Boolean.FALSE);
        // The or is attached after the and on the same filter, giving (card required and card id
        // not 0) or (card not required); the group is then ANDed in whole.
        isNeedBankCardQFilter.or(noNeedBankCardQFilter);// 非必须银行卡或者必须银行卡但银行卡存在

        filter.and(isNeedBankCardQFilter);

        // 组织
        QFilter orgFilter = new QFilter("org", "=", orgId);
        filter.and(orgFilter);

        // 薪资组
        QFilter grpFilter = new QFilter("payrollgroup", "in", payrollGroupIds);
        filter.and(grpFilter);

        return filter;
    }

    /**
     * @Description : 根据发放记录Id获取代发单的发放状态
     * @param detailId 发放记录Id
     * @return : Map<Long, String>
     */
    public static Map<Long, String> queryAgencyIdByDetailId(Long detailId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_agencypaybill");

        String selectProperty = "id,paydetail.id, agencypaystatus";
        // A single Long is given to the in operator, so this matches every bill with an entry that
        // points at that pay detail.
        QFilter filter = new QFilter("entryentity.paydetail.id", "in", detailId);

        DynamicObject[] agencyPayBillObjs = helper.query(selectProperty, new QFilter[] {filter});
        if (agencyPayBillObjs == null) {
            return null;
        }

        // Maps bill id to its agency pay status; if the same bill id appears twice, the first
        // status is kept.
        return Arrays.stream(agencyPayBillObjs)
                .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getString("agencypaystatus"), (k1, k2) -> k1));

    }

    /**
     * Returns null instead of a map when the permission service gives no payroll group set.
     * Otherwise each requested bill id gets an entry that is true only when all of its payroll
     * groups are in the permitted set.
     */
    public static Map<Long, Boolean> validateGrpPerm(String appId, String permItemId, List<Long> agencyBillIds) {
        // 当前操作用户对应权限项的薪资组权限
        Set<Long> payrollGrpSetByPermItem = SWCPermissionServiceHelper.getPayrollGrpSetByPermItem(appId, "hsas_agencypaybill", permItemId);
        if (payrollGrpSetByPermItem == null) {
            return null;
        }
        // 代发单权限校验结果 <billId, 是否有权限>
        Map<Long, Boolean> agencyBillGrpPermMaps = new HashMap<>(agencyBillIds.size());

        Map<Long, List<Long>> agencyBillPayRollGroupMaps = getAgencyBillPayRollGroups(agencyBillIds);
        // 遍历所有代发单和对应的薪资组
        for (Long agencyBillId : agencyBillIds) {
            // A bill id the query did not find has no list here, and the overload below then
            // reports it as lacking permission.
            List<Long> payRollGroupIds = agencyBillPayRollGroupMaps.get(agencyBillId);
            // 记录代发单的薪资组是否全部有权限
            agencyBillGrpPermMaps.put(agencyBillId, validateGrpPerm(payrollGrpSetByPermItem, payRollGroupIds));
        }
        return agencyBillGrpPermMaps;
    }

    /**
     * Reads each bill's payrollgrpmul multi-select entries, where fbasedataid_id holds the
     * referenced payroll group id.
     */
    private static Map<Long, List<Long>> getAgencyBillPayRollGroups(List<Long> agencyBillIds) {
        Map<Long, List<Long>> agencyBillPayRollGroupMaps = new HashMap<>(agencyBillIds.size());
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_agencypaybill");
        DynamicObject[] query =
            swcDataServiceHelper.query("id,payrollgrpmul",
                                       new QFilter[] {new QFilter("id", "in", agencyBillIds)});
        for (DynamicObject approveBill : query) {
            DynamicObjectCollection payrollgroups = approveBill.getDynamicObjectCollection("payrollgrpmul");
            List<Long> payRollGroupIds = new ArrayList<>(payrollgroups.size());
            for (DynamicObject payrollgroup : payrollgroups) {
                payRollGroupIds.add(payrollgroup.getLong("fbasedataid_id"));
            }
            agencyBillPayRollGroupMaps.put(approveBill.getLong("id"), payRollGroupIds);
        }
        return agencyBillPayRollGroupMaps;
    }

    /**
     * Returns false for a bill with no payroll groups, true when there is no permission set to
     * check against, and otherwise whether every group is permitted: groups [1, 2] against
     * permitted {1, 2, 3} give true, while [1, 4] give false.
     */
    public static boolean validateGrpPerm(Set<Long> payrollGrpSetByPermItem, List<Long> payRollGroupIds) {
        // 代发单无薪资组
        if (payRollGroupIds == null || payRollGroupIds.size() == 0) {
            return false;
        }
        // 无薪资组权限范围限制时视为有权限
        if (payrollGrpSetByPermItem == null) {
            return true;
        }
        // 去掉有权限的薪资组，全部被去掉即全部有权限
        payRollGroupIds.removeAll(payrollGrpSetByPermItem);

        return payRollGroupIds.size() == 0;

    }

    /**
     * 设置薪资组
     *
     * @param agencyBillDy
     * @param payRollGroupIds
     */
    public static void setPayRollGroups(DynamicObject agencyBillDy, Set<Long> payRollGroupIds) {
        // Adds one multi-select entry per id and keeps any entries already present. Each entry
        // references a new hsas_payrollgrp object carrying only its id, which
        // getAgencyBillPayRollGroups later reads back as fbasedataid_id.
        DynamicObjectCollection payRollGroups = agencyBillDy.getDynamicObjectCollection("payrollgrpmul");
        DynamicObjectType dynamicObjectType = payRollGroups.getDynamicObjectType();
        MainEntityType taskType = EntityMetadataCache.getDataEntityType("hsas_payrollgrp");
        for (Long payRollGroupId : payRollGroupIds) {
            DynamicObject instance = (DynamicObject)dynamicObjectType.createInstance();
            DynamicObject payRollGroup = (DynamicObject)taskType.createInstance();
            payRollGroup.set("id", payRollGroupId);
            instance.set("fbasedataid", payRollGroup);
            payRollGroups.add(instance);
        }
    }

    /**
     * Loads the full hsbs_financermethod record for the id through the shared static helper.
     */
    public static DynamicObject getCashInterGration(Long id) {
        return CASH_INTERGRATION_HELPER.loadSingle(id);
    }
}
