/*
 * Sends personal tax person records to the tax service, one batch per tax unit, in three steps.
 * generate groups the incoming records by their tax unit and looks up each unit's data, region
 * code, diploma mappings and combo labels once. It then writes one hsas_taxcalapitask per unit,
 * holding a request payload of person rows, and saves them together. acceptIdCallback marks the
 * records listed in a task as waiting for a result. queryResultCallback reads the response stored
 * on the task, matches each person row by name plus card number, and writes back the send
 * statuses, the task log and the task state. It also reports success and failure counts to the
 * progress helper. The bizdataparams JSON written at generation is the only state carried from
 * generate to the two callbacks, so generate must run first.
 */
package kd.swc.hsas.business.cntax.personsend;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hsas.business.internal.spi.impl.AbstractTaxApiTaskHandler;
import kd.swc.hsas.business.cntax.apitask.handler.TaxDirectConnectHandlerHelper;
import kd.swc.hsbp.business.cal.helper.CalItemHelper;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDeclareHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.TaxCalApiTaskStatusEnum;
import kd.swc.hsbp.common.enums.TaxDirectTaskStatusEnum;
import kd.swc.hsbp.common.enums.TaxPersonSendStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 个税向税局发送人员信息
 */
public class TaxPersonSendTaskHandler extends AbstractTaxApiTaskHandler {

    private static final Log logger = LogFactory.getLog(TaxPersonSendTaskHandler.class);

    /**
     * Each bizData row must expose taxunit.id and id. The result maps every new task to an empty
     * collection, so callers get the tasks as the keys. One task is created per distinct tax unit,
     * however many records that unit has.
     */
    public Map<DynamicObject, List<DynamicObject>> generate(DynamicObject taskType,
        List<DynamicObject> bizData, Map<String, Object> param) {
        logger.info("TaxPersonSendTaskHandler.generate start");
        Map<DynamicObject, List<DynamicObject>> result = new HashMap<>(16);

        // 按扣缴义务人分组
        Map<Long, List<Long>> taxunitGroupMap =
            bizData.stream()
                .collect(Collectors.groupingBy(dyn -> dyn.getLong("taxunit.id"),
                    Collectors.mapping(dyn -> dyn.getLong("id"), Collectors.toList())));

        // All tax units are loaded in one query keyed by id, so the loop below needs no further
        // unit lookups.
        Map<Long, DynamicObject> taxUnitMap = getTaxunitDataMap(taxunitGroupMap.keySet());
        // An admin division id of 0 means the unit has none. Such ids are left out of the region
        // lookup, and those units later get an empty areaid.
        Set<Long> adminDivIdSet = new HashSet<>(taxUnitMap.size());
        for (DynamicObject taxUnit : taxUnitMap.values()) {
            long adminDivId = taxUnit.getLong("admindivision.id");
            if (adminDivId != 0) {
                adminDivIdSet.add(adminDivId);
            }
        }
        // 行政区id=>地区代码
        Map<Long, String> areaIdMap = TaxDirectConnectHandlerHelper.queryAreaIdMap(adminDivIdSet);
        // 数据映射表
        Map<String, Map<Long, DynamicObject>> taxBasicDataMap = this.getTaxBasicDataMap();
        // 获取复杂属性（下拉列表）实体中类型为下拉列表的所有属性
        Map<String, ComboProp> comboFieldMap =
            CalItemHelper.getComboItemDataByEntityNumber("hsbs_employeetaxcn");
        // 下拉列表值与名称的映射
        Map<String, Map<String, String>> comboFieldDataMap = getComboFieldDataMap(comboFieldMap);

        // Tasks are collected here and saved in one batch after the loop, so an exception inside
        // the loop leaves none of them saved.
        DynamicObjectCollection taxApiTaskList = new DynamicObjectCollection();
        // The entity type is resolved once and reused to create a fresh task instance for each
        // unit.
        DynamicObjectType type =
            EntityMetadataCache.getDataEntityType("hsas_taxcalapitask");
        DynamicObject taxApiTask = null;
        for (Map.Entry<Long, List<Long>> entry : taxunitGroupMap.entrySet()) {
            // Each task instance is the key of its entry in the result and also the element saved,
            // so the object processTaxunitData fills is the one persisted.
            taxApiTask = (DynamicObject) type.createInstance();

            this.processTaxunitData(entry.getValue(), taxUnitMap.get(entry.getKey()), param,
                comboFieldDataMap, taxApiTask, areaIdMap, taxBasicDataMap);

            // tasktype comes from the caller and is set after processTaxunitData has filled the
            // payload and audit fields.
            taxApiTask.set("tasktype", taskType);
            taxApiTaskList.add(taxApiTask);
            result.put(taxApiTask, new DynamicObjectCollection());
        }

        // 批量保存
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxcalapitask");
        // The batch save runs once, after every unit has been processed.
        helper.save(taxApiTaskList.toArray(new DynamicObject[0]));
        logger.info("TaxPersonSendTaskHandler.generate end");
        return result;
    }

    /**
     * Loads only enabled mapping rows whose type is hbss_diploma and groups them by type, then by
     * data.id. For example, two rows with data.id 5 and 6 yield {"hbss_diploma": {5: row5, 6:
     * row6}}. Collectors.toMap throws IllegalStateException if two enabled rows of the same type
     * share a data.id.
     */
    private Map<String, Map<Long, DynamicObject>> getTaxBasicDataMap() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_taxbasicdatamap");
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("type", "in", new String[] {"hbss_diploma"}));
        DynamicObjectCollection taxBasicDataMapList =
                helper.queryOriginalCollection("id,type,data.id,name,number", new QFilter[] {filter});
        return taxBasicDataMapList.stream().collect(Collectors.groupingBy(dyn -> dyn.getString("type"),
                Collectors.toMap(dyn -> dyn.getLong("data.id"), dyn -> dyn)));
    }

    /**
     * 按下拉字段汇总下拉项的值与名称
     *
     * @param comboFieldMap
     * @return
     */
    private Map<String, Map<String, String>> getComboFieldDataMap(
        Map<String, ComboProp> comboFieldMap) {
        // Builds one inner map per combo property name, from each item's stored value to its name
        // in the current locale.
        Map<String, Map<String, String>> comboFieldDataMap = new HashMap<>(comboFieldMap.size());
        for (Map.Entry<String, ComboProp> entry : comboFieldMap.entrySet()) {
            List<ValueMapItem> itemList = entry.getValue().getComboItems();
            // The merge function keeps the first name when two combo items share a value, so
            // duplicate codes never raise an exception.
            comboFieldDataMap.put(entry.getKey(),
                itemList.stream().collect(Collectors.toMap(ValueMapItem::getValue,
                    obj -> obj.getName().getLocaleValue(), (v1, v2) -> v1)));
        }
        return comboFieldDataMap;
    }

    /**
     * Fills taxApiTask in place for one tax unit and returns nothing. The person rows, request
     * payload, audit fields and bizdataparams are all written onto that object.
     */
    private void processTaxunitData(List<Long> personRecordIdList, DynamicObject taxUnitObj,
        Map<String, Object> param, Map<String, Map<String, String>> comboFieldDataMap,
        DynamicObject taxApiTask, Map<Long, String> areaIdMap,
        Map<String, Map<Long, DynamicObject>> taxBasicDataMap) {
        SWCDataServiceHelper helper =
            new SWCDataServiceHelper("hsas_taxpersonrecord");
        // Only the record ids grouped under this unit are queried, so each task carries exactly
        // its own unit's people.
        QFilter filter = new QFilter("id", "in", personRecordIdList);
        String fields =
            "id,cardtype,cardno,taxstatus,belongperiod,employeev.name,employeev.nationality.name,employeev.gender.name,employeev.birthday,"
                + "employeetaxcnsndet.isdeductexps,pereduexp.education.id,pereduexp.education.name,employeetaxcnsndet.disability,employeetaxcnsndet.martyrsfamily,employeetaxcnsndet.oldandloney,"
                + "employeetaxcnsndet.disabilitynum,employeetaxcnsndet.disabilitycerttype,employeetaxcnsndet.martyrsfamilynum,"
                + "employeetaxcnsndet.remark,employeetaxcnsndet.habitres.name,employeetaxcnsndet.habitrescity.name,employeetaxcnsndet.habitrescounty.name,"
                + "employeetaxcnsndet.habitresinfo,employeetaxcnsndet.regpermres.name,employeetaxcnsndet.regpermrescity.name,employeetaxcnsndet.regpermrescounty.name,"
                + "employeetaxcnsndet.regpermresinfo,employeetaxcnsndet.phone,employeetaxcnsndet.email,"
                + "perbankcard.bankdeposit.name,perbankcard.bankdeposit.provincetxt,perbankcard.bankcardnum,"
                + "employeetaxcnsndet.emptype,employeetaxcnsndet.otherdesc,employeetaxcnsndet.empsituation,employeetaxcnsndet.isseniorexpert,"
                + "employeetaxcnsndet.empdate,employeetaxcnsndet.quitdate,employeetaxcnsndet.investtotal,employeetaxcnsndet.duty,employeetaxcnsndet.investratio,"
                + "employeev.empnumber,employeetaxcnsndet.chinesename,employeetaxcnsndet.otheridtype,employeetaxcnsndet.otheridnumber,"
                + "employeetaxcnsndet.birthplace.name,employeetaxcnsndet.taxreason,employeetaxcnsndet.firstentrydate,employeetaxcnsndet.departdate,"
                + "employeetaxcnsndet.address.name,employeetaxcnsndet.addresscity.name,employeetaxcnsndet.addresscounty.name,employeetaxcnsndet.addressinfo";
        // The field list limits which dotted paths can be read below. queryOriginalCollection
        // returns read-only query rows, not loadable entities.
        DynamicObjectCollection personRecordList = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        List<Map<String, Object>> dataList;
        Map<String, Object> dataMap = null;
        // With no diploma mappings this empty map makes every lookup return null, so the record's
        // own education name is sent instead of a mapped name.
        Map<Long, DynamicObject> diplomaMap = taxBasicDataMap.getOrDefault("hbss_diploma", new HashMap<>(0));
        dataList = new ArrayList<>(personRecordList.size());
        // Ids come from the rows actually returned, not from the input list. Only records that
        // were found are stored for the callbacks to update.
        List<Long> taxPersonRecordIdList = new ArrayList<>(personRecordList.size());
        for (DynamicObject personRecord : personRecordList) {
            // Each person gets its own map. Its keys are the field names the request expects and
            // are passed through unchanged.
            dataMap = new HashMap<>(16);
            taxPersonRecordIdList.add(personRecord.getLong("id"));
            dataMap.put("zzlx", personRecord.getString("cardtype"));
            dataMap.put("zzhm", personRecord.getString("cardno"));
            dataMap.put("xm", personRecord.getString("employeev.name"));
            dataMap.put("gj", personRecord.getString("employeev.nationality.name"));
            dataMap.put("xb", personRecord.getString("employeev.gender.name"));
            // Dates become yyyy-MM-dd strings through dateToString, and a missing date stays null.
            dataMap.put("csny", dateToString(personRecord.getDate("employeev.birthday")));
            // taxstatus "0" becomes one localized label, and any other non-null value becomes the
            // other.
            dataMap.put("nsrzt", stringToString(personRecord.getString("taxstatus")));
            // A null boolean stays null, and true and false become the localized yes and no texts.
            dataMap.put("sfkcjcfy", booleanToString(personRecord.getBoolean("employeetaxcnsndet.isdeductexps")));

            // 教育背景用数据映射表中的中国信息传到税局
            dataMap.put("xl", getMapValue(diplomaMap.get(personRecord.getLong("pereduexp.education.id")),
                    "name", personRecord.getString("pereduexp.education.name")));
            // 取值时需要将下拉列表的值映射成对应的文字
            dataMap.put("sfcj", getComboDisplayName(personRecord.getString("employeetaxcnsndet.disability"),
                comboFieldDataMap.get("disability")));
            // Combo codes are sent as their display names, using the hsbs_employeetaxcn combo
            // property with the same name. For example, code "1" with map {"1":"X"} sends "X". A
            // code missing from a non-empty map sends null, and an empty code or a missing map
            // sends the raw code.
            dataMap.put("sfls", getComboDisplayName(personRecord.getString("employeetaxcnsndet.martyrsfamily"),
                comboFieldDataMap.get("martyrsfamily")));
            dataMap.put("sfgl", getComboDisplayName(personRecord.getString("employeetaxcnsndet.oldandloney"),
                comboFieldDataMap.get("oldandloney")));
            // Certificate numbers and the remark are passed through unchanged, with no combo
            // mapping.
            dataMap.put("cjzh", personRecord.getString("employeetaxcnsndet.disabilitynum"));
            dataMap.put("cjzjlx", getComboDisplayName(personRecord.getString("employeetaxcnsndet.disabilitycerttype"),
                comboFieldDataMap.get("disabilitycerttype")));
            dataMap.put("lszh", personRecord.getString("employeetaxcnsndet.martyrsfamilynum"));
            dataMap.put("bz", personRecord.getString("employeetaxcnsndet.remark"));
            dataMap.put("lxdz_sheng", personRecord.getString("employeetaxcnsndet.habitres.name"));
            dataMap.put("lxdz_shi", personRecord.getString("employeetaxcnsndet.habitrescity.name"));
            dataMap.put("lxdz_qx", personRecord.getString("employeetaxcnsndet.habitrescounty.name"));
            dataMap.put("lxdz", personRecord.getString("employeetaxcnsndet.habitresinfo"));
            dataMap.put("hjszd_sheng", personRecord.getString("employeetaxcnsndet.regpermres.name"));
            dataMap.put("hjszd_shi", personRecord.getString("employeetaxcnsndet.regpermrescity.name"));
            dataMap.put("hjszd_qx", personRecord.getString("employeetaxcnsndet.regpermrescounty.name"));
            dataMap.put("hjszd_xxdz", personRecord.getString("employeetaxcnsndet.regpermresinfo"));
            dataMap.put("lxdh", personRecord.getString("employeetaxcnsndet.phone"));
            dataMap.put("dzyx", personRecord.getString("employeetaxcnsndet.email"));
            // Bank details come from the person's bank card reference and are sent as plain
            // strings.
            dataMap.put("khyh", personRecord.getString("perbankcard.bankdeposit.name"));
            dataMap.put("khyh_sheng", personRecord.getString("perbankcard.bankdeposit.provincetxt"));
            dataMap.put("yhzh", personRecord.getString("perbankcard.bankcardnum"));
            dataMap.put("sfgy", getComboDisplayName(personRecord.getString("employeetaxcnsndet.emptype"),
                comboFieldDataMap.get("emptype")));
            dataMap.put("qtqksm", getComboDisplayName(personRecord.getString("employeetaxcnsndet.otherdesc"),
                comboFieldDataMap.get("otherdesc")));
            dataMap.put("rzndjyqk", getComboDisplayName(personRecord.getString("employeetaxcnsndet.empsituation"),
                comboFieldDataMap.get("empsituation")));
            dataMap.put("sfgjzj", getComboDisplayName(personRecord.getString("employeetaxcnsndet.isseniorexpert"),
                comboFieldDataMap.get("isseniorexpert")));
            // The employment and quit dates use the same yyyy-MM-dd formatting as the birthday.
            dataMap.put("rzsgrq", dateToString(personRecord.getDate("employeetaxcnsndet.empdate")));
            dataMap.put("lzrq", dateToString(personRecord.getDate("employeetaxcnsndet.quitdate")));
            // Investment amounts and ratios stay BigDecimal, so fastjson writes them as JSON
            // numbers, not strings.
            dataMap.put("grgbze", personRecord.getBigDecimal("employeetaxcnsndet.investtotal"));
            dataMap.put("zw", getComboDisplayName(personRecord.getString("employeetaxcnsndet.duty"),
                comboFieldDataMap.get("duty")));
            dataMap.put("grtzbl", personRecord.getBigDecimal("employeetaxcnsndet.investratio"));
            dataMap.put("yggh", personRecord.getString("employeev.empnumber"));
            dataMap.put("xmzw", personRecord.getString("employeetaxcnsndet.chinesename"));
            dataMap.put("qtzzlx", getComboDisplayName(personRecord.getString("employeetaxcnsndet.otheridtype"),
                comboFieldDataMap.get("otheridtype")));
            dataMap.put("qtzzhm", personRecord.getString("employeetaxcnsndet.otheridnumber"));
            dataMap.put("csd", personRecord.getString("employeetaxcnsndet.birthplace.name"));
            dataMap.put("sssy", getComboDisplayName(personRecord.getString("employeetaxcnsndet.taxreason"),
                comboFieldDataMap.get("taxreason")));
            // The first entry and expected departure dates are formatted like the other dates.
            dataMap.put("scrjsj", dateToString(personRecord.getDate("employeetaxcnsndet.firstentrydate")));
            dataMap.put("yjljsj", dateToString(personRecord.getDate("employeetaxcnsndet.departdate")));
            dataMap.put("wjrlxdz_sheng", personRecord.getString("employeetaxcnsndet.address.name"));
            dataMap.put("wjrlxdz_shi", personRecord.getString("employeetaxcnsndet.addresscity.name"));
            dataMap.put("wjrlxdz_qx", personRecord.getString("employeetaxcnsndet.addresscounty.name"));
            dataMap.put("wjrlxdz_xxdz", personRecord.getString("employeetaxcnsndet.addressinfo"));
            // Rows keep the query order, which is also the order of taxPersonRecordIdList.
            dataList.add(dataMap);
        }
        // param参数
        Date taxStartDate = (Date) param.get("taxStartDate");
        // The casts require param to hold taxStartDate as a Date, calTaskId as a Long, total as an
        // Integer and personDataGenId as a String. Any other type throws ClassCastException.
        Long calTaskId = (Long) param.get("calTaskId");
        // 总人数
        Integer total = (Integer) param.get("total");
        // 人员信息生成id
        String personDataGenId = (String) param.get("personDataGenId");

        // 接收申报数据请求参数
        Map<String, Object> requestMap = new HashMap<>(16);
        // The request header comes from the tax unit row loaded by getTaxunitDataMap.
        requestMap.put("nsrsbh", taxUnitObj.getString("taxpayernum"));
        requestMap.put("qymc", taxUnitObj.getString("name"));
        // Units with no region code, including those with admin division 0, get "" as areaid.
        requestMap.put("areaid", areaIdMap.getOrDefault(taxUnitObj.getLong("admindivision.id"), ""));
        // These null entries are dropped by fastjson's default serialization, so they do not
        // appear in the stored JSON.
        requestMap.put("smzh", null);
        requestMap.put("smmm", null);
        requestMap.put("yzsmzh", false);
        // sdyf is the six-digit year and month of taxStartDate, such as a date in month three of
        // year Y giving Y03.
        requestMap.put("sdyf", SWCDateTimeUtils.format(taxStartDate, "yyyyMM"));
        requestMap.put("bmbh", null);
        requestMap.put("ver", "V2.0.000");
        requestMap.put("djxhid", taxUnitObj.getString("taxoffices.registnumber"));
        requestMap.put("sbmm", taxUnitObj.getString("declarepwd"));
        // 本次发送人数
        requestMap.put("zrs", dataList.size());
        requestMap.put("nsrlb", dataList);

        // The current user fills both the creator and the modifier.
        long userId = RequestContext.get().getCurrUserId();
        // 记录本次生成用于剩余业务处理的信息
        Map<String, Object> bizDataParam = new HashMap<>(16);
        bizDataParam.put("taxPersonRecordIdList", taxPersonRecordIdList);
        bizDataParam.put("calTaskId", calTaskId);
        bizDataParam.put("total", total);
        bizDataParam.put("personDataGenId", personDataGenId);
        // One timestamp is used for both createtime and modifytime, so they match exactly on a new
        // task.
        Date date = new Date();
        // 系统信息及业务数据
        taxApiTask.set("creator", userId);
        taxApiTask.set("createtime", date);
        taxApiTask.set("modifier", userId);
        taxApiTask.set("modifytime", date);
        taxApiTask.set("taxoffices_id", taxUnitObj.getLong("taxoffices.id"));
        taxApiTask.set("taxunit_id", taxUnitObj.getLong("id"));
        // New tasks start at CREATE. queryResultCallback later moves them to END.
        taxApiTask.set("status", TaxCalApiTaskStatusEnum.CREATE.getCode());
        // yearmonth stores the full taxStartDate, while the request carries only its yyyyMM form.
        taxApiTask.set("yearmonth", taxStartDate);
        // The request and the business parameters are stored as JSON text on the task and parsed
        // back in the callbacks.
        taxApiTask.set("createreqparams", JSON.toJSONString(requestMap));
        taxApiTask.set("bizdataparams", JSON.toJSONString(bizDataParam));
    }

    /**
     * Returns the named field from a mapping row, or the caller's fallback when no mapping row
     * exists.
     */
    private String getMapValue(DynamicObject data, String field, String defaultValue) {
        if (data == null) {
            return defaultValue;
        }
        return data.getString(field);
    }

    /**
     * Returns the raw value when it is empty or when no label map exists. Otherwise it returns the
     * mapped label, which is null for an unknown code.
     */
    private String getComboDisplayName(String value, Map<String, String> comboItemMap) {
        if (SWCStringUtils.isEmpty(value) || comboItemMap == null || comboItemMap.isEmpty()) {
            return value;
        }
        return comboItemMap.get(value);
    }

    /**
     * Maps taxstatus to one of two localized labels. "0" gives the first label, and any other
     * non-null string gives the second.
     */
    private String stringToString(String value) {
        if (value == null) {
            return null;
        }
        if ("0".equals(value)) {
            return ResManager.loadKDString("非正常", "TaxPersonSendTaskHandler_2",
                "swc-hsas-business");
        } else {
            return ResManager.loadKDString("正常", "TaxPersonSendTaskHandler_3",
                "swc-hsas-business");
        }
    }

    /**
     * Maps a nullable Boolean to the localized yes or no text, keeping null as null.
     */
    private String booleanToString(Boolean value) {
        if (value == null) {
            return null;
        } else if (value) {
            return ResManager.loadKDString("是", "TaxPersonSendTaskHandler_0",
                "swc-hsas-business");
        } else {
            return ResManager.loadKDString("否", "TaxPersonSendTaskHandler_1",
                "swc-hsas-business");
        }
    }

    /**
     * Formats a date as yyyy-MM-dd, keeping null as null.
     */
    private String dateToString(Date date) {
        if (date == null) {
            return null;
        }
        return SWCDateTimeUtils.format(date, "yyyy-MM-dd");
    }

    /**
     * Loads the tax unit fields needed for the request header and the task in a single query, then
     * keys the rows by unit id.
     */
    private Map<Long, DynamicObject> getTaxunitDataMap(Set<Long> taxUnitIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hbss_taxunit");
        QFilter filter = new QFilter("id", "in", taxUnitIdSet);
        DynamicObjectCollection taxUnitData = helper.queryOriginalCollection(
            "id,name,taxoffices.registnumber,taxpayernum,declarepwd,admindivision.id,taxoffices.id",
            new QFilter[] {filter});
        return taxUnitData.stream()
            .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
    }

    /**
     * Marks every record stored in the task's bizdataparams as waiting for a result, then passes
     * on to the base handler.
     */
    @Override
    public Map<String, Object> acceptIdCallback(String taskId, String acceptId) {
        logger.info("acceptIdCallback start,taskId = {},acceptId = {}", taskId, acceptId);
        DynamicObject taxApiTask = getTaxCalApiTask(taskId);

        String bizdataparams = taxApiTask.getString("bizdataparams");
        // Parses the JSON that processTaxunitData stored, to recover the record id list.
        Map<String, Object> bizDataParams = (Map<String, Object>) JSON.parseObject(bizdataparams, Map.class);
        List<Long> personRecordIdList = (List<Long>) bizDataParams.get("taxPersonRecordIdList");

        // 组装并保存数据
        DynamicObject[] taxPersonRecordArr = getTaxPersonRecordData(personRecordIdList);
        // Only sendstatus changes here. Other loaded fields are left as read.
        for (DynamicObject taxPersonRecord : taxPersonRecordArr) {
            // 设置为等待结果
            taxPersonRecord.set("sendstatus", TaxPersonSendStatusEnum.WAITRESULT.getCode());
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxpersonrecord");
        // Records are updated before the base call, and the base class result is returned
        // unchanged.
        helper.update(taxPersonRecordArr);
        return super.acceptIdCallback(taskId, acceptId);
    }

    /**
     * Uses load rather than a query, so the returned entities can be changed and saved with
     * update. Only these four fields are loaded.
     */
    private DynamicObject[] getTaxPersonRecordData(List<Long> personRecordIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxpersonrecord");
        QFilter filter = new QFilter("id", "in", personRecordIdList);
        String fields = "id,sendstatus,cardno,employeev.name";
        return helper.load(fields, new QFilter[] {filter});
    }

    /**
     * taskId must parse as a long, or Long.valueOf throws NumberFormatException.
     */
    private DynamicObject getTaxCalApiTask(String taskId) {
        String fields = "id,bizdataparams,taxunit,yearmonth,queryresparams,secretkey,status,modifytime,statuscode,message";
        return new SWCDataServiceHelper("hsas_taxcalapitask").loadOne(fields,
                new QFilter[]{new QFilter("id", "=", Long.valueOf(taskId))});
    }

    /**
     * Reads the response already stored in queryresparams, sets each person record's send status,
     * closes the task log and ends the task. It then always updates the send progress, even when
     * saving fails.
     */
    public Map<String, Object> queryResultCallback(String taskId, String acceptId) {
        logger.info("queryResultCallback start,taskId = {},acceptId = {}", taskId, acceptId);
        Map<String, Object> result = new HashMap<>(16);
        // 设置申报状态、时间、状态码、异常信息
        DynamicObject taxApiTask = this.getTaxCalApiTask(taskId);
        // 取数据
        String queryresparams = taxApiTask.getString("queryresparams");
        Map<String, Object> response = (Map<String, Object>) JSON.parseObject(queryresparams, Map.class);
        // code and msg are read from the top level of the stored response and stored on the task
        // below.
        String code = (String) response.get("code");
        String message = (String) response.get("msg");
        Map<String, Object> dataMap = (Map<String, Object>) response.get("data");
        // 获取申报结果
        Map<String, Map<String, Object>> sendResultMap = new HashMap<>(0);
        String errorInfo = null;
        // bsjg and errorinfo are read only when data is present. Otherwise the result map stays
        // empty, and handleResult marks every record as failed.
        if (!(dataMap == null || dataMap.isEmpty())) {
            List<Map<String, Object>> sendResultList = (List<Map<String, Object>>) dataMap.get("bsjg");
            sendResultMap = sendResultListToMap(sendResultList);

            errorInfo = (String) dataMap.get("errorinfo");
        }
        // 获取请求数据中保存的bizDataParam
        String bizdataparams = taxApiTask.getString("bizdataparams");
        Map<String, Object> bizDataParams =
            (Map<String, Object>)JSON.parseObject(bizdataparams, Map.class);
        List<Long> personRecordIdList = (List<Long>) bizDataParams.get("taxPersonRecordIdList");
        // These values came from param at generation time and are used only for the final progress
        // update.
        Long calTaskId = (Long) bizDataParams.get("calTaskId");
        Integer total = (Integer) bizDataParams.get("total");
        String personDataGenId = (String) bizDataParams.get("personDataGenId");

        // 获取税务人员信息发送记录
        DynamicObject[] taxPersonRecordArr = getTaxPersonRecordData(personRecordIdList);
        // 处理申报结果
        Pair<Integer, Integer> handleResult =
            handleResult(sendResultMap, taxPersonRecordArr, personRecordIdList.size());

        // The task is set to END whatever the per-person outcome or the returned code.
        taxApiTask.set("status", TaxCalApiTaskStatusEnum.END.getCode());
        taxApiTask.set("modifytime", new Date());
        taxApiTask.set("statuscode", code);
        taxApiTask.set("message", message);

        // 更新任务日志的状态
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxdirecttaskrecord");
        // The matching log must belong to this task and acceptId, have task type "2" and still be
        // unprocessed. If none matches, no log is updated.
        QFilter filter = new QFilter("taxcalapitask.id", "=", Long.parseLong(taskId));
        filter.and(new QFilter("reciveid", "=", acceptId));
        filter.and(new QFilter("tasktype", "=", "2"));
        filter.and(new QFilter("taskstatus", "=", TaxDirectTaskStatusEnum.UNPROCESSED.getCode()));
        DynamicObject taxTaskLog = helper.loadOne("id,taskstatus,modifytime,endtime,description", new QFilter[]{filter});
        if (taxTaskLog != null) {
            taxTaskLog.set("taskstatus", TaxDirectTaskStatusEnum.COMPLETED.getCode());
            taxTaskLog.set("modifytime", new Date());
            taxTaskLog.set("endtime", new Date());
            // The description is the message, with errorInfo appended when it is not empty.
            String description = message;
            if (SWCStringUtils.isNotEmpty(errorInfo)) {
                description += errorInfo;
            }
            // Long descriptions are cut to their first 254 characters. A 300-character text keeps
            // characters 0 to 253.
            if (description != null && description.length() > 255) {
                description = description.substring(0, 254);
            }
            taxTaskLog.set("description", description);
        }
        // requiresNew runs these updates in their own transaction, apart from any caller's. On an
        // exception all three updates roll back together.
        TXHandle txHandle = TX.requiresNew();
        try {
            // Person records, the task log and then the task are saved in this order within the
            // one transaction.
            if (taxPersonRecordArr != null) {
                new SWCDataServiceHelper("hsas_taxpersonrecord").update(taxPersonRecordArr);
            }
            if (taxTaskLog != null) {
                helper.updateOne(taxTaskLog);
            }

            // 更新申报记录
            helper = new SWCDataServiceHelper("hsas_taxcalapitask");
            helper.updateOne(taxApiTask);
            result.put("success", true);
            result.put("message", "");
        } catch (Exception ex) {
            // On failure the error text goes back in the result instead of being rethrown.
            txHandle.markRollback();
            logger.error("queryResultCallback error", ex);
            result.put("success", false);
            result.put("message", ex.getMessage());
        } finally {
            // Closing the handle commits unless a rollback was marked. The progress update runs
            // afterwards in every case, using counts computed before the transaction.
            txHandle.close();
            // 执行完之后更新进度信息
            TaxDeclareHelper.updateTaxPersonSendProgress(calTaskId, personDataGenId, handleResult.getKey(),
                    handleResult.getValue(), total);
        }
        logger.info("queryResultCallback end,taskId = {},acceptId = {}", taskId, acceptId);
        return result;
    }

    /**
     * Returns success and failure counts and sets sendstatus on each record. The failure count is
     * total minus successes, where total is the size of the stored id list.
     */
    private Pair<Integer, Integer> handleResult(Map<String, Map<String, Object>> sendResultMap,
            DynamicObject[] taxPersonRecordArr, int total) {
        // With no records loaded, nothing is marked, and all total ids are counted as failures,
        // giving (0, total).
        if (taxPersonRecordArr == null || taxPersonRecordArr.length == 0) {
            return new Pair<>(0, total);
        }
        int successCount = 0;
        for (DynamicObject taxPersonRecord : taxPersonRecordArr) {
            String cardno = taxPersonRecord.getString("cardno");
            String employeeName = taxPersonRecord.getString("employeev.name");
            // The key joins name and card number in the same way as sendResultListToMap. Name "A"
            // with card "123" looks up "A123", and a null name becomes "null" on both sides.
            Map<String, Object> sendResult = sendResultMap.get(employeeName + cardno);
            if (sendResult != null) {
                String sendState = (String) sendResult.get("sbzt");
                String sendStatus = "";
                // sbzt "0" to "3" map to unsent, waiting, sent and failed. Only "2" counts as a
                // success, and any other value leaves sendStatus as "".
                if ("0".equals(sendState)) {
                    sendStatus = TaxPersonSendStatusEnum.UNSEND.getCode();
                } else if ("1".equals(sendState)) {
                    sendStatus = TaxPersonSendStatusEnum.WAITRESULT.getCode();
                } else if ("2".equals(sendState)) {
                    sendStatus = TaxPersonSendStatusEnum.SENDED.getCode();
                    successCount++;
                } else if ("3".equals(sendState)) {
                    sendStatus = TaxPersonSendStatusEnum.SENDFAIL.getCode();
                }
                taxPersonRecord.set("sendstatus", sendStatus);
            } else {
                // A record with no entry in the response is marked as failed.
                taxPersonRecord.set("sendstatus", TaxPersonSendStatusEnum.SENDFAIL.getCode());
            }
        }
        return new Pair<>(successCount, total - successCount);
    }

    /**
     * Indexes the returned rows by xm followed by zzhm. When two rows share a key, the later one
     * overwrites the earlier.
     */
    private Map<String, Map<String, Object>> sendResultListToMap(List<Map<String, Object>> sendResultList) {
        Map<String, Map<String, Object>> sendResultMap = new HashMap<>(16);
        String key = null;
        if (sendResultList == null || sendResultList.isEmpty()) {
            return sendResultMap;
        }
        for (Map<String, Object> sendResult : sendResultList) {
            key = "";
            // String concatenation turns a null xm or zzhm into "null", which matches how
            // handleResult builds its lookup key.
            key = key + sendResult.get("xm") + sendResult.get("zzhm");
            sendResultMap.put(key, sendResult);
        }
        return sendResultMap;
    }
}
