/*
 * Records the file name of an APK that AdEngine finished downloading into the download directory.
 */
package com.ralnevio.data;

public class ApkRecord {
    private final String fileName;

    public ApkRecord(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return this.fileName;
    }
}
