/*
 * Stand-in for the platform's FileItem: one file handed to the file service for upload, with its
 * display name, its storage path and the stream its bytes are read from.
 */
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {

    private final String name;
    private final String path;
    private final InputStream inputStream;

    public FileItem(String name, String path, InputStream inputStream) {
        this.name = name;
        this.path = path;
        this.inputStream = inputStream;
    }

    String getName() {
        return name;
    }

    String getPath() {
        return path;
    }

    InputStream getInputStream() {
        return inputStream;
    }
}
