/*
 * Follows a crash log through its life. UCrash.init installs an uncaught-exception handler that
 * writes a gzipped log and still calls the handler it replaced, and the next init uploads pending
 * logs to the stub server, deletes them and records the upload. The second test calls
 * LogUploader.uploadFile directly: files outside its size bounds are deleted without an upload,
 * and a refused upload keeps its file.
 */
package com.umeng.crash

import android.content.Context
import com.hbht.music.haiqu.R
import com.hbht.music.haiqu.StubServer
import com.hbht.music.haiqu.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This preferences file holds the JSON counters k_generate and k_upload, which the crash code
     * reads and writes.
     */
    private val prefs = app.getSharedPreferences("um_crash_cfg", Context.MODE_PRIVATE)

    private fun start() = UCrash.getInstance().init(app, app.getString(R.string.crash_app_key),
        app.getString(R.string.crash_channel), app.getString(R.string.crash_upload_url))

    @Test
    fun crashIsLoggedThenUploadedAtNextStart() {
        StubServer.start()
        var previousRan = false
        // Installed before init so the test can see that the crash handler passes the crash on to
        // the handler it found.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> previousRan = true }
        start()
        // This start's upload pass finds no log yet; it ends before the crash.
        Thread.getAllStackTraces().keys.filter { it.name == "UCrash.Upload" }.forEach { it.join() }
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(previousRan)

        val log = LogFileUtils.listAllLogs().single()
        assertTrue(log.name.startsWith("haiqu_1.0_official_") && log.name.endsWith("_java.log.gz"))
        val text = GZIPInputStream(log.inputStream()).reader().readText()
        assertTrue(text.contains("IllegalStateException: boom") && text.contains("log end: "))
        assertTrue(prefs.getString("k_generate", "")!!.contains("\"cnt\":1"))

        val old = File(log.parentFile, "haiqu_old_java.log.gz").apply { writeText("old") }
        // Dated eight days back, so the second start deletes it as expired and does not upload it.
        old.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L)
        start()
        waitUntil { !log.exists() }
        assertFalse(old.exists())
        // Only the real crash log was uploaded, so the crash time list holds one entry.
        assertEquals(1, org.json.JSONObject(prefs.getString("k_upload", null)!!).getJSONObject("crash").getJSONArray("time").length())
    }

    @Test
    fun filesOutsideTheSizeBoundsAreDroppedAndRefusedUploadIsKept() {
        val dir = File(CrashConfig.getInstance().crashDir)
        val small = File(dir, "haiqu_small_java.log.gz").apply { writeBytes(ByteArray(255)) }
        val large = File(dir, "haiqu_large_java.log.gz").apply { writeBytes(ByteArray(819201)) }
        // Nothing answers on port 1, so no upload can succeed here; both files are removed by the
        // size check alone.
        LogUploader.uploadFile(app, "http://127.0.0.1:1/", small, false)
        LogUploader.uploadFile(app, "http://127.0.0.1:1/", large, false)
        assertFalse(small.exists() || large.exists())
        assertEquals(null, prefs.getString("k_upload", null))

        StubServer.start()
        val refused = File(dir, "haiqu_refused_java.log.gz").apply { writeBytes(ByteArray(1000)) }
        // The stub does not accept this path, so the file stays for a later pass and no upload is
        // counted.
        LogUploader.uploadFile(app, "${StubServer.BASE}/crash/nowhere", refused, false)
        assertTrue(refused.exists())
        assertEquals(null, prefs.getString("k_upload", null))
    }
}
