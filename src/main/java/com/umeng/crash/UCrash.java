/*
 * Crash capture for the whole process, held in one instance. init stores the app key, channel,
 * version and log directory in CrashConfig, wraps the default uncaught-exception handler, and
 * starts a thread named UCrash.Upload that hands stored logs to LogUploader. When a thread dies,
 * writeCrashLog writes its stack trace, has LogUploader compress the file, and adds one to a daily
 * count kept in the um_crash_cfg preferences. The log methods pass straight through to
 * android.util.Log.
 */
package com.umeng.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The crash module's entry: init records crashes from then on and uploads the logs left by
 * earlier runs.
 */
public final class UCrash {

    private static final UCrash INSTANCE = new UCrash();

    private UCrash() {
    }

    public static UCrash getInstance() {
        return INSTANCE;
    }

    /**
     * Fills CrashConfig, installs the uncaught-exception handler (which chains to the previous
     * one), then on a background thread deletes week-old files and uploads every pending log.
     */
    public void init(Context context, String appKey, String channel, final String uploadUrl) {
        // The handler and the upload thread outlive the caller, so they keep the application
        // context rather than whatever context was passed in.
        final Context appContext = context.getApplicationContext();
        CrashConfig config = CrashConfig.getInstance();
        config.appKey = appKey;
        config.channel = channel;
        // A failed package lookup is only logged. versionName and buildId then keep their earlier
        // values, which are empty and 0 on a first init.
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            config.versionName = info.versionName == null ? "" : info.versionName;
            config.buildId = info.versionCode;
        } catch (Exception e) {
            logError("UCrash", "read package info failed", e);
        }
        // The directory is set before the handler is installed, so a crash that happens right
        // after installation already has a place to write.
        config.crashDir = LogFileUtils.getCrashDir(appContext).getPath();

        // The handler in place before init, which may be null, is captured so it still runs after
        // the log is written. Without that call, its behavior would be lost.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                writeCrashLog(appContext, thread, e);
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                LogFileUtils.deleteOldFiles();
                // This runs after deleteOldFiles, so files already removed for age are not
                // uploaded.
                for (File file : LogFileUtils.listAllLogs()) {
                    LogUploader.uploadFile(appContext, uploadUrl, file, true);
                }
                LogUploader.uploadExceptionLogs(appContext, uploadUrl);
            }
        }, "UCrash.Upload").start();
    }

    /**
     * Writes the crash to a "_java.log" file and keeps only its gzipped copy, when the daily
     * generate limit allows.
     */
    private void writeCrashLog(Context context, Thread thread, Throwable e) {
        // When today's limit is used up, no log is written. The method still returns normally, so
        // the previous handler still runs.
        if (!UploadLimiter.canGenerate(context)) {
            logInfo("UCrash", "crash log not generated. limit reached!");
            return;
        }
        long now = System.currentTimeMillis();
        File log = new File(CrashConfig.getInstance().crashDir, LogFileUtils.buildFileName(now, "_java.log"));
        FileOutputStream os = null;
        try {
            // Passing false overwrites any file already at this path instead of appending to it.
            os = new FileOutputStream(log, false);
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            // Locale.US keeps the time format's digits independent of the device locale. The
            // header is followed by a separator and then the full stack trace.
            LogFileUtils.writeString(os, "time: "
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)
                    + "\nthread: " + thread.getName() + "\n");
            LogFileUtils.writeSeparator(os);
            LogFileUtils.writeString(os, trace.toString());
        } catch (Throwable t) {
            // Any failure while writing, even an Error, is logged and ends the method: nothing is
            // compressed, deleted or counted.
            logError("UCrash", "write crash log failed", t);
            return;
        } finally {
            // The finally block closes the stream on both paths, before compressFile reads the
            // file.
            LogFileUtils.closeQuietly(os);
        }
        LogUploader.compressFile(log);
        log.delete();
        recordGenerate(context);
    }

    /**
     * Counts the logs written today under "k_generate", which UploadLimiter.canGenerate reads.
     */
    private void recordGenerate(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences("um_crash_cfg", Context.MODE_PRIVATE);
            String result = sp.getString("k_generate", null);
            // An unset or empty entry starts from an empty JSON object.
            JSONObject obj = TextUtils.isEmpty(result) ? new JSONObject() : new JSONObject(result);
            long now = System.currentTimeMillis();
            // Worked example: a stored entry from another day with cnt 4 becomes cnt 1 with the
            // current ts, while a same-day entry with cnt 4 becomes 5. A missing ts reads as 0.
            int count = UploadLimiter.isSameDay(now, obj.optLong("ts", 0L)) ? obj.optInt("cnt", 0) : 0;
            obj.put("ts", now);
            obj.put("cnt", count + 1);
            // commit writes before returning, unlike apply. This runs inside the crash handler,
            // where the process may not live long enough for a deferred write.
            sp.edit().putString("k_generate", obj.toString()).commit();
        } catch (Exception e) {
            // A stored string that is not valid JSON makes the JSONObject constructor throw. The
            // failure is only logged, and the stored count is left as it was.
            logError("UCrash", "save generate cfg failed", e);
        }
    }

    public void logError(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void logWarn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
