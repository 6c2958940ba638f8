/*
 * Receives the saved file's path and the server's content type after a download.
 */
package com.caldazo.officecommon.web.common.listeners;

public interface FileDownloadListener extends ErrorListener {
    void downloadSuccess(String filePath, String mimeType);

}
