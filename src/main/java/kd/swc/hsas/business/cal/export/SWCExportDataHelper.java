/*
 * Builds Excel cell formats for exported salary items and turns a finished workbook into a
 * download URL. Header maps become key/value rows without the hidden currency fields.
 * getCellStyleKey and getDefaultCellStyle read the same dataType, scale and format entries plus
 * the sign, so equal keys describe equal styles. Each output method writes the whole workbook into
 * memory first: writeFile saves it to the temp file cache, while safeWriteFile and storeFile
 * upload it to the attachment file service and wrap the URL with SWCURLHelper.getSafeUrl. Only
 * storeFile closes the workbook.
 */
package kd.swc.hsas.business.cal.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.swc.hsbp.business.url.SWCURLHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 *
 * Export file util helper.
 *
 */
public class SWCExportDataHelper {

    private static final String EXCEL_SUFFIX = ".xlsx";
    /**
     * Typed as Object but used only as a map key, so lookups behave the same as with the plain
     * string.
     */
    private static final Object DATATYPE = "dataType";

    private static Log logger = LogFactory.getLog(SWCExportDataHelper.class);
    /**
     * 被隐藏的字段
     */
    private static List<String> hideField = new ArrayList<>();

    static {
        hideField.add("oricurrency");
        hideField.add("calcurrency");
        hideField.add("payrollcurrency");
    }
    
    private SWCExportDataHelper(){};

    /**
    *
    * @param headData head data
    * @return List<Map<String, String>>
    */
    public static List<Map<String, String>> HeadMapToListMap(Map<String, String> headData) {
         // Each kept entry becomes its own two-entry map; {"name":"Name","oricurrency":"Cur"}
         // yields one element {"key":"name","value":"Name"}, in headData's iteration order.
         List<Map<String, String>> list = new LinkedList<>();
         for (Map.Entry<String, String> entry : headData.entrySet()) {
             String key = entry.getKey();
             String value = entry.getValue();
             if (hideField.indexOf(key) >= 0) {
                 continue;
             }
            Map<String, String> temp = new HashMap<>();
            temp.put("key", key);
            temp.put("value", value);
            list.add(temp);
         }
         return list;
    }

    /**
    * get cell style key
    * @param itemInfoMap item info map
    */
    public static String getCellStyleKey(Map<String, Object> itemInfoMap, String sign) {
        // Missing entries are appended as the text "null"; dataType "num", scale 2, sign "" and no
        // format give "num#2##null", while a null map gives "text#0#<sign>#".
        StringBuilder keyBuilder = new StringBuilder();
        String dataType = "";
        Integer scale = 0;
        String format = "";
        if (null == itemInfoMap) {
            dataType = "text";
        } else {
            // The casts expect dataType and format to be Strings and scale an Integer; any other
            // type throws ClassCastException.
            dataType = (String)itemInfoMap.get(DATATYPE);
            scale = (Integer)itemInfoMap.get("scale");
            format = (String)itemInfoMap.get("format");
        }
        if (SWCStringUtils.isEmpty(dataType)) {
            dataType = "text";
        }

        keyBuilder.append(dataType);
        keyBuilder.append('#');
        keyBuilder.append(scale);
        keyBuilder.append('#');
        keyBuilder.append(sign);
        keyBuilder.append('#');
        keyBuilder.append(format);
        return keyBuilder.toString();
    }

    /**
    * get cell type based on item data type
    * @param dataType item data type
    */
    public static CellType getCellType(String dataType) {
        // Only num and amount become NUMERIC; date maps to STRING like every other or empty type.
        if (SWCStringUtils.isEmpty(dataType)) {
            return CellType.STRING;
        }

        if (SWCStringUtils.equals(dataType, "num")) {
            return CellType.NUMERIC;
        } else if (SWCStringUtils.equals(dataType, "date")) {
            return CellType.STRING;
        } else if (SWCStringUtils.equals(dataType, "amount")) {
            return CellType.NUMERIC;
        } else {
            return CellType.STRING;
        }
    }

    /**
     * The format string is passed to the workbook unchanged, so the date pattern must be a valid
     * Excel format.
     */
    private static void getDateCellStyle(SXSSFWorkbook wb, CellStyle cellStyle, String formatStr) {
        // set default alignment of cell data
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        DataFormat format = wb.createDataFormat();
        cellStyle.setDataFormat(format.getFormat(formatStr));
    }

    private static void getStringCellStyle(SXSSFWorkbook wb, CellStyle cellStyle) {
        // set default alignment of cell data
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        DataFormat format = wb.createDataFormat();
        // "@" is Excel's text format, which keeps values such as leading-zero codes from being
        // read as numbers.
        String styleStr = "@";
        cellStyle.setDataFormat(format.getFormat(styleStr));
    }

    /**
     * Unlike the date and text styles, no alignment is set here. A scale of 2 gives "#,##0.00",
     * and a scale of 0 or less gives "#,##0".
     */
    private static void getNumberCellStyle(SXSSFWorkbook wb, CellStyle cellStyle, int scale) {
        DataFormat format = wb.createDataFormat();
        String styleStr = "#,##0";
        StringBuilder sb = new StringBuilder(styleStr);
        if (scale > 0) {
            sb.append('.');
            for (int i = 0; i < scale; i++) {
                sb.append('0');
            }
        }
        cellStyle.setDataFormat(format.getFormat(sb.toString()));
    }

    /**
     * The sign is put before the pattern as given; sign "$" with scale 2 gives "$#,##0.00", and an
     * empty or null sign gives the plain number pattern.
     */
    private static void getAmountCellStyle(SXSSFWorkbook wb, CellStyle cellStyle, String sign, int scale) {
        if (SWCStringUtils.isEmpty(sign)) {
            sign = "";
        }
        DataFormat format = wb.createDataFormat();
        String styleStr = sign + "#,##0";
        StringBuilder sb = new StringBuilder(styleStr);
        if (scale > 0) {
            sb.append('.');
            for (int i = 0; i < scale; i++) {
                sb.append('0');
            }
        }
        cellStyle.setDataFormat(format.getFormat(sb.toString()));
    }

    /**
    * get default cell style
    * @param itemInfoMap item info map
    */
    public static CellStyle getDefaultCellStyle(Map<String, Object> itemInfoMap, String sign, SXSSFWorkbook wb) {
        // A new CellStyle is created on every call; dataType picks among the number, date, amount
        // and text builders, with text as the fallback.
        String dataType = "";
        Integer scale = 0;
        String format = "";
        CellStyle cellStyle = wb.createCellStyle();

        if (null == itemInfoMap) {
            dataType = "text";
        } else {
            dataType = (String)itemInfoMap.get(DATATYPE);
            // For num and amount the scale entry must be present, because it is unboxed to int
            // when passed to the builders.
            scale = (Integer)itemInfoMap.get("scale");
            format = (String)itemInfoMap.get("format");
        }

        if (SWCStringUtils.isEmpty(dataType)) {
            dataType = "text";
        }
        if (SWCStringUtils.equals(dataType, "num")) {
            getNumberCellStyle(wb, cellStyle, scale);
        } else if (SWCStringUtils.equals(dataType, "date")) {
            getDateCellStyle(wb, cellStyle, format);
        } else if (SWCStringUtils.equals(dataType, "amount")) {
            getAmountCellStyle(wb, cellStyle, sign, scale);
        } else {
            getStringCellStyle(wb, cellStyle);
        }
        return cellStyle;
    }

    /**
    * Workbook to temp file
    * @param wb excel workbook
    */
    public static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        // 创建临时excel文件
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            // The whole workbook is serialized into a byte array before anything is stored, so
            // memory use grows with the file size.
            wb.write(outStream);
            // now, write data to stream
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            fileName = fileName + EXCEL_SUFFIX;
            // The file name given to the cache already ends in .xlsx, and the returned value is
            // the cache URL.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);

        } catch (Exception e) {
            // Only the message is logged; the caller receives a KDBizException whose text is the
            // full stack trace.
            logger.info(e.getMessage());
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            // The workbook itself is not closed here and stays with the caller.
            if (null != outStream) {
                outStream.close();
            }
            if (null != inStream) {
                inStream.close();
            }
        }
    }

    /**
    * Workbook to attachment file, returns a safe download url
    * @param wb excel workbook
    */
    public static String safeWriteFile(SXSSFWorkbook wb, String fileName) throws IOException {
        // 创建excel文件
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            // now, write data to stream
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            fileName = fileName + EXCEL_SUFFIX;
            // The bytes are uploaded under the bizDataRecordExport folder, and the plain URL is
            // then wrapped for app hsas and entity hsas_bizdatarecord.
            String downloadUrl = getDownLoadUrl(inStream, fileName);
            return SWCURLHelper.getSafeUrl("hsas", "hsas_bizdatarecord", downloadUrl);

        } catch (Exception e) {
            logger.info(e.getMessage());
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            if (null != outStream) {
                outStream.close();
            }
            if (null != inStream) {
                inStream.close();
            }
        }
    }

    /**
     * The storage path is built from the current request's tenant and account, so a RequestContext
     * must exist on the calling thread.
     */
    private static String getDownLoadUrl(InputStream inStream, String fileName) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        RequestContext requestContext = RequestContext.get();
        //文件夹入参
        String pathParam = FileNameUtils.getAttachmentFileName(
            requestContext.getTenantId(),
            requestContext.getAccountId(),
            "bizDataRecordExport",
            fileName);
        //文件对象
        FileItem item = new FileItem(fileName, pathParam, inStream);
        //上传,返回文件服务器路径项
        String path = fileService.upload(item);
        //获取文件服务器完整URL路径
        return UrlService.getAttachmentFullUrl(path);
    }

    /**
     * <p>
     * 存储excel文件, 返回安全下载url
     * </p>
     */
    public static String storeFile(Workbook wb, String fileName, String appNumber, String entityNumber) {
        // 创建excel文件
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            // The suffix is added before the upload, so the stored name and the storage path both
            // end in .xlsx.
            fileName = fileName + EXCEL_SUFFIX;
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            // now, write data to stream
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());

            // 返回url
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            RequestContext requestContext = RequestContext.get();
            // Files go under the salaryFile folder, while the app and entity that scope the safe
            // URL come from the caller.
            String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), "salaryFile"
                , fileName);
            String path = fileService.upload(new FileItem(fileName, pathParam, inStream));
            String downloadUrl = UrlService.getAttachmentFullUrl(path);
            return SWCURLHelper.getSafeUrl(appNumber, entityNumber, downloadUrl);
        } catch (Exception e) {
            // Unlike the other writers, this one logs the full exception at error level before
            // rethrowing.
            logger.error("storeFile error", e);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            // Streams are closed first, then the workbook; a failure while closing the workbook is
            // ignored so it cannot replace the result or the original exception.
            closeSafely(outStream, inStream);
            try {
                wb.close();
            } catch (Exception ignored) {
            }
        }
    }
    /**
     * <p>
     * 安全关闭流, 不抛出异常
     * </p>
     */
    public static void closeSafely(OutputStream os, InputStream in) {
        // Each stream is closed in its own try block, so a failure closing the output stream does
        // not skip the input stream; either argument may be null.
        if (os != null) {
            try {
                os.close();
            } catch (Exception e) {
                // ignore
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
