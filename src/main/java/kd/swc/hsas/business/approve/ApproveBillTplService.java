/*
 * Static helpers for approval bill templates. sendMsg records pending change messages for every
 * template whose scheme entries reference a given report display scheme source. getSchemeFilters
 * and getSourceSchemeIds support choosing report display schemes on a template form. The
 * packageFilterForTpl overloads and packageTplFilterForSchemeMsg build filters that limit
 * templates or scheme messages to what the current user may see. Those filter builders form a
 * chain: the short overloads fill in a fixed permission item id, the org-resolving overload turns
 * the user's permitted orgs into a list, and the list overload adds effect, version and data-rule
 * conditions.
 */
package kd.swc.hsas.business.approve;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class ApproveBillTplService {
    /**
     * Rebuilds the unresolved change messages for one report display scheme source id. Each
     * template holding that source in its scheme entries gets one message per distinct report
     * scheme. Each message is created and modified by the template's creator at one shared
     * timestamp and tagged with modifyType.
     */
    public static void sendMsg(Long pkId, String modifyType) {
        SWCDataServiceHelper approveBillTplHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
        QFilter approveBillTplFilter = new QFilter("schemeentryentity.reportscheme.sourceid", "=", pkId);
        BaseDataHisHelper.addHisCurrFilter(approveBillTplFilter);

        DynamicObject[] approveBillTplArr = approveBillTplHelper.query(
                "id,name,creator.id,schemeentryentity.reportscheme, schemeentryentity.referreport", new QFilter[]{approveBillTplFilter});
        // With no matching template the method returns before the delete step, so existing
        // unresolved messages for pkId stay as they are.
        if(ArrayUtils.isEmpty(approveBillTplArr)) {
            return;
        }

        SWCDataServiceHelper approveSchemeMsgHelper = new SWCDataServiceHelper("hsas_approveschememsg");
        DynamicObjectCollection addApproveSchemeMsgs = new DynamicObjectCollection();
        Date nowDate = new Date();
        Set<Long> reportSchemeIdTemp = Sets.newHashSetWithExpectedSize(16);
        for(DynamicObject approveBillTplDy : approveBillTplArr) {
            DynamicObjectCollection schemeCollection = approveBillTplDy.getDynamicObjectCollection("schemeentryentity");
            // The set is cleared per template, so duplicates are dropped within one template only.
            // Two templates both pointing at report scheme 5 yield two messages, while one entry
            // list naming 5 twice yields one.
            reportSchemeIdTemp.clear();
            for(DynamicObject schemeDy : schemeCollection) {
                long sourceSchemeId = schemeDy.getLong("reportscheme.sourceid");
                long reportSchemeId = schemeDy.getLong("reportscheme.id");
                // The query matched templates having at least one such entry, but the loaded
                // collection holds all their entries, so each entry's source id is checked again
                // here.
                if (SWCObjectUtils.equals(sourceSchemeId, pkId) && reportSchemeIdTemp.add(reportSchemeId)) {
                    DynamicObject approveSchemeMsgDy = approveSchemeMsgHelper.generateEmptyDynamicObject();
                    approveSchemeMsgDy.set("issolved", false);
                    Long approveBillTplId = approveBillTplDy.getLong("id");
                    approveSchemeMsgDy.set("approvebilltpl", approveBillTplId);
                    approveSchemeMsgDy.set("reportscheme", reportSchemeId);
                    Long userId = approveBillTplDy.getLong("creator.id");
                    approveSchemeMsgDy.set("creator", userId);
                    approveSchemeMsgDy.set("modifier", userId);
                    approveSchemeMsgDy.set("createtime", nowDate);
                    approveSchemeMsgDy.set("modifytime", nowDate);
                    approveSchemeMsgDy.set("modifytype", modifyType);
                    addApproveSchemeMsgs.add(approveSchemeMsgDy);
                }
            }
        }

        // 先删除
        QFilter approveSchemeMsgFilter = new QFilter("reportscheme.sourceid", "=", pkId);
        // Only unresolved messages for this source are removed and resolved ones are kept, so the
        // delete followed by the save replaces the pending set instead of adding to it.
        approveSchemeMsgFilter.and(new QFilter("issolved", "=", false));
        // 开启事务
        TXHandle txHandle = TX.required();
        // Delete and save share one transaction. If either throws, markRollback undoes both and
        // the cause is rethrown as a KDBizException carrying its full stack trace text; the
        // finally block always closes the handle.
        try {
            // 批量删除，批量插入
            approveSchemeMsgHelper.deleteByFilter(new QFilter[]{approveSchemeMsgFilter});
            approveSchemeMsgHelper.save(addApproveSchemeMsgs);
            txHandle.commit();
        } catch (Exception ex) {
            txHandle.markRollback();
            throw new KDBizException(ExceptionUtils.getFullStackTrace(ex));
        } finally {
            txHandle.close();
        }
    }

    /**
     * 获取表单关联报表方案过滤条件
     * @param showParameter 动态表单列表参数
     * @param view 表单视图
     * @param referReport 引入数据源参数
     * @return 过滤条件
     */
    public static List<QFilter> getSchemeFilters(ListShowParameter showParameter, IFormView view, String referReport, List<Long> sourceSchemeIds) {
        // This is the parameter's own filter list, so the two scheme filters are added to it in
        // place. On the null-return paths it is left unchanged.
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // 当前用户
        Long userId = RequestContext.get().getCurrUserId();
        // 过滤当前用户建的方案或者共享方案
        QFilter filterScheme = new QFilter("creator", "=", userId);
        // Schemes are visible when created by the current user or flagged as shared.
        filterScheme.or("sharescheme", "=", true);

        // 设置报表过滤，排除审批单明细报表
        QFilter filter1 = new QFilter("reportformid", "not in", "hsas_calapprovebilldetail");

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");

        // A null referReport shows a tip and returns null before any query runs.
        if (null == referReport) {
            view.showTipNotification(ResManager.loadKDString("请先选择“引用数据源”。", "ApproveBillTplService_03", "swc-hsas-business", new Object[0]));
            return null;
        }

        // 设置表单id
        if (StringUtils.equals("1", referReport)) {
            filter1.and(new QFilter("reportformid", "in", "hsas_salarydetailrpt"));
            DynamicObject[] salaryRptArr = helper.query("id", new QFilter[]{filter1, filterScheme});
            if (null == salaryRptArr || salaryRptArr.length == 0) {
                view.showErrorNotification(ResManager.loadKDString("无可用报表显示方案，请前往“薪资报表>员工薪资明细表”维护报表显示方案。",
                        "ApproveBillTplService_01", "swc-hsas-business", new Object[0]));
                return null;
            }
        } else {
            filter1.and(new QFilter("reportformid", "in", "hsas_salarysumrpt"));
            DynamicObject[] salaryRptArr = helper.query("id", new QFilter[]{filter1, filterScheme});
            if (null == salaryRptArr || salaryRptArr.length == 0) {
                view.showErrorNotification(ResManager.loadKDString("无可用报表显示方案，请前往“薪资报表>薪资汇总表”维护报表显示方案。",
                        "ApproveBillTplService_02", "swc-hsas-business", new Object[0]));
                return null;
            }
        }
        // 将过滤条件添加到条件集合中
        qFilters.add(filterScheme);
        qFilters.add(filter1);
        return qFilters;
    }

    /**
     * 获取已选择的报表显示方案id
     * @param schemeEntryEntity 报表字段集合
     * @return 报表显示方案id
     */
    public static List<Long> getSourceSchemeIds(DynamicObjectCollection schemeEntryEntity) {
        // Collects each entry's report scheme id, then loads those schemes to return their
        // sourceid values. An empty entry collection returns an empty list without querying.
        List<Long> schemeIds = new ArrayList<>(10);
        // 获取报表显示方案字段集合
        for (DynamicObject schemeDy : schemeEntryEntity) {
            // 将报表显示方案添加到集合中
            Long schemeId = schemeDy.getLong("reportscheme.id");
            schemeIds.add(schemeId);
        }

        List<Long> sourceSchemeIds = new ArrayList<>(10);

        //如果schemeIds不为0
        if (!CollectionUtils.isEmpty(schemeIds)) {
            //查询已选报表显示方案的sourceid
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
            QFilter filter = new QFilter("id", "in", schemeIds);
            // The in-query yields each scheme row once, in query order, so duplicate entries
            // collapse and the result need not follow entry order. Entries [3, 3, 7] give at most
            // two source ids.
            DynamicObject[] schemeRptArr = helper.query("id, sourceid", new QFilter[]{filter});
            // 将sourceid添加到集合中
            for (DynamicObject schemeRptDy : schemeRptArr) {
                Long sourceId = schemeRptDy.getLong("sourceid");
                sourceSchemeIds.add(sourceId);
            }
        }
        return sourceSchemeIds;
    }

    /**
     * 审批单模板过滤条件
     */
    public static List<QFilter> packageFilterForTpl(boolean isCurrentVersion, String appId) {
        // Both short overloads pass the fixed permId "47150e89000000ac", which is also used in
        // packageTplFilterForSchemeMsg.
        return packageFilterForTpl(isCurrentVersion, "47150e89000000ac", appId);
    }

    public static List<QFilter> packageFilterForTpl(Long orgId, boolean isCurrentVersion, String appId) {
        return packageFilterForTpl(orgId, isCurrentVersion, "47150e89000000ac", appId);
    }

    /**
     * 审批单模板过滤条件
     */
    public static List<QFilter> packageFilterForTpl(boolean isCurrentVersion, String permId, String appId) {
        // Resolves the orgs the current user may use for hsas_approvebilltpl under appId.
        HasPermOrgResult permOrg = SWCPermissionServiceHelper.getPermOrgs(RequestContext.get().getCurrUserId(), appId, "hsas_approvebilltpl");
        // With all-org permission only the constant condition 1 = 1 is returned. On this path the
        // effect, current-version and data-rule conditions of the list overload are not added.
        if(permOrg.hasAllOrgPerm()) {
            return Lists.newArrayList(new QFilter("1", "=", 1));
        }
        List<Long> hasPermOrgIds = permOrg.getHasPermOrgs();
        // Having no permitted org yields the constant 1 = 2, which matches no template.
        if(CollectionUtils.isEmpty(hasPermOrgIds)) {
            return Lists.newArrayList(new QFilter("1", "=", 2));
        }
        return packageFilterForTpl(hasPermOrgIds , isCurrentVersion, permId, appId);
    }

    /**
     * 审批单模板过滤条件
     */
    public static List<QFilter> packageFilterForTpl(List<Long> orgIds, boolean isCurrentVersion, String permId, String appId) {
        List<QFilter> allFilters = Lists.newArrayListWithExpectedSize(5);

        QFilter permFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_approvebilltpl", orgIds, true);
        // Any nested condition on id in the base-data permission filter has its text value
        // rewritten from " fid " or " FID " to the fboid forms, and its property set to boid, so
        // that condition compares boid instead of id. The value is cast to String, so a non-string
        // value there throws ClassCastException.
        List<QFilter.QFilterNest> nests = permFilter.getNests(true);
        for(QFilter.QFilterNest nest: nests) {
            QFilter nestFilter = nest.getFilter();
            String property = nestFilter.getProperty();
            if("id".equals(property)) {
                String value = (String) nestFilter.getValue();
                value = value.replace(" fid ", " fboid ");
                value = value.replace(" FID ", " FBOID ");
                nestFilter.__setProperty("boid");
                nestFilter.__setValue(value);
            }
        }
        allFilters.add(permFilter);


        // Only effective templates are kept; isCurrentVersion additionally requires
        // iscurrentversion = "1".
        allFilters.add(new QFilter("iseffect", "=", true));

        if(isCurrentVersion) {
            allFilters.add(new QFilter("iscurrentversion", "=", "1"));
        }

        // With a non-empty appId the data rules for permId are appended, and a null rule list adds
        // 1 != 1 so nothing matches. An empty appId skips data rules entirely.
        if(SWCStringUtils.isNotEmpty(appId)) {
            // 添加权限规则
            List<QFilter> filter =
                SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, "hsas_approvebilltpl", permId);
            if (filter != null) {
                allFilters.addAll(filter);
            } else {
                allFilters.add(new QFilter("1", "!=", 1));
            }
        }
        return allFilters;
    }

    /**
     * 审批单模板过滤条件
     */
    public static List<QFilter> packageFilterForTpl(Long orgId, boolean isCurrentVersion, String permId, String appId) {
        List<QFilter> allFilters = Lists.newArrayListWithExpectedSize(5);
        // Same as the list overload but for a single org, without rewriting the permission
        // filter's nested id conditions.
        allFilters.add(SWCPermissionServiceHelper.getBaseDataFilter("hsas_approvebilltpl", orgId));
        allFilters.add(new QFilter("iseffect", "=", true));

        if(isCurrentVersion) {
            allFilters.add(new QFilter("iscurrentversion", "=", "1"));
        }

        if(SWCStringUtils.isNotEmpty(appId)) {
            // 添加权限规则
            List<QFilter> filter =
                SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, "hsas_approvebilltpl", permId);
            if (filter != null) {
                allFilters.addAll(filter);
            } else {
                allFilters.add(new QFilter("1", "!=", 1));
            }
        }
        return allFilters;
    }

    /**
     * Builds one filter on scheme messages through their approvebilltpl reference. Templates with
     * status B or enable 0 are excluded, then org and data-rule permission narrow the rest.
     */
    public static QFilter packageTplFilterForSchemeMsg(String appId) {
        HasPermOrgResult permOrg = SWCPermissionServiceHelper.getPermOrgs(RequestContext.get().getCurrUserId(), appId, "hsas_approvebilltpl");
        QFilter result = new QFilter("approvebilltpl.status", "!=", "B");
        result.and(new QFilter("approvebilltpl.enable", "!=", "0"));
        // All-org permission returns after the status conditions alone, without applying data
        // rules.
        if(permOrg.hasAllOrgPerm()) {
            return result;
        }
        List<Long> hasPermOrgs = permOrg.getHasPermOrgs();
        if(CollectionUtils.isEmpty(hasPermOrgs)) {
            // A fresh 1 = 2 filter is returned here, discarding the status conditions built so
            // far.
            return new QFilter("1", "=", 2);
        }
        result.and(new QFilter("approvebilltpl.createorg.id", "in", hasPermOrgs));
        // 添加权限规则
        List<QFilter> filter =
            SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, "hsas_approvebilltpl", "47150e89000000ac");
        // Data rules apply to templates, not messages, so they are resolved to concrete template
        // ids with queryOriginalArray and then matched through approvebilltpl.id. An empty id
        // result, or a null rule list, adds 1 != 1 so no message passes.
        if (filter != null) {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
            DynamicObject[] ids = serviceHelper.queryOriginalArray("id", filter.toArray(new QFilter[0]));
            if(ArrayUtils.isEmpty(ids)) {
                result.and(new QFilter("1", "!=", 1));
            } else {
                result.and(new QFilter("approvebilltpl.id", "in", Arrays.stream(ids).map(ele -> ele.getLong("id")).collect(Collectors.toList())));
            }
        } else {
            result.and(new QFilter("1", "!=", 1));
        }
        return result;
    }
}
