/*
 * Decides which people need real-name certification for their salary files and hands the results
 * to SWCCertCommonHelper, always under APPID and entity hsas_salaryfile. verifyCert works on files
 * already loaded. It marks a person as needing certification when the file is paying and its end
 * date has not passed, asks verifyCertForApply about those people, and returns success and fail
 * sets with the helper's messages. calEmployeeCertByGlobalePersonId applies a similar rule in a
 * database query, registers the matching people with updateCert and releases all other given
 * people with releaseCert. calPersonCertByEmployeeId first maps employee ids to global person ids
 * for it.
 */
package kd.swc.hsas.business.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.apache.commons.collections.ListUtils;

/**
 * 实名验证公共方法管理
 * <p>1.根据人员集合判断是否需要录入实名并返回校验结果</p>
 * <p>2.根据人员集合设置或释放实名验证</p>
 */
public class PersonCertCommonHelper {

    private static final Log LOGGER = LogFactory.getLog(PersonCertCommonHelper.class);
    /**
     * Application id passed unchanged to every SWCCertCommonHelper call in this class.
     */
    private static final String APPID = "/UHMBBGZQ65X";


    /**
     * 验证人员是否需要申报
     * @param globalePersonIds
     * @return
     */
    public static Map<String, Object> verifyCertForApply(List<Long> globalePersonIds) {
        return SWCCertCommonHelper.verifyCertForApply(APPID,
                "hsas_salaryfile", globalePersonIds);
    }

    /**
     * All sets hold global person ids, so several files of one person merge. A person with one
     * file that needs certification and one that does not lands in both requireList and
     * successList. If that person then fails, they appear in failList as well.
     */
    public static Map<String, Object> verifyCert(List<DynamicObject> files) {
        //校验通过
        Set<Long> successList = new HashSet<>(16);
        //校验未通过
        Set<Long> failList = new HashSet<>(16);
        //要求录入
        Set<Long> requireList = new HashSet<>(16);

        for (DynamicObject file : files) {
            Long pid = file.getLong("employee.globalperson.id");

            if (isRequireCert(file)) {
                requireList.add(pid);
            } else {
                successList.add(pid);
            }
        }

        Map<String, Object> resultUsable = PersonCertCommonHelper.verifyCertForApply(new ArrayList<>(requireList));

        // Unboxing throws NullPointerException if the returned map has no "result" entry.
        boolean result = (Boolean) resultUsable.get("result");
        if (result) {
            successList.addAll(requireList);
        } else {
            List<Long> noCerts = (List<Long>) resultUsable.get("datas");
            failList.addAll(noCerts);
            // Example: requireList {1,2,3} and datas [2] give failList {2}, and successList gains
            // 1 and 3.
            List<Long> hsaDetail = ListUtils.removeAll(requireList, noCerts);
            successList.addAll(hsaDetail);
        }

        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("successList", successList);
        resultMap.put("failList", failList);
        // The "msg" map must hold "message". It is also stored whole under "msg" so that
        // showWarningTip can read its display flags.
        Map<String, String> checkCountMap = (Map<String, String>) resultUsable.get("msg");
        resultMap.put("message", checkCountMap.get("message"));

        resultMap.put("msg", resultUsable.get("msg"));
        return resultMap;
    }


    /**
     * 判断是否需要录入，采用结束日期和是否发放判断
     * @param salaryfile 档案明细
     * @return 是否条件满足
     */
    private static boolean isRequireCert(DynamicObject salaryfile) {
        boolean isRequire = false;
        //结束日期
        Date bsled = salaryfile.getDate("bsled");
        // A missing end date counts as the system maximum date, so an open-ended paying file
        // always needs certification.
        if(bsled == null) {
            bsled = HRDateTimeUtils.getSysMaxDate();
        }
        //当前日期，时分秒都为0
        Date today = SWCDateTimeUtils.getTodayDateWithoutTime();
        //当前状态
        String status = salaryfile.getString("status");
        // today has no time part. Example: paystatus "1" with bsled equal to today is not before
        // today, so certification is required; bsled of yesterday is not required.
        return "1".equals(salaryfile.getString("paystatus")) && !bsled.before(today);

    }


    /**
     * 根据人员ID取当前档案，补充计算实名录入情况
     * @param employeeIds 人员ID集合
     */
    public static void calPersonCertByEmployeeId(List<Long> employeeIds) {
        //根据人员取globalePersonId集合
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_employee");
        QFilter idFilter = new QFilter("id", "in", employeeIds);
        // The history filter is added to idFilter in place, before the query uses it.
        BaseDataHisHelper.addHisCurrFilter(idFilter);
        DynamicObject[]  fileDys = serviceHelper.query("globalperson.id", new QFilter[]{idFilter});
        // The list keeps duplicates and keeps the order of the query result.
        List<Long> pIds = Arrays.stream(fileDys).map(dy -> dy.getLong("globalperson.id")).collect(Collectors.toList());
        calEmployeeCertByGlobalePersonId(pIds);
    }

    /**
     * 根据人员全局ID判断是否需要补充录入
     * @param globalePersonIds 人员ID集合
     */
    public static void calEmployeeCertByGlobalePersonId(List<Long> globalePersonIds) {
        //查询需要实名录入的档案
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter pIdFilter = new QFilter("employee.globalperson.id", "in", globalePersonIds);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter isVersionFilter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        QFilter qIdFilter = new QFilter("salaryfile.status", "!=", "E");

        QFilter payFilter = new QFilter("paystatus", "=", "1");
        // Unlike isRequireCert, a null bsled fails this SQL comparison, so files without an end
        // date are not selected here.
        payFilter.and("bsled", ">=", SWCDateTimeUtils.getTodayDateWithoutTime());

        List<String> dataStatus = new ArrayList<>(2);
        dataStatus.add("1");
        dataStatus.add("0");
        QFilter dataStatusFilter = new QFilter("datastatus", "in", dataStatus);

        // All six filters must hold for a file to count as needing certification.
        QFilter[] params = new QFilter[]{pIdFilter, statusFilter, isVersionFilter, qIdFilter, payFilter, dataStatusFilter};
        DynamicObject[]  fileDys = serviceHelper.query("employee.globalperson.id", params);
        Set<Long> requireCertIds = Arrays.stream(fileDys).map(dy -> dy.getLong("employee.globalperson.id")).collect(Collectors.toSet());
        //录入验证
        SWCCertCommonHelper.updateCert(APPID, "hsas_salaryfile", new ArrayList<>(requireCertIds));
        //释放验证
        List<Long> releaseDelIds = ListUtils.removeAll(globalePersonIds, requireCertIds);
        SWCCertCommonHelper.releaseCert(APPID, "hsas_salaryfile", releaseDelIds);
    }

    public static void showWarningTip(IFormView showView, String preMsg, List<DynamicObject> dys) {
        Map<String, Object> resultUsable = PersonCertCommonHelper.verifyCert(dys);
        Map<String, String> checkCountMap = (Map<String, String>) resultUsable.get("msg");
        String showMessageType = checkCountMap.get("showMessageType");

        // The tip appears only when the helper's message map carries the string "true" under
        // showMessage; the text is preMsg followed by that map's message.
        if("true".equals(checkCountMap.get("showMessage"))){
            showView.showTipNotification(preMsg + checkCountMap.get("message"));
        }
    }


}
