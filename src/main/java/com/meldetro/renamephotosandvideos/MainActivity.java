/*
 * Entry screen that lets the user pick a folder of media and opens FileListActivity on it. A tap
 * on the select button first checks write permission. On Lollipop and later it then opens the
 * system document-tree picker; on older versions it opens a directory chooser library.
 * onActivityResult keeps the chosen tree URI or path in preferences and passes it on as an intent
 * extra. Tapping the image seven times switches on a static debug flag.
 */
package com.meldetro.renamephotosandvideos;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserActivity;

public class MainActivity extends AppCompatActivity {
    static final String TAG = "PhotoRenamer";
    /**
     * Static, so it stays on for the whole process once set; nothing in this class turns it off.
     */
    static boolean DEBUG_MODE = false;

    final static int REQUEST_EMAIL = 71;
    final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Shares its value with the permission request code, but the two arrive in different callbacks
     * (onActivityResult and onRequestPermissionsResult), so they do not clash.
     */
    final static int REQUEST_DIRECTORY = 1;
    int click_count = 0;
    String currentDirectory;
    final static int REQUEST_DIRECTORY_VIA_SAF = 42;
    final static int REQUEST_DIRECTORY_DESTINATION_FOLDER_VIA_SAF = 43;

    final static int SORT_BY_DATE_MODIFIED = 1;
    final static int SORT_BY_EXIF_DATE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Used only when no "lastDir" has been saved yet.
        String defaultDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM";
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        currentDirectory = prefs.getString("lastDir", defaultDir);

        findViewById(R.id.buttonSelectFolder).setOnClickListener(v -> {
                // If permission is missing, the request is made and nothing else happens now;
                // onRequestPermissionsResult opens the same picker once access is granted.
                if (checkWritePermission()) {
                    Log.d(TAG, "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        startActivityForResult(intent, REQUEST_DIRECTORY_VIA_SAF);
                    } else {
                        showDirectoryChooser();
                    }
                }
        });

        findViewById(R.id.imageView).setOnClickListener(view -> {
            click_count++;
            // Fires only on exactly the seventh tap, so the toast appears once even though the
            // count keeps rising.
            if (click_count == 7) {
                DEBUG_MODE = true;
                Toast.makeText(this, "DEBUG MODE activated!", Toast.LENGTH_SHORT).show();
            }
        });

    }

    private void showDirectoryChooser() {
        Intent chooserIntent = new Intent(this, DirectoryChooserActivity.class);

        String dir = currentDirectory;
        File fInitialDir = new File(dir);
        // Falls back to the storage root when the saved folder no longer exists or is not a
        // directory.
        if (!fInitialDir.exists() || (!fInitialDir.isDirectory())) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        // Read-only folders may be chosen, and a new folder gets the fixed localized name, which
        // the user cannot edit.
        final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                .initialDirectory(dir)
                .newDirectoryName(getString(R.string.new_folder))
                .allowReadOnlyDirectory(true)
                .allowNewDirectoryNameModification(false)
                .build();

        Log.d(TAG,"initial dir: " + dir);
        chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);
        startActivityForResult(chooserIntent, REQUEST_DIRECTORY);
    }

    /**
     * Returns true only if permission is already granted; otherwise it starts an asynchronous
     * request and returns false, so the caller does nothing yet.
     */
    private boolean checkWritePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If the user denies the request or it is cancelled, no picker opens and the user must tap
        // again.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, REQUEST_DIRECTORY_VIA_SAF);
                } else {
                    showDirectoryChooser();
                }

            }
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == REQUEST_DIRECTORY_VIA_SAF) {
            // The picker was cancelled, so nothing is saved or opened.
            if (resultCode != RESULT_OK) {
                return;
            }

            Uri treeUri = resultData.getData();
            if (treeUri != null) {
                Log.d(TAG,"treeUri: " + treeUri);
            } else {
                Log.d(TAG,"treeUri is null!");
                return;
            }
            // Wraps the tree so its display name can be read for the log.
            DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);
            String folderName = pickedDir.getName();
            Log.d(TAG,"pickedDir.getName(): " + folderName);

            // The read and write grant bits are kept from the result flags; this is the set of
            // flags that is made persistent below.
            int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Log.d(TAG, "resultData.getFlags()=" + resultData.getFlags());
            grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Keeps the access grant after restarts, so the tree URI saved under "lastTreeUri" can
            // be reopened later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
            }

            // Save the uri to get access later
            String treeUriString = treeUri.toString();
            Log.d(TAG,"Saving treeUriString: " + treeUriString);
            getPreferences(MODE_PRIVATE).edit().putString("lastTreeUri", treeUriString).apply();

            startFileListActivityUri(treeUri.toString());
        } else if (requestCode == REQUEST_DIRECTORY && resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
            currentDirectory = resultData.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);
            // An empty path leaves the preferences untouched and opens no list.
            if (currentDirectory.isEmpty()) return;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lastDir", currentDirectory);
            editor.apply();

            startFileListActivityPath();
        }
    }


    /**
     * A tree URI goes under the URI extra, while a plain path goes under the DIRECTORY extra in
     * startFileListActivityPath; the key tells FileListActivity which kind it receives.
     */
    void startFileListActivityUri(String uri) {
        Log.d(TAG,"treeUriString: " + uri);
        Intent intent = new Intent(this, FileListActivity.class);
        String extra = "com.meldetro.renamephotosandvideos.URI";
        intent.putExtra(extra, uri);
        startActivity(intent);
    }

    void startFileListActivityPath() {
        Intent intent = new Intent(this, FileListActivity.class);
        String extra = "com.meldetro.renamephotosandvideos.DIRECTORY";
        intent.putExtra(extra, currentDirectory);
        startActivity(intent);
    }

}
