/*
 * Stand-in for the device's document storage, which is not here: a provider that serves the
 * shared storage directory as a document tree. Document ids are paths relative to that
 * directory. It answers the child-documents query and opens a document for reading.
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

public class ExternalStorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private static File file(String docId) {
        return new File(Environment.getExternalStorageDirectory(), docId);
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Any query lists the children of the uri's document; the real provider answers root and
        // document queries too, and its ids begin with a root such as primary:.
        String parent = DocumentsContract.getDocumentId(uri);
        MatrixCursor c = new MatrixCursor(projection);
        File[] kids = file(parent).listFiles();
        if (kids != null) for (File f : kids) {
            MatrixCursor.RowBuilder row = c.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, parent + "/" + f.getName());
            row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
            row.add(Document.COLUMN_MIME_TYPE,
                    f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        }
        return c;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // The mode is ignored here; the real provider opens documents in the mode asked.
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }
}
