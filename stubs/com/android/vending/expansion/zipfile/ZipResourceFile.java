// Stand-in for the APK expansion zip library's ZipResourceFile: lists a zip's entries and opens
// an uncompressed stream per entry, handing both on to java.util.zip.ZipFile.
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    public static final class ZipEntryRO {
        public final String mFileName;
        /** -1 when the zip does not record a CRC for the entry. */
        public final long mCRC32;
        public final long mCompressedLength;
        public final long mUncompressedLength;
        private final String mZipFileName;

        ZipEntryRO(String zipFileName, ZipEntry entry) {
            mZipFileName = zipFileName;
            mFileName = entry.getName();
            mCRC32 = entry.getCrc();
            mCompressedLength = entry.getCompressedSize();
            mUncompressedLength = entry.getSize();
        }

        public String getZipFileName() {
            return mZipFileName;
        }
    }

    private final ZipFile mZipFile;
    private final ZipEntryRO[] mEntries;

    public ZipResourceFile(String zipFileName) throws IOException {
        mZipFile = new ZipFile(zipFileName);
        mEntries = mZipFile.stream().map(entry -> new ZipEntryRO(zipFileName, entry)).toArray(ZipEntryRO[]::new);
    }

    public ZipEntryRO[] getAllEntries() {
        return mEntries;
    }

    /** Returns null when the zip holds no entry of that name. */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = mZipFile.getEntry(assetPath);
        return entry == null ? null : mZipFile.getInputStream(entry);
    }
}
