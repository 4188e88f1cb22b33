/*
 * Sends DriveReaderProtocol's calls to the Google Drive API at https://www.googleapis.com and
 * nowhere else, with the access token as a Bearer header. Only GET, POST (the one method with a
 * body) and DELETE are sent, without redirects, caches or cookies, and each call is force-closed
 * after DriveReaderProtocol.REQUEST_MS. The reply keeps the status, the Content-Type and the body,
 * read from the error stream for statuses of 400 and above; a missing body is an empty array, and
 * reading stops one byte past call.maxBytes, so the protocol sees an over-long reply as too large.
 */
package com.altavan.ai;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

final class DriveReaderTransport implements DriveReaderProtocol.Transport {
    private static final ScheduledExecutorService DEADLINES = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "altavan-drive-reader-timeouts");
        thread.setDaemon(true);
        return thread;
    });

    @Override public DriveReaderProtocol.Reply send(DriveReaderProtocol.Call call, String token) throws Exception {
        URL url = new URL(call.url);
        if (!"https".equals(url.getProtocol()) || !"www.googleapis.com".equals(url.getHost()) || url.getPort() != -1
                || url.getUserInfo() != null || url.getRef() != null
                || !Arrays.asList("GET", "POST", "DELETE").contains(call.method)
                || (call.body != null) != call.method.equals("POST"))
            throw new IOException("Unsupported Google Drive request.");
        // A process-wide cookie handler would be consulted by the connection, so the call is
        // refused rather than sent with cookies.
        if (CookieHandler.getDefault() != null) throw new IOException("The Google Drive request could not be isolated.");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
        ScheduledFuture<?> deadline = DEADLINES.schedule(connection::disconnect,
                DriveReaderProtocol.REQUEST_MS, TimeUnit.MILLISECONDS);
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout((int) DriveReaderProtocol.REQUEST_MS);
            connection.setRequestMethod(call.method);
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (call.body != null) {
                connection.setRequestProperty("Content-Type", call.contentType);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(call.body.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(call.body); }
            }
            int status = connection.getResponseCode();
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (input != null) {
                try (InputStream stream = input) {
                    byte[] buffer = new byte[8192];
                    for (int count; bytes.size() <= call.maxBytes && (count = stream.read(buffer)) != -1; )
                        bytes.write(buffer, 0, count);
                }
            }
            return new DriveReaderProtocol.Reply(status, connection.getContentType(), bytes.toByteArray());
        } finally {
            deadline.cancel(false);
            connection.disconnect();
        }
    }
}
