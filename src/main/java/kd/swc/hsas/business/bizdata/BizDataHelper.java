/*
 * Shared queries and checks for salary business data. Several methods read ID lists or field sets
 * under a caller's QFilter. buildUsageCountOptionFilter turns usage-count options into an OR
 * filter. getCalPeriodAndBizDataRel finds, for each record, the linked calculation period with the
 * latest start date, using getCalPeriodColl's grouping by bizdataid. getUpdateBsledErrorList
 * checks a record's date span against existing records through checkAddData. The static methods
 * group recurring business data into a Guava Table keyed by (salary file or assignment ID,
 * business item ID), with each cell's list in query order.
 */
package kd.swc.hsas.business.bizdata;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataNewStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * @Description 业务数据通用工具类
 **/
public class BizDataHelper {
    public final Log log = LogFactory.getLog(BizDataHelper.class);

    /**
     * 获取业务数据Id，批量修改用
     */
    public List<Long> getBizDataIdList(SWCDataServiceHelper helper, QFilter filter) {
        // Only the id field is loaded, which is enough to collect the IDs for a batch update.
        DynamicObject[] bizDataColl = helper.query("id", new QFilter[]{filter});
        List<Long> bizDataIdList = new ArrayList<>(10);
        for (DynamicObject bizDataObj : bizDataColl) {
            bizDataIdList.add(bizDataObj.getLong("id"));
        }
        return bizDataIdList;
    }

    /**
     * 获取业务数据内容，批量修改时用
     */
    public DynamicObject[] getBizDataColl(SWCDataServiceHelper helper, QFilter filter) {
        DynamicObject[] bizDataColl = helper.query("id, bsed, salaryfile.id, bizitem.id,bsled,"
                        + "identifynumber,datavalue,currency.id,frequency.id,description,billstatus,"
                        + "datasources,usagecount",
                new QFilter[]{filter});
        return bizDataColl;
    }

    /**
     * 将字符串按yyyy-MM-dd转换为日期
     */
    public Object getDateValue(String strValue) {
        Object dataValue = null;
        try {
            // Dates must match yyyy-MM-dd exactly. A parse failure is logged and then rethrown as
            // a KDBizException whose message is the full stack trace.
            dataValue = SWCDateTimeUtils.parseDate(strValue, "yyyy-MM-dd");
        } catch (ParseException e) {
            log.error(e);
            //日期转换异常
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
        return dataValue;
    }

    /**
     * 获取使用次数过滤条件
     */
    public QFilter buildUsageCountOptionFilter(Object value) {
        List<String> valueList = new ArrayList<>(3);

        // A non-empty String is treated as a single option. An empty value gives a null filter,
        // and any other value is treated as a list of option codes.
        if (SWCObjectUtils.isEmpty(value)) {
            return null;
        } else if (!(value instanceof String)) {
            valueList = (List<String>) value;
        } else {
            String str = value.toString();
            valueList.add(str);
        }

        QFilter filter0 = null;
        QFilter filter1 = null;
        QFilter filter2 = null;
        QFilter filter3 = null;

        for (String valueStr : valueList) {
            // Options map to usage-count conditions: "0" is = 0, "1" is = 1, "2" is >= 1 and "3"
            // is > 1. Unknown codes are ignored, and a repeated code only rebuilds the same
            // condition.
            switch (valueStr) {
                case "0":
                    filter0 = new QFilter("usagecount", "=", 0);
                    break;
                case "1":
                    // 使用1次的字段
                    filter1 = new QFilter("usagecount", "=", 1);
                    break;
                case "2":
                    filter2 = new QFilter("usagecount", ">=", 1);
                    break;
                case "3":
                    filter3 = new QFilter("usagecount", ">", 1);
                    break;
                default:
                    break;
            }
        }

        // The chosen conditions are joined with or onto the first one found. For example,
        // ["0","3"] gives usagecount = 0 or usagecount > 1. When no code is recognised the result
        // is null, so the caller must handle a null filter.
        QFilter newFilter = null;
        if (filter0 != null) {
            if (newFilter != null) {
                newFilter.or(filter0);
            } else {
                newFilter = filter0;
            }
        }
        if (filter1 != null) {
            if (newFilter != null) {
                newFilter.or(filter1);
            } else {
                newFilter = filter1;
            }
        }
        if (filter2 != null) {
            if (newFilter != null) {
                newFilter.or(filter2);
            } else {
                newFilter = filter2;
            }
        }
        if (filter3 != null) {
            if (newFilter != null) {
                newFilter.or(filter3);
            } else {
                newFilter = filter3;
            }
        }
        return newFilter;
    }

    /**
     * 获取业务数据和他最大周期的关联关系
     */
    public Map<Long, DynamicObject> getCalPeriodAndBizDataRel(List<Long> needUpdateList, boolean isRecur) {
        // 获取业务数据和周期的关联关系，key是业务数据的ID
        Map<Long, List<DynamicObject>> calBizDataRelMap = getCalPeriodColl(needUpdateList, isRecur);
        // Returns null, not an empty map, when none of the IDs has a linked period.
        if (calBizDataRelMap == null || calBizDataRelMap.size() == 0) {
            return null;
        }
        Map<Long, DynamicObject> bizDataAndMaxCalPeriodIdMap = new HashMap<>(needUpdateList.size());

        // 遍历需要更新的每一个业务数据id，找到其中开始日期最大的周期，并将其关联数据存入map
        for (Long needUpdateId : needUpdateList) {
            Date calPeriodStartDate = null;
            DynamicObject calPeriod = null;

            // 寻找该业务数据的最近的日期是在那个周期内
            List<DynamicObject> bizDataRelList = calBizDataRelMap.get(needUpdateId);
            // 没有关联的周期则跳过
            if (bizDataRelList == null || bizDataRelList.size() == 0) {
                continue;
            }
            for (DynamicObject calBizDataObj : bizDataRelList) {
                // 和当前最大开始日期比较，如果不早于它，则更新；否则不变更
                Date calPeriodStartDateTemp = calBizDataObj.getDate("calperiod.startdate");
                // 如果当前的还在上一个之前则不变
                if (calPeriodStartDate != null && calPeriodStartDate.compareTo(calPeriodStartDateTemp) > 0) {
                    continue;
                }
                calPeriodStartDate = calPeriodStartDateTemp;
                calPeriod = calBizDataObj;
            }
            // 找到了最大的周期，更新
            bizDataAndMaxCalPeriodIdMap.put(needUpdateId, calPeriod);
        }
        return bizDataAndMaxCalPeriodIdMap;
    }

    /**
     * 根据业务数据ID列表，获取对应的计算周期，结果存入map
     */
    private Map<Long, List<DynamicObject>> getCalPeriodColl(List<Long> bizDataIdLIst, boolean isRecur) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calnonbizdatarel");
        // Recurring data links to periods through hsas_calbizdatarel, and other data through
        // hsas_calnonbizdatarel.
        if (isRecur) {
            helper = new SWCDataServiceHelper("hsas_calbizdatarel");
        }
        QFilter filter = new QFilter("bizdataid", "in", bizDataIdLIst);
        DynamicObjectCollection calBizDataRelColl = helper.queryOriginalCollection("id, bizdataid, calperiod.id, "
                        + "calperiod.name, calperiod.startdate, calperiod.enddate",
                new QFilter[]{filter});
        // 组装成map 形式，key是业务数据的id
        Map<Long, List<DynamicObject>> calBizDataRelMap = new HashMap<>(calBizDataRelColl.size());

        List<DynamicObject> calBizDataRelList = null;
        for (DynamicObject calBizDataRel : calBizDataRelColl) {
            Long bizDataId = calBizDataRel.getLong("bizdataid");
            // Groups relation rows by bizdataid. Each ID's list keeps the order in which the query
            // returned the rows.
            calBizDataRelList = calBizDataRelMap.getOrDefault(bizDataId, new ArrayList<>());
            calBizDataRelList.add(calBizDataRel);
            calBizDataRelMap.put(bizDataId, calBizDataRelList);
        }
        return calBizDataRelMap;
    }

    /**
     * 筛选选中行中可拒绝的业务数据ID
     */
    public List<Long> filterRejectIdList(ListSelectedRowCollection selectedRows, SWCDataServiceHelper helper) {
        List<Long> bizDataIdList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            // Assumes each selected row's primary key is a Long. Any other type fails the cast.
            bizDataIdList.add((Long) row.getPrimaryKeyValue());
        }

        // An ID passes only if it is among the selected rows, has status "C", data source "3" and
        // a usage count of at most zero.
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("datasources", "in", new String[]{"3"});
        filter.and("id", "in", bizDataIdList);
        filter.and("usagecount", "<=", 0);
        List<Long> rejectIdList = getBizDataIdList(helper, filter);
        return rejectIdList;
    }

    /**
     * 获取循环业务数据集合
     */
    public Table<Long, Long, List<DynamicObject>> getRecurBizData(Set<Long> salaryFileIds, Set<Long> bizItemIds) {

        QFilter filter = new QFilter("billstatus",
                "=",
                "C");
        filter.and("salaryfile.id", "in", salaryFileIds);
        filter.and("bizitem.id", "in", bizItemIds);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        String orderBy = "salaryfile.number asc";
        // Rows are sorted by salary file number. Each cell holds only one salary file's records,
        // so each list keeps the query order.
        DynamicObject[] bizDataColl = serviceHelper.query("id, assignment.id,empposorgrel"
                        + ".adminorg.id, salaryfile.id, bizitem.id, bsed, bsled, identifynumber,datavalue,"
                        + "currency.id,frequency.id,description,billstatus,modifytime,modifier,datasources",
                new QFilter[]{filter}, orderBy);

        // 将查询结果根据人员档案ID和薪酬业务项ID组织成Map
        Table<Long, Long, List<DynamicObject>> table = HashBasedTable.create();
        List<DynamicObject> bizDataList = null;
        for (DynamicObject bizDataObj : bizDataColl) {
            Long salaryFileId = bizDataObj.getLong("salaryfile.id");
            Long bizItemId = bizDataObj.getLong("bizitem.id");
            // The table has no default cell, so the first record for a (salary file, item) pair
            // creates its list.
            bizDataList = table.get(salaryFileId, bizItemId);
            if (bizDataList == null) {
                bizDataList = new ArrayList<>();
            }
            bizDataList.add(bizDataObj);
            table.put(salaryFileId, bizItemId, bizDataList);
        }

        return table;
    }

    /**
     * 更新数据的时候，不能更新开始日期和结束日期来添加一笔数据
     */
    public List<String> getUpdateBsledErrorList(Date bsed, Date bsled, List<DynamicObject> dynamicObjects,
                                                String identifyNumber) {
        List<String> errorIdentifyNumList = new ArrayList<>(dynamicObjects.size());
        // Returns the identify numbers of existing records whose spans cannot coexist with the new
        // span. An empty list means no conflict.
        for (DynamicObject bizData : dynamicObjects) {
            String newIdentifyNum = bizData.getString("identifynumber");

            // 识别号相同说明是修改本条数据，不做交叠校验
            if (SWCStringUtils.equals(identifyNumber, newIdentifyNum)) {
                continue;
            } else {
                Date oldBsed = bizData.getDate("bsed");
                Date oldBsled = bizData.getDate("bsled");
                if (!checkAddData(bsed, bsled, oldBsed, oldBsled)) {
                    errorIdentifyNumList.add(newIdentifyNum);
                }
            }
        }
        return errorIdentifyNumList;
    }

    /**
     * 判断当前的录入数据，是否可以与已存在的数据共存于时间轴上，可以则返回true
     */
    private boolean checkAddData(Date bsed, Date bsled, Date oldBsed, Date oldBsled) {
        // All branches compare start dates against oldBsed, so both start dates must be non-null.
        // A null end date means the span is open-ended.
        boolean flag = false;
        if (oldBsled == null) {
            if (bsled == null) {
                // 两个都没有结束时间
                if (bsed.compareTo(oldBsed) > 0) {
                    flag = true;
                }
            } else {
                // 新数据有截止时间，旧数据没有，新数据必须早于旧数据
                if (bsled.compareTo(oldBsed) < 0) {
                    flag = true;
                }
            }
        } else {
            if (bsled == null) {
                // 新数据没有结束时间，旧数据有，新数据的开始时间必须晚于旧数据的开始时间
                if (bsed.compareTo(oldBsed) > 0) {
                    flag = true;
                }
            } else {
                // 两方结束时间都有，必须要新的结束时间早于旧的开始时间，或者新的开始时间晚于旧的开始时间且新的结束时间不早于旧的结束时间
                if (bsled.compareTo(oldBsed) < 0) {
                    flag = true;
                } else if ((bsed.compareTo(oldBsed) > 0) && (bsled.compareTo(oldBsled) >= 0)) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * 获取薪酬业务项的实体
     */
    public DynamicObjectCollection getBizItemPropInfo(long bizItemId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        QFilter filter = new QFilter("id", "=", bizItemId);
        // Loads only the business item's property entry rows. Returns null when no item has this
        // ID.
        DynamicObject bizItemObj = helper.queryOne(
                "bizitempropentry.bizitemprop,bizitempropentry.status,"
                        + "bizitempropentry.enable",
                new QFilter[]{filter});

        if (SWCObjectUtils.isEmpty(bizItemObj)) {
            return null;
        }

        DynamicObjectCollection bizItemPropColl = bizItemObj.getDynamicObjectCollection("bizitempropentry");

        return bizItemPropColl;
    }

    /**
     * 循环业务数据、单次业务数据引用数据时获取分类
     *
     * @return QFilter
     */
    public static QFilter getClassificationFilter() {
        return new QFilter("classification", "!=", "1");
    }

    /**
     * 判断循环数据或单次数据是否能够删除修改
     *
     * @param bizData 循环数据或者单次数据
     * @return 是否能够删除
     */
    public static Boolean isEnableModifyOrDelete(DynamicObject bizData) {
        // A record with ID 0 has not been saved yet, so it can always be edited or deleted.
        if (bizData.getLong("id") == 0) {
            return Boolean.TRUE;
        }
        String dataSources = bizData.getString("datasources");
        String status = bizData.getString("status");
        int usageCount = bizData.getInt("usagecount");
        // A saved record can be changed only if its data source is "1", its status is "C" and its
        // usage count is exactly zero.
        return ("1".equals(dataSources))
                && ("C".equals(status)) && (usageCount == 0);
    }

    /**
     * 获取薪资业务数据根据assignmentId，bizItemId分组，且根据传参去设置排序
     *
     * @param assignmentIdSet assignmentIdSet
     * @param bizItemIdSet    bizItemIdSet
     * @param orderBy         orderBy
     * @return table<assignmentId, bizItemId, List<DynamicObject>>
     */
    public static Table<Long, Long, List<DynamicObject>> getTimeLineRecurBizDataAndOrderBy(Set<Long> assignmentIdSet,
                                                                                           Set<Long> bizItemIdSet,
                                                                                           String orderBy) {
        QFilter filter = new QFilter("status", "=", BizDataNewStatusEnum.AVAILABLE.getCode());
        filter.and("assignment.id", "in", assignmentIdSet);
        filter.and("bizitem.id", "in", bizItemIdSet);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        // The caller's orderBy decides the order of each cell's list. Only the timeline fields are
        // loaded, not whole objects.
        DynamicObjectCollection bizDataColl = serviceHelper.queryOriginalCollection(
                "id, assignment.id, bizitem.id, startdate, enddate ,payrollgroup.id,identifynumber",
                new QFilter[]{filter}, orderBy);

        // 将查询结果根据assignmentId和薪酬业务项ID组织成Map
        Table<Long, Long, List<DynamicObject>> table = HashBasedTable.create();
        List<DynamicObject> bizDataList;
        for (DynamicObject bizDataObj : bizDataColl) {
            Long assignmentId = bizDataObj.getLong("assignment.id");
            Long bizItemId = bizDataObj.getLong("bizitem.id");
            bizDataList = table.get(assignmentId, bizItemId);
            if (bizDataList == null) {
                bizDataList = new ArrayList<>();
            }
            bizDataList.add(bizDataObj);
            table.put(assignmentId, bizItemId, bizDataList);
        }

        return table;
    }

    /**
     * 获取薪资业务数据根据assignmentId，bizItemId分组，原生
     *
     * @param assignmentIdSet assignmentIdSet
     * @param bizItemIdSet    bizItemIdSet
     * @return table<assignmentId, bizItemId, List<DynamicObject>>
     */
    public static Table<Long, Long, List<DynamicObject>> getTimeLineRecurBizData(Set<Long> assignmentIdSet,
                                                                                 Set<Long> bizItemIdSet) {
        QFilter filter = new QFilter("status", "=", BizDataNewStatusEnum.AVAILABLE.getCode());
        filter.and("assignment.id", "in", assignmentIdSet);
        filter.and("bizitem.id", "in", bizItemIdSet);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        // Loads whole objects instead of selected fields, with no sort order, so each list's order
        // is whatever the load returns.
        DynamicObject[] bizDataColl = serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});

        // 将查询结果根据assignmentId和薪酬业务项ID组织成Map
        Table<Long, Long, List<DynamicObject>> table = HashBasedTable.create();
        List<DynamicObject> bizDataList;
        for (DynamicObject bizDataObj : bizDataColl) {
            Long assignmentId = bizDataObj.getLong("assignment.id");
            Long bizItemId = bizDataObj.getLong("bizitem.id");
            bizDataList = table.get(assignmentId, bizItemId);
            if (bizDataList == null) {
                bizDataList = new ArrayList<>();
            }
            bizDataList.add(bizDataObj);
            table.put(assignmentId, bizItemId, bizDataList);
        }

        return table;
    }
}
