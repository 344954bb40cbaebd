/*
 * Opens an HTTP connection with caller-supplied headers and follows 3xx responses itself. It hands
 * back a successful response's headers, body stream and still-open connection. requestResponse
 * turns a list of header objects into a map and calls openConnection2. It then checks the status
 * again: on 2xx it wraps the body in a gzip decoder when the server says so; otherwise it
 * disconnects and returns null.
 */
package com.bytedance.sdk.openadsdk.downloadnew;

import android.text.TextUtils;

import com.ss.android.socialbase.downloader.model.HttpHeader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class DownloadHttpUtils {


  /**
   * Returns null for an empty URL; otherwise it returns the connection whatever its final status,
   * because any exception is caught and falls through to the last return. A 3xx disconnects and
   * recurses on the Location header, so a redirect without that header ends in the empty-URL null.
   */
  public static HttpURLConnection openConnection2(String httpUrl, Map<String, String> headersMap) {
    if (TextUtils.isEmpty(httpUrl)) {
      return null;
    }
    URL url = null;
    HttpURLConnection conn = null;
    try {
      url = new URL(httpUrl);
      conn = (HttpURLConnection) url.openConnection();
      // Automatic redirects are off so the 3xx branch below sees them and sends the caller's
      // headers again to the new location.
      conn.setInstanceFollowRedirects(false);
      conn.setRequestProperty("accept", "*/*");
      conn.setRequestProperty("connection", "Keep-Alive");
      if(headersMap!=null&&!headersMap.isEmpty()){
        for(Map.Entry<String,String> entry:headersMap.entrySet()){
          // Runs after the defaults, so a caller entry named accept or connection replaces them.
          conn.setRequestProperty(entry.getKey(),entry.getValue());
        }
      }
      conn.connect();
      int responseCode = conn.getResponseCode();
      if (responseCode >= 200 && responseCode < 300) {
        return conn;
      } else if (responseCode >= 300 && responseCode < 400) {
        //重定向
        String redirectUrl = conn.getHeaderField("Location");
        conn.disconnect();
        return openConnection2(redirectUrl, headersMap);
      }
    } catch (Exception e) {
    }
    return conn;
  }

  public static Map<String, String> getHeaderMap(HttpURLConnection conn) {
    Map<String, String> headerMap = new HashMap<>();
    // The status line usually sits at index 0 with a null key, which HashMap accepts. Each header
    // line has its own index, so the loop runs until the lines end.
    for (int i = 0; conn.getHeaderField(i) != null; i++) {
      headerMap.put(conn.getHeaderFieldKey(i), conn.getHeaderField(i));
    }
    return headerMap;
  }



  public static DownloadResponse requestResponse(String httpUrl,
      List<HttpHeader> headersList)
      throws IOException {
    Map<String, String> headersMap = new HashMap<>();
    if (headersList != null && !headersList.isEmpty()) {
      for (HttpHeader headerItem : headersList) {
        headersMap.put(headerItem.getName(), headerItem.getValue());
      }
    }
    HttpURLConnection conn = openConnection2(httpUrl, headersMap);
    if(conn==null){
      return null;
    }
    // openConnection2 can return a connection whose status is not 2xx, so the status is checked
    // again here.
    int responseCode = conn.getResponseCode();
    if (responseCode >= 200 && responseCode < 300) {
      Map<String, String> fetchedHeaders = getHeaderMap(conn);
      InputStream inputStream = conn.getInputStream();
      String contentEncoding = conn.getContentEncoding();
      // contains rather than equals, so a value such as "x-gzip" also gets decoded.
      if (!TextUtils.isEmpty(contentEncoding) && contentEncoding.contains("gzip")) {
        inputStream = new GZIPInputStream(inputStream);
      }
      // The connection is left open here; the holder of the response reads the stream and is left
      // to disconnect it.
      return new DownloadResponse(
          inputStream,
          fetchedHeaders,
          responseCode,
          conn
      );
    }
    conn.disconnect();
    return null;
  }


  public static class DownloadResponse {

    public InputStream inputStream;
    public Map<String, String> headers;
    public int responseCode;
    public HttpURLConnection connection;


    public DownloadResponse(InputStream inputStream, Map<String, String> headers, int responseCode,
        HttpURLConnection connection) {
      this.inputStream = inputStream;
      this.headers = headers;
      this.responseCode = responseCode;
      this.connection = connection;
    }
  }

}
