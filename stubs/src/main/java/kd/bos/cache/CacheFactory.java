/*
 * Stand-in for the platform's CacheFactory: the common cache factory, which hands out the
 * temp-file cache. The temp files live in memory for the life of the process (the stand-in does
 * not expire them); each is found by the id carried in its download URL.
 */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public final class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    /** Host part of the download URLs; the stand-in serves nothing over HTTP, so any fixed one does. */
    private static final String DOMAIN = "http://localhost:8080";

    private final TempFileCache tempFileCache = new MemoryTempFileCache();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    private static final class MemoryTempFileCache implements TempFileCache {

        private final Map<String, byte[]> files = new ConcurrentHashMap<>();

        @Override
        public String saveAsUrl(String name, byte[] data, int len) {
            int size = Math.max(0, Math.min(len, data.length));
            String id = "tempfile-" + UUID.randomUUID().toString().replace("-", "");
            files.put(id, Arrays.copyOf(data, size));
            return DOMAIN + "/tempfile/download.do?configKey=tempfile&id=" + id;
        }

        @Override
        public String saveAsUrl(String name, InputStream in, int timeout) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                byte[] data = out.toByteArray();
                return saveAsUrl(name, data, data.length);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public InputStream getInputStream(String url) {
            String id = idOf(url);
            byte[] data = id == null ? null : files.get(id);
            if (data == null) {
                throw new KDBizException(ResManager.loadKDString("临时文件不存在或已过期：{0}", "TempFileCache_0",
                        "bos-cache", url));
            }
            return new ByteArrayInputStream(data);
        }

        private static String idOf(String url) {
            if (url == null) {
                return null;
            }
            int at = url.indexOf("id=tempfile-");
            if (at < 0) {
                return null;
            }
            String id = url.substring(at + "id=".length());
            int amp = id.indexOf('&');
            return amp >= 0 ? id.substring(0, amp) : id;
        }
    }
}
