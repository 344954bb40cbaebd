/*
 * Applies daily and rolling limits on creating and uploading crash logs, keeping all counters as
 * JSON strings in the um_crash_cfg shared preferences. Custom exception logs use a
 * per-calendar-day count under the custom key. Java, JNI and ANR crash logs share a list of upload
 * timestamps under the crash key, capped at 25 within the last 24 hours. canUpload is checked
 * before a send and recordUpload runs after a successful one, so stored state changes on success,
 * apart from canUpload rewriting a pruned timestamp list.
 */
package com.umeng.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 上传限制
 */
final class UploadLimiter {

    /**
     * 文件生成限制
     */
    public static boolean canGenerate(Context context) {
        // State is stored as ts and cnt. A missing value or any parse error allows generation, and
        // a count from an earlier day counts as zero. For example, cnt 3 from yesterday with
        // maxGenerateCount 3 gives 0 < 3, so it returns true.
        try {
            SharedPreferences sp = context.getSharedPreferences("um_crash_cfg", Context.MODE_PRIVATE);
            String result = sp.getString("k_generate", null);
            if (TextUtils.isEmpty(result)) {
                return true;
            } else {
                JSONObject obj = new JSONObject(result);
                long lastUploadTime = obj.optLong("ts", 0L);
                int lastCount = obj.optInt("cnt", 0);
                if (!isSameDay(System.currentTimeMillis(), lastUploadTime)) {
                    lastCount = 0;
                }
                int maxCount = CrashConfig.getInstance().maxGenerateCount;
                return lastCount < maxCount;
            }
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * 文件上传限制
     */
    public static boolean canUpload(Context context, File file) {
        SharedPreferences sp = null;
        String result = null;
        try {
            sp = context.getSharedPreferences("um_crash_cfg", Context.MODE_PRIVATE);
            result = sp.getString("k_upload", null);
            UCrash.getInstance().logDebug("UCrash.Upload", "get upload cfg: " + result);
            // No stored state means nothing has been uploaded yet, so every log type is allowed.
            if (TextUtils.isEmpty(result)) {
                return true;
            }
            String key = null;
            if (LogFileUtils.isAnrLog(file.getPath())) {
                key = "crash";
            } else if (LogFileUtils.isJniLog(file.getPath())) {
                key = "crash";
            } else if (LogFileUtils.isJavaLog(file.getPath())) {
                key = "crash";
            } else if (LogFileUtils.isExceptionLog(file.getPath())) {
                key = "custom";
            } else {
                // A path with none of the four suffixes is refused.
                return false;
            }
            JSONObject obj = null;
            try {
                obj = new JSONObject(result);
            } catch (Exception e) {
                // Stored JSON that cannot be parsed does not block uploads, whereas the outer
                // catch refuses them.
                return true;
            }
            JSONObject keyObj = obj.optJSONObject(key);
            if (keyObj == null) {
                return true;
            }
            if ("custom".equals(key)) {
                // Same per-day rule as canGenerate, but checked against maxUploadCount.
                long lastUploadTime = keyObj.optLong("ts", 0L);
                int lastCount = keyObj.optInt("cnt", 0);
                if (!isSameDay(System.currentTimeMillis(), lastUploadTime)) {
                    lastCount = 0;
                }
                int maxCount = CrashConfig.getInstance().maxUploadCount;
                return lastCount < maxCount;
            } else {
                JSONArray timeArray = keyObj.optJSONArray("time");
                // Pruning starts only once at least 25 timestamps are stored. Below that, the
                // upload is allowed without checking their ages.
                if (timeArray != null && timeArray.length() >= 25) {
                    JSONArray newArray = new JSONArray();
                    // Keeps only entries from the last 24 hours. Walking backwards stores the kept
                    // timestamps in reverse order, which the count check does not depend on.
                    for (int i = timeArray.length() - 1; i >= 0; i--) {
                        long ts = timeArray.optLong(i, 0L);
                        if (ts >= System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1L)) {
                            newArray.put(ts);
                        }
                    }

                    keyObj.put("time", newArray);
                    // 覆盖数据
                    SharedPreferences.Editor editor = sp.edit();
                    // The pruned list is saved with apply, so the list does not grow without
                    // bound. For example, 30 stored times of which 24 fall within a day are cut to
                    // 24 and the upload is allowed; with 25 recent ones it is refused.
                    editor.putString("k_upload", obj.toString()).apply();
                    return !(newArray.length() >= 25);
                } else {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 文件上传成功后，记录上传时间
     */
    public static void recordUpload(Context context, File file) {
        try {

            // The suffix-to-key mapping must match canUpload's, so that each upload is counted in
            // the bucket that limits it. Unknown suffixes record nothing.
            String key = null;
            if (LogFileUtils.isAnrLog(file.getPath())) {
                key = "crash";
            } else if (LogFileUtils.isJniLog(file.getPath())) {
                key = "crash";
            } else if (LogFileUtils.isJavaLog(file.getPath())) {
                key = "crash";
            } else if (LogFileUtils.isExceptionLog(file.getPath())) {
                key = "custom";
            } else {
                return;
            }


            SharedPreferences sp = context.getSharedPreferences("um_crash_cfg", Context.MODE_PRIVATE);
            String result = sp.getString("k_upload", null);
            JSONObject obj = null;
            if (TextUtils.isEmpty(result)) {
                obj = new JSONObject();
            } else {
                try {
                    obj = new JSONObject(result);
                } catch (Exception e) {
                    // Corrupt stored JSON is replaced by a fresh object, which drops the other
                    // bucket's data when the config is saved.
                    obj = new JSONObject();
                }
            }
            JSONObject keyObj = obj.optJSONObject(key);
            if (keyObj == null) {
                keyObj = new JSONObject();
            }
            if ("custom".equals(key)) {
                long lastUploadTime = keyObj.optLong("ts", 0L);
                int lastCount = keyObj.optInt("cnt", 0);
                long currentTime = System.currentTimeMillis();
                // A new day restarts the count at 1; otherwise it is incremented, so cnt 2 today
                // becomes 3.
                if (!isSameDay(currentTime, lastUploadTime)) {
                    lastCount = 0;
                }
                // 覆盖日期、累加次数
                keyObj.put("ts", currentTime);
                keyObj.put("cnt", lastCount + 1);
            } else {
                JSONArray timeArray = keyObj.optJSONArray("time");
                if (timeArray == null) {
                    timeArray = new JSONArray();
                }
                // Timestamps are appended without pruning; trimming happens only in canUpload.
                timeArray.put(System.currentTimeMillis());
                keyObj.put("time", timeArray);
            }
            obj.put(key, keyObj);
            SharedPreferences.Editor editor = sp.edit();
            String cfg = obj.toString();
            // commit writes synchronously, so the record is stored before uploadFile deletes the
            // file.
            editor.putString("k_upload", cfg).commit();
            UCrash.getInstance().logDebug("UCrash.Upload", "save cfg: " + cfg);

        } catch (Exception e) {
            UCrash.getInstance().logError("UCrash.Upload", "save cfg failed", e);
        }
    }

    /**
     * Compares year and day of year in the default time zone, so two instants match when they fall
     * on the same local calendar day.
     */
    static boolean isSameDay(long timeA, long timeB) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTimeInMillis(timeA);
        calendar2.setTimeInMillis(timeB);
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    public static String getVersion(Context context, String key) {
        try {
            SharedPreferences sp = context.getSharedPreferences("um_crash_cfg", Context.MODE_PRIVATE);
            String resultKey = "k_ver";
            // Reads k_ver, or k_ver_ plus the text after the first colon when the key contains
            // one. For example, "a:b" and "a:b:c" both read k_ver_b. Returns an empty string when
            // nothing is stored or reading fails.
            if (!TextUtils.isEmpty(key)) {
                String[] keys = key.split(":");
                if (keys.length > 1) {
                    resultKey = resultKey + "_" + keys[1];
                }
            }
            return sp.getString(resultKey, "");
        } catch (Exception e) {
            return "";
        }

    }

}
