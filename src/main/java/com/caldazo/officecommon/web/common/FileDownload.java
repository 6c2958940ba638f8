/*
 * Downloads a file over HTTP into a given folder on a background AsyncTask and reports either the
 * saved path and content type or an error to a FileDownloadListener. execute starts the task, and
 * its doInBackground runs doJob. doJob sends the value from Api.getAuth as a cookie, takes a file
 * name from the Content-Disposition header or from the URL, checks that the resulting path stays
 * inside the download folder, and streams the body to disk. IOExceptions from doJob become onError
 * calls, so every listener call happens on the background thread.
 */
package com.caldazo.officecommon.web.common;

import android.os.AsyncTask;

import com.caldazo.officecommon.web.Api;
import com.caldazo.officecommon.web.common.listeners.FileDownloadListener;
import com.caldazo.officecommon.web.models.common.Error;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads binary file such as pdf (binary) and maybe even images
 */
public class FileDownload {
    private static final int BUFFER_SIZE = 2048;

    private final String fileUrl;
    private final FileDownloadListener downloadListener;
    private final String downloadPath;

    public FileDownload(String fileUrl, FileDownloadListener downloadListener, String downloadPath) {
        this.fileUrl = fileUrl;
        this.downloadListener = downloadListener;
        this.downloadPath = downloadPath;
    }

    public void execute() {
        // The task's String parameter and result are not used: urls is ignored and doInBackground
        // always returns null.
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... urls) {
                try {
                    doJob();
                } catch (IOException e) {
                    // Only IOException is caught; the invalid-name check below also ends here,
                    // e.g. as "Error downloading file Invalid file name ../x".
                    downloadListener.onError(new Error("Error downloading file " + e.getMessage()));
                }

                return null;
            }
        }.execute();
    }

    private void doJob() throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) new URL(this.fileUrl).openConnection();

        // The server gets the auth value as a PyramidAuth cookie, not as an Authorization header.
        conn.setRequestProperty("Cookie", "PyramidAuth=" + new Api().getAuth());
        final int responseCode = conn.getResponseCode();

        // always check HTTP response code first
        if (responseCode == HttpURLConnection.HTTP_OK) {
            String fileName = "";
            final String disposition = conn.getHeaderField("Content-Disposition");
            final String contentType = conn.getContentType();
            final int contentLength = conn.getContentLength();

            if (disposition != null) {
                // extracts file name from header field
                final String fileNameStart = "filename=";
                final int index = disposition.indexOf(fileNameStart);

                // The check is index > 0, so "filename=" at the very start of the header is not
                // used; fileName stays empty, the save path becomes the folder itself, and the
                // folder check below rejects it.
                if (index > 0) {
                    // skips the opening quote and drops the closing one
                    fileName = disposition.substring(index + fileNameStart.length() + 1, disposition.length() - 1);
                }
            } else {
                // extracts file name from URL
                fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
            }

            // opens input stream from the HTTP connection
            final String saveFilePath = downloadPath + File.separator + fileName;

            // Canonical paths resolve ".." and symbolic links, so a name such as "../x" that
            // leaves downloadPath is rejected before any file is opened or any body is read.
            if (!isInsideFolder(new File(downloadPath + File.separator), new File(saveFilePath))) {
                conn.disconnect();
                throw new IOException("Invalid file name " + fileName);
            }

            final InputStream inputStream = conn.getInputStream();

            // opens an output stream to save into file
            final FileOutputStream outputStream = new FileOutputStream(saveFilePath);

            int bytesRead;
            final byte[] buffer = new byte[BUFFER_SIZE];

            // Copies in 2048-byte chunks until read returns -1 at end of stream; both streams
            // are closed even when a read or write fails.
            try {
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            } finally {
                outputStream.close();
                inputStream.close();
            }
            // Success is reported only after both streams are closed, so the file is complete when
            // the listener reads it.
            downloadListener.downloadSuccess(saveFilePath, contentType);
        } else {
            // Any status other than 200 is reported to the listener with its code instead of being
            // thrown, so doJob goes on to disconnect normally.
            downloadListener.onError(new Error("Download failed, code " + responseCode));
        }

        // Reached after success and after a non-200 status; the invalid-name path disconnects
        // itself before throwing.
        conn.disconnect();
    }

    /**
     * A separator is added to the prefix so that a sibling folder does not pass: with folder
     * /data/dl, the file /data/dl2/x does not start with /data/dl/ and is rejected.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        final String folderPath = folder.getCanonicalPath();
        final String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }
}
