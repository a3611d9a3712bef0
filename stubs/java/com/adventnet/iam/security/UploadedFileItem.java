// Stand-in for the host server's uploaded multipart item; the submitted file name, the temporary file the upload was saved to under server home, and its size.
package com.adventnet.iam.security;

import java.io.File;

/** Glue: the constructor (the form-file API stand-in, FormFileAPI). */
public class UploadedFileItem {
    private final String fileName;
    private final File uploadedFile;
    private final long fileSize;

    public UploadedFileItem(String fileName, File uploadedFile, long fileSize) {
        this.fileName = fileName;
        this.uploadedFile = uploadedFile;
        this.fileSize = fileSize;
    }

    /** The file name exactly as the client submitted it (not cleaned); null when the part carried no file. */
    public String getFileName() {
        return fileName;
    }

    public File getUploadedFile() {
        return uploadedFile;
    }

    public long getFileSize() {
        return fileSize;
    }
}
