/*
 * Sends crash and custom-exception log files to a server as multipart POST requests, and
 * compresses logs before they are sent. uploadFile gates each send on UploadLimiter.canUpload and,
 * if asked, on network state, then calls doUpload. Only on HTTP 200 does it record the upload with
 * UploadLimiter.recordUpload and delete the file. compressFile appends the footer through
 * LogFileUtils.writeLogEnd and then gzips the log into a sibling .gz file, whose suffix is what
 * the listing and limit checks recognise.
 */
package com.umeng.crash;

import android.content.Context;

import com.umeng.commonsdk.framework.UMFrUtils;
import com.umeng.commonsdk.utils.UMUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

final class LogUploader {

    /**
     * Sends every listed exception log, oldest first, without the network check and so with the
     * longer timeouts. Each file is handled on its own.
     */
    static void uploadExceptionLogs(Context context, String uploadUrl) {
        File[] files = LogFileUtils.listExceptionLogs();
        for (File file : files) {
            uploadFile(context, uploadUrl, file, false);
        }
    }

    /**
     * The limiter is checked before the network and before any I/O. The upload is recorded before
     * the file is deleted, so a sent file is counted even if deletion fails. Exceptions from any
     * step, including doUpload, are caught and logged here, and the file is left in place.
     */
    static void uploadFile(Context context, String uploadUrl, File file, boolean checkNetwork) {
        try {
            // 是否符合上传规则
            if (!UploadLimiter.canUpload(context, file)) {
                UCrash.getInstance().logInfo("UCrash.Upload", "not send. limit skipped!");
                return;
            }

            if (checkNetwork && !UMFrUtils.isOnline(context)) {
                UCrash.getInstance().logInfo("UCrash.Upload", "not send. no network!");
                return;
            }

            UCrash.getInstance().logDebug("UCrash.Upload", "send file: " + file.getName());
            if (doUpload(uploadUrl, file, checkNetwork)) {
                UploadLimiter.recordUpload(context, file);
                file.delete();
            }
        } catch (Throwable e) {
            UCrash.getInstance().logError("UCrash.Upload", "upload failed", e);
        }
    }

    /**
     * 上传文件
     *
     * @param request 地址
     * @param logFile 文件
     * @return 是否上传成功
     */
    private static boolean doUpload(String request, File logFile, boolean checkNetwork) throws Exception {
        long tsp = System.currentTimeMillis();
        UCrash.getInstance().logInfo("UCrash.Upload", "upload to " + request +
                "\n" + logFile.getName() + ", file size: " + logFile.length());
        // Files outside 256 to 819200 bytes are deleted without being sent and reported as a
        // failure, so uploadFile neither records nor counts them.
        if (logFile.length() < 256L) {
            // 如果文件大小 < 256B, 删除
            UCrash.getInstance().logWarn("UCrash.Upload", "file length < 256B, ignored");
            logFile.delete();
            return false;
        }

        if (logFile.length() > 819200L) {
            // 如果文件大小 > 800K, 删除
            UCrash.getInstance().logWarn("UCrash.Upload", "file length > 800K, ignored");
            logFile.delete();
            return false;
        }

        String BOUNDARY = "----WebKitFormBoundaryP0Rfzlf32iRoMhmb";
        String appKey = CrashConfig.getInstance().appKey;
        int connectionTimeout = 0;
        int readTimeout = 0;
        URL httpUrl = new URL(request);
        int respCode = 0;
        HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
        try {
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // With the network check requested, short timeouts of 1 s to connect and 3 s to read
            // are used; otherwise 10 s and 30 s.
            if (checkNetwork) {
                connectionTimeout = 1000;
                readTimeout = 3000;
            } else {
                connectionTimeout = 10000;
                readTimeout = 30000;
            }
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("ak", appKey);
            conn.setRequestProperty("ts", String.valueOf(tsp));
            // The sign header is an MD5 of the app key, a fixed string and the same timestamp sent
            // in ts, so the three headers must share one tsp value.
            conn.setRequestProperty("sign", UMUtils.MD5(appKey + "YOUR_SIGN_SALT" + String.valueOf(tsp)));
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            DataOutputStream dos = null;
            FileInputStream in = null;
            try {
                dos = new DataOutputStream(conn.getOutputStream());

                // The body is one form part named file: the boundary line, a Content-Disposition
                // line with the file name, a blank line, the raw file bytes, CRLF, and the closing
                // boundary ending in two dashes.
                StringBuilder sb = new StringBuilder();
                sb.append("--");
                sb.append(BOUNDARY);
                sb.append("\r\n");
                dos.writeBytes(sb.toString());
                sb.delete(0, sb.length());
                sb.append("Content-Disposition: form-data; name=\"file\";filename=\""
                        + logFile.getName() + "\"\r\n");
                sb.append("\r\n");
                dos.writeBytes(sb.toString());
                // 输出文件内容
                in = new FileInputStream(logFile);
                int bytes = 0;
                byte[] bufferOut = new byte[8192];
                while ((bytes = in.read(bufferOut)) > 0) {
                    dos.write(bufferOut, 0, bytes);
                }

                dos.writeBytes("\r\n");
                sb.delete(0, sb.length());
                sb.append("--");
                sb.append(BOUNDARY);
                sb.append("--");
                sb.append("\r\n");
                dos.writeBytes(sb.toString());

                dos.flush();
            } finally {
                LogFileUtils.closeQuietly(dos);
                LogFileUtils.closeQuietly(in);
            }
            // The response code is read only after the output stream has been closed, which
            // completes the request body.
            respCode = conn.getResponseCode();
            UCrash.getInstance().logInfo("UCrash.Upload", "resp code: " + respCode);
        } finally {
            // Disconnect errors are only logged, so they do not replace the response code or an
            // earlier exception.
            try {
                conn.disconnect();
            } catch (Throwable e) {
                UCrash.getInstance().logError("UCrash.Upload", "disconnect failed", e);
            }
            UCrash.getInstance().logDebug("UCrash.Upload",
                    "upload cost: " + (System.currentTimeMillis() - tsp) + " ms");
        }

        // Only 200 counts as success. Any other status, including other 2xx codes, leaves the file
        // for a later attempt.
        if (respCode == HttpURLConnection.HTTP_OK) {
            return true;
        }

        return false;
    }

    /**
     * The footer is written into the plain file first, so the .gz copy contains it. The plain file
     * itself is not deleted here.
     */
    public static File compressFile(File file) {

        // 添加结束标记
        LogFileUtils.writeLogEnd(file.getPath());

        File out = new File(file.getParent(), file.getName() + ".gz");
        // 压缩
        GZIPOutputStream gos = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            gos = new GZIPOutputStream(new FileOutputStream(out, false));
            byte[] buff = new byte[8192];
            int len;
            while ((len = fis.read(buff)) > 0) {
                gos.write(buff, 0, len);
            }
            // finish writes the gzip trailer before the streams are closed in the finally block.
            gos.finish();
            UCrash.getInstance().logInfo("UCrash.Upload", "zip success, file: " + out.getName());
        } catch (Throwable e) {
            UCrash.getInstance().logError("UCrash.Upload", "zip failed, file: " + out.getName(), e);
        } finally {
            LogFileUtils.closeQuietly(gos);
            LogFileUtils.closeQuietly(fis);
        }
        // The .gz File is returned even when compression failed, so it may be missing or
        // incomplete.
        return out;
    }

}
