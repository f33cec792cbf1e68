/*
 * Downloads a file from a URL to a local path on a background thread, resuming from the bytes
 * already on disk when the server allows it. doInBackground first calls fetchContentLength, which
 * sends HEAD requests through openConnection and follows 301/302 replies itself. That call leaves
 * the final URL in downloadUrl and the size in contentLength, and the GET then reuses both fields.
 * Progress goes through publishProgress to onProgressUpdate, and the finished Result reaches the
 * listener in onPostExecute on the UI thread.
 */
package cn.m4399.operate;

import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.RequestHeaders;

public class DownloadTask extends AsyncTask<String, Long, Result<Void>> {
    public static final int CODE_ALREADY_DONE = -1;
    public static final int CODE_ERROR = 0;
    public static final int CODE_IO_ERROR = 3;

    private static final int BUFFER_SIZE = 16 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 30 * 1000;
    private static final int READ_TIMEOUT_MS = 30 * 1000;
    private static final int START_OFFSET = 0;
    private final ResultCallback5<Void> listener;
    private final Map<String, String> headers;
    private String downloadUrl;
    /**
     * Set only by a successful HEAD request; it stays 0 when the length is unknown, which
     * doInBackground treats as an error.
     */
    private long contentLength = 0;

    public DownloadTask(@Nullable ResultCallback5<Void> listener) {
        this(listener, null);
    }

    public DownloadTask(@Nullable ResultCallback5<Void> listener,
            @Nullable Map<String, String> headers) {
        this.listener = listener;
        this.headers = headers;
    }

    /**
     * Builds a connection but does not connect, so callers can still set the method and extra
     * properties before reading the response. The empty Accept-Encoding keeps the body unencoded,
     * so the bytes read can be matched against Content-Length.
     */
    private HttpURLConnection openConnection(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn;
        if (url.getProtocol().equalsIgnoreCase("HTTPS")) {
            HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
            conn = https;
            https.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }

        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("Accept-Encoding", "");
        conn.setRequestProperty("User-Agent", RequestHeaders.getUserAgent());

        // Redirects are handled by hand so that fetchContentLength sees the 301/302 and records
        // the Location as the URL the GET will use.
        conn.setInstanceFollowRedirects(false);

        return conn;
    }

    /**
     * Returns true only when a HEAD request ends in 200 with a parseable Content-Length, either
     * directly or after following redirects recursively. A missing header makes parseLong throw,
     * and the exception is logged and turned into false. A redirect with an empty Location returns
     * false but still overwrites downloadUrl.
     */
    private boolean fetchContentLength(String downloadUrl) {
        boolean success = false;
        try {
            HttpURLConnection conn = openConnection(downloadUrl);
            conn.setRequestMethod("HEAD");

            int respCode = conn.getResponseCode();
            if (respCode == HttpURLConnection.HTTP_OK) {
                this.downloadUrl = downloadUrl;
                contentLength = Long.parseLong(conn.getHeaderField("Content-Length"));
                success = true;
            } else if (respCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                    respCode == HttpURLConnection.HTTP_MOVED_PERM) {
                String location = conn.getHeaderField("Location");
                this.downloadUrl = location;

                if (!TextUtils.isEmpty(location)) {
                    success = fetchContentLength(location);
                }
            } else {
                success = false;
            }

            conn.disconnect();
        } catch (Exception e) {
            Logger.error("Get file content length failed: %s, %s", downloadUrl, e.getMessage());
        }

        return success;
    }

    // String[] urls = { "downloadUrl", "filePath", "md5 of file", }
    @Override protected Result<Void> doInBackground(String... urls) {
        File saveFile = new File(urls[1]); // Specify the file, caller must assure the urls
        // The bytes already on disk decide whether to resume: with 4000 of 10000 bytes present,
        // the GET asks for a range starting at byte 4000.
        long curSize = saveFile.exists() ? saveFile.length() : 0;

        Result<Void> result = null;

        boolean fetched = fetchContentLength(urls[0]);
        Logger.verbose("+++++++++: %s, %s, %s, %s",saveFile, curSize, downloadUrl, contentLength);

        // Errors occurred, get length failed or length is 0.
        if (!fetched || 0 == contentLength) {
            return new Result<>(CODE_IO_ERROR, false,
                    ResourceIds.getString("m4399_download_error_head"));
        }

        // Already downloaded
        if (contentLength == curSize) {
            // A file of matching size counts as a success without any download or md5 check.
            return new Result<>(CODE_ALREADY_DONE, true,
                    ResourceIds.getString("m4399_download_success_already"));
        }

        InputStream in = null;
        FileOutputStream out = null;
        try {
            HttpURLConnection conn = openConnection(downloadUrl);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("GET");
            // Caller headers are applied after openConnection's defaults, so they replace any
            // property with the same name, such as User-Agent.
            if (null != headers) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            long partial = curSize - START_OFFSET;
            conn.setRequestProperty("Range", "bytes=" + partial + "-" + contentLength);

            in = conn.getInputStream();
            // A 206 reply means the server honoured the Range, so the new bytes are appended. Any
            // other reply carries the whole file, so the count restarts at 0, and a stream opened
            // without append truncates the old content.
            boolean resumed = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (!resumed) {
                curSize = 0;
            }
            out = new FileOutputStream(saveFile, resumed);

            byte[] buf = new byte[BUFFER_SIZE];
            int len = 0;
            // For the first time or continue downloading
            publishProgress((long) START_OFFSET, contentLength);
            // Each chunk adds to curSize: resuming at 4000 of 100000 and reading 16384 bytes
            // reports 20384.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                curSize += len;
                publishProgress(curSize, contentLength);
            }

            if (Logger.isDebug()) {
                Logger.verbose("+++++++++: md5sum: %s", Md5Util2.md5File(saveFile));
            }

            // Verification runs only when a third argument is supplied.
            if (urls.length == 3) {
                if (!Md5Util2.verifyFileMd5(urls[1], urls[2])) {
                    // A corrupt file is dropped, so a retry downloads it again.
                    saveFile.delete();
                    result = new Result<>(CODE_IO_ERROR, false,
                            ResourceIds.getString("m4399_download_error_md5"));
                } else {
                    // Success is marked by the boolean flag, while the code is CODE_ERROR.
                    result = new Result<>(CODE_ERROR, true,
                            ResourceIds.getString("m4399_download_toast_success"));
                }
            } else {
                // 没传 md5
                result = new Result<>(CODE_ERROR, true,
                        ResourceIds.getString("m4399_download_toast_success"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("Download file failed: %s, %s", downloadUrl, e.getMessage());
            result = new Result<>(CODE_IO_ERROR, false,
                    ResourceIds.getString("m4399_download_error_io"));
        } finally {
            // Both streams are closed whether the copy finished or failed; a close failure is only
            // logged and does not change the result.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                Logger.error("Close stream failed: %s, %s", downloadUrl, e.getMessage());
            }
        }

        return result;
    }

    /**
     * Runs on the UI thread with whatever doInBackground returned; with no listener the result is
     * only logged.
     */
    @Override protected void onPostExecute(Result<Void> result) {
        if (listener != null) {
            listener.onResult(result);
        } else {
            Logger.error("Download finished, but Downloader listener is null!");
        }
    }

    @Override protected void onProgressUpdate(Long... values) {
        Long curSize = values[0];
        // Debug output appears only when the byte count is a multiple of 100.
        if (Logger.isDebug() && 0 == curSize % 100) {
            Logger.verbose("Downloading: %s, %s", curSize, values[1]);
        }
        if (listener != null) {
            // The Long is unboxed for the comparison, so only the initial publishProgress of 0
            // calls onStart. Every later count is above 0 because each read adds at least one
            // byte. On a resume the report jumps from 0 straight to the resumed total.
            if (curSize == START_OFFSET) {
                listener.onStart();
            } else {
                listener.onProgress(values[0], values[1]);
            }
        }
    }
}
