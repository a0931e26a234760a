/*
 * Reads the business-item entry rows of one calculation table and turns each row into a
 * BsItemResultDTO whose result is a string formatted by the row's data type.
 * createItemResultDTOList filters on the table id, queries the fields listed in
 * getCalTableBsItemEntry and hands the rows to getList. When the inherited proration flag is set,
 * getList first groups rows by business item in first-seen order and sorts each group by proration
 * index; otherwise rows keep query order. getBsResultDataByDataType picks the value column
 * matching the type, scaling numbers by the item's scale limit and amounts by the currency
 * precision.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.BsItemResultDTO;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

//业务项目计算结果工厂类
public class BsItemResultFactory extends BaseItemResultFactory{

    public BsItemResultFactory(Long calTableId, Boolean isProration, DynamicObject currency) {
        super(calTableId, isProration, currency);
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        // The helper is bound to the calculation table entity, so the filter fields below are
        // paths from that entity into its business entry.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", QCP.equals, getCalTableId());
        // Rows whose business entry id is 0 are dropped, so a table with no business entries
        // yields an empty DTO list.
        filter.and(new QFilter("hsas_calbsentry.id", QCP.not_equals, 0L));
        // No order is passed, so without proration the DTOs follow whatever order the query
        // returns.
        DynamicObjectCollection calTableBsItemEntry = getCalTableBsItemEntry(helper, filter, null);
        List<BaseItemResultDTO> list = getList(calTableBsItemEntry, dataTypeMap);
        return list;
    }

    private List<BaseItemResultDTO> getList(DynamicObjectCollection calTableBsItemEntry, Map<Long, String> dataTypeMap) {
        List<BaseItemResultDTO> dtoList = new ArrayList<BaseItemResultDTO>(10);
        List<DynamicObject> bsEntryList = calTableBsItemEntry;
        if(isProration()) {
            //业务项目分段单独处理
            Map<Long,  List<DynamicObject>> entryListMap = new LinkedHashMap<Long, List<DynamicObject>>(calTableBsItemEntry.size());
            for (DynamicObject entry : calTableBsItemEntry) {
                List<DynamicObject> entryList = entryListMap.computeIfAbsent(entry.getLong("hsas_calbsentry.bizitem.id"), key -> new LinkedList<DynamicObject>());
                entryList.add(entry);
            }
            bsEntryList = new LinkedList<>();
            for (List<DynamicObject> entryList : entryListMap.values()) {
                // The sort is stable, so rows of one item with equal proration indexes keep their
                // query order.
                entryList.sort(Comparator.comparingInt(entry -> entry.getInt("hsas_calbsentry.bsprorationindex")));
                bsEntryList.addAll(entryList);
            }
        }
        for (DynamicObject entry : bsEntryList) {
            Long itemId = entry.getLong("hsas_calbsentry.bizitem.id");
            Long dataType = entry.getLong("hsas_calbsentry.bizitem.datatype.id");
            Date startDate = entry.getDate("hsas_calbsentry.bsstartdate");
            Date endDate = entry.getDate("hsas_calbsentry.bsenddate");
            String calBlock = entry.getString("hsas_calbsentry.bscalblock");
            // The data type id is turned into a display type through the caller's map, and that
            // string is stored on the DTO unchanged.
            String showType = dataTypeMap.get(dataType);
            SaveDataTypeEnum dataTypeEnum = SaveDataTypeEnum.getDataType(showType);
            String itemResult = getBsResultDataByDataType(dataTypeEnum, entry);
            BsItemResultDTO itemResultDTO = new BsItemResultDTO();
            setBaseItemResultData(itemResultDTO, itemId, showType, itemResult, startDate, endDate, calBlock);
            itemResultDTO.setProrationIndex(entry.getInt("hsas_calbsentry.bsprorationindex"));
            itemResultDTO.setBizItemType(entry.getString("hsas_calbsentry.bizitemtype"));
            dtoList.add(itemResultDTO);
        }
        return dtoList;
    }

    //获取业务项目列表
    private DynamicObjectCollection getCalTableBsItemEntry(SWCDataServiceHelper helper, QFilter filter, String orderBy){
        //查询业务项目列表
        String selectFields = "id,calmainid,hsas_calbsentry.bizitem,hsas_calbsentry.bstextvalue,hsas_calbsentry.bsnumvalue,hsas_calbsentry.bsdatevalue,hsas_calbsentry.bscalamountvalue," +
            "hsas_calbsentry.bsoriamountvalue,hsas_calbsentry.bsoricurrency,hsas_calbsentry.id,hsas_calbsentry.bizitem.name,hsas_calbsentry.bizitem.id," +
            "hsas_calbsentry.bizitem.number,hsas_calbsentry.bsproratetype,hsas_calbsentry.bizitem.datatype.id,hsas_calbsentry.bizitem.scalelimit," +
            "hsas_calbsentry.bsstartdate,hsas_calbsentry.bsenddate,hsas_calbsentry.bscalblock,hsas_calbsentry.bsprorationindex, hsas_calbsentry.bizitemtype";
        DynamicObjectCollection bsItemCollection = helper.queryOriginalCollection(selectFields, new QFilter[] {filter}, orderBy);
        return bsItemCollection;
    }

    //根据数据类型返回数据结果
    private String getBsResultDataByDataType(SaveDataTypeEnum dataTypeEnum, DynamicObject entry){
        // The empty string is returned for a DATE row with no date and for any type not handled
        // below.
        String value = "";
        switch (dataTypeEnum){
            case NUM:
                BigDecimal numValue = entry.getBigDecimal("hsas_calbsentry.bsnumvalue");
                // The scale limit is read as text and parsed, so a value that is not an integer
                // throws NumberFormatException.
                int numScale = Integer.parseInt(entry.getString("hsas_calbsentry.bizitem.scalelimit"));
                // HALF_UP with scale 2 turns 2.345 into "2.35"; toPlainString keeps the text free
                // of exponent notation.
                value = numValue.setScale(numScale, RoundingMode.HALF_UP).toPlainString();
                break;
            case DATE:
                Date dateValue = entry.getDate("hsas_calbsentry.bsdatevalue");
                if(dateValue != null){
                    value = SWCDateTimeUtils.format(dateValue,"yyyy-MM-dd");
                }
                break;
            case TEXT:
                value = entry.getString("hsas_calbsentry.bstextvalue");
                break;
            case AMOUNT:
                BigDecimal amountValue = entry.getBigDecimal("hsas_calbsentry.bscalamountvalue");
                // Amounts ignore the item's scale limit and use the currency's amtprecision, so
                // 10.005 with precision 2 gives "10.01".
                int amountScale = getCurrency().getInt("amtprecision");
                value = amountValue.setScale(amountScale, RoundingMode.HALF_UP).toPlainString();
                break;
            default:
                break;
        }
        return value;
    }
}
