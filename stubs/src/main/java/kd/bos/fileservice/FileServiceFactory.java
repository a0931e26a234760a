/*
 * Stand-in for the platform's FileServiceFactory: hands out the attachment file service, which
 * keeps every uploaded file's bytes in memory under its storage path. A file is read back by that
 * path (with or without its leading "/"), by the "path=/..." form, by the full download URL that
 * UrlService.getAttachmentFullUrl makes of it, or, for a temp-file download URL, from the
 * temp-file cache.
 */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class FileServiceFactory {

    private static final FileService ATTACHMENT = new MemoryFileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    private static final class MemoryFileService implements FileService {

        private final Map<String, byte[]> files = new ConcurrentHashMap<>();

        @Override
        public String upload(FileItem item) {
            String path = item.getPath();
            if (path == null || path.trim().isEmpty()) {
                // No path given: a generated one keeps the file apart from every other upload.
                path = "/" + UUID.randomUUID().toString().replace("-", "") + "/" + item.getName();
            }
            if (item.getInputStream() == null) {
                throw new KDBizException(ResManager.loadKDString("上传文件“{0}”没有内容。", "FileService_0",
                        "bos-fileservice", item.getName()));
            }
            files.put(key(path), readAll(item.getInputStream()));
            return path;
        }

        @Override
        public InputStream getInputStream(String path) {
            if (path == null) {
                throw new KDBizException(ResManager.loadKDString("文件路径为空。", "FileService_1", "bos-fileservice"));
            }
            if (path.contains("tempfile/download.do")) {
                return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(path);
            }
            byte[] data = files.get(key(pathOf(path)));
            if (data == null) {
                throw new KDBizException(ResManager.loadKDString("文件不存在：{0}", "FileService_2", "bos-fileservice", path));
            }
            return new ByteArrayInputStream(data);
        }

        /** The storage path inside a download URL ("...?path=<encoded>") or a "path=/..." string. */
        private static String pathOf(String url) {
            int at = url.indexOf("path=");
            if (at < 0) {
                return url;
            }
            String path = url.substring(at + "path=".length());
            int amp = path.indexOf('&');
            if (amp >= 0) {
                path = path.substring(0, amp);
            }
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // Full URLs carry the path URL-encoded; the bare "path=/..." form carries it as is.
                try {
                    path = URLDecoder.decode(path, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
            return path;
        }

        private static String key(String path) {
            String p = path.trim();
            while (p.startsWith("/")) {
                p = p.substring(1);
            }
            return p;
        }

        private static byte[] readAll(InputStream in) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                return out.toByteArray();
            } catch (IOException e) {
                throw new KDBizException(ResManager.loadKDString("读取上传文件失败：{0}", "FileService_3",
                        "bos-fileservice", e.getMessage()));
            }
        }
    }
}
