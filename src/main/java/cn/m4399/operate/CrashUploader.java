/*
 * Uploads crash record files in the background and deletes each one the server accepts.
 * doInBackground takes the crash directory as args[0] and the server URL as args[1]. It lists the
 * files ending in .crash and POSTs each file's raw bytes over its own connection. A file whose
 * upload returns HTTP 200 is passed to publishProgress, so onProgressUpdate deletes it on the UI
 * thread. A file whose upload fails stays on disk.
 */
package cn.m4399.operate;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;


class CrashUploader extends AsyncTask<String, File, Void> {

    private static final int BUFFER_SIZE = 16384;// 16KB;

    private boolean uploadFile(String server, File file) {
        HttpURLConnection connection = null;
        DataInputStream inputStream = null;
        OutputStream out = null;

        try {
            connection = openConnection(server);
            out = connection.getOutputStream();
            inputStream = new DataInputStream(new FileInputStream(file));
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            // read returns -1 at end of file and may fill less than the 16KB buffer, so only the
            // first n bytes of each chunk are written.
            while ((n = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }

            // Fetching the input stream completes the request. For an error status
            // HttpURLConnection throws an IOException here, which the catch below turns into
            // false.
            connection.getInputStream();
            // Only exactly 200 counts as success; any other status code, even in the 2xx range,
            // leaves the file undeleted.
            return (HttpURLConnection.HTTP_OK == connection.getResponseCode());
        } catch (IOException e) {
            Logger.verbose("Upload exception failed: %s, %s", server, e.getMessage());
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (connection != null) connection.disconnect();
            } catch (IOException e) {
                Logger.error("Close stream failed: %s, %s", server, e.getMessage());
            }
        }
        // Reached only when an IOException was caught above.
        return false;
    }

    private File[] listCrashFiles(String crashDir) {
        File dirAll = new File(crashDir);
        if (!dirAll.exists()) {
            Logger.verbose("Parent of exception files not exists: %s", crashDir);
            // An empty array makes doInBackground upload nothing.
            return new File[0];
        }
        // listFiles can return null, for example when the path is not a directory, which is why
        // doInBackground checks for null.
        return dirAll.listFiles(
                new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.getName().endsWith(".crash");
                    }
                });
    }

    /**
     * Opens a POST connection to the given server.
     */
    private HttpURLConnection openConnection(String server) throws IOException {
        HttpURLConnection httpConnection = (HttpURLConnection) new URL(server).openConnection();
        httpConnection.setConnectTimeout(45 * 1000);
        httpConnection.setReadTimeout(45 * 1000);
        httpConnection.setRequestProperty("Charset", "UTF-8");
        httpConnection.setUseCaches(false);
        httpConnection.setDoOutput(true);
        httpConnection.setRequestMethod("POST");
        httpConnection.setRequestProperty("Content-Type", "text/html");
        httpConnection.setRequestProperty("Cache-Control", "no-cache");

        return httpConnection;
    }

    @Override
    protected Void doInBackground(String... args) {
        File[] files = listCrashFiles(args[0]);
        if (files != null) {
            for (File file :
                    files) {
                if (uploadFile(args[1], file)) publishProgress(file);
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(File... files) {
        // Each publishProgress call passes exactly one file, so index 0 is the only entry.
        File file = files[0];
        boolean deleted = file.delete();
        Logger.verbose(
                "Delete exception record file %s %s",
                files[0].getAbsoluteFile(), deleted ? "success" : "failed");
    }
}
