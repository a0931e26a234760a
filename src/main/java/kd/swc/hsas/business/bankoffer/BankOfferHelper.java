/*
 * Shared rules of the bank-offer export: the error rows of rejected pay details and the checks that
 * reject them (plugin grouping, paying bank, currency, amount limit, empty value, length), the
 * progress of an export run in its app cache (fed back to the run's background task), the display
 * names of the fields a template may show, the custom data entries, the "${field}" placeholders of
 * file names and header texts, the text a cell shows for a value, padding, thousand separators,
 * and the storing of a written file in the file service.
 */
package kd.swc.hsas.business.bankoffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsas.common.dto.BankOfferProgressInfo;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.ss.usermodel.Workbook;

public class BankOfferHelper {

    /**
     * The entity of the custom data entries (number, name, fetchpath) a template column may take
     * its values from: not revealed by any caller, chosen.
     */
    public static final String CUSTOM_DATA_ENTITY = "hsas_bankoffercustomdata";

    /** The placeholder of a field in a file name or header text: chosen, "${field}". */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    /** Header values that are not pay detail fields: the row count and the export date. */
    private static final List<String> NOT_PAY_DETAIL_FIELDS = Arrays.asList("totalnum", "exportdate");

    private BankOfferHelper() {
    }

    /** The pay detail fields an error row shows. */
    public static List<String> getPayDetailErrorFieldList() {
        return Arrays.asList("id", "salaryfilehis.employee.empnumber", "salaryfilehis.employee.name", "payamount",
            "agentpaybank.id", "agentpaybank.bank_cate.id");
    }

    public static BankOfferExportErrorDTO getErrorDTO(String msg, long payDetailId) {
        return new BankOfferExportErrorDTO(msg, payDetailId);
    }

    /** Fills the error row with the pay detail's employee and amount (loaded with the error fields). */
    public static void setErrorDTO(BankOfferExportErrorDTO errorDTO, DynamicObject payDetail) {
        errorDTO.setEmpNumber(payDetail.getString("salaryfilehis.employee.empnumber"));
        errorDTO.setEmpName(payDetail.getString("salaryfilehis.employee.name"));
        errorDTO.setPayAmount(payDetail.getBigDecimal("payamount"));
    }

    /** A detail the extension plugin did not put in any group: its message, or a default one. */
    public static void isSplitProxyError(String pluginMsg, DynamicObject payDetail, List<BankOfferExportErrorDTO> errorDTOS) {
        String msg = SWCStringUtils.isEmpty(pluginMsg)
            ? ResManager.loadKDString("发放明细未分配到任何报盘模板。", "BankOfferHelper_0", "swc-hsas-business") : pluginMsg;
        BankOfferExportErrorDTO errorDTO = getErrorDTO(msg, payDetail.getLong("id"));
        setErrorDTO(errorDTO, payDetail);
        errorDTOS.add(errorDTO);
    }

    /**
     * A detail no chosen template took: without a paying bank or bank category (when no template
     * takes such details), or of a bank the templates do not cover.
     */
    public static void isNotSamePayBank(boolean noAcctExport, DynamicObject payDetail, List<BankOfferExportErrorDTO> errorDTOS) {
        boolean noBank = payDetail.getLong("agentpaybank.id") == 0L || payDetail.getLong("agentpaybank.bank_cate.id") == 0L;
        String msg = !noAcctExport && noBank
            ? ResManager.loadKDString("发放明细没有代发银行或银行类别，不能导出报盘。", "BankOfferHelper_1", "swc-hsas-business")
            : ResManager.loadKDString("发放明细的代发银行与所选报盘模板不符。", "BankOfferHelper_2", "swc-hsas-business");
        BankOfferExportErrorDTO errorDTO = getErrorDTO(msg, payDetail.getLong("id"));
        setErrorDTO(errorDTO, payDetail);
        errorDTOS.add(errorDTO);
    }

    /**
     * Adds finished and failed details to the run's progress: the rest succeeded; the run has ended
     * (status 2) when none remains, and runs (status 1) until then. The run's background task gets
     * the finished share. Nothing is done when the run has no progress (it was dropped).
     */
    public static void updateBankOfferProgressInfo(ISWCAppCache appCache, String recordId, int finishNum, int failNum) {
        BankOfferProgressInfo progress;
        try (DLock lock = DLock.create("SWC_BANKOFFER_PROGRESS_" + recordId)) {
            lock.lock();
            progress = appCache.get("cache_bankreport_key", BankOfferProgressInfo.class);
            if (progress == null) {
                return;
            }
            progress.setFinish(progress.getFinish() + finishNum);
            progress.setFail(progress.getFail() + failNum);
            progress.setSuccess(progress.getFinish() - progress.getFail());
            progress.setRemain(Math.max(progress.getTotal() - progress.getFinish(), 0));
            progress.setStatus(progress.getRemain() == 0 ? 2 : 1);
            appCache.put("cache_bankreport_key", progress);
        }
        String taskId = appCache.get("platformTaskInfo", String.class);
        if (taskId != null) {
            int percent = progress.getTotal() == 0 ? 100 : progress.getFinish() * 100 / progress.getTotal();
            HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, percent,
                ResManager.loadKDString("已完成{0}条，失败{1}条。", "BankOfferHelper_3", "swc-hsas-business",
                    progress.getFinish(), progress.getFail()), null);
        }
    }

    /** Display names of the pay detail fields a template column may show (source "2"). */
    public static Map<String, String> getPayDetailFieldMap() {
        Map<String, String> map = new LinkedHashMap<>(16);
        map.put("payamount", ResManager.loadKDString("实发金额", "BankOfferHelper_4", "swc-hsas-business"));
        map.put("paycurrency", ResManager.loadKDString("发放币别", "BankOfferHelper_5", "swc-hsas-business"));
        map.put("calamount", ResManager.loadKDString("核算金额", "BankOfferHelper_6", "swc-hsas-business"));
        map.put("calcurrency", ResManager.loadKDString("核算币别", "BankOfferHelper_7", "swc-hsas-business"));
        map.put("oriamount", ResManager.loadKDString("原币金额", "BankOfferHelper_8", "swc-hsas-business"));
        map.put("oricurrency", ResManager.loadKDString("原币币别", "BankOfferHelper_9", "swc-hsas-business"));
        map.put("receivername", ResManager.loadKDString("收款人", "BankOfferHelper_10", "swc-hsas-business"));
        map.put("agentpaybank", ResManager.loadKDString("代发银行", "BankOfferHelper_11", "swc-hsas-business"));
        map.put("salaryitem", ResManager.loadKDString("薪酬项目", "BankOfferHelper_12", "swc-hsas-business"));
        map.put("payrolldate", ResManager.loadKDString("薪资所属年月", "BankOfferHelper_13", "swc-hsas-business"));
        return map;
    }

    /** Custom data entry id (as text) to its name. */
    public static Map<String, String> getCustomNameMap(List<Long> customIds) {
        Map<String, String> map = new HashMap<>(16);
        getCustomDataMap(customIds).forEach((id, cfg) -> map.put(id, cfg.getString("name")));
        return map;
    }

    /** Custom data entry id (as text) to the entry (number, name, fetchpath). */
    public static Map<String, DynamicObject> getCustomDataMap(List<Long> ids) {
        Map<String, DynamicObject> map = new HashMap<>(16);
        if (ids == null || ids.isEmpty()) {
            return map;
        }
        DynamicObject[] rows = new SWCDataServiceHelper(CUSTOM_DATA_ENTITY).query("id,number,name,fetchpath",
            new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject row : rows) {
            map.put(String.valueOf(row.getLong("id")), row);
        }
        return map;
    }

    /**
     * Collects the pay detail fields of the "${field}" placeholders of a text (not the row count and
     * export date, which are not pay detail fields) and, when values are given, answers the text with
     * each placeholder replaced by its value ("" when it has none).
     */
    public static String extractMessage(String message, Set<String> fieldSet, Map<String, String> values) {
        if (SWCStringUtils.isEmpty(message)) {
            return message;
        }
        Matcher matcher = PLACEHOLDER.matcher(message);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String field = getBaseDataValue(matcher.group(1).trim());
            if (!NOT_PAY_DETAIL_FIELDS.contains(field)) {
                fieldSet.add(field);
            }
            String value = values == null ? matcher.group() : values.get(field);
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * The pay detail property of a header select field. A pay detail keeps the version it was paid
     * with of its salary file and pay subject ("salaryfilehis", "paysubjecthis"), so those base data
     * are read there; the select keys themselves are not revealed by any caller.
     */
    public static String getBaseDataValue(String selectField) {
        if (selectField == null) {
            return null;
        }
        for (String baseData : Arrays.asList("salaryfile", "paysubject")) {
            if (selectField.equals(baseData) || selectField.startsWith(baseData + ".")) {
                return baseData + "his" + selectField.substring(baseData.length());
            }
        }
        return selectField;
    }

    /** Whether the value is empty; an empty value adds "<column> is empty" to the message. */
    public static boolean isNull(Object value, String fieldName, String fieldValue, StringBuilder errorMsg) {
        Object plain = value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
        if (plain != null && !(plain instanceof CharSequence && plain.toString().trim().isEmpty())) {
            return false;
        }
        errorMsg.append(ResManager.loadKDString("{0}不能为空；", "BankOfferHelper_14", "swc-hsas-business",
            columnLabel(fieldName, fieldValue)));
        return true;
    }

    /** Adds one error row with the message gathered for the detail, and empties the message. */
    public static void getFiledLengthErrorDTO(StringBuilder errorMsg, Long payDetailId, List<BankOfferExportErrorDTO> errorDTOS) {
        errorDTOS.add(getErrorDTO(errorMsg.toString(), payDetailId));
        errorMsg.setLength(0);
    }

    /** Whether the template has a currency and the detail is paid in another one (an error row). */
    public static boolean isNotSamePayCurrency(DynamicObject tplCurrency, DynamicObject payCurrency, DynamicObject payDetail,
        List<BankOfferExportErrorDTO> errorDTOS) {
        if (tplCurrency == null || payCurrency != null && tplCurrency.getLong("id") == payCurrency.getLong("id")) {
            return false;
        }
        errorDTOS.add(getErrorDTO(ResManager.loadKDString("发放币别与报盘模板的币别不一致。", "BankOfferHelper_15", "swc-hsas-business"),
            payDetail.getLong("id")));
        return true;
    }

    /** Whether the amount is over the template's limit (an error row). */
    public static boolean isLargeLimitAmount(BigDecimal limitAmount, BigDecimal payAmount, DynamicObject payDetail,
        List<BankOfferExportErrorDTO> errorDTOS) {
        if (limitAmount == null || payAmount == null || payAmount.compareTo(limitAmount) <= 0) {
            return false;
        }
        errorDTOS.add(getErrorDTO(ResManager.loadKDString("实发金额超过报盘模板的限制金额{0}。", "BankOfferHelper_16", "swc-hsas-business",
            limitAmount.toPlainString()), payDetail.getLong("id")));
        return true;
    }

    /**
     * The value a cell shows: an amount rounded to its currency's precision with its salary item's
     * rounding (still a BigDecimal), a base data's name, a date as text (the payroll month as
     * "yyyy-MM"), multi-language text in the current language, and other values (0, false) as
     * text, so that they are not taken for empty.
     */
    public static Object getPayDetailValueString(Object value, String fieldSelect, DynamicObject payDetail) {
        if (value instanceof BigDecimal) {
            String currency = amountCurrency(fieldSelect);
            DynamicObject currencyObj = currency == null ? null : payDetail.getDynamicObject(currency);
            if (currencyObj == null) {
                return value;
            }
            return ((BigDecimal) value).setScale(currencyObj.getInt("amtprecision"),
                getRoundingMode(payDetail.getLong("salaryitem.dataround.id")));
        }
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Date) {
            return SWCDateTimeUtils.format((Date) value, "payrolldate".equals(fieldSelect) ? "yyyy-MM" : "yyyy-MM-dd");
        }
        return String.valueOf(value);
    }

    private static String amountCurrency(String amountField) {
        switch (amountField) {
            case "payamount":
                return "paycurrency";
            case "calamount":
                return "calcurrency";
            case "oriamount":
                return "oricurrency";
            default:
                return null;
        }
    }

    /** A number with thousand separators in its integer part; other text is answered as it is. */
    public static String fmtMicrometer(String text) {
        if (SWCStringUtils.isEmpty(text)) {
            return text;
        }
        BigDecimal number;
        try {
            number = new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return text;
        }
        String plain = number.toPlainString();
        String sign = plain.startsWith("-") ? "-" : "";
        String digits = sign.isEmpty() ? plain : plain.substring(1);
        int dot = digits.indexOf('.');
        String integer = dot < 0 ? digits : digits.substring(0, dot);
        StringBuilder grouped = new StringBuilder(integer);
        for (int i = integer.length() - 3; i > 0; i -= 3) {
            grouped.insert(i, ',');
        }
        return sign + grouped + (dot < 0 ? "" : digits.substring(dot));
    }

    public static RoundingMode getRoundingMode(long dataRoundId) {
        return ItemDataUtils.getRoundingMode(dataRoundId);
    }

    /** Whether the text is longer than the column's length; too long adds a message. */
    public static boolean isNotRightFiledLength(String value, String fieldValue, String fieldName, int fieldLength, StringBuilder errorMsg) {
        if (value == null || value.length() <= fieldLength) {
            return false;
        }
        errorMsg.append(ResManager.loadKDString("{0}长度超过{1}；", "BankOfferHelper_17", "swc-hsas-business",
            columnLabel(fieldName, fieldValue), fieldLength));
        return true;
    }

    private static String columnLabel(String fieldName, String fieldValue) {
        return SWCStringUtils.isEmpty(fieldValue) || fieldValue.equals(fieldName) ? fieldName
            : String.format(Locale.ROOT, "%s(%s)", fieldName, fieldValue);
    }

    /**
     * Brings a text to the column's length: cut to it when longer, otherwise filled with the fill
     * character (a blank when none), on the left for fix way "1" and on the right for any other way.
     * The fix way codes are not revealed by any caller and were chosen.
     */
    public static String swallowField(String value, String fixWay, int fieldLength, String fixContent) {
        if (fieldLength <= 0 || value.length() == fieldLength) {
            return value;
        }
        if (value.length() > fieldLength) {
            return value.substring(0, fieldLength);
        }
        String fill = SWCStringUtils.isEmpty(fixContent) ? " " : fixContent.substring(0, 1);
        StringBuilder padding = new StringBuilder(fieldLength - value.length());
        while (padding.length() < fieldLength - value.length()) {
            padding.append(fill);
        }
        return "1".equals(fixWay) ? padding + value : value + padding;
    }

    /** Stores the workbook in the file service under the file name and answers its download URL. */
    public static String writeFile(Workbook workbook, String fileName) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            RequestContext ctx = RequestContext.get();
            String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(), "hsas",
                UUID.randomUUID().toString().replace("-", ""), fileName);
            try (InputStream in = new ByteArrayInputStream(out.toByteArray())) {
                return UrlService.getAttachmentFullUrl(FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in)));
            }
        }
    }
}
