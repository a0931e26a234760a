/*
 * Stand-in for the platform's UrlService: makes the full download URL of a stored attachment. The
 * path goes URL-encoded into the "path" parameter, which the file service stand-in reads back.
 */
package kd.bos.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlService {

    /** Host part of the download URLs; the stand-in serves nothing over HTTP, so any fixed one does. */
    private static final String DOMAIN = "http://localhost:8080";

    public static String getAttachmentFullUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            // Already a full URL (or nothing to build one from).
            return path;
        }
        String p = path.startsWith("path=") ? path.substring("path=".length()) : path;
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        try {
            return DOMAIN + "/attachment/download.do?path=" + URLEncoder.encode(p, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in's own address, the base of in-app links. */
    public static String getDomainContextUrl() {
        return DOMAIN;
    }
}
