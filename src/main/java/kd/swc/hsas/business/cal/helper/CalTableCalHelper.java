/*
 * Reads and builds payroll calculation data through SWCDataServiceHelper. It builds a calc batch
 * object, reads a calc rule's formula entries, and picks the latest formula and data-grade
 * versions that overlap a date window. createCalVersion takes one map whose keys must all be
 * present and snapshots that data into hsas_calversion rows that share one timestamp version
 * number. It adds the tax scheme row, then formula rows, then data-grade rows to a single list and
 * saves them in one call. The remaining methods count people and rule items for a calc task and
 * check whether a calc record is still running.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * @Description 核算数据表，业务操作辅助类
 */
public class CalTableCalHelper {

    /**
     * Written to only when formatting a version's effective date fails while version rows are
     * built.
     */
    private static final Log logger = LogFactory.getLog(CalTableCalHelper.class);

    /**
     * 构建核算批次的动态对象
     *
     * @param calRecordId 核算编号
     * @param totalCount  限制人数
     * @param calBatchId  主键ID
     * @param calStatus   核算批次状态,桶调度方案使用
     * @param calMode     核算方式
     * @return 核算批次动态对象
     */
    public static DynamicObject buildCalBatchObj(long calRecordId, int totalCount, long calBatchId, String calStatus, String calMode) {
        // The object is only filled in and returned; nothing here saves it, so the caller must
        // persist it.
        SWCDataServiceHelper calBatchHelper = new SWCDataServiceHelper("hsas_calbatch");
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject calBatch = calBatchHelper.generateEmptyDynamicObject();
        calBatch.set("record", calRecordId);
        calBatch.set("totalcount", totalCount);
        calBatch.set("calstatus", calStatus);
        calBatch.set("calMode", calMode);
        // Two separate new Date() calls, so createtime and modifytime can differ by a few
        // milliseconds.
        calBatch.set("createtime", new Date());
        calBatch.set("modifytime", new Date());
        calBatch.set("creator", userId);
        calBatch.set("modifier", userId);
        // The caller supplies the primary key, so batch ids are allocated outside this method.
        calBatch.set("id", calBatchId);
        return calBatch;
    }


    /**
     * @Title:getCalRuleFormula
     * @Description: 利用核算规则历史数据id获取 核算规则中公式Entry中的公式id数组及计算顺序
     */

    public static DynamicObjectCollection getCalRuleFormula(long calRuleHisVid) {

        // 查询核算规则中公式的ids
        QFilter qFilter = new QFilter("id", "=", calRuleHisVid);
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        String fields = "calruleitementry.formula.id,calruleitementry.seq";
        // The query returns one flattened row per calruleitementry entry, with the formula id and
        // seq. Sorting by seq ascending gives callers the calculation order.
        return calRuleHisHelper.queryOriginalCollection(fields, new QFilter[]{qFilter}, "calruleitementry.seq asc");
    }

    /**
     * @Description 获取公式生效历史数据
     */
    public static List<DynamicObject> getFormulaGradeData(Date startDate, Date endDate, List<Long> formulaBoIdList) {

        List<DynamicObject> formulaData = new ArrayList<>(10);
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");

        // The range filters keep every version whose span [bsed, bsled] overlaps [startDate,
        // endDate]. A version starting before endDate and ending after startDate qualifies even if
        // it covers only part of the window.
        QFilter filter = new QFilter("boid", "in", formulaBoIdList);
        filter.and("bsed", "<=", endDate);
        filter.and("bsled", ">=", startDate);
        filter.and("datastatus", "in", Arrays.asList("0", "1", "2"));
        BaseDataHisHelper.addHisVerFilter(filter);

        String fields = "id,originalexp,boid,name,number,salaryitem.name,dependondatagrade,bsed";

        // The descending bsed order is what the dedup loop below relies on.
        DynamicObject[] formulaCollection = formulaHelper.query(fields, new QFilter[]{filter}, "bsed desc");

        // 按生效日期倒序，每个公式编码只保留最先出现的版本
        Set<String> formulaNumberSet = new HashSet<>(16);
        // HashSet.add returns false for a repeated number, so only the first row per number is
        // kept. That row is the latest-starting overlapping version. Example: two versions of one
        // formula starting in month 1 and month 3 both overlap, and only the month 3 row is kept.
        // Dedup is by number, not boid.
        for (DynamicObject obj : formulaCollection) {
            if (formulaNumberSet.add(obj.getString("number"))) {
                formulaData.add(obj);
            }
        }

        return formulaData;
    }


    /**
     * @Title:getCalVersionData
     * @Description: 利用核算版本号来查询 核算版本分录中的核算公式和数据表信息
     */

    public static DynamicObjectCollection getCalVersionData(String calVersionNo, Long calRuleVid) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calversion");
        QFilter filter = new QFilter("calversionno", "=", calVersionNo);
        filter.and("calrulev", "=", calRuleVid);
        // formulav.boid lets callers map each version row back to its base formula.
        String selectFields = "calversionno,datatype,formulav.id,formulav.boid,datagradev.id,salaryitemname";
        return helper.queryOriginalCollection(selectFields, new QFilter[]{filter});
    }

    /**
     * @Description 根据公式版本id查询对应的公式boid
     */
    public static List<Long> getFormulaBaseIdByVid(List<Long> formulaVid) {

        // The result has one boid per matched row, in query order rather than input order. Ids
        // that match nothing are omitted, and two versions of one formula give the same boid
        // twice.
        List<Long> formulaBaseIds = new ArrayList<>(formulaVid.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_formula");
        QFilter filter = new QFilter("id", "in", formulaVid);
        String selectFields = "boid";
        DynamicObjectCollection objs = helper.queryOriginalCollection(selectFields, new QFilter[]{filter});
        for (DynamicObject obj : objs) {
            formulaBaseIds.add(obj.getLong("boid"));
        }
        return formulaBaseIds;
    }

    /**
     * @Description 创建核算版本
     */
    public static String createCalVersion(Map<String, Object> formulaAndGradeMap) {

        // 核算版本实体
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_calversion");

        // Built from the current time to the millisecond. Every row created by this call shares
        // it, and it is the value returned to the caller.
        String calversionno = generateCalVersionNo();

        // 数据表历史版本
        Map<String, Map<String, Object>> dataGradeVMap = (Map<String, Map<String, Object>>) formulaAndGradeMap.get("dataGradeVMap");
        Map<String, Object> formulaMap = (Map<String, Object>) formulaAndGradeMap.get("formulaMap");
        // 公式生效历史数据
        List<Map<String, Object>> formulaHisList = (List<Map<String, Object>>) formulaMap.get("formulaDataList");
        // 排序的核算公式base表id
        Map<Long, Integer> formulabaseMap = (Map<Long, Integer>) formulaAndGradeMap.get("formulabaseMap");
        Map<Long, List<Long>> formulaVidAndGradeVidMap = (Map<Long, List<Long>>) formulaAndGradeMap.get("formulaVidAndGradeVidMap");
        Map<String, String> taxItemSchMap = (Map<String, String>) formulaAndGradeMap.get("taxItemSchVMap");
        Long calRuleHisVid = (Long) formulaAndGradeMap.get("calRuleHisVid");
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new java.util.Date();

        // Capacity is one per formula version, plus one per grade entry, plus one per tax-scheme
        // map entry. This only sizes the list; the tax scheme adds a single row.
        List<DynamicObject> calVersions = new ArrayList<>(formulaHisList.size() + dataGradeVMap.size() + taxItemSchMap.size());
        // 添加个税专项附加扣除数据
        if (taxItemSchMap.size() > 0) {
            // The tax scheme row is added first with index 0, ahead of the formula and grade rows.
            createTaxItemSchVersion(type, calversionno, taxItemSchMap, calVersions, calRuleHisVid);
        }
        // 添加公式数据，LinkedHashMap时将key统一转换为Long后再使用
        if (formulabaseMap instanceof LinkedHashMap) {
            Map<Long, Integer> formulaCalMap = new HashMap<>(formulabaseMap.size());
            for (Map.Entry<Long, Integer> entry : formulabaseMap.entrySet()) {
                formulaCalMap.put(Long.valueOf(String.valueOf(entry.getKey())), entry.getValue());
            }
            createFormulaCalVersion(calVersions, formulaHisList, type, calversionno, calRuleHisVid, formulaCalMap, userId, now);
        } else {
            createFormulaCalVersion(calVersions, formulaHisList, type, calversionno, calRuleHisVid, formulabaseMap, userId, now);
        }
// 添加数据表数据
        Map<Long, Map<String, Object>> gradeVidMap = new HashMap<>(16);
        // The grade map is rekeyed by each entry's "id" parsed through toString, so Long, Integer
        // or String ids all give Long keys. Entries that share an id overwrite each other.
        for (Map.Entry<String, Map<String, Object>> singleGradeVMap : dataGradeVMap.entrySet()) {
            gradeVidMap.put(Long.parseLong(singleGradeVMap.getValue().get("id").toString()), singleGradeVMap.getValue());
        }
        // Same Long rekeying as above. The copy is a HashMap, so in this branch the grade index
        // order follows HashMap iteration rather than insertion order.
        if (formulaVidAndGradeVidMap instanceof LinkedHashMap) {
            Map<Long, List<Long>> gradeMap = new HashMap<>(formulaVidAndGradeVidMap.size());
            for (Map.Entry<Long, List<Long>> entry : formulaVidAndGradeVidMap.entrySet()) {
                gradeMap.put(Long.valueOf(String.valueOf(entry.getKey())), entry.getValue());
            }
            createGradeCalVersion(calVersions, gradeVidMap, type, calversionno, calRuleHisVid, gradeMap, userId, now);
        } else {
            createGradeCalVersion(calVersions, gradeVidMap, type, calversionno, calRuleHisVid, formulaVidAndGradeVidMap, userId, now);
        }
// 保存
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calversion");
        // All tax, formula and grade rows are saved in one call.
        helper.save(calVersions.toArray(new DynamicObject[calVersions.size()]));

        return calversionno;
    }

    /**
     * Writes one row with datatype "0" and index 0 for the personal tax deduction scheme. Its
     * showname is the name and raw bsed string joined by a space. Long.valueOf throws
     * NumberFormatException if "id" is not numeric.
     */
    private static void createTaxItemSchVersion(MainEntityType type, String calversionno, Map<String, String> taxItemSchMap, List<DynamicObject> calVersions, Long calRuleHisVid) {
        DynamicObject newVersion = (DynamicObject) type.createInstance();
        newVersion.set("calversionno", calversionno);
        newVersion.set("calrulev", calRuleHisVid);
        newVersion.set("index", 0);
        newVersion.set("datatype", "0");
        newVersion.set("showname", taxItemSchMap.get("name") + " " + taxItemSchMap.get("bsed"));
        newVersion.set("taxprojschemev", Long.valueOf(taxItemSchMap.get("id")));
        newVersion.set("creator", RequestContext.get().getCurrUserId());
        newVersion.set("modifier", RequestContext.get().getCurrUserId());
        newVersion.set("createtime", new Date());
        newVersion.set("modifytime", new Date());
        calVersions.add(newVersion);
    }

    /**
     * Writes one row with datatype "1" for each formula version. Its index is the calculation
     * order looked up by the version's boid.
     */
    private static void createFormulaCalVersion(List<DynamicObject> calVersions, List<Map<String, Object>> formulaHisList, MainEntityType type, String calversionno, Long calRuleHisVid, Map<Long, Integer> formulabaseMap, Long userId, Date now) {
        for (Map<String, Object> formulaHis : formulaHisList) {
            DynamicObject calversion = (DynamicObject) type.createInstance();
            calversion.set("calversionno", calversionno);
            calversion.set("calrulev", calRuleHisVid);
            calversion.set("formulav", formulaHis.get("id"));
            // The key is the raw boid object, so a Long boid only matches Long keys, which is why
            // createCalVersion rebuilds the keys. A boid missing from the map gives a null index.
            calversion.set("index", formulabaseMap.get(formulaHis.get("boid")));
            calversion.set("datatype", "1");
            try {
                String bsedStr = "";
                // bsed可能是Date、Long或String，分别处理以免格式化时类型转换异常
                Object bsed = MapUtils.getObject(formulaHis, "bsed");
                if (bsed instanceof Date) {
                    bsedStr = SWCDateTimeUtils.format((Date) bsed, "yyyyMMdd");
                } else if (bsed instanceof Long) {
                    bsedStr = SWCDateTimeUtils.format(new Date((Long) bsed), "yyyyMMdd");
                } else if (bsed instanceof String) {
                    bsedStr = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(bsed + ""), "yyyyMMdd");
                }
                calversion.set("showname", formulaHis.get("name") + " " + bsedStr);
            } catch (Exception e) {
                logger.error("createCalVersion_Exception");
                // Any formatting or parse failure is rethrown as a KDBizException whose message is
                // the full stack trace text.
                throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
            }
            calversion.set("salaryitemname", formulaHis.get("salaryitem.name"));
            calversion.set("creator", userId);
            calversion.set("modifier", userId);
            calversion.set("createtime", now);
            calversion.set("modifytime", now);
            calVersions.add(calversion);
        }
    }

    /**
     * Writes one row with datatype "2" for each data-grade version that a formula version uses,
     * keeping the formula version in formulav.
     */
    private static void createGradeCalVersion(List<DynamicObject> calVersions, Map<Long, Map<String, Object>> dataGradeVMap, MainEntityType type, String calversionno, Long calRuleHisVid, Map<Long, List<Long>> gradeVMap, Long userId, Date now) {

        // A single counter runs across all formulas. Example: {f1:[g1,g2], f2:[g3]} gives indices
        // 1, 2, 3. Grade indexes start at 1 and so never clash with the tax row's 0.
        int index = 1;

        // 数据表历史版本(Map<dataGradeVid,gradeData>)
        for (Map.Entry<Long, List<Long>> entry : gradeVMap.entrySet()) {
            List<Long> value = entry.getValue();

            // Null or empty lists add no rows. A grade used by two formulas gets a row under each.
            if (CollectionUtils.isNotEmpty(value)) {
                for (Long singleV : value) {
                    DynamicObject newVersion = (DynamicObject) type.createInstance();
                    newVersion.set("calversionno", calversionno);
                    newVersion.set("calrulev", calRuleHisVid);
                    newVersion.set("formulav", entry.getKey());
                    newVersion.set("datagradev", singleV);
                    newVersion.set("index", index++);
                    newVersion.set("datatype", "2");
                    try {
                        // If singleV has no entry, gradeMap is null. MapUtils.getObject then
                        // returns null, and gradeMap.get("name") throws NullPointerException,
                        // which the catch turns into a KDBizException.
                        Map<String, Object> gradeMap = dataGradeVMap.get(singleV);
                        String bsedStr = "";
                        // bsed可能是Date、Long或String，分别处理以免格式化时类型转换异常
                        Object bsed = MapUtils.getObject(gradeMap, "bsed");
                        if (bsed instanceof Date) {
                            bsedStr = SWCDateTimeUtils.format((Date) bsed, "yyyyMMdd");
                        } else if (bsed instanceof Long) {
                            bsedStr = SWCDateTimeUtils.format(new Date((Long) bsed), "yyyyMMdd");
                        } else if (bsed instanceof String) {
                            bsedStr = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(bsed + ""), "yyyyMMdd");
                        }
                        newVersion.set("showname", gradeMap.get("name") + " " + bsedStr);
                    } catch (Exception e) {
                        logger.error("createCalVersion_ParseException");
                        throw new KDBizException(ExceptionUtils.getFullStackTrace(e));

                    }
                    newVersion.set("creator", userId);
                    newVersion.set("modifier", userId);
                    newVersion.set("createtime", now);
                    newVersion.set("modifytime", now);
                    calVersions.add(newVersion);
                }
            }
        }
    }

    /**
     * @Title:generateCalVersionNo
     * @Description: 生成核算版本号，核算版本号就是当前时期,精确到毫秒
     */
    private static String generateCalVersionNo() {

        // The 17-digit pattern also makes version numbers sort in creation order.
        return SWCDateTimeUtils.format(new Date(), "yyyyMMddHHmmssSSS");
    }

    /**
     * @return Map<uniquecode, gradeData>
     * @Title:getGradeVidMap
     * @Description: 跟据数据表的UniqueCode，核算开始时间和核算结束时间，去获取所有满足条件的数据表历史数据。
     */

    public static Map<String, Map<String, Object>> getGradeVidMap(List<String> gradeUniqueCodeList, Date startDate, Date endDate) {

        // Results are keyed by uniquecode. Each value is a small map with id, uniquecode, number,
        // name and bsed, which createCalVersion later reads as dataGradeVMap.
        Map<String, Map<String, Object>> gradeVidMap = new HashMap<>(16);
        SWCDataServiceHelper dmHelper = new SWCDataServiceHelper("hsas_datagrade");

        QFilter hisFilter = new QFilter("uniquecode", "in", gradeUniqueCodeList);
        hisFilter.and("bsed", "<=", endDate);
        hisFilter.and("bsled", ">=", startDate);
        hisFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        BaseDataHisHelper.addHisVerFilter(hisFilter);

        // Sorting by uniquecode, then by bsed descending, puts the latest-starting overlapping
        // version of each data grade first.
        String hisOrderBy = "uniquecode asc,bsed desc";
        DynamicObjectCollection versionData = dmHelper.queryOriginalCollection("id,uniquecode,number,name,bsed", new QFilter[]{hisFilter}, hisOrderBy);

        if (versionData == null || versionData.size() == 0) {

            // No matching history returns an empty, mutable map rather than null.
            return gradeVidMap;
        }

        // 一个数据表在排序后，在最前的那条即为所需要的
        Set<String> uniquecodeSet = new HashSet<>(16);
        for (DynamicObject obj : versionData) {

            String uniquecode = obj.getString("uniquecode");

            // Only the first row per uniquecode passes, so each data grade maps to exactly one
            // version.
            if (uniquecodeSet.add(uniquecode)) {

                Map<String, Object> single = new HashMap<>(5);
                single.put("id", obj.getLong("id"));
                single.put("uniquecode", obj.getString("uniquecode"));
                single.put("number", obj.getString("number"));
                single.put("name", obj.getString("name"));
                single.put("bsed", obj.getDate("bsed"));
                gradeVidMap.put(uniquecode, single);
            }
        }

        return gradeVidMap;

    }

    /**
     * 计算按钮业务判断
     */
    public static void setCalTaskParam(Map<String, Object> paramMap, List<Long> passRowIdList, DynamicObject calTask) {

        // 1.核算人员数
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // The array filters are combined with AND: this task, its org, its payroll date as the
        // belonging period, and only the row ids passed in.
        QFilter filter = new QFilter("caltask", "=", calTask.getLong("id"));
        QFilter filter1 = new QFilter("org", "=", calTask.getLong("org.id"));
        QFilter filter2 = new QFilter("belongperiod", "=", calTask.getDate("payrolldate"));
        QFilter filter21 = new QFilter("id", "in", passRowIdList);

        Set<Long> personSet = new HashSet<>(16);
        Set<Long> salaryFileSet = new HashSet<>(16);
        DynamicObjectCollection calPersons = helper.queryOriginalCollection("salaryfile.employee.id,salaryfile.id", new QFilter[]{filter, filter1, filter2, filter21});
        if (!CollectionUtils.isEmpty(calPersons)) {
            // Sets count distinct employees and distinct salary files. Example: three rows for two
            // employees holding three files give personCount "2" and salaryFileCount "3".
            for (DynamicObject calPerson : calPersons) {
                personSet.add(calPerson.getLong("salaryfile.employee.id"));
                salaryFileSet.add(calPerson.getLong("salaryFile.id"));
            }
        }
        // The two counts are stored as Strings, while salaryItemCount below is stored as an
        // Integer.
        paramMap.put("personCount", String.valueOf(personSet.size()));
        paramMap.put("salaryFileCount", String.valueOf(salaryFileSet.size()));
        // 2.核算项目项
        long calRulevId = calTask.getLong("calrulev.id");
        SWCDataServiceHelper calRuleHelper = new SWCDataServiceHelper("hsas_calrule");
        // The calc rule version is loaded in full so its item entry collection can be counted.
        DynamicObject calRulev = calRuleHelper.queryOne(calRulevId);
        if (calRulev == null) {
            // A missing rule version reports zero items instead of failing.
            paramMap.put("salaryItemCount", 0);
            return;
        }
        DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");
        // The item count is the number of calruleitementry rows in the rule version.
        paramMap.put("salaryItemCount", calRuleItemEntry.size());
    }

    /**
     * 查询核算记录表是否存在正在核算中的
     */
    public static boolean checkIsHasCalingRecord(Long taskId, String opType) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        // When the mutex type is anything but "task", only records created by the current user are
        // counted.
        String taskMutexType = CalPersonHelper.getCalTaskMutexType();
        if (!"task".equals(taskMutexType)) {
            // org场景
            filter.and("creator.id", "=", RequestContext.get().getCurrUserId());
        }
        filter.and("calstatus", "=", "1");
        filter.and("optype", "=", opType);
        int count = helper.count(new QFilter[]{filter});
        // Returns true if at least one record for this task has calstatus "1" and the given
        // opType.
        if (count > 0) {
            return true;
        }
        return false;
    }
}
