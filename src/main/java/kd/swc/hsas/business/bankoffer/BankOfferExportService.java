/*
 * Exports pay details to bank offer files. It takes the pay detail ids held under lockUuid and the
 * templates chosen on screen, and lets an extension plugin regroup the ids first. It then loads
 * the templates, marks the qualifying details as exporting, saves them and hands one batch per
 * template to a BankOfferExportThread on the common export pool. Progress, the cancel flags, the
 * background task id, error rows, batch ids and the exported detail and person ids are all shared
 * through the app cache keyed "SWC_BANKOFFER_" plus the record id. Ids that no template takes, and
 * ids that failed locking or the plugin's grouping, become error rows.
 */
package kd.swc.hsas.business.bankoffer;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.paydetail.IPayDetailBankOfferExtPlugin;
import kd.sdk.swc.hsas.common.events.paydetail.BankOfferExportSplitEventArgs;
import kd.sdk.swc.hsas.common.events.paydetail.BankOfferExportSplitResult;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.business.bankoffer.thread.BankOfferExportThread;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferProgressInfo;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCListUtils;

public class BankOfferExportService {
    private static final Log logger = LogFactory.getLog(BankOfferExportService.class);

    /**
     * Select-field keys in Excel header rows that are not pay detail fields, so they are skipped
     * when header fields are collected for the query.
     */
    private static final HashSet<String> NOT_PAY_DETAIL_FILED;

    static {
        NOT_PAY_DETAIL_FILED = new LinkedHashSet<>(16);
        NOT_PAY_DETAIL_FILED.add("totalnum");
        NOT_PAY_DETAIL_FILED.add("exportdate");
    }

    /**
     * 代付明细报盘按模板检查
     *
     * @param payDetailIds
     *            代付明细Id集合
     * @param selectBankList
     *            界面选择的参数模板
     * @param recordId
     *            标识
     * @param view
     *            视图
     * @param operate 操作
     * @param lockUuid
     *            锁定Id
     */
    public void checkPayDetailByBankOfferTpl(List<Long> payDetailIds, List<BankOfferSelectTplDTO> selectBankList, String recordId, IFormView view,
        Map<String, Object> map, Map<Long, String> lockFailAndMsgMap, String operate, String lockUuid) {
        // A null cache means there is no record for this id, so nothing is exported, no progress
        // is written and no lock is released here.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_BANKOFFER_%s", recordId));
        // 当记录不存在时，不执行任何导出操作
        if (appCache == null) {
            return;
        }
        Map<Long, String> payDetailErrorMap = null;
        // 总数（含锁定失败的明细）
        int totalNum = payDetailIds.size() + lockFailAndMsgMap.size();

        List<Long> payDetailEnableAllIds = null;
        Set<Long> calPersonAllIds = null;
        List<String> batchIdIds = null;
        boolean isSpilt = false;
        try {
            // The plugin gets a read-only view of the ids and reports back only through
            // successSplit, the split result list and its error map.
            BankOfferExportSplitEventArgs exportSplitEvent = new BankOfferExportSplitEventArgs(Collections.unmodifiableList(payDetailIds));
            // 报盘分组预处理
            beforeBankOfferSplit(exportSplitEvent);
            // sdk 处理失败的明细
            payDetailErrorMap = exportSplitEvent.getPayDetailErrorMap();
            // Templates come from the plugin's split results when it split the ids, otherwise from
            // the on-screen selection.
            Map<Long, DynamicObject> bankOfferTplMap = buildBankOfferTplMap(exportSplitEvent,selectBankList);
            Map<String, List<Long>> dataSourceMap = new HashMap<>(selectBankList.size());
            // 是否分组
            isSpilt = buildBankOfferSelectTpl(exportSplitEvent,payDetailIds, bankOfferTplMap, selectBankList, dataSourceMap);
            // 分组结果不对，则任务执行异常
            if (!isSpilt) {
                String msg = ResManager.loadKDString("处理异常，请联系系统管理员。", "BankOfferExportService_4", "swc-hsas-business");
                view.showErrorNotification(msg);
                // The exception is caught below, which drops the progress entry and releases the
                // locks; isSpilt stays false, so the method returns right after finally.
                throw new KDException(msg);
            }
            // 构建后台任务名称
            StringBuilder bankOfferTplName = new StringBuilder();
            selectBankList.forEach(bank -> bankOfferTplName.append(bank.getBankOfferTplName()));
            // The background task is only created once grouping has succeeded, so a failed
            // grouping leaves no task behind.
            createBaskgroundTask(appCache, view, bankOfferTplName.toString(), map);
            payDetailEnableAllIds = new ArrayList<>(10);
            calPersonAllIds = new HashSet<>(10);
            batchIdIds = new ArrayList<>(selectBankList.size());
            // 设置进度条中断标识
            appCache.put(String.format(Locale.ROOT, "isCancel_%s", recordId), Boolean.FALSE);
            // 设置进度条存在标识
            appCache.put(String.format(Locale.ROOT, "isProgressBall_%s", recordId), Boolean.FALSE);
            // 初始化报盘的进度条
            setBankOfferStartProgressInfo(recordId, totalNum);
            // Each selected template yields at most one batch; a template that was not loaded, or
            // that matches no rows, is skipped.
            for (BankOfferSelectTplDTO selectBank : selectBankList) {
                Long bankOfferTplId = selectBank.getBankOfferTplId();
                DynamicObject bankOfferTpl = bankOfferTplMap.get(bankOfferTplId);
                if (bankOfferTpl == null) {
                    logger.info("bankOfferTpl is null : %s", bankOfferTplId);
                    continue;
                }
                Set<String> fileTableHeadSet = getFileTableHeadValue(bankOfferTpl);
                List<BankOfferExportFiledDTO> exportFileDTO = getExportFileDTO(bankOfferTpl);
                List<Long> payDetailEnableIds = new ArrayList<>(10);
                Set<Long> calPersonIds = new HashSet<>(10);
                // 获取报盘数据里面代付数据
                List<Long> payDetailDataList = dataSourceMap.get(selectBank.getId());
                // The query applies the template's bank and account conditions, so it can return
                // fewer rows than ids.
                DynamicObject[] dynamicObjects = getPayDetailValueByIds(payDetailDataList, selectBank.getBankCgSettingId(), selectBank.getNoAcctExport(),
                    selectBank.getMul());
                if (dynamicObjects == null || dynamicObjects.length == 0) {
                    continue;
                }
                setPayDetailBankOfferStatus(dynamicObjects, payDetailEnableIds, calPersonIds);
                // 每一个模版制定一个批次Id
                String batchId = UUID.randomUUID().toString();
                BankOfferBatchExportDTO bankOfferBatch = new BankOfferBatchExportDTO(recordId, batchId, payDetailEnableIds, operate, lockUuid);
                // The rows are saved as exporting before the batch thread is started. Only then
                // do they count as exported, so a failed batch stays among the ids unlocked and
                // reported below.
                exportPayDetailData(bankOfferBatch, fileTableHeadSet, bankOfferTpl, selectBank, exportFileDTO, dynamicObjects);
                // 找出需要导出的支付明细行，其余行则为不可以导出行
                payDetailIds.removeAll(payDetailEnableIds);
                payDetailEnableAllIds.addAll(payDetailEnableIds);
                calPersonAllIds.addAll(calPersonIds);
                batchIdIds.add(batchId);
            }
        } catch (Exception e) {
            // On any failure, the progress entry is dropped and the ids still in payDetailIds are
            // unlocked; the exception is logged and not rethrown, so a failure after grouping
            // still goes on to the error handling below.
            appCache.remove("cache_bankreport_key");
            PayDetailLockHelper.unlockData(lockUuid, operate, payDetailIds);
            logger.info("bankOffer export fail {}", e.getMessage());
        } finally {
            // 释放锁
            PayDetailLockHelper.unlockData(lockUuid, operate, payDetailIds);
        }
        // A failed grouping writes no error rows or result ids to the cache.
        if(!isSpilt){
            return;
        }
        // Lock failures join the unexported ids so that they also get error rows.
        if (!CollectionUtils.isEmpty(lockFailAndMsgMap)) {
            payDetailIds.addAll(lockFailAndMsgMap.keySet());
        }
        if (!payDetailIds.isEmpty()) {
            List<BankOfferExportErrorDTO> errorDTOS = new ArrayList<>(payDetailEnableAllIds.size());
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
            DynamicObject[] query =
                helper.query(String.join(",", BankOfferHelper.getPayDetailErrorFieldList()), new QFilter[] {new QFilter("id", "in", payDetailIds)});
            // The error reason is picked in this order: the lock failure message, then the
            // plugin's error map, then the default bank check.
            for (DynamicObject payDetail : query) {
                long id = payDetail.getLong("id");
                String lockMsg = lockFailAndMsgMap.get(id);
                // 明细锁定失败的，记录报错原因
                if (!StringUtils.isEmpty(lockMsg)) {
                    BankOfferExportErrorDTO errorDTO = BankOfferHelper.getErrorDTO(lockMsg, payDetail.getLong("id"));
                    BankOfferHelper.setErrorDTO(errorDTO, payDetail);
                    errorDTOS.add(errorDTO);
                } else if (payDetailErrorMap != null){
                    BankOfferHelper.isSplitProxyError(payDetailErrorMap.getOrDefault(id,""), payDetail, errorDTOS);
                } else {
                    // If any selected template allows export without an account, the default check
                    // is run in that mode.
                    boolean isNoAcctExport = selectBankList.stream().anyMatch(BankOfferSelectTplDTO::getNoAcctExport);
                    // 默认的情况
                    BankOfferHelper.isNotSamePayBank(isNoAcctExport, payDetail, errorDTOS);
                }
            }
            appCache.put("bankOfferExportError", JSON.toJSONString(errorDTOS));
            // For example, with a total of 10 and all 10 ids in error, the progress is set to
            // stopped and no batch ids are cached.
            if (payDetailIds.size() == totalNum) {
                // 设置失败进度条信息
                setBankOfferStopProgressInfo(recordId, totalNum);
                return;
            }
            // On a partial failure, the error count is added to the existing progress while the
            // dispatched batches run.
            BankOfferHelper.updateBankOfferProgressInfo(appCache, recordId, payDetailIds.size(), payDetailIds.size());
        }
        // These cached lists are the results of the export: the batch ids, the exported pay detail
        // ids and the calc person ids of the exported rows.
        appCache.put("SWC_BANKOFFER_BATCH_IDS", batchIdIds);
        appCache.put("calPayDetailEnableList", payDetailEnableAllIds);
        appCache.put("calTableIds", calPersonAllIds);
    }

    /**
     * 创建后台任务
     *
     * @param appCache 云缓存
     * @param view 视图
     * @param bankOfferTplName 后台任务名称
     */
    private void createBaskgroundTask(ISWCAppCache appCache, IFormView view, String bankOfferTplName, Map<String, Object> map) {
        // The task name is the export label followed by all template names joined without a
        // separator inside parentheses; the returned task id is cached as platformTaskInfo.
        StringBuilder name = new StringBuilder(ResManager.loadKDString("导出报盘", "BankOfferExportService_3", "swc-hsas-business"));
        name.append("(").append(bankOfferTplName).append(")");
        String floatingTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hsas_paydetailbankoffer", name.toString(), true, view.getPageId(),
            map);
        appCache.put("platformTaskInfo", floatingTaskId);
    }

    private void beforeBankOfferSplit(BankOfferExportSplitEventArgs event) {
        //sdk 扩展点
        HRPluginProxy<IPayDetailBankOfferExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(new DefaultPayDetailBankOfferExtPlugin(),
                IPayDetailBankOfferExtPlugin.class, "kd.sdk.swc.hsas.business.extpoint.paydetail.IPayDetailBankOfferExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent(plugin->{
            plugin.beforeBankOfferSplit(event);
            return null;
        });
    }

    /**
     * 构造存在的报盘模板
     * @param event sdk报盘分组事件参数
     * @param selectBankList 界面选择的参数
     * @return 存在的报盘模板map
     */
    private Map<Long, DynamicObject> buildBankOfferTplMap(BankOfferExportSplitEventArgs event,List<BankOfferSelectTplDTO> selectBankList){
        // If the plugin split the ids but returned no results, the map is empty, and
        // buildBankOfferSelectTpl then fails the grouping.
        Boolean successSplit = event.getSuccessSplit();
        if(successSplit == null || !successSplit){
            return getBankOfferTplMap(selectBankList.stream().map(BankOfferSelectTplDTO::getBankOfferTplId).collect(Collectors.toList()));
        }
        // 分组结果
        List<BankOfferExportSplitResult> splitResultList = event.getExportSplitResultList();
        if(splitResultList == null){
            return new HashMap<>(16);
        }
        return getBankOfferTplMap(splitResultList.stream().map(BankOfferExportSplitResult::getBankOfferTplId).collect(Collectors.toList()));
    }

    /**
     * 根据sdk 返回结果创建报盘模板结果
     * @param event  sdk分组参数
     * @param payDetailIds 所有待导出的
     * @param bankOfferTplMap 模板集合MAP
     * @param selectBankList 界面选择设置
     * @param dataSourceMap 构建数据集合
     * @return true 构造成功，反之失败
     */
    private boolean buildBankOfferSelectTpl(BankOfferExportSplitEventArgs event,List<Long> payDetailIds, Map<Long, DynamicObject> bankOfferTplMap,
                                            List<BankOfferSelectTplDTO> selectBankList, Map<String, List<Long>> dataSourceMap) {
        Boolean successSplit = event.getSuccessSplit();
        // Without a split, every selected template is mapped to the same payDetailIds list object;
        // this succeeds whenever at least one template is selected.
        if(successSplit == null || !successSplit){
            selectBankList.forEach(bank-> dataSourceMap.put(bank.getId(), payDetailIds));
            return !selectBankList.isEmpty();
        }
        logger.info("successSplit is true");
        // After a split, the on-screen selection is discarded and replaced with one DTO per group,
        // and the caller's list is changed along with it.
        selectBankList.clear();
        List<BankOfferExportSplitResult> splitResultList = event.getExportSplitResultList();
        if (splitResultList == null) {
            return false;
        }
        int totalSplitNum = 0;
        //  检查分组是否合理
        for (BankOfferExportSplitResult splitResult : splitResultList) {
            List<Long> splitPayDetailIdList = splitResult.getSplitPayDetailIdList();
            // 检查明细是否合理
            if(splitPayDetailIdList != null && payDetailIds.containsAll(splitPayDetailIdList)){
                Long bankOfferTplId = splitResult.getBankOfferTplId();
                DynamicObject tplData = bankOfferTplMap.get(bankOfferTplId);
                if(tplData == null){
                    return false;
                }
                totalSplitNum += splitPayDetailIdList.size();
                BankOfferSelectTplDTO selectTpl = new BankOfferSelectTplDTO(splitResult.getBankCgSettingId(), "", splitResult.getBankOfferDesc(), bankOfferTplId, tplData.getLong("sourcevid"), tplData.getString("name"), "",
                    true, false);
                selectBankList.add(selectTpl);
                dataSourceMap.put(selectTpl.getId(), splitPayDetailIdList);
            }else {
                return false;
            }
        }
        //生成报盘错误的也需要算个数
        Map<Long, String> payDetailErrorMap = event.getPayDetailErrorMap();
        if(payDetailErrorMap != null){
            totalSplitNum += payDetailErrorMap.size();
        }
        // For example, 100 ids split into groups of 60 and 30 plus 10 errors sum to 100 and pass;
        // any other sum fails.
        return payDetailIds.size() == totalSplitNum;
    }

    /**
     * 获取报盘模板map
     * @param tplIds tplIds 报盘IDs
     * @return key- 报盘ID Value - DynamicObject
     */
    private Map<Long, DynamicObject> getBankOfferTplMap(List<Long> tplIds){
        // Loads the template fields the export needs, including entry fields, keyed by template
        // id; ids that are not found are simply absent from the map.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankoffertpl");
        QFilter filter = new QFilter("id", "in", tplIds);
        DynamicObject[] bankOfferTplArray =
            helper.query("id,name,sourcevid,filetype,filename,txthead,isshowhead,isshowseq,isempty,headtype,subheadcontent,fieldshowtype,alignment,collocation,selectfield,limitcontent,"
                + "limitline,limitamount,separateways,separator,fixlength,fieldname,fieldsource,fieldvalue,fieldselect,fieldlength,fixway,fixcontent,"
                + "isshowthousandth,isnull,currencyid,fieldquerytable", new QFilter[] {filter});
        Map<Long, DynamicObject> bankOfferTplMap = new HashMap<>(bankOfferTplArray.length);
        for (DynamicObject bankOfferTpl : bankOfferTplArray) {
            bankOfferTplMap.put(bankOfferTpl.getLong("id"), bankOfferTpl);
        }
        return bankOfferTplMap;
    }

    /**
     * 导出符合的代付明细数据
     * 
     * @param bankOfferBatch 报盘批次
     * @param fileTableHeadSet 文件表头
     * @param bankOfferTpl 报盘模板
     * @param selectTpl 选中的报盘模板
     * @param exportFileDTO 导出的文件配置
     * @param dynamicObjects 数据
     */
    private void exportPayDetailData(BankOfferBatchExportDTO bankOfferBatch, Set<String> fileTableHeadSet, DynamicObject bankOfferTpl,
        BankOfferSelectTplDTO selectTpl, List<BankOfferExportFiledDTO> exportFileDTO, DynamicObject[] dynamicObjects) throws Exception {
        // The caller's RequestContext is captured here and handed to the thread. Any failure is
        // wrapped and rethrown to the outer catch.
        try {
            // 更新代付明细
            updatePayDetail(dynamicObjects);
            SWCThreadPoolFactory.getCommonExportThreadpool().execute(
                new BankOfferExportThread(fileTableHeadSet, bankOfferBatch, bankOfferTpl, RequestContext.get(), selectTpl, exportFileDTO));
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * 获取模板里面选择的字段，返回导出的字段和到处的文件字段
     */
    private List<BankOfferExportFiledDTO> getExportFileDTO(DynamicObject bankOfferTpl) {
        // Builds one field DTO per detail entry, in entry order, with seq counting from 0. The
        // field source decides the value: "1" takes the fixed fieldvalue, "2" takes the pay detail
        // field name, and "4" takes the custom name looked up by fieldselect; any other source
        // leaves the value empty.
        DynamicObjectCollection detailCollection = bankOfferTpl.getDynamicObjectCollection("detailent");
        List<BankOfferExportFiledDTO> bankOfferExportFiledDTOS = new ArrayList<>(detailCollection.size());
        Map<String, String> detailFieldToNameMap = BankOfferHelper.getPayDetailFieldMap();
        // 自定义字段
        Map<String, String> customNameMap = BankOfferHelper.getCustomNameMap(detailCollection.stream()
            .filter(data -> "4".equals(data.getString("fieldsource"))).map(data -> data.getLong("fieldselect")).collect(Collectors.toList()));
        int seq = 0;
        for (DynamicObject detail : detailCollection) {
            String fieldSelect = detail.getString("fieldselect");
            String fieldName = detail.getString("fieldname");
            String fieldSource = detail.getString("fieldsource");
            String fieldValue = "";
            if ("1".equals(fieldSource)) {
                fieldValue = detail.getString("fieldvalue");
            } else if ("2".equals(fieldSource)) {
                fieldValue = detailFieldToNameMap.get(fieldSelect);
            } else if ("4".equals(fieldSource)) {
                fieldValue = customNameMap.get(fieldSelect);
            }
            int fieldLength = detail.getInt("fieldlength");
            String fixWay = detail.getString("fixway");
            String fixContent = detail.getString("fixcontent");
            Boolean isShowThousandth = detail.getBoolean("isshowthousandth");
            Boolean isNull = detail.getBoolean("isnull");
            BankOfferExportFiledDTO dto = new BankOfferExportFiledDTO(fieldName, fieldSource, fieldValue, fieldSelect, fieldLength, fixWay, fixContent,
                isShowThousandth, isNull, new AtomicInteger(0));
            dto.setSeq(seq++);
            dto.setId(detail.getLong("id"));
            dto.setFieldQueryTable(detail.getString("fieldquerytable"));
            bankOfferExportFiledDTOS.add(dto);
        }
        return bankOfferExportFiledDTOS;
    }

    /**
     * 更新代付明细数据,将代付明细的状态由原来改为导出中
     * 
     * @param payDetailArray 代付明细dyn数组
     */
    private void updatePayDetail(DynamicObject[] payDetailArray) {
        // Large arrays are saved in chunks of 10000; for example, 25000 rows are saved as chunks
        // of 10000, 10000 and 5000.
        if (payDetailArray.length > 10000) {
            List<DynamicObject> payDetailList = new ArrayList<>(payDetailArray.length);
            Collections.addAll(payDetailList, payDetailArray);
            List<List<DynamicObject>> splitList = SWCListUtils.split(payDetailList, 10000);
            for (List<DynamicObject> split : splitList) {
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
                helper.update(split.toArray(new DynamicObject[0]));
            }
        } else {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
            helper.update(payDetailArray);
        }
    }

    /**
     * 初始化代付明细的进度条
     * 
     * @param recordId 任务的标识
     * @param totalNum 总数
     */
    private void setBankOfferStartProgressInfo(String recordId, int totalNum) {
        // The start state is status 0, with nothing finished and the whole total remaining; the
        // stop state below is status 2, with every item failed and finished.
        BankOfferProgressInfo progress = new BankOfferProgressInfo();
        progress.setStatus(0);
        progress.setTotal(totalNum);
        progress.setSuccess(0);
        progress.setFail(0);
        progress.setFinish(0);
        progress.setRemain(totalNum);
        SWCAppCache.get(String.format(Locale.ROOT, "SWC_BANKOFFER_%s", recordId)).
            put("cache_bankreport_key", progress);
    }

    /**
     * 停止进度条
     * 
     * @param recordId 任务的标识
     * @param totalNum 总数
     */
    private void setBankOfferStopProgressInfo(String recordId, int totalNum) {
        BankOfferProgressInfo progress = new BankOfferProgressInfo();
        progress.setStatus(2);
        progress.setTotal(totalNum);
        progress.setSuccess(0);
        progress.setFail(totalNum);
        progress.setFinish(totalNum);
        progress.setRemain(0);
        SWCAppCache.get(String.format(Locale.ROOT, "SWC_BANKOFFER_%s", recordId)).
            put("cache_bankreport_key", progress);
    }

    /**
     * 获取表头字符集合
     */
    private Set<String> getFileTableHeadValue(DynamicObject bankOfferTpl) {
        // Collects the pay detail field keys that BankOfferHelper.extractMessage finds in the file
        // name. Header fields are added only when the header is shown: from the Excel header rows
        // for file type "1" or "3", otherwise from the txt head text.
        String fileName = bankOfferTpl.getString("filename");
        Set<String> fileNameSet = new HashSet<>(16);
        BankOfferHelper.extractMessage(fileName, fileNameSet, null);
        boolean isShowHead = bankOfferTpl.getBoolean("isshowhead");
        if (!isShowHead) {
            return fileNameSet;
        }
        String fileType = bankOfferTpl.getString("filetype");
        if ("1".equals(fileType) || "3".equals(fileType)) {
            getTableHeadValueByExcel(bankOfferTpl, fileNameSet);
        } else {
            String txtHead = bankOfferTpl.getString("txthead");
            getTableHeadValueByTxt(txtHead, fileNameSet);
        }
        return fileNameSet;
    }

    /**
     * 获取表头数据(excel)
     */
    private void getTableHeadValueByExcel(DynamicObject bankOfferTpl, Set<String> fileNameSet) {
        // Rows flagged isempty are skipped, and only head entries of type "1" contribute a field;
        // payamount also pulls in paycurrency and salaryitem.
        DynamicObjectCollection excelCollection = bankOfferTpl.getDynamicObjectCollection("exceltitleent");
        for (DynamicObject excelObj : excelCollection) {
            boolean isEmpty = excelObj.getBoolean("isempty");
            if (isEmpty) {
                continue;
            }
            DynamicObjectCollection excelHeads = excelObj.getDynamicObjectCollection("headcontententity");
            for (DynamicObject excelHead : excelHeads) {
                String headType = excelHead.getString("headtype");
                if ("1".equals(headType)) {
                    String selectField = excelHead.getString("selectfield");
                    if (NOT_PAY_DETAIL_FILED.contains(selectField)) {
                        continue;
                    }
                    selectField = BankOfferHelper.getBaseDataValue(selectField);
                    fileNameSet.add(selectField);
                    if ("payamount".equals(selectField)) {
                        fileNameSet.add("paycurrency");
                        fileNameSet.add("salaryitem");
                    }
                }
            }
        }
    }

    /**
     * 获取表头数据(txt)
     */
    private void getTableHeadValueByTxt(String textHead, Set<String> fileNameSet) {
        BankOfferHelper.extractMessage(textHead, fileNameSet, null);
    }

    /**
     * 获取符合的代付明细数据
     * 
     * @param payDetailIds 代付明细Id数组
     * @return 代付明细的dyn数组
     */
    private DynamicObject[] getPayDetailValueByIds(List<Long> payDetailIds, Long bankCgSettingId , Boolean isNoAcctExport, Boolean isMul) {
        // Without no-account export, rows must have a non-zero bank category and account.
        // Single-bank exports return at that point. Multi-bank exports with no-account export keep
        // only rows lacking one of them, and a non-zero bankCgSettingId limits rows to that
        // category. For example, no-account export off, mul on and category 5 gives rows with an
        // account in category 5.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("id", "in", payDetailIds);
        if(!isNoAcctExport) {
            filter.and(new QFilter("agentpaybank.bank_cate.id", "!=", 0L));
            filter.and(new QFilter("agentpaybank.id", "!=", 0L));
        }
        if(!isMul){
            return helper.query("bankofferstatus,calpersonid", new QFilter[] {filter});
        }
        if(isNoAcctExport){
            filter.and(
                new QFilter("agentpaybank.bank_cate.id", "=", 0L).or(new QFilter("agentpaybank.id", "=", 0L))
            );
        }
        if (bankCgSettingId != 0L) {
            filter.and(new QFilter("agentpaybank.bank_cate.id", "=", bankCgSettingId));
        }
        return helper.query("bankofferstatus,calpersonid", new QFilter[] {filter});
    }

    /**
     * 将代付明细的银行报盘状态设置为导出中
     * @param payDetails pd
     * @param payDetailEnableIds 可用代付ID
     * @param calTableIds 算薪ID
     */
    private void setPayDetailBankOfferStatus(DynamicObject[] payDetails, List<Long> payDetailEnableIds, Set<Long> calTableIds){
        // The status change is only in memory until updatePayDetail saves the rows; every row's id
        // and calc person id are collected.
        for (DynamicObject dynamicObject : payDetails) {
            Long calPkid = dynamicObject.getLong("calpersonid");
            calTableIds.add(calPkid);
            // 设置为导出中
            dynamicObject.set("bankofferstatus", BankOfferEnum.EXPORTING.getCode());
            long id = dynamicObject.getLong("id");
            payDetailEnableIds.add(id);
        }
    }
}
