/*
 * Checks the crash code's bookkeeping directly, using JSON records written into um_crash_cfg by
 * hand: UploadLimiter's per-kind upload quotas, its daily generate limit, the 4 MiB cut and
 * trailer in LogFileUtils, and which files in the crash folder count as the app's logs. The
 * constructor waits for the start's upload pass to end, so that pass cannot delete files or
 * overwrite records mid-test.
 */
package com.umeng.crash

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CrashRulesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("um_crash_cfg", Context.MODE_PRIVATE)
    /**
     * now is fixed once per test instance, so every stored timestamp and every check is measured
     * from the same instant.
     */
    private val now = System.currentTimeMillis()
    private val day = 24 * 3600 * 1000L
    private val dir = File(CrashConfig.getInstance().crashDir)
    private val javaLog = File(dir, "haiqu_a_java.log.gz")
    private val customLog = File(dir, "haiqu_a_exception.log.gz")

    init {
        // The start's upload pass lists and deletes the crash folder's logs and writes k_upload: let it end first.
        Thread.getAllStackTraces().keys.filter { it.name == "UCrash.Upload" }.forEach { it.join() }
    }

    /**
     * commit writes synchronously, so UploadLimiter sees the record on its next read.
     */
    private fun store(key: String, value: JSONObject) = prefs.edit().putString(key, value.toString()).commit()

    private fun times(count: Int, at: Long) = JSONArray().apply { repeat(count) { put(at) } }

    @Test
    fun canUploadKeepsTheCustomQuotaAndTheCrashWindow() {
        assertTrue(UploadLimiter.canUpload(app, customLog))
        val max = CrashConfig.getInstance().maxUploadCount
        // Custom logs share one counter with a start timestamp: a count at the maximum on the same
        // day refuses the upload, while the same count two days old allows it again.
        store("k_upload", JSONObject().put("custom", JSONObject().put("ts", now).put("cnt", max)))
        assertFalse(UploadLimiter.canUpload(app, customLog))
        // An anr log is refused under the same full custom counter.
        assertFalse(UploadLimiter.canUpload(app, File(dir, "haiqu_a_anr.log")))
        store("k_upload", JSONObject().put("custom", JSONObject().put("ts", now - 2 * day).put("cnt", max)))
        assertTrue(UploadLimiter.canUpload(app, customLog))

        // Crash logs keep a list of upload times: 25 uploads a second ago refuse a java log.
        store("k_upload", JSONObject().put("crash", JSONObject().put("time", times(25, now - 1000))))
        assertFalse(UploadLimiter.canUpload(app, javaLog))
        val mixed = times(20, now - 2 * day).apply { repeat(10) { put(now - 1000) } }
        store("k_upload", JSONObject().put("crash", JSONObject().put("time", mixed)))
        assertTrue(UploadLimiter.canUpload(app, javaLog))
        // canUpload also prunes the list: of 20 times two days old and 10 recent ones, only the 10
        // recent remain, which is under the limit.
        assertEquals(10, JSONObject(prefs.getString("k_upload", null)!!).getJSONObject("crash").getJSONArray("time").length())

        // A record that is not JSON does not block uploads.
        prefs.edit().putString("k_upload", "not json").commit()
        assertTrue(UploadLimiter.canUpload(app, javaLog))
    }

    @Test
    fun recordUploadCountsAndCanGenerateKeepsTheDailyLimit() {
        store("k_upload", JSONObject().put("custom", JSONObject().put("ts", now - 2 * day).put("cnt", 7)))
        // The stored counter is two days old, so the first record restarts it at 1 and the second
        // makes it 2; the stored 7 is dropped.
        UploadLimiter.recordUpload(app, customLog)
        UploadLimiter.recordUpload(app, customLog)
        UploadLimiter.recordUpload(app, javaLog)
        val record = JSONObject(prefs.getString("k_upload", null)!!)
        assertEquals(2, record.getJSONObject("custom").getInt("cnt"))
        assertEquals(1, record.getJSONObject("crash").getJSONArray("time").length())

        val max = CrashConfig.getInstance().maxGenerateCount
        store("k_generate", JSONObject().put("ts", now).put("cnt", max))
        assertFalse(UploadLimiter.canGenerate(app))
        store("k_generate", JSONObject().put("ts", now - 2 * day).put("cnt", max))
        assertTrue(UploadLimiter.canGenerate(app))
    }

    @Test
    fun writeLogEndCutsAtFourMebibytesAndAppendsTheTrailer() {
        // 50,000 lines of 100 bytes make 5,000,000 bytes. The cut keeps 4,194,300 bytes, which is
        // 41,943 whole lines under the 4,194,304 limit, and reports the 805,700 bytes rejected.
        val big = File(dir, "big.log").apply { writeText(("x".repeat(99) + "\n").repeat(50_000)) }
        LogFileUtils.writeLogEnd(big.path)
        val text = big.readText()
        val body = text.substringBefore("\n--- ")
        assertEquals(4194300, body.length)
        assertTrue(text.contains("Full: 5000000 bytes, write: 4194300 bytes, limit: 4194304 bytes, reject: 805700 bytes.\nlog end: "))

        val small = File(dir, "small.log").apply { writeText("line\n") }
        LogFileUtils.writeLogEnd(small.path)
        // A file under the limit is kept whole and reports zero bytes rejected.
        assertTrue(small.readText().startsWith("line\n\n--- ") && small.readText().contains("reject: 0 bytes."))
    }

    @Test
    fun listAllLogsKeepsTheAppsLogsOldestFirst() {
        // listAllLogs keeps haiqu_ java and jni logs ending in .log.gz, and anr logs with or
        // without .gz. It leaves out the plain java .log, the other_ prefix and the exception log;
        // the exception log is listed by listExceptionLogs instead.
        val names = listOf("haiqu_3_jni.log.gz", "haiqu_1_anr.log", "haiqu_2_java.log.gz", "haiqu_4_anr.log.gz",
            "other_5_java.log.gz", "haiqu_6_exception.log.gz", "haiqu_7_java.log")
        names.forEachIndexed { i, name -> File(dir, name).apply { writeText("x"); setLastModified(now - (10 - i) * 1000L) } }
        // Modification times, not names, set the order: moving this anr log back a minute puts it
        // first, and 3_jni comes before 2_java because it was written two seconds earlier.
        File(dir, "haiqu_1_anr.log").setLastModified(now - 60_000)
        assertEquals(listOf("haiqu_1_anr.log", "haiqu_3_jni.log.gz", "haiqu_2_java.log.gz", "haiqu_4_anr.log.gz"),
            LogFileUtils.listAllLogs().map { it.name })
        assertEquals(listOf("haiqu_6_exception.log.gz"), LogFileUtils.listExceptionLogs().map { it.name })
    }
}
