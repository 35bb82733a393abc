package com.garrevan.base.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压工具
 */
public class ZipUtil {
    /** 解压设备资源包(design.xml、config.xml、images 等)到目标目录 */
    public static void unZipDeviceRes(String zipFile, String outPath) throws IOException {
        // This passes straight to unZipFolder with no extra checks.
        unZipFolder(zipFile, outPath);
    }

    /**
     * 解压 zip 到目标目录, 保留其中的目录结构
     */
    public static void unZipFolder(String zipFile, String outPath) throws IOException {
        File outDir = new File(outPath);
        outDir.mkdirs();
        // The path is made canonical so the prefix check below compares resolved paths.
        String outDirPath = outDir.getCanonicalPath();
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(outDir, entry.getName());
                String filePath = file.getCanonicalPath();
                // The added separator stops /data/out2 from passing as inside /data/out. An entry
                // like ../x throws and stops extraction, and files already written stay.
                if (!filePath.equals(outDirPath) && !filePath.startsWith(outDirPath + File.separator)) {
                    throw new IOException("Zip entry outside target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A zip may omit directory entries, so each file's parent is created here.
                file.getParentFile().mkdirs();
                OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                try {
                    int len;
                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }
}
