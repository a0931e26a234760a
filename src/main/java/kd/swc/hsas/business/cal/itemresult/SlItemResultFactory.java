/*
 * Turns a salary calculation's item rows into item result DTOs, one parent DTO per salary item,
 * with any proration segments attached as children. createItemResultDTOList picks one of two paths
 * from isCalResult. The first groups rows by salary item, walks the items in the calculation
 * rule's order and gives the parent a data source code built from its children. The second emits
 * one flat DTO per row with code "22". Every DTO is built by createItemResultDTO, which reads the
 * value, the difference and the net result through the three per-type helpers, rounding with the
 * shared precision maps and currency.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.StItemResultDTO;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SlItemResultFactory extends BaseItemResultFactory {

    /**
     * Item result rows. Each holds a salary item id and a proration index, so one item can appear
     * in several rows.
     */
    private DynamicObjectCollection salaryItemEntry;

    /**
     * Calculation rule whose "calruleitementry" rows give each salary item's data source and the
     * order of output on the proration path.
     */
    private DynamicObject calRule;

    /**
     * Maps a data precision id to the decimal scale used when rounding NUM values.
     */
    private Map<Long, Integer> dataPrecisionMap;

    /**
     * Fallback period dates for rows whose own slstartdate or slenddate is null.
     */
    private java.util.Date startDate;

    private java.util.Date endDate;

    /**
     * Has no constructor argument and is only set through setIsCalResult. It must be set before
     * createItemResultDTOList, because it chooses the output path.
     */
    private String isCalResult;

    /**
     * Maps a salary item id to the scale of the proportion written on its DTOs. Items missing from
     * it get no proportion.
     */
    private Map<Long,Integer> proportionScaleMap;

    public SlItemResultFactory(Long calTableId, Boolean isProration, DynamicObject currency, DynamicObjectCollection salaryItemEntry,
        DynamicObject calRule, Map<Long, Integer> dataPrecisionMap, java.util.Date startDate, java.util.Date endDate, Map<Long,Integer> proportionScaleMap) {
        super(calTableId, isProration, currency);
        this.salaryItemEntry = salaryItemEntry;
        this.calRule = calRule;
        this.dataPrecisionMap = dataPrecisionMap;
        this.startDate = startDate;
        this.endDate = endDate;
        this.proportionScaleMap = proportionScaleMap;
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {

        List<BaseItemResultDTO> dtoList = new ArrayList<>(10);
        // isCalResult 为 false 时直接存核算结果，否则按比例项目处理
        if(!SWCStringUtils.equals(isCalResult,Boolean.FALSE.toString())){
            // 先从核算规则中取出每一个薪资项目的dataSource
            Map<Long, String> salaryItemDataSourceMap = getSalaryItemDataSourceMap();
            Map<Long, List<DynamicObject>> salaryItemListMap = new HashMap<Long, List<DynamicObject>>(16);
            // 由于可能一个薪资项目有多个比例项目，所以这里根据薪资项目id做分组
            for (DynamicObject salaryItemResult : salaryItemEntry) {
                Long salaryItemId = salaryItemResult.getLong("salaryitem.id");
                List<DynamicObject> salaryItemList =
                    salaryItemListMap.computeIfAbsent(salaryItemId, key -> new ArrayList<DynamicObject>(10));
                salaryItemList.add(salaryItemResult);
            }
            // 开始对每个薪资项目的多个比例项目数据做处理
            for (Map.Entry<Long, String> entry : salaryItemDataSourceMap.entrySet()) {
                Long salaryItemId = entry.getKey();
                List<DynamicObject> salaryItemList = salaryItemListMap.get(salaryItemId);
                String dataSource = entry.getValue();
                if (CollectionUtils.isEmpty(salaryItemList)) {
                    continue;
                }
                // temp is read after this sort, so both overrides test the lowest-index row.
                // 将list按比例项目序号排序
                salaryItemList.sort(Comparator.comparingInt(obj -> obj.getInt("slprorationindex")));
                DynamicObject temp = salaryItemList.get(0);
                if (temp.getInt("slprorationindex") == 0 && temp.getBoolean("resultcover")) {
                    dataSource = "4";
                }

                // A single proration segment whose result is covered is also forced to "4",
                // because no child loop runs to mark it.
                if (salaryItemList.size() == 1 && temp.getInt("slprorationindex") > 0
                    && temp.getBoolean("resultcover")) {
                    dataSource = "4";
                }

                // 薪资项目计算结果
                StItemResultDTO itemResultDTO = createItemResultDTO(salaryItemList.get(0), salaryItemId, dataSource,dataTypeMap);
                dtoList.add(itemResultDTO);
                // 根据子结果的来源（公式、标准项目、引用项目与手工调整的组合）确定薪资项目结果的来源类型
                boolean hasManualInput = false;
                boolean hasFormula = false;
                boolean hasStandardItem = false;
                boolean hasBizItem = false;
                // Children start at position 1. A covered child gets "4"; every other child
                // inherits the parent's dataSource and sets a flag from that code.
                for (int index = 1; index < salaryItemList.size(); index++) {
                    DynamicObject entry1 = salaryItemList.get(index);
                    String tempDataSource;
                    if (entry1.getBoolean("resultcover")) {
                        tempDataSource = "4";
                        hasManualInput = true;
                    } else if ("9".equals(dataSource)) {
                        tempDataSource = dataSource;
                        hasStandardItem = true;
                    }else if ("10".equals(dataSource)) {
                        tempDataSource = dataSource;
                        hasBizItem = true;
                    }else {
                        tempDataSource = dataSource;
                        hasFormula = true;
                    }
                    itemResultDTO.addChildItemResult(
                            createItemResultDTO(salaryItemList.get(index), salaryItemId, tempDataSource, dataTypeMap));
                }
                // The checks run in precedence order. Children with one covered and one uncovered
                // row under a formula source give "21". If every child is covered, no other flag
                // is set and the result is "4". With no covered child, the parent keeps
                // dataSource.
                if (hasFormula && hasManualInput) {
                    itemResultDTO.setDataSource("21");
                } else if (hasStandardItem && hasManualInput) {
                    itemResultDTO.setDataSource("11");
                } else if (hasBizItem && hasManualInput) {
                    itemResultDTO.setDataSource("12");
                } else if (hasManualInput){
                    itemResultDTO.setDataSource("4");
                }
            }
        }else{
            // 直接存核算结果
            for (DynamicObject salaryItemResult : salaryItemEntry) {
                Long salaryItemId = salaryItemResult.getLong("salaryitem.id");
                StItemResultDTO itemResultDTO =  createItemResultDTO(salaryItemResult, salaryItemId, "22",dataTypeMap);
                dtoList.add(itemResultDTO);
            }
        }

       return dtoList;
    }

    private StItemResultDTO createItemResultDTO(DynamicObject itemProration, Long salaryItemId, String dataSource, Map<Long, String> dataTypeMap) {
        // The data type id is looked up in dataTypeMap to get the save type, which decides which
        // value column is read and how it is rounded.
        Long dataType = itemProration.getLong("salaryitem.datatype.id");
        java.util.Date startDate = itemProration.getDate("slstartdate");
        java.util.Date endDate = itemProration.getDate("slenddate");
        // Segment dates take priority, and the factory's period dates fill the gaps.
        if (startDate == null) {
            startDate = this.startDate;
        }
        if (endDate == null) {
            endDate = this.endDate;
        }
        // 根据数据类型取数，并且对金额/数值做精度
        String showType = dataTypeMap.get(dataType);
        SaveDataTypeEnum dataTypeEnum = SaveDataTypeEnum.getDataType(showType);
        String itemResult = getCalResultDataByDataType(dataTypeEnum, itemProration);
        // 差异项数据
        String diffResult = getDiffResultDataByDataType(dataTypeEnum, itemProration);

        //核算结果 = 计算结果-差异结果
        String calResult = getCalResultByDiffResult(dataTypeEnum, itemResult, diffResult, itemProration);

        StItemResultDTO itemResultDTO = new StItemResultDTO();
        setBaseItemResultData(itemResultDTO, salaryItemId, dataTypeEnum.getCodeByEnum(), itemResult, startDate, endDate,
            null);
        //差异项数据
        itemResultDTO.setDiffValue(diffResult);
        itemResultDTO.setCalValue(calResult);

        itemResultDTO.setDataSource(dataSource);
        itemResultDTO.setEntryId(itemProration.getLong("id"));
        itemResultDTO.setProrationIndex(itemProration.getInt("slprorationindex"));
        // 金额类型存输出币别，其余类型币别为0
        DynamicObject outputCurrency = itemProration.getDynamicObject("outputcurrency");
        if (outputCurrency == null) {
            outputCurrency = getCurrency();
        }
        if (dataTypeEnum == SaveDataTypeEnum.AMOUNT) {
            itemResultDTO.setCurrencyId(outputCurrency.getLong("id"));
        } else {
            itemResultDTO.setCurrencyId(0L);
        }
        // Proportion is only set for rows not stored as "4" and only when the item has a
        // configured scale. setScale rounds with HALF_UP.
        Integer scale = proportionScaleMap.get(itemProration.getLong("salaryitem.id"));
        if(!SWCStringUtils.equals(dataSource, "4") && scale!=null){
            itemResultDTO.setProportion(itemProration.getBigDecimal("proportion").setScale(scale, RoundingMode.HALF_UP).toPlainString());
        }

        return itemResultDTO;
    }

    /**
     * Only NUM and AMOUNT produce a net result; DATE, TEXT and other types return an empty string.
     */
    private String getCalResultByDiffResult(SaveDataTypeEnum dataTypeEnum, String itemResult,String diffResult, DynamicObject entry) {
        String value = "";
        switch (dataTypeEnum) {
            case NUM:
                Long id = entry.getLong("salaryitem.dataprecision.id");
                Integer scale = this.dataPrecisionMap.get(id);
                Long dataRoundId = entry.getLong("salaryitem.dataround.id");
                // An empty value string yields "". An empty difference means the value is only
                // rescaled, not reduced.
                if(SWCStringUtils.isNotEmpty(itemResult)){
                    BigDecimal itemValue = new BigDecimal(itemResult);
                    if(SWCStringUtils.isNotEmpty(diffResult)){
                        BigDecimal diffValue = new BigDecimal(diffResult);
                        // NUM uses the item's own precision and rounding setting, while AMOUNT
                        // below uses currency precision with HALF_UP.
                        value = itemValue.subtract(diffValue).setScale(scale, getRoundingMode(dataRoundId)).toPlainString();
                    }else{
                        value = itemValue.setScale(scale, getRoundingMode(dataRoundId)).toPlainString();
                    }
                }
                break;
            case AMOUNT:
                if(SWCStringUtils.isNotEmpty(itemResult)){
                    DynamicObject outputCurrency = entry.getDynamicObject("outputcurrency");
                    if (outputCurrency == null) {
                        outputCurrency = getCurrency();
                    }
                    // 根据币别，来确定精度，并进行进行四舍五入
                    int itemScale = outputCurrency.getInt("amtprecision");
                    BigDecimal itemValue = new BigDecimal(itemResult);
                    if(SWCStringUtils.isNotEmpty(diffResult)){
                        BigDecimal diffValue = new BigDecimal(diffResult);
                        value = itemValue.subtract(diffValue).setScale(itemScale, RoundingMode.HALF_UP).toPlainString();
                    }else{
                        value = itemValue.setScale(itemScale, RoundingMode.HALF_UP).toPlainString();
                    }
                }
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * 获取薪资项目和数据来源的Map
     */
    private Map<Long, String> getSalaryItemDataSourceMap() {
        // With no rule, the proration path emits no DTOs at all.
        if (calRule == null) {
            return new HashMap<Long, String>(0);
        }
        DynamicObjectCollection itemEntry = calRule.getDynamicObjectCollection("calruleitementry");
        // Insertion order is kept so the output list follows the rule entries. A repeated salary
        // item keeps its first position but takes the last datasource.
        Map<Long, String> map = new LinkedHashMap<Long, String>(16);
        for (DynamicObject item : itemEntry) {
            map.put(item.getLong("salaryitem.id"), item.getString("datasource"));
        }
        return map;
    }

    /**
     * 根据数据类型获取差异数据
     */
    private String getDiffResultDataByDataType(SaveDataTypeEnum dataTypeEnum, DynamicObject entry) {
        String value = "";
        switch (dataTypeEnum) {
            case NUM:
                Long id = entry.getLong("salaryitem.dataprecision.id");
                Integer scale = this.dataPrecisionMap.get(id);
                Long dataRoundId = entry.getLong("salaryitem.dataround.id");
                BigDecimal numValue = entry.getBigDecimal("diffvalue");
                // Segment rows (index above 0) keep the stored difference unrounded; only the
                // index-0 row is rounded to the item precision.
                if (entry.getInt("slprorationindex") > 0) {
                    value = numValue.toPlainString();
                } else {
                    BigDecimal bigDecimal = numValue.setScale(scale, getRoundingMode(dataRoundId));
                    value = bigDecimal.toPlainString();
                }
                break;
            case AMOUNT:
                BigDecimal amountValue = entry.getBigDecimal("diffvalue");
                // Same split for amounts: segments stay raw, and the index-0 row is rounded to the
                // currency's amtprecision with HALF_UP.
                if (entry.getInt("slprorationindex") > 0) {
                    value = amountValue.toPlainString();
                } else {
                    DynamicObject outputCurrency = entry.getDynamicObject("outputcurrency");
                    if (outputCurrency == null) {
                        outputCurrency = getCurrency();
                    }
                    // 根据币别，来确定精度，并进行进行四舍五入
                    int itemScale = outputCurrency.getInt("amtprecision");
                    value = amountValue.setScale(itemScale, RoundingMode.HALF_UP).toPlainString();
                }
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * 根据数据类型获取相关数据
     */
    private String getCalResultDataByDataType(SaveDataTypeEnum dataTypeEnum, DynamicObject entry) {
        String value = "";
        switch (dataTypeEnum) {
            case NUM:
                Long id = entry.getLong("salaryitem.dataprecision.id");
                Integer scale = this.dataPrecisionMap.get(id);
                Long dataRoundId = entry.getLong("salaryitem.dataround.id");
                BigDecimal numValue = entry.getBigDecimal("numvalue");
                // Segment values are passed through at full stored precision, and only the index-0
                // row is rounded here. Any rounding of segments happens later, in
                // getCalResultByDiffResult.
                if (entry.getInt("slprorationindex") > 0) {
                    value = numValue.toPlainString();
                } else {
                    BigDecimal bigDecimal = numValue.setScale(scale, getRoundingMode(dataRoundId));
                    value = bigDecimal.toPlainString();
                }
                break;
            case AMOUNT:
                // Amounts are read from "calamountvalue", while the difference comes from
                // "diffvalue".
                BigDecimal amountValue = entry.getBigDecimal("calamountvalue");
                if (entry.getInt("slprorationindex") > 0) {
                    value = amountValue.toPlainString();
                } else {
                    DynamicObject outputCurrency = entry.getDynamicObject("outputcurrency");
                    if (outputCurrency == null) {
                        outputCurrency = getCurrency();
                    }
                    // 根据币别，来确定精度，并进行进行四舍五入
                    int itemScale = outputCurrency.getInt("amtprecision");
                    value = amountValue.setScale(itemScale, RoundingMode.HALF_UP).toPlainString();
                }
                break;
            case DATE:
                Date dateValue = entry.getDate("datevalue");
                // A null date yields "", which getCalResultByDiffResult never reads because it
                // ignores DATE.
                if (dateValue != null) {
                    value = SWCDateTimeUtils.format(dateValue, "yyyy-MM-dd");
                }
                break;
            case TEXT:
                // Text is returned as stored, with no rounding or formatting.
                value = entry.getString("textvalue");
                break;
            default:
                break;
        }
        return value;
    }

    public String getIsCalResult() {
        return isCalResult;
    }

    /**
     * Call before createItemResultDTOList; the text of Boolean.FALSE selects the flat path.
     */
    public void setIsCalResult(String isCalResult) {
        this.isCalResult = isCalResult;
    }
}
