/*
 * Manages crash log files in the crash directory: it builds their names, finds them by suffix,
 * prunes old ones and finishes a log with a size footer. buildFileName starts every name with the
 * app key and ends it with a type suffix, and listLogsBySuffix and the is*Log checks depend on
 * exactly that prefix and those suffixes. writeLogEnd must run before a log is gzipped, because it
 * may shorten the plain file and then appends the footer. The directory path comes from the shared
 * CrashConfig instance, and getCrashDir creates that folder under the app's data directory.
 */
package com.umeng.crash;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

final class LogFileUtils {

    /**
     * Written between the log body and the footer by writeSeparator, encoded with the platform
     * default charset.
     */
    private static final byte[] SEPARATOR =
            "\n--- --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---\n"
                    .getBytes();

    /**
     * log文件写入后将信息添加到文件尾，方便判断log是否写入完全。
     *
     * @param path
     */
    public static void writeLogEnd(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        try {
            File logFile = new File(path);
            if (!logFile.exists()) {
                return;
            }
            // 如果文件大小超过指定大小，重写下
            long fileSize = logFile.length();
            // writeSize and rejectSize keep their defaults (the full size and 0) unless the file
            // is cut below, so the footer always reports both.
            long writeSize = fileSize;
            long limitSize = 4194304L;
            long rejectSize = 0L;
            // Above 4 MiB the file is rewritten line by line into a tmp_ sibling and the tail is
            // dropped. For example, a 5,000,000-byte log keeps lines while the running count stays
            // under 4194304, and the footer then reports reject as 5,000,000 minus the tmp file's
            // length.
            if (fileSize > limitSize) {
                File newFile = new File(logFile.getParent(), "tmp_" + logFile.getName());
                BufferedWriter writer = null;
                BufferedReader reader = null;
                try {
                    writer = new BufferedWriter(new FileWriter(newFile, false));
                    reader = new BufferedReader(new FileReader(logFile));
                    String line;
                    long writeLen = 0L;
                    while ((line = reader.readLine()) != null) {
                        // Counts characters plus one for the newline that readLine removed, so the
                        // limit is measured in chars, not in encoded bytes.
                        writeLen += line.length() + 1;
                        if (writeLen < limitSize) {
                            writer.write(line);
                            writer.write('\n');
                        } else {
                            break;
                        }
                    }
                    writer.flush();
                } finally {
                    closeQuietly(writer);
                    closeQuietly(reader);
                }

                // The length is read after the finally block has closed the writer, so it is
                // final. The original is then deleted and the tmp file renamed into its place.
                writeSize = newFile.length();
                rejectSize = fileSize - writeSize;
                logFile.delete();
                newFile.renameTo(logFile);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss",
                    Locale.getDefault());
            // 结尾也可以做些信息统计
            String info = String.format(Locale.US,
                    "Full: %d bytes, write: %d bytes, limit: %d bytes, reject: %d bytes.\n" +
                            "log end: %s",
                    fileSize, writeSize, limitSize, rejectSize, sdf.format(System.currentTimeMillis()));

            OutputStream os = null;
            try {
                // Opened in append mode so the separator and footer land after the existing or
                // shortened content.
                os = new FileOutputStream(logFile, true);
                writeSeparator(os);
                writeString(os, info);
            } finally {
                closeQuietly(os);
            }
        } catch (Throwable e) {
            UCrash.getInstance().logError("UCrash.Tombstone", "writeEnd failed", e);
        }
    }

    /**
     * Crash log types. Names must also start with the app key, and the result is sorted oldest
     * first.
     */
    public static File[] listAllLogs() {
        List<String> suffixes = new ArrayList<String>(4);
        suffixes.add("_jni.log.gz");
        suffixes.add("_anr.log");
        suffixes.add("_anr.log.gz");
        suffixes.add("_java.log.gz");
        return listLogsBySuffix(suffixes);
    }

    public static File[] listExceptionLogs() {
        List<String> suffixes = new ArrayList<String>(1);
        suffixes.add("_exception.log.gz");
        return listLogsBySuffix(suffixes);
    }

    /**
     * 删除文件夹下的旧数据
     */
    public static void deleteOldFiles() {
        CrashConfig config = CrashConfig.getInstance();
        String dir = config.crashDir;
        if (dir == null) {
            return;
        }

        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        // Every entry in the crash directory is checked, not only log files. Anything last
        // modified more than seven days before now is removed.
        for (File file : files) {
            // 文件最后一次修改时间超过一周
            if (file.lastModified() < System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)) {
                // 删除过期数据
                file.delete();
                UCrash.getInstance().logInfo("UCrash.Tombstone", "delete old file over one week:" + file.getName());
            }
        }

    }

    private static File[] listLogsBySuffix(final List<String> suffixes) {
        String logDir = CrashConfig.getInstance().crashDir;
        if (logDir == null) {
            return new File[0];
        }

        File dir = new File(logDir);
        if (!dir.exists() || !dir.isDirectory()) {
            return new File[0];
        }

        // Accepts a name only if it begins with the current app key and ends with one of the given
        // suffixes, which matches the names buildFileName produces.
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (!filename.startsWith(CrashConfig.getInstance().appKey)) {
                    return false;
                }
                for (String suffix : suffixes) {
                    if (filename.endsWith(suffix)) {
                        return true;
                    }
                }
                return false;
            }
        };

        File[] logs = dir.listFiles(filter);
        // listFiles returns null on an I/O error, so an empty array is returned instead, as in the
        // other early exits.
        if (logs == null) {
            return new File[0];
        }

        Arrays.sort(logs, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // Long.signum keeps the comparison correct where casting the long difference to
                // int could overflow or flip its sign.
                return Long.signum(o1.lastModified() - o2.lastModified());
            }
        });

        return logs;
    }

    static void writeSeparator(OutputStream os) throws IOException {
        os.write(SEPARATOR);
    }

    static void writeString(OutputStream os, String str) throws IOException {
        os.write(str.getBytes("UTF-8"));
    }

    /**
     * Accepts null so callers can pass streams that never opened; errors from close are swallowed.
     */
    static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }

    static File getCrashDir(Context context) {
        File dir = new File(context.getFilesDir().getParent(),
                "crashsdk/ucrash");
        // A plain file sitting at this path is deleted so that mkdirs can create the directory.
        // The returned File may still not exist if mkdirs fails.
        if (dir.exists() && !dir.isDirectory()) {
            dir.delete();
        }
        if (!dir.exists()) {
            dir.mkdirs();

        }
        return dir;
    }

    /**
     * The type checks look only at the suffix, so only the .gz form of an ANR log matches
     * isAnrLog.
     */
    public static boolean isJavaLog(String path) {
        return path != null && path.endsWith("_java.log.gz");
    }

    public static boolean isJniLog(String path) {
        return path != null && path.endsWith("_jni.log.gz");
    }

    public static boolean isAnrLog(String path) {
        return path != null && path.endsWith("_anr.log.gz");
    }

    public static boolean isExceptionLog(String path) {
        return path != null && path.endsWith("_exception.log.gz");
    }

    /**
     * Fields are joined by underscores, with the suffix appended directly. For example, appKey k,
     * version 1.0:2, channel c, model "Pixel 7", SDK 33, buildId 5, timestamp 1000 and suffix
     * _java.log.gz give k_1.0_2_c_Pixel7_33_5_1000_java.log.gz, with colons and spaces removed.
     */
    public static String buildFileName(long timestamp, String suffix) {
        CrashConfig config = CrashConfig.getInstance();
        String version = config.versionName.replace(":", "_");
        String model = Build.MODEL.replaceAll(" ", "");
        return String.format(Locale.US, "%s_%s_%s_%s_%d_%d_%d%s",
                config.appKey, version, config.channel, model, Build.VERSION.SDK_INT,
                config.buildId, timestamp, suffix);
    }
}
