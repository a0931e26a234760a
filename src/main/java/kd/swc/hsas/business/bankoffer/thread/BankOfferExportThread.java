/*
 * Writes the bank-offer files of one export batch (the pay details one template takes). It fetches
 * the cells from the template's field and custom sources, which reject the details that break the
 * template's rules, and puts in the fixed values. The details left are split into files of at most
 * the template's line limit, each named from the template's file name and written as a workbook
 * and stored; their URLs are added to the run's app cache ("bankOfferFileUrls"). The written
 * details become exported (their export count goes up); rejected ones, or all of them when the run
 * was cancelled or a file could not be written, go back to not exported with the reason, and their
 * error rows are added to the run's cache. Then the batch's details are unlocked and the run's
 * progress moves on.
 */
package kd.swc.hsas.business.bankoffer.thread;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.business.bankoffer.exportsource.CustomExportSource;
import kd.swc.hsas.business.bankoffer.exportsource.FieldExportSource;
import kd.swc.hsas.business.bankoffer.strategy.ExcelExportService;
import kd.swc.hsas.business.bankoffer.vo.exportPackage.DataPackage;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferFetchResultDTO;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsas.common.dto.BankOfferSplitBatchDTO;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BankOfferExportThread implements Runnable {

    private static final Log logger = LogFactory.getLog(BankOfferExportThread.class);

    /** The run's cache key of the URLs of the files written: not revealed by any caller, chosen. */
    public static final String FILE_URLS_KEY = "bankOfferFileUrls";

    private final Set<String> fileTableHeadSet;

    private final BankOfferBatchExportDTO batchExport;

    private final DynamicObject bankOfferTpl;

    private final RequestContext requestContext;

    private final BankOfferSelectTplDTO selectTpl;

    private final List<BankOfferExportFiledDTO> exportFileDTO;

    public BankOfferExportThread(Set<String> fileTableHeadSet, BankOfferBatchExportDTO batchExport, DynamicObject bankOfferTpl,
        RequestContext requestContext, BankOfferSelectTplDTO selectTpl, List<BankOfferExportFiledDTO> exportFileDTO) {
        this.fileTableHeadSet = fileTableHeadSet;
        this.batchExport = batchExport;
        this.bankOfferTpl = bankOfferTpl;
        this.requestContext = requestContext;
        this.selectTpl = selectTpl;
        this.exportFileDTO = exportFileDTO;
    }

    @Override
    public void run() {
        RequestContext.set(requestContext);
        String recordId = batchExport.getRecordId();
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_BANKOFFER_%s", recordId));
        List<Long> payDetailIds = batchExport.getPayDetailIds();
        Map<Long, BankOfferExportErrorDTO> errorMap = new LinkedHashMap<>(16);
        List<Long> exportIds = new ArrayList<>(payDetailIds.size());
        List<String> urls = new ArrayList<>(4);
        try {
            if (Boolean.TRUE.equals(appCache.get(String.format(Locale.ROOT, "isCancel_%s", recordId), Boolean.class))) {
                throw new KDBizException(ResManager.loadKDString("导出报盘已取消。", "BankOfferExportThread_0", "swc-hsas-business"));
            }
            BankOfferFetchResultDTO fetchDTO = fetchData(payDetailIds);
            fetchDTO.getExportErrorDTOS().forEach(error -> addError(errorMap, error.getPayDetailId(), error.getErrorMsg()));
            payDetailIds.stream().filter(id -> !errorMap.containsKey(id)).forEach(exportIds::add);
            if (!exportIds.isEmpty()) {
                urls.addAll(writeFiles(exportIds, fetchDTO));
            }
        } catch (Exception e) {
            logger.error("bank offer batch export fail", e);
            String msg = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
            // Details already rejected keep their own reason; all others fail with the batch.
            payDetailIds.stream().filter(id -> !errorMap.containsKey(id)).forEach(id -> addError(errorMap, id, msg));
            exportIds.clear();
            urls.clear();
        }
        updatePayDetails(payDetailIds, exportIds, errorMap);
        PayDetailLockHelper.unlockData(batchExport.getLockUuid(), batchExport.getOperate(), payDetailIds);
        saveResult(appCache, recordId, errorMap, urls);
        BankOfferHelper.updateBankOfferProgressInfo(appCache, recordId, payDetailIds.size(), errorMap.size());
    }

    /** Cells, header values and rejections from the field source, then the custom source. */
    private BankOfferFetchResultDTO fetchData(List<Long> payDetailIds) {
        BankOfferFetchResultDTO fetchDTO = new BankOfferFetchResultDTO(payDetailIds);
        FieldExportSource fieldSource = new FieldExportSource();
        fieldSource.setFileHeadSet(fileTableHeadSet);
        fieldSource.setBankOfferTpl(bankOfferTpl);
        fieldSource.getExportData(fetchDTO, exportFileDTO);
        List<BankOfferExportFiledDTO> customFields =
            exportFileDTO.stream().filter(dto -> "4".equals(dto.getFieldSource())).collect(Collectors.toList());
        if (!customFields.isEmpty()) {
            CustomExportSource customSource = new CustomExportSource();
            customSource.setFileHeadSet(fileTableHeadSet);
            customSource.setBankOfferTpl(bankOfferTpl);
            customSource.getExportData(fetchDTO, customFields);
        }
        return fetchDTO;
    }

    /** Puts in the fixed values, splits the details into files and writes them; answers their URLs. */
    private List<String> writeFiles(List<Long> exportIds, BankOfferFetchResultDTO fetchDTO) throws Exception {
        String fileType = bankOfferTpl.getString("filetype");
        if (!"1".equals(fileType) && !"3".equals(fileType)) {
            throw new KDBizException(ResManager.loadKDString("暂不支持导出该文件类型的报盘。", "BankOfferExportThread_1", "swc-hsas-business"));
        }
        HashBasedTable<Long, Integer, Object> dataTable = fetchDTO.getDataTable();
        for (BankOfferExportFiledDTO dto : exportFileDTO) {
            if ("1".equals(dto.getFieldSource())) {
                String fixedValue = dto.getFieldValue() == null ? "" : dto.getFieldValue();
                exportIds.forEach(id -> dataTable.put(id, dto.getSeq(), fixedValue));
            }
        }
        int limitLine = bankOfferTpl.getInt("limitline");
        List<List<Long>> parts = SWCListUtils.split(exportIds, limitLine > 0 ? limitLine : exportIds.size());
        List<BankOfferSplitBatchDTO> splitBatches = new ArrayList<>(parts.size());
        for (int i = 0; i < parts.size(); i++) {
            Map<String, String> headValues = headValues(parts.get(i), fetchDTO.getHeadTable());
            splitBatches.add(new BankOfferSplitBatchDTO(parts.get(i), fileName(headValues, i, parts.size(), fileType), headValues));
        }
        DataPackage dataPackage = new DataPackage(batchExport, bankOfferTpl, requestContext, selectTpl, exportFileDTO,
            fetchDTO.getFiledDataTypeTable());
        return new ExcelExportService(dataPackage).export(splitBatches, dataTable);
    }

    /**
     * The header values of one file: the first detail's value of each header field, the sum of the
     * amounts, the number of details and the export date.
     */
    private Map<String, String> headValues(List<Long> ids, HashBasedTable<Long, String, Object> headTable) {
        Map<String, String> values = new HashMap<>(16);
        Map<String, Object> first = headTable.row(ids.get(0));
        first.forEach((field, value) -> values.put(field, value == null ? "" : value.toString()));
        if (first.containsKey("payamount")) {
            BigDecimal sum = BigDecimal.ZERO;
            for (Long id : ids) {
                Object amount = headTable.get(id, "payamount");
                sum = amount instanceof BigDecimal ? sum.add((BigDecimal) amount) : sum;
            }
            values.put("payamount", sum.toPlainString());
        }
        values.put("totalnum", String.valueOf(ids.size()));
        values.put("exportdate", SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd"));
        return values;
    }

    /** The template's file name filled in (the template name when it has none), numbered when split. */
    private String fileName(Map<String, String> headValues, int index, int count, String fileType) {
        String name = BankOfferHelper.extractMessage(bankOfferTpl.getString("filename"), new HashSet<>(16), headValues);
        if (SWCStringUtils.isEmpty(name)) {
            name = bankOfferTpl.getString("name");
        }
        if (count > 1) {
            name = name + "_" + (index + 1);
        }
        return name + ("3".equals(fileType) ? ".xls" : ".xlsx");
    }

    private static void addError(Map<Long, BankOfferExportErrorDTO> errorMap, Long payDetailId, String msg) {
        BankOfferExportErrorDTO error = errorMap.get(payDetailId);
        if (error == null) {
            errorMap.put(payDetailId, BankOfferHelper.getErrorDTO(msg, payDetailId));
        } else if (SWCStringUtils.isNotEmpty(msg) && !msg.equals(error.getErrorMsg())) {
            error.setErrorMsg(error.getErrorMsg() + msg);
        }
    }

    /** Exported details count one more export; the others go back to not exported, with the reason. */
    private void updatePayDetails(List<Long> payDetailIds, List<Long> exportIds, Map<Long, BankOfferExportErrorDTO> errorMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        DynamicObject[] payDetails = helper.query("id,bankofferstatus,bankoffertimes,bankofferfailureres",
            new QFilter[] {new QFilter("id", "in", payDetailIds)});
        Set<Long> exported = new HashSet<>(exportIds);
        for (DynamicObject payDetail : payDetails) {
            long id = payDetail.getLong("id");
            if (exported.contains(id)) {
                payDetail.set("bankofferstatus", BankOfferEnum.EXPORTED.getCode());
                payDetail.set("bankoffertimes", payDetail.getInt("bankoffertimes") + 1);
                payDetail.set("bankofferfailureres", null);
            } else {
                BankOfferExportErrorDTO error = errorMap.get(id);
                payDetail.set("bankofferstatus", BankOfferEnum.UNDEXPORT.getCode());
                payDetail.set("bankofferfailureres", error == null ? null : error.getErrorMsg());
            }
        }
        helper.update(payDetails);
    }

    /** Adds the batch's error rows (with their employee and amount) and file URLs to the run's cache. */
    private void saveResult(ISWCAppCache appCache, String recordId, Map<Long, BankOfferExportErrorDTO> errorMap, List<String> urls) {
        if (!errorMap.isEmpty()) {
            DynamicObject[] payDetails = new SWCDataServiceHelper("hsas_paydetail").query(
                String.join(",", BankOfferHelper.getPayDetailErrorFieldList()), new QFilter[] {new QFilter("id", "in", errorMap.keySet())});
            for (DynamicObject payDetail : payDetails) {
                BankOfferHelper.setErrorDTO(errorMap.get(payDetail.getLong("id")), payDetail);
            }
        }
        try (DLock lock = DLock.create("SWC_BANKOFFER_RESULT_" + recordId)) {
            lock.lock();
            if (!errorMap.isEmpty()) {
                String cached = appCache.get("bankOfferExportError", String.class);
                List<BankOfferExportErrorDTO> errors = SWCStringUtils.isEmpty(cached) ? new ArrayList<>(errorMap.size())
                    : new ArrayList<>(JSON.parseArray(cached, BankOfferExportErrorDTO.class));
                errors.addAll(errorMap.values());
                appCache.put("bankOfferExportError", JSON.toJSONString(errors));
            }
            if (!urls.isEmpty()) {
                @SuppressWarnings("unchecked")
                List<String> cachedUrls = appCache.get(FILE_URLS_KEY, ArrayList.class);
                ArrayList<String> allUrls = cachedUrls == null ? new ArrayList<>(urls.size()) : new ArrayList<>(cachedUrls);
                allUrls.addAll(urls);
                appCache.put(FILE_URLS_KEY, allUrls);
            }
        }
    }
}
