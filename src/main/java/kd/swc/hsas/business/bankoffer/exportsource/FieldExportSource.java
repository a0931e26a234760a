/*
 * Builds export rows from columns stored on the pay detail entity and from employee archive fields
 * reached through it. getExportData splits the template's fields by source table, records which
 * selected fields are amounts in the DTO's data-type table, then queries pay details in batches.
 * When employee fields exist, it loads those employees for each batch. checkPayDetailExportByTpl
 * checks each row against the template's currency, amount limit, nullability and length rules. It
 * writes accepted cells to the shared data table and header values to the head table, and turns
 * rejected rows into error DTOs that are added once at the end.
 */
package kd.swc.hsas.business.bankoffer.exportsource;

import com.google.common.collect.HashBasedTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.business.bankoffer.excel.DataTypeEnum;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferFetchResultDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 导出字段数据来源：薪酬核算结果、人员薪酬档案。 
 * hsas
 * 
 */
public class FieldExportSource extends BaseExportSource {

    @Override
    public void getExportData(BankOfferFetchResultDTO fetchDTO, List<BankOfferExportFiledDTO> exportFiledDTO) {
        // Header field names come from the base class and are queried along with the template
        // fields, so setFieldDataMap can read them from the same pay detail objects.
        Set<String> fileHeadSet = getFileHeadSet();
        List<Long> payDetailIds = fetchDTO.getPayDetailIds();
        Set<String> filedPayDetailSet = new HashSet<>(16);// 薪酬核算结果字段集合
        Set<String> filedEmployeeSet = new HashSet<>(16);// 人员薪酬档案字段集合
        // 将字段按来源表分成两部分
        exportFiledDTO.forEach(data -> {
            String fieldQueryTable = data.getFieldQueryTable();// 字段来源表
            if ("hsas_bankofferexport".equals(fieldQueryTable)) {
                filedPayDetailSet.add(data.getFieldSelect());// 字段名称
                if ("payamount".equals(data.getFieldSelect())) {
                    // The sequence of the payamount column is stored on the fetch DTO as its limit
                    // sequence.
                    fetchDTO.setLimitSeq(data.getSeq());
                }
                // Each amount field pulls in its currency field, so the currency is loaded in the
                // same query as the amount.
                if ("calamount".equals(data.getFieldSelect())) {
                    // 核算金额前增加币别：calcurrency
                    filedPayDetailSet.add("calcurrency");
                }
                if ("oriamount".equals(data.getFieldSelect())) {
                    // 原币金额前增加币别：oricurrency
                    filedPayDetailSet.add("oricurrency");
                }
            }
            if ("hsas_bankofferexport_employee".equals(fieldQueryTable)) {
                // 人员薪酬档为引用关系，需先获取引用id,再获取引用对象
                filedPayDetailSet.add("salaryfilehis.employee.id");
                filedEmployeeSet.add(data.getFieldSelect());// 字段名称
            }
        });
        HashBasedTable<String, String, String> filedDataTypeTable = fetchDTO.getFiledDataTypeTable();
        // Types are read before paycurrency, salaryitem and the header fields are added, so only
        // template-selected fields and their added currencies can get type entries.
        getFiledDataType(filedDataTypeTable, "hsas_bankofferexport",filedPayDetailSet);
        getFiledDataType(filedDataTypeTable, "hsas_bankofferexport_employee",filedEmployeeSet);
        filedPayDetailSet.add("paycurrency");// 币别添加，后期校验使用
        filedPayDetailSet.add("salaryitem");
        filedPayDetailSet.addAll(fileHeadSet);
        HashBasedTable<Long, String, Object> headTable = fetchDTO.getHeadTable();
        HashBasedTable<Long, Integer, Object> dataTable = fetchDTO.getDataTable();
        List<BankOfferExportErrorDTO> errorDTOS = new ArrayList<>(10);
        // Batches of 2000 ids keep each IN filter bounded. For example, 4500 ids are queried as
        // 2000, 2000 and 500.
        List<List<Long>> splitPayDetailIdList = SWCListUtils.split(payDetailIds, 2000);
        for (List<Long> splitPayDetailIds : splitPayDetailIdList) {
            DynamicObject[] payDetailData = getPayDetailData(filedPayDetailSet,splitPayDetailIds);// 获取薪酬核算结果数据
            Map<Long, DynamicObject> employeeDataMap = null;
            if (!filedEmployeeSet.isEmpty()) {// 获取薪酬档案数据，进行逻辑校验
                Set<Long> employeeIds = new HashSet<>(16);
                for (DynamicObject payDetail : payDetailData) {
                    // Employee ids are collected from the current batch only, and duplicates
                    // collapse in the set.
                    employeeIds.add(payDetail.getLong("salaryfilehis.employee.id"));
                }
                employeeDataMap = getEmployeeDataMap(filedEmployeeSet, employeeIds);
            }// 逻辑校验
            // The data table, head table and error list are shared across batches and fill up with
            // each one.
            checkPayDetailExportByTpl(payDetailData, employeeDataMap, exportFiledDTO, dataTable, headTable,errorDTOS);
        }
        fetchDTO.addExportErrorDTOS(errorDTOS);
    }

    /**
     * Adds an entry for each entity property whose name is in the set: BIG_DECIMAL for amount
     * properties and an empty string for all others. Dotted paths such as
     * salaryfilehis.employee.id match no property name and get no entry.
     */
    private void getFiledDataType(HashBasedTable<String, String, String> filedDataTypeTable, String number,Set<String> filedSet) {
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(number).getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if(!filedSet.contains(name)) {
                continue;
            }
            String filedDataType = "";
            if (property instanceof AmountProp) {
                filedDataType = DataTypeEnum.BIG_DECIMAL.name();
            }
            filedDataTypeTable.put(number, name, filedDataType);
        }
    }

    /**
     *  根据filedPayDetailSet,从薪酬核算结果获取数据DynamicObject[].
     * @param filedList 导出字段集合
     * @param payDetailIds 薪酬核算结果id集合
     * @return 查询后的动态实体DynamicObject[]
     */
    private DynamicObject[] getPayDetailData(Set<String> filedList,List<Long> payDetailIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankofferexport");
        QFilter filter = new QFilter("id", "in", payDetailIds);
        // Fields are joined in the set's iteration order, which has no effect because values are
        // later read by name.
        return helper.query(String.join(",", filedList), new QFilter[] {filter});
    }
    /**
     * 从备份的薪酬档案信息表hsas_bankofferexport_employee中获取备份的人员薪酬档案,
     * 组织成以人员id为key的HashMap: Map<Long, DynamicObject>,以获取后续处理.
     * @param filedList 人员薪酬档案字段
     * @param employeeIds 人员id集合
     * @return Map<Long,DynamicObject>人员薪酬档案映射
     */
    private Map<Long, DynamicObject> getEmployeeDataMap(Set<String> filedList, Set<Long> employeeIds) {
        // The archive's id is matched against employee ids, so the map keys are the same ids that
        // getValueByQueryTable looks up through salaryfilehis.employee.id.
        QFilter filter = new QFilter("id", "in", employeeIds);
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType("hsas_bankofferexport_employee");
        DynamicObjectCollection employeeData = HRQueryEntityHelper.getInstance().getQueryDyoColl(queryEntityType,
                String.join(",", filedList), new QFilter[] {filter}, "");
        Map<Long, DynamicObject> employeeDataMap = new HashMap<>(16);
        for (DynamicObject employee : employeeData) {
            employeeDataMap.put(employee.getLong("id"), employee);
        }
        return employeeDataMap;
    }
    /**
     * 根据单据模板进行逻辑判断
     * @param payDetails 薪酬核算结果
     * @param employeeDataMap 人员薪酬档案映射
     * @param exportFiledDTO 导出字段集合
     * @param dataTable 数据表格
     * @param headTable 表头表格
     * @param errorDTOS 错误信息列表
     */
    private void checkPayDetailExportByTpl(DynamicObject[] payDetails, Map<Long, DynamicObject> employeeDataMap,
            List<BankOfferExportFiledDTO> exportFiledDTO,
            HashBasedTable<Long, Integer, Object> dataTable, HashBasedTable<Long, String, Object> headTable,
            List<BankOfferExportErrorDTO> errorDTOS) {
        // The template is read again for every batch.
        DynamicObject bankOfferTpl = getBankOfferTpl();
        Set<String> fileHeadSet = getFileHeadSet();
        DynamicObject currency = bankOfferTpl.getDynamicObject("currencyid");// 单据模板币别
        // 金额限制内容 1：不限制，2:工作日，3:指定金额
        String limitContent = bankOfferTpl.getString("limitcontent");
        // 是指定金额类型时
        boolean isAmount = "3".equals(limitContent);
        BigDecimal limitAmount = bankOfferTpl.getBigDecimal("limitamount");// 限制金额
        for (DynamicObject payDetail : payDetails) {
            Long id = payDetail.getLong("id");
            DynamicObject payCurrency = payDetail.getDynamicObject("paycurrency");// 薪酬核算结果table币别
            // A row the helper reports as a currency mismatch is skipped before any cell or header
            // value is written. Any error for it is added by the helper.
            if (BankOfferHelper.isNotSamePayCurrency(currency, payCurrency, payDetail, errorDTOS)) {
                continue;
            }
            if (isAmount) {// 是指定金额类型
                BigDecimal payAmount = payDetail.getBigDecimal("payamount");// 实发金额
                // The limit check runs only for the specified-amount type. A row over the limit is
                // skipped in the same way as a currency mismatch.
                if (BankOfferHelper.isLargeLimitAmount(limitAmount, payAmount, payDetail, errorDTOS)) {
                    continue;
                }
            }
            StringBuilder errorMsg = new StringBuilder();// 错误消息
            // One flag covers the whole row. After a field fails, later fields are still checked
            // so errorMsg gathers every failure, but no more cells are written; cells written
            // before the failure stay in the data table.
            Boolean isEnableExport = Boolean.TRUE;
            for (BankOfferExportFiledDTO dto : exportFiledDTO) {
                String filedName = dto.getFieldName();// 字段名称
                String fieldQueryTable = dto.getFieldQueryTable();// 字段来源表
                // Fields whose source is not "2" are skipped here and produce neither a cell nor
                // an error.
                if (!"2".equals(dto.getFieldSource())) {// 只处理字段来源为2的字段
                    continue;
                }
                String fieldSelect = dto.getFieldSelect();// 导出字段名
                String fieldValue = dto.getFieldValue();// 值
                Object payDetailObjValue = getValueByQueryTable(fieldQueryTable, fieldSelect, payDetail,
                        employeeDataMap);
                Boolean isCanNull = dto.getNull();// 是否可为空
                if (!isCanNull && BankOfferHelper.isNull(payDetailObjValue, filedName, fieldValue, errorMsg)) {
                    // 是否可为空为否，空值。
                    isEnableExport = Boolean.FALSE;
                    continue;
                }
                Object payDetailValue = BankOfferHelper.getPayDetailValueString(payDetailObjValue, fieldSelect, payDetail);// 获取0,false的序列化字符串
                String payDetailValueString;
                // toPlainString avoids exponent notation in the length check; for example, 1E+3 is
                // measured as "1000".
                if (payDetailValue instanceof BigDecimal) {
                    payDetailValueString = ((BigDecimal) payDetailValue).toPlainString();
                } else {
                    payDetailValueString = payDetailValue == null ? "" : payDetailValue.toString();
                }
                Boolean showThousandth = dto.getShowThousandth();
                // Thousand separators are added before the length check, so they count toward the
                // length. The formatted string is used only for that check; the stored cell is
                // payDetailValue.
                if (showThousandth) {
                    payDetailValueString = BankOfferHelper.fmtMicrometer(payDetailValueString);
                }
                int fieldLength = dto.getFieldLength();
                String fieldName = dto.getFieldName();
                // A field length of 0 turns off the length check.
                if (0 != fieldLength && BankOfferHelper.isNotRightFiledLength(payDetailValueString, fieldValue, fieldName, fieldLength, errorMsg)) {
                    // 是否检测长度，且长度越界时。
                    isEnableExport = Boolean.FALSE;
                    continue;
                }
                if (isEnableExport) {
                    // A null value is stored as an empty string, so each accepted field always has
                    // a cell.
                    dataTable.put(id, dto.getSeq(), payDetailValue == null ? "" : payDetailValue);
                }
            }
            if (isEnableExport) {
                setFieldDataMap(payDetail, fileHeadSet, headTable);// 表头
            } else {
                // A rejected row gets no header values. All messages gathered for it are turned
                // into a single error entry.
                BankOfferHelper.getFiledLengthErrorDTO(errorMsg, id, errorDTOS);
            }
        }
    }
    /**
     * 填充表头字段对应值
     * @param payDetail 薪酬核算结果
     * @param fieldSet 字段名称
     * @param headTable 表头表格
     */
    private void setFieldDataMap(DynamicObject payDetail, Set<String> fieldSet,
            HashBasedTable<Long, String, Object> headTable) {
        DynamicObjectType dyObjType = payDetail.getDynamicObjectType();
        Long id = payDetail.getLong("id");
        for (String fileName : fieldSet) {
            // salaryitem is queried only for its rounding rule, used below, and gets no header
            // cell.
            if ("salaryitem".equals(fileName)) {
                continue;
            }
            String value;
            DynamicProperty dp;
            // The amount is rounded to the pay currency's precision, using a rounding mode chosen
            // from the salary item's data-round id. With precision 2, 10.005 becomes 10.00 or
            // 10.01 depending on that mode. The header stores it as a BigDecimal, not a string.
            if ("payamount".equals(fileName)) {
                // 根据币别中的金额精度和精度计算法则，四舍五入金额数据。
                BigDecimal bigDecimal = payDetail.getBigDecimal(fileName);
                long dataRoundId = payDetail.getLong("salaryitem.dataround.id");
                bigDecimal = bigDecimal.setScale(payDetail.getInt("paycurrency.amtprecision"),
                        BankOfferHelper.getRoundingMode(dataRoundId));
                headTable.put(id, fileName, bigDecimal);
                continue;
            }
            // Plain, non-basedata properties are read directly. Basedata properties and dotted
            // paths that are not properties of the type go to the switch below.
            if ((dp = dyObjType.getProperty(fileName)) != null && !(dp instanceof BasedataProp)) {
                if (dp instanceof DateProp) {
                    // payrolldate is formatted as year and month only. Other date fields use their
                    // own property's display format.
                    if (SWCStringUtils.equals(fileName, "payrolldate")) {// 薪资所属月份类型为date
                        value = SWCDateTimeUtils.format(payDetail.getDate(fileName), "yyyy-MM");
                    } else {
                        value = SWCInteDateTimeUtil.formatDateByFieldProp(payDetail.getDate(fileName),
                                (DateTimeProp) dp);
                    }
                } else {
                    value = payDetail.getString(fileName);
                }
            } else {
                // Basedata fields show their name unless listed here. The listed dotted paths are
                // read as raw strings.
                switch (fileName) {
                    case "agentpaybank.union_number":
                    case "paysubjecthis.number":
                        value = payDetail.getString(fileName);
                        break;
                    case "agentpaybank.bank_cate.type_code":
                        // 结算业务代码取银行类别id
                        Long bankCateId = payDetail.getLong("agentpaybank.bank_cate.id");
                        value = 0 == bankCateId ? "" : String.valueOf(bankCateId);
                        break;
                    default:
                        value = payDetail.getString(fileName + ".name");
                        break;
                }
            }
            // Null or empty values are stored as an empty string, so every header field has a
            // non-null entry.
            if (SWCStringUtils.isEmpty(value)) {
                value = "";
            }
            headTable.put(id, fileName, value);
        }
    }
    /**
     * 根据字段来源表名称，获取字段值
     * @param fieldQueryTable 字段来源表名称
     * @param fieldSelect 字段
     * @param payDetail 薪酬核算结果
     * @param employeeDataMap 人员薪酬档案映射
     * @return 相应字段值
     */
    private Object getValueByQueryTable(String fieldQueryTable, String fieldSelect, DynamicObject payDetail,
            Map<Long, DynamicObject> employeeDataMap) {
        // An unknown source table leaves the empty-string default, which the nullability check
        // then treats as empty.
        Object payDetailObjValue = "";
        if ("hsas_bankofferexport".equals(fieldQueryTable)) {
            payDetailObjValue = payDetail.get(fieldSelect);
        }
        if ("hsas_bankofferexport_employee".equals(fieldQueryTable)) {// 人员薪酬表
            // The map is null when the template has no employee fields, and a missing employee
            // also falls back to the empty-string default.
            if (employeeDataMap == null) {
                return payDetailObjValue;
            }
            DynamicObject employeeDetail = employeeDataMap.get(payDetail.getLong("salaryfilehis.employee.id"));
            if (employeeDetail == null) {
                return payDetailObjValue;
            }
            payDetailObjValue = employeeDetail.get(fieldSelect);
        }
        return payDetailObjValue;
    }

}
