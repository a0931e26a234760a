/*
 * Fills export cells whose values come from external services, one service per configured custom
 * data entity. getExportData parses each export field's selected id, loads all matching
 * configurations in one call, creates the service class named by each configuration's fetch path,
 * and asks it for values keyed by pay detail id and the configuration's number. checkCustomData
 * then writes each row's value into the fetch DTO's shared data table at the field's sequence
 * column, or records an error for that row. Errors from all fields are collected in one list and
 * added to the fetch DTO once, after every field is handled.
 */
package kd.swc.hsas.business.bankoffer.exportsource;

import com.google.common.collect.HashBasedTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hsas.common.api.IBankOfferExportService;
import kd.sdk.swc.hsas.common.events.paydetail.BankOfferExportEventArgs;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferFetchResultDTO;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * hsas
 * 导出字段来源自定义数据实体
 * 
 */
public class CustomExportSource extends BaseExportSource {
    protected static final Log log = LogFactory.getLog(CustomExportSource.class);

    @Override
    public void getExportData(BankOfferFetchResultDTO fetchDTO,List<BankOfferExportFiledDTO> exportFileDTO){
        List<Long> payDetailIds = fetchDTO.getPayDetailIds();//列表
        HashBasedTable<Long, Integer, Object> dataTable = fetchDTO.getDataTable();
        List<BankOfferExportErrorDTO> errorDTOS = new ArrayList<>(10);
        // Every fieldSelect must be a numeric id here; a non-numeric value makes parseLong throw
        // and stops the whole export before any service is called.
        List<Long> ids = exportFileDTO.stream().map(data -> Long.parseLong(data.getFieldSelect())).collect(Collectors.toList());
        Map<String, DynamicObject> customDyMap = BankOfferHelper.getCustomDataMap(ids);
        exportFileDTO.forEach(data -> {
            String fieldSelect = data.getFieldSelect();// 自定义数据实体id
            DynamicObject cfg = customDyMap.get(fieldSelect);
            String number = cfg.getString("number");
            // A new service instance is created for each export field. When none is returned, the
            // empty map below makes every row look as if the service sent nothing for it.
            IBankOfferExportService service = getService(cfg.getString("fetchpath"));
            List<String> keyList = new ArrayList<>(10);// 自定义参数项的number值
            keyList.add(number);
            BankOfferExportEventArgs bankOfferExportEvent =
                    new BankOfferExportEventArgs(payDetailIds, keyList);
            // 外部实现类IBankOfferExportService的方法
            Map<Long, Map<String, Object>> customDataMap = service != null ? service.fetchDataPayDetail(bankOfferExportEvent)
                    : new HashMap<>(16);
            // The shared error list and data table are passed in, so results from all fields build
            // up in the same structures.
            checkCustomData(data, payDetailIds, customDataMap, number,errorDTOS,dataTable);
        });
        fetchDTO.addExportErrorDTOS(errorDTOS);
    }
    /**
     * 根据path获取IBankOfferExportService接口的实现类service
     * @param className service实现类路径
     * @return IBankOfferExportService
     */
    private IBankOfferExportService getService(String className) {
        // An empty fetch path throws and aborts the export. A class that cannot be created, or
        // that does not implement the service interface, returns null instead and the export goes
        // on.
        if (SWCStringUtils.isEmpty(className)) {
            throw new RuntimeException(
                    String.format(Locale.ROOT,
                            ResManager.loadKDString("%s对应的服务实现未找到。",
                                    "ServiceFactory_0", "swc-hsas-servicehelper", new Object[0]),
                            className));
        }
        try {
            Object service = TypesContainer.createInstance(className);
            if (!(service instanceof IBankOfferExportService)) {
                return null;
            }
            return (IBankOfferExportService) service;
        } catch (Exception ex) {
            // Only the exception message is logged; the stack trace is dropped.
            log.info("CustomExportSource error : {}", ex.getMessage());
            return null;
        }
    }
    /**
     * 根据薪酬核算结果列表中数据列表,获取自定义数据实体参数项
     * @param dto 导出字段dto
     * @param payDetailIds 薪酬核算结果列表
     * @param customDataMap 自定义数据映射集合
     * @param number 自定义数据参数项number
     * @param errorDTOS 错误信息列表
     * @param dataTable 数据表格
     */
    private void checkCustomData(BankOfferExportFiledDTO dto, List<Long> payDetailIds,
                                 Map<Long, Map<String, Object>> customDataMap, String number,
                                 List<BankOfferExportErrorDTO> errorDTOS,
                                 HashBasedTable<Long, Integer, Object> dataTable) {
        String filedName = dto.getFieldName();// 字段名称
        Boolean isCanNull = dto.getNull();// 是否可为空
        String fieldValue = dto.getFieldValue();// 值
        StringBuilder errorMsg = new StringBuilder();// 错误消息
        for (Long payDetailId : payDetailIds) {
            Map<String, Object> map = customDataMap.get(payDetailId);
            // Rows with no entry in the service result keep the empty-string default and are
            // checked as empty. Rows whose entry lacks the number key get the empty string too.
            Object payDetailObjValue = "";
            if (map != null && map.get(number) != null) {
                payDetailObjValue = map.get(number);
            }
            // Only non-nullable fields are checked. A row that fails gets an error from the
            // collected message and no cell for this field, while other fields may still fill
            // cells for it.
            if (!isCanNull && BankOfferHelper.isNull(payDetailObjValue, filedName, fieldValue, errorMsg)) {
                // 是否可为空为否，空值。
                BankOfferHelper.getFiledLengthErrorDTO(errorMsg, payDetailId, errorDTOS);
                continue;
            } 
            // The table row is the pay detail id and the column is the field's sequence, so each
            // field fills one column.
            dataTable.put(payDetailId, dto.getSeq(), payDetailObjValue);
        }

    }
}
