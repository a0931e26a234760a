/*
 * Stand-in for the payroll base module's SWCURLHelper: readies an attachment map for upload by
 * making its url the full download URL of the stored file (a full URL is kept as it is); makes a
 * download URL safe for an app and entity by naming them in the URL's query (the file service reads
 * only its path parameter, so the file is still found).
 */
package kd.swc.hsbp.business.url;

import java.util.Map;

import kd.bos.url.UrlService;

public class SWCURLHelper {

    public static String getSafeUrl(String appId, String entityNumber, String url) {
        if (url == null || url.indexOf('?') < 0) {
            return url;
        }
        return url + "&appId=" + appId + "&formId=" + entityNumber;
    }

    public static void setAttachmentData(Map<String, Object> attachment) {
        Object url = attachment.get("url");
        if (url != null) {
            attachment.put("url", UrlService.getAttachmentFullUrl(url.toString()));
        }
    }
}
