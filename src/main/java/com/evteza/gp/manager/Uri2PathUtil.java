/*
 * Turns a Uri into a file path. A media-provider document Uri is looked up by its id in
 * MediaStore's audio, video or images table and read from the DATA column. Every other Uri goes to
 * PicIntentHelper.handleImageOnKitKat.
 */
package com.evteza.gp.manager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.evteza.gp.utils.PicIntentHelper;

/** The file path behind a content, document or file Uri, for audio as well as images. */
public class Uri2PathUtil {

    public static String getRealPathFromUri(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // media document ids are "<type>:<id>"
            String[] doc = DocumentsContract.getDocumentId(uri).split(":");
            // The images table is the default for any type other than audio or video.
            Uri table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            if ("audio".equals(doc[0])) {
                table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(doc[0])) {
                table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            try (Cursor c = context.getContentResolver().query(table, new String[]{MediaStore.MediaColumns.DATA},
                    MediaStore.MediaColumns._ID + " = ?", new String[]{doc[1]}, null)) {
                // The result is null when the query returns no cursor or no matching row.
                return c != null && c.moveToFirst() ? c.getString(0) : null;
            }
        }
        return PicIntentHelper.handleImageOnKitKat(context, uri);
    }
}
