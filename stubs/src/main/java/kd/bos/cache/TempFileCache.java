/*
 * Stand-in for the platform's TempFileCache: a short-lived file store that hands out a download
 * URL (containing "tempfile/download.do") for the bytes saved and reads them back by that URL.
 */
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

    /** Keeps the first len bytes of data under a new download URL and returns the URL. */
    String saveAsUrl(String name, byte[] data, int len);

    /** Keeps the stream's bytes under a new download URL and returns the URL (the stand-in's files do not expire). */
    String saveAsUrl(String name, InputStream in, int timeout);

    InputStream getInputStream(String url);
}
