/*
 * Stand-in for the system's external-storage documents provider (authority
 * com.android.externalstorage.documents), the device part that answers ACTION_OPEN_DOCUMENT_TREE
 * URIs, DocumentFile and DocumentsContract on a phone. Robolectric has none, so the start and the
 * tests register this one. It serves the real folders under
 * Environment.getExternalStorageDirectory() with document ids "primary:<relative path>": it lists
 * a folder, describes a document, opens a file, and creates, renames and deletes documents.
 * It is a plain ContentProvider because DocumentsProvider's query cannot be reached from
 * Robolectric's ContentResolver.
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;

public class ExternalStorageDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String EXTRA_URI = "uri";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    public static String documentId(File file) {
        return "primary:" + Environment.getExternalStorageDirectory().toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
    }

    private static File file(String documentId) {
        return new File(Environment.getExternalStorageDirectory(), documentId.substring(documentId.indexOf(':') + 1));
    }

    /**
     * ".../tree/T" and ".../document/D" name their one id; ".../tree/T/document/D[/children]" names D.
     */
    private static File file(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return file(segments.get(segments.size() >= 4 ? 3 : 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        File file = file(uri);
        if (uri.getPath().endsWith("/children")) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addRow(cursor, child);
                }
            }
        } else if (file.exists()) {
            addRow(cursor, file);
        }
        return cursor;
    }

    private void addRow(MatrixCursor cursor, File file) {
        String mimeType = file.isDirectory() ? Document.MIME_TYPE_DIR : URLConnection.guessContentTypeFromName(file.getName());
        int flags = file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_MIME_TYPE, mimeType != null ? mimeType : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, flags | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME)
                .add(Document.COLUMN_SIZE, file.length());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * The methods that DocumentsContract sends: a new document gets a free name, "a (1).jpg" when
     * "a.jpg" is taken, as on a phone.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(EXTRA_URI);
        File file = file(uri);
        File result;
        try {
            switch (method) {
                case "android:createDocument":
                    String[] name = extras.getString(Document.COLUMN_DISPLAY_NAME).split("\\.(?=[^.]+$)");
                    String extension = name.length > 1 ? "." + name[1] : "";
                    result = new File(file, name[0] + extension);
                    for (int n = 1; result.exists(); n++) {
                        result = new File(file, name[0] + " (" + n + ")" + extension);
                    }
                    boolean created = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                            ? result.mkdir() : result.createNewFile();
                    if (!created) throw new IOException("Could not create " + result);
                    break;
                case "android:renameDocument":
                    result = new File(file.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
                    if (result.exists() || !file.renameTo(result)) throw new IOException("Could not rename " + file + " to " + result);
                    break;
                case "android:deleteDocument":
                    // A directory that still holds files cannot be deleted here. The platform's
                    // provider deletes a directory's contents first.
                    if (!file.delete()) throw new IOException("Could not delete " + file);
                    return new Bundle();
                default:
                    throw new UnsupportedOperationException(method);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle out = new Bundle();
        out.putParcelable(EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, documentId(result)));
        return out;
    }

    /**
     * Always gives null in this stub. The platform's DocumentsProvider reports the document's MIME
     * type.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Insert, delete and update here return null or 0. The platform's DocumentsProvider throws
     * UnsupportedOperationException for all three.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
