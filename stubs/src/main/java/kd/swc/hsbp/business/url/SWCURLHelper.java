/*
 * Stand-in for the payroll base module's SWCURLHelper: readies an attachment map for upload by
 * making its url the full download URL of the stored file (a full URL is kept as it is).
 */
package kd.swc.hsbp.business.url;

import java.util.Map;

import kd.bos.url.UrlService;

public class SWCURLHelper {

    public static void setAttachmentData(Map<String, Object> attachment) {
        Object url = attachment.get("url");
        if (url != null) {
            attachment.put("url", UrlService.getAttachmentFullUrl(url.toString()));
        }
    }
}
