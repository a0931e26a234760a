/*
 * Stand-in for the platform's FileService: stores uploaded files and reads them back by their
 * storage path or download URL.
 */
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    /** Stores the item's bytes under its path and returns that path. */
    String upload(FileItem item);

    /** Reads a stored file by storage path, by "path=..." form or by full download URL. */
    InputStream getInputStream(String path);
}
