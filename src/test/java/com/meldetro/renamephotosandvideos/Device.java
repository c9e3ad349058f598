package com.meldetro.renamephotosandvideos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelableException;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.externalstorage.ExternalStorageDocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The device's part for the start and the tests: the storage stand-in, folders of media files,
 * the system folder picker's answer, and waiting for the app's background threads.
 */
class Device {

    /** Registers the storage stand-in and makes the parent of folder the external storage. */
    static void storage(File folder) {
        // Uses the plain provider; CardProvider is passed in only where card behaviour is tested.
        storage(folder, ExternalStorageDocumentsProvider.class);
    }

    static void storage(File folder, Class<? extends ExternalStorageDocumentsProvider> provider) {
        // The parent becomes the storage root, so the tests see the folder as primary:Pictures.
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().toPath());
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageDocumentsProvider.AUTHORITY;
        info.grantUriPermissions = true;
        // Registered under the authority that the tree uris built by treeUri use.
        Robolectric.buildContentProvider(provider).create(info);
    }

    /**
     * The storage stand-in as a card's provider may behave: "nameless.jpg" is listed without a
     * display name, a new document with an all upper-case name is stored in lower case, and a
     * rename is reported as failed although the document was renamed.
     */
    public static class CardProvider extends ExternalStorageDocumentsProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // try-with-resources closes the provider's cursor; the copy returned is left open for
            // the caller.
            try (Cursor all = super.query(uri, projection, selection, selectionArgs, sortOrder)) {
                MatrixCursor cursor = new MatrixCursor(all.getColumnNames());
                while (all.moveToNext()) {
                    Object[] row = new Object[all.getColumnCount()];
                    // Every cell is copied as a string, numbers included.
                    for (int i = 0; i < row.length; i++) row[i] = all.getString(i);
                    int name = all.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                    // The projection may lack the display name column, in which case the index is
                    // -1.
                    if (name >= 0 && "nameless.jpg".equals(row[name])) row[name] = null;
                    cursor.addRow(row);
                }
                return cursor;
            }
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            // "A.JPG" equals its upper case and is lowered to "a.jpg"; "xA.JPG" does not, and is
            // kept.
            if (method.equals("android:createDocument") && name.equals(name.toUpperCase())) {
                extras.putString(DocumentsContract.Document.COLUMN_DISPLAY_NAME, name.toLowerCase());
            }
            // The real call runs first, so the document is renamed before the failure is thrown.
            Bundle out = super.call(method, arg, extras);
            if (method.equals("android:renameDocument")) {
                throw new ParcelableException(new FileNotFoundException("renamed, but reported as failed"));
            }
            return out;
        }
    }

    /** FileListActivity on the tree with that uri, as MainActivity opens it. */
    static FileListActivity open(Uri treeUri) {
        // Opens by tree uri with the same extra that MainActivity uses.
        return open("com.meldetro.renamephotosandvideos.URI", treeUri.toString());
    }

    private static FileListActivity open(String extra, String folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileListActivity.class).putExtra(extra, folder);
        // setup() runs the activity through create, start and resume.
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
        waitForExif(activity);
        return activity;
    }

    static Uri treeUri(File folder) {
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageDocumentsProvider.AUTHORITY,
                ExternalStorageDocumentsProvider.documentId(folder));
    }

    /** The system folder picker's answer: the tree uri with the grants that the system gives. */
    static Intent pickerAnswer(File folder) {
        // The persistable flag is the one the system adds when a grant may be kept.
        return new Intent().setData(treeUri(folder)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    /** A small JPEG; exifDate ("yyyy:MM:dd HH:mm:ss") is written as DateTimeOriginal unless null. */
    static File jpeg(File folder, String name, String exifDate, long lastModified) throws IOException {
        File file = new File(folder, name);
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (exifDate != null) {
            // Bitmap.compress writes no EXIF, so DateTimeOriginal is added afterwards.
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, exifDate);
            exif.saveAttributes();
        }
        // Set last, because writing the file and saving the EXIF change its modification time.
        file.setLastModified(lastModified);
        return file;
    }

    static File file(File folder, String name, long lastModified) throws IOException {
        File file = new File(folder, name);
        // Each file holds its own name, so no two files have the same content.
        Files.write(file.toPath(), name.getBytes());
        file.setLastModified(lastModified);
        return file;
    }

    /** Two JPEGs with different EXIF dates, a video and a text file, served by the storage stand-in. */
    static File mediaFolder(File folder) throws IOException {
        // mkdirs creates nested paths such as "WhatsApp/Media/WhatsApp Images".
        folder.mkdirs();
        jpeg(folder, "a.jpg", "2015:10:04 10:05:23", 1400000000000L);
        jpeg(folder, "b.jpg", "2016:01:02 03:04:05", 1450000000000L);
        file(folder, "c.mp4", 1500000000000L);
        file(folder, "notes.txt", 1500000000000L);
        // Registered last, once the folder exists, so its parent becomes the storage root.
        storage(folder);
        return folder;
    }

    /** FileListActivity on folder, opened as MainActivity opens it: by tree uri, or by path. */
    static FileListActivity open(File folder, boolean byUri) {
        return byUri ? open(treeUri(folder)) : open("com.meldetro.renamephotosandvideos.DIRECTORY", folder.getAbsolutePath());
    }

    /** The shown dialog fragment with that tag, once the main looper has run. */
    @SuppressWarnings("unchecked")
    static <T extends DialogFragment> T dialog(FragmentActivity activity, String tag) {
        // Idling commits pending fragment transactions; without it the lookup can give null.
        shadowOf(Looper.getMainLooper()).idle();
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void clickOk(DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted, such as the listener's result and the dialog's dismissal.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the action at position in the actions dialog. */
    static void chooseAction(FileListActivity activity, int position) {
        activity.findViewById(R.id.buttonActions).performClick();
        ListView list = Device.<EnhancedActionsDialogFragment>dialog(activity, "EnhancedActionsDialogFragment").list;
        // The row view passed is fresh, as each row is made anew by getView.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each row as the list shows it: the name, and " -> " and the new name when one is shown. */
    static String rows(FileListActivity activity) {
        ListView list = activity.findViewById(R.id.list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView newName = row.findViewById(R.id.item_newName);
            rows.append(((TextView) row.findViewById(R.id.item)).getText())
                    .append(newName.getVisibility() == View.VISIBLE ? " -> " + newName.getText() : "").append("\n");
        }
        return rows.toString();
    }

    /** The row at position as the list shows it: name, date modified and EXIF date. */
    static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.item)).getText() + " | " + ((TextView) row.findViewById(R.id.textView1)).getText()
                + " | " + ((TextView) row.findViewById(R.id.textView2)).getText();
    }

    /** The title and the message of the dialog shown last. */
    static String shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is an AppCompat AlertDialog, so its title has the AppCompat id.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title.getText() + "\n" + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    static void clickShownDialog(int whichButton) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(whichButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the rename button and waits until the progress dialog is gone. */
    static void carryOut(FileListActivity activity) {
        activity.findViewById(R.id.buttonRenameSelected).performClick();
        waitUntil(() -> !activity.progressDialog.isShowing());
    }

    /** A JPEG with a date in its name, one without, and a video, served by the storage stand-in. */
    static File datedFolder(File folder) throws IOException {
        folder.mkdirs();
        jpeg(folder, "IMG_20151004_100523.jpg", "2015:10:04 10:05:23", 1400000000000L);
        jpeg(folder, "b.jpg", "2016:01:02 03:04:05", 1450000000000L);
        file(folder, "c.mp4", 1500000000000L);
        storage(folder);
        return folder;
    }

    /** Runs the main looper until condition holds, for the app's background threads. */
    static void waitUntil(BooleanSupplier condition) {
        // Gives up after 20 s with an AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Results of the background threads are posted to the main looper, so the looper is
            // idled on every turn.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle runs what the turn that met the condition may have posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the EXIF dates of the list are read and its progress dialog is gone. */
    static void waitForExif(FileListActivity activity) {
        // exifReadingDialog is null when no reading dialog was shown.
        waitUntil(() -> activity.exifReadingDialog == null || !activity.exifReadingDialog.isShowing());
    }
}
