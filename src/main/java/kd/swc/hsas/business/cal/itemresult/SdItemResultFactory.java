/*
 * Reads the standard-item entry rows of one calculation table, ordered by item index then number,
 * and turns them into SdItemResultDTO trees. getList groups rows by standard item, splits each
 * group into rows without and with an adjustment property, and makes the first row of each
 * subgroup a top-level DTO that holds the rest as children. createDTO formats the result and, for
 * amounts, also records the original adjusted value with its currency and frequency. Number
 * precision comes from the dataPrecisionMap given to the constructor, keyed by the item's data
 * precision id, while rounding comes from the inherited getRoundingMode using the item's rounding
 * id.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.SdItemResultDTO;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

//标准项目计算结果工厂类
public class SdItemResultFactory extends BaseItemResultFactory{
    /**
     * Maps a data precision id to a decimal scale; an id missing from the map leaves number
     * results empty for rows without an adjustment property.
     */
    private Map<Long, Integer> dataPrecisionMap;

    public SdItemResultFactory(Long calTableId, Boolean isProration, DynamicObject currency
        , Map<Long, Integer> dataPrecisionMap) {
        super(calTableId, isProration, currency);
        this.dataPrecisionMap = dataPrecisionMap;
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", QCP.equals, getCalTableId());
        // Rows whose standard entry id is 0 are dropped, so a table with no standard entries gives
        // an empty list.
        filter.and(new QFilter("hsas_calsdentry.id", QCP.not_equals, 0L));
        // Because getList groups with a LinkedHashMap, the top-level order of items follows this
        // index-then-number order.
        String orderBy = "hsas_calsdentry.standarditem.index asc,hsas_calsdentry.standarditem.number asc";
        DynamicObjectCollection calTableSdItemEntry = getCalTableSdItemEntry(helper, filter, orderBy);
        List<BaseItemResultDTO> list = getList(calTableSdItemEntry, dataTypeMap);
        return list;
    }

    private List<BaseItemResultDTO> getList(DynamicObjectCollection calTableSdItemEntry, Map<Long, String> dataTypeMap) {
        List<BaseItemResultDTO> dtoList = new ArrayList<BaseItemResultDTO>(10);
        List<DynamicObject> sdEntryList = calTableSdItemEntry;
        //将相同标准项目的记录汇总到一起
        Map<String , List<DynamicObject>> entryListMap = new LinkedHashMap<String, List<DynamicObject>>(calTableSdItemEntry.size());
        for (DynamicObject entry : calTableSdItemEntry) {
            List<DynamicObject> entryList = entryListMap.computeIfAbsent(String.valueOf(entry.getLong("hsas_calsdentry.standarditem.id")), key -> new LinkedList<DynamicObject>());
            entryList.add(entry);
        }
        for (List<DynamicObject> entryList : entryListMap.values()) {
            //按照是否有关联的调整项目分类
            List<DynamicObject> itemList = entryList.stream().filter(entry -> entry.getLong("hsas_calsdentry.adjproperty.id") == 0).collect(Collectors.toList());
            List<DynamicObject> propertyList = entryList.stream().filter(entry -> entry.getLong("hsas_calsdentry.adjproperty.id") != 0).collect(Collectors.toList());
            // Sorting by proration index makes the row with the smallest index the parent below.
            itemList.sort(Comparator.comparingInt(entry -> entry.getInt("hsas_calsdentry.sdprorationindex")));
            // Property rows are ordered by property index, then by property id so properties with
            // equal indexes still come out in a fixed order, then by proration index within one
            // property.
            propertyList.sort(Comparator.comparingInt((Object entry) -> ((DynamicObject) entry).getInt("hsas_calsdentry.adjproperty.index"))
                .thenComparingLong(entry -> ((DynamicObject) entry).getLong("hsas_calsdentry.adjproperty.id"))
                .thenComparingInt(entry -> ((DynamicObject) entry).getInt("hsas_calsdentry.sdprorationindex")));

            // For rows with proration indexes 1, 2, 3, the index-1 DTO is added to the result and
            // the index-2 and index-3 DTOs become its children.
            if(CollectionUtils.isNotEmpty(itemList)){
                SdItemResultDTO sumItemDTO = createDTO(itemList.get(0), dataTypeMap);
                dtoList.add(sumItemDTO);
                for (int index = 1; index < itemList.size(); index++) {
                    SdItemResultDTO itemDTO = createDTO(itemList.get(index), dataTypeMap);
                    sumItemDTO.addChildItemResult(itemDTO);
                }
            }

            // The map is rebuilt for each standard item, so the same property under another item
            // starts a new top-level DTO.
            Map<Long, SdItemResultDTO> sumPropertyMap = new HashMap<>(propertyList.size());
            for (DynamicObject entry : propertyList) {
                Long adjPropertyId = entry.getLong("hsas_calsdentry.adjproperty.id");
                SdItemResultDTO propertyItemDTO = createDTO(entry, dataTypeMap);
                // For sorted rows a and b of property P1 and c of P2, the list receives a and c,
                // and b becomes a child of a.
                if(sumPropertyMap.containsKey(adjPropertyId)){
                    sumPropertyMap.get(adjPropertyId).addChildItemResult(propertyItemDTO);
                }else{
                    sumPropertyMap.put(adjPropertyId, propertyItemDTO);
                    dtoList.add(propertyItemDTO);
                }
            }
        }
        return dtoList;
    }

    private SdItemResultDTO createDTO(DynamicObject entry , Map<Long, String> dataTypeMap) {
        Long id = entry.getLong("hsas_calsdentry.id");
        Long itemId = entry.getLong("hsas_calsdentry.standarditem.id");
        Long propertyId = entry.getLong("hsas_calsdentry.adjproperty.id");
        Long dataType = entry.getLong("hsas_calsdentry.sddatatype.id");
        Date startDate = entry.getDate("hsas_calsdentry.sdstartdate");
        Date endDate = entry.getDate("hsas_calsdentry.sdenddate");
        String showType = dataTypeMap.get(dataType);
        SaveDataTypeEnum dataTypeEnum = SaveDataTypeEnum.getDataType(showType);
        String calBlock = entry.getString("hsas_calsdentry.sdcalblock");
        String itemResult = getSdResultDataByDataType(dataTypeEnum, entry);
        SdItemResultDTO itemResultDTO = new SdItemResultDTO();
        // The enum's code is stored as the display type, not the raw string looked up from the
        // map.
        setBaseItemResultData(itemResultDTO, itemId, dataTypeEnum.getCodeByEnum(), itemResult, startDate, endDate, calBlock);
        itemResultDTO.setProrationIndex(entry.getInt("hsas_calsdentry.sdprorationindex"));
        itemResultDTO.setPropertyId(propertyId);
        itemResultDTO.setEntryId(id);

        // Only amounts keep a separate original value; it comes from adjvalue rather than the
        // calculated amount column.
        if(SaveDataTypeEnum.AMOUNT.equals(dataTypeEnum)){
            //设置原始结果
            BigDecimal amountValue = entry.getBigDecimal("hsas_calsdentry.adjvalue");
            //金额精度取币别的精度
            int amountScale = getCurrency().getInt("amtprecision");
            // The original value is truncated with DOWN at currency precision, so 10.009 with
            // precision 2 gives "10.00", while the calculated result uses the item's rounding
            // mode.
            String value = amountValue.setScale(amountScale, RoundingMode.DOWN).toPlainString();
            itemResultDTO.setOrgItemResult(value);
            // The calculation currency is the factory's currency, while the original currency and
            // frequency come from the row's adjustment fields.
            itemResultDTO.setCalCurrencyId(getCurrency().getLong("id"));
            itemResultDTO.setOrgCurrencyId(entry.getLong("hsas_calsdentry.adjcurrency.id"));
            itemResultDTO.setOrgFrequencyId(entry.getLong("hsas_calsdentry.adjfrequency.id"));
        }else{
            //非金额类型原始结果与计算结果相同
            itemResultDTO.setOrgItemResult(itemResultDTO.getItemResult());
        }

        return itemResultDTO;
    }

    //获取标准项目列表
    private DynamicObjectCollection getCalTableSdItemEntry(SWCDataServiceHelper helper, QFilter filter, String orderBy){
        // The index fields serve the sorts in getList, and the precision and rounding ids feed
        // getSdResultDataByDataType.
        String selectFields = "id,calmainid," +
            "hsas_calsdentry.id,hsas_calsdentry.standarditem.id,hsas_calsdentry.adjproperty.id,hsas_calsdentry.sdproratetype," +
            "hsas_calsdentry.sdtextvalue,hsas_calsdentry.sdnumvalue,hsas_calsdentry.sddatevalue,hsas_calsdentry.sdcalamountvalue," +
            "hsas_calsdentry.adjvalue,hsas_calsdentry.adjcurrency.id,hsas_calsdentry.sdexratevalue,hsas_calsdentry.sdexratetype," +
            "hsas_calsdentry.sdstartdate,hsas_calsdentry.sdenddate,hsas_calsdentry.sdprorationindex," +
            "hsas_calsdentry.sddatatype.id,hsas_calsdentry.adjfrequency.id,hsas_calsdentry.sdcalblock," +
            "hsas_calsdentry.standarditem.index,hsas_calsdentry.adjproperty.index," +
            "hsas_calsdentry.standarditem.dataprecision.id,hsas_calsdentry.standarditem.dataround.id";
        DynamicObjectCollection sdItemCollection = helper.queryOriginalCollection(selectFields, new QFilter[] {filter}, orderBy);
        return sdItemCollection;
    }

    //根据数据类型返回数据结果，金额和数字使用标准项目数据管理的配置
    private String getSdResultDataByDataType(SaveDataTypeEnum dataTypeEnum, DynamicObject entry){
        // The empty string is returned for a missing date, an unmapped precision, a null number on
        // an item row, and unhandled types.
        String value = "";
        switch (dataTypeEnum){
            case NUM:
                BigDecimal numValue = entry.getBigDecimal("hsas_calsdentry.sdnumvalue");
                Long id = entry.getLong("hsas_calsdentry.standarditem.dataprecision.id");
                Integer scale = dataPrecisionMap.get(id);
                Long dataRoundId = entry.getLong("hsas_calsdentry.standarditem.dataround.id");
                // Rows tied to an adjustment property keep the full stored number with no scaling
                // or rounding.
                if(entry.getLong("hsas_calsdentry.adjproperty.id") != 0){
                    if(numValue != null){
                        value = numValue.toPlainString();
                    }
                }else{
                    // With scale 2 from dataPrecisionMap, 3.14159 becomes "3.14" or "3.15"
                    // depending on the mode getRoundingMode returns for the item's rounding id.
                    if(numValue != null && scale != null){
                        value = numValue.setScale(scale, getRoundingMode(dataRoundId)).toPlainString();
                    }
                }
                break;
            case DATE:
                Date dateValue = entry.getDate("hsas_calsdentry.sddatevalue");
                if(dateValue != null){
                    value = SWCDateTimeUtils.format(dateValue,"yyyy-MM-dd");
                }
                break;
            case TEXT:
                value = entry.getString("hsas_calsdentry.sdtextvalue");
                break;
            case AMOUNT:
                BigDecimal amountValue = entry.getBigDecimal("hsas_calsdentry.sdcalamountvalue");
                //金额精度取币别的精度
                int amountScale = getCurrency().getInt("amtprecision");
                // Amounts take their scale from the currency's amtprecision but their rounding
                // mode from the standard item's rounding setting.
                dataRoundId = entry.getLong("hsas_calsdentry.standarditem.dataround.id");
                value = amountValue.setScale(amountScale, getRoundingMode(dataRoundId)).toPlainString();
                break;
            default:
                break;
        }
        return value;
    }

}
