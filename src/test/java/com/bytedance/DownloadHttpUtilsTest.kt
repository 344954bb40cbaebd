/*
 * Exercises DownloadHttpUtils.requestResponse against an in-process HttpServer bound to a free
 * port on 127.0.0.1. The request must follow two 302 hops, send its headers, unzip a gzip body and
 * copy the response headers, and a 404 must give null. It also checks that createTypeBundle stores
 * its argument under "type".
 */
package com.bytedance

import com.bytedance.sdk.openadsdk.downloadnew.DownloadBundleHelper
import com.bytedance.sdk.openadsdk.downloadnew.DownloadHttpUtils
import com.ss.android.socialbase.downloader.model.HttpHeader
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class DownloadHttpUtilsTest {

    /** A local server: /hop redirects twice to /file, which answers gzipped, echoes X-Token and sends X-Dup twice. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            when {
                path.startsWith("/hop") -> {
                    // The Location is built from the request's Host header, so it points back at
                    // this server whatever port it was given.
                    val host = "http://" + ex.requestHeaders.getFirst("Host")
                    ex.responseHeaders.set("Location", host + if (path == "/hop1") "/hop2" else "/file")
                    // A length of -1 tells HttpServer there is no body; 0 would mean a chunked
                    // body of unknown size.
                    ex.sendResponseHeaders(302, -1)
                }
                path == "/file" -> {
                    val zipped = ByteArrayOutputStream().also { GZIPOutputStream(it).use { gz -> gz.write("hello".toByteArray()) } }
                    ex.responseHeaders.set("Content-Encoding", "gzip")
                    ex.responseHeaders.set("X-Echo", ex.requestHeaders.getFirst("X-Token"))
                    ex.responseHeaders.add("X-Dup", "1")
                    ex.responseHeaders.add("X-Dup", "2")
                    // The declared length is that of the compressed bytes, so the client has to
                    // undo the gzip encoding to read "hello".
                    ex.sendResponseHeaders(200, zipped.size().toLong())
                    ex.responseBody.write(zipped.toByteArray())
                }
                else -> ex.sendResponseHeaders(404, -1)
            }
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    @Test
    fun requestFollowsRedirectsSendsHeadersAndUnzips() {
        // The echo of "b" rather than "a" shows that, of two request headers with one name, the
        // later is the one the server reads first.
        val response = DownloadHttpUtils.requestResponse("$base/hop1", listOf(HttpHeader("X-Token", "a"), HttpHeader("X-Token", "b")))!!
        assertEquals(200, response.responseCode)
        assertEquals("hello", response.inputStream.reader().readText())
        assertEquals("b", response.headers.entries.single { "X-Echo".equals(it.key, true) }.value)
        // Every header line is copied, the later of two with one name winning.
        assertEquals(response.connection.headerFields.keys, response.headers.keys)
        assertEquals("2", response.headers.entries.single { "X-Dup".equals(it.key, true) }.value)
        // A 404 answer yields null instead of a response.
        assertNull(DownloadHttpUtils.requestResponse("$base/missing", null))
        assertEquals(3, DownloadBundleHelper.createTypeBundle(3).getInt("type"))
    }
}
