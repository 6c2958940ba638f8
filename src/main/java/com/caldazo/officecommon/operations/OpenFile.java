/*
 * Opens a local file in another app by firing an ACTION_VIEW intent that carries the file's uri
 * and a MIME type. The constructor keeps the context, path and content type. open builds a uri
 * suited to the Android version, maps office content types through contentTypeToAppType, and
 * starts the activity.
 */
package com.caldazo.officecommon.operations;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class OpenFile {

    private final Context context;
    private final String filename;
    private final String contentType;


    public OpenFile(Context context, String filename, String contentType) {
        this.context = context;
        this.filename = filename;
        this.contentType = contentType;
    }

    public void open() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the intent start from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(filename));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else
            uri = Uri.fromFile(new File(filename));

        intent.setDataAndType(uri, contentTypeToAppType(contentType));
        context.startActivity(intent);
    }

    // maps office document content types to the generic MIME types
    // the system knows how to handle; other types are returned unchanged
    public static String contentTypeToAppType(String type) {
        // Matching uses the lower-cased, trimmed type. For example " Application/DOCX " maps to
        // "application/msword", while a null type throws.
        String normalized = type.toLowerCase().trim();

        switch (normalized) {
            case "application/doc":
            case "application/docx":
                return "application/msword";
            case "application/xls":
            case "application/xlsx":
                return "application/vnd.ms-excel";
            case "application/ppt":
            case "application/pptx":
                return "application/vnd.ms-powerpoint";

            default:
                // Unmatched types come back exactly as passed, without the trimming or
                // lower-casing used for matching.
                return type;
        }
    }
}
