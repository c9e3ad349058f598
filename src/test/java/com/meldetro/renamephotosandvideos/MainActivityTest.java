/*
 * Drives MainActivity through three paths. Seven taps on the logo switch the static DEBUG_MODE on.
 * Choosing a folder requests the write permission, then opens the tree picker, persists read
 * access to the picked tree and starts FileListActivity with its URI. The older chooser's answer
 * saves the directory and opens the list in path mode. Robolectric shadows stand in for the
 * permission dialog, the picker and the started activities.
 */
package com.meldetro.renamephotosandvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sevenTapsOnTheLogoTurnDebugModeOn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonSelectFolder).getVisibility());
        // DEBUG_MODE is static and may still be true from an earlier test in the same JVM, so it
        // is cleared before the taps are counted.
        MainActivity.DEBUG_MODE = false;
        // Six taps leave debug mode off, and only the seventh turns it on.
        for (int i = 0; i < 6; i++) main.findViewById(R.id.imageView).performClick();
        assertFalse(MainActivity.DEBUG_MODE);
        main.findViewById(R.id.imageView).performClick();
        assertTrue(MainActivity.DEBUG_MODE);
        assertEquals("DEBUG MODE activated!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectFolderAsksForThePermissionThenOpensThePickedTree() throws Exception {
        File folder = Device.mediaFolder(new File(tmp.getRoot(), "Pictures"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.buttonSelectFolder).performClick();
        // Without the permission, the click only requests WRITE_EXTERNAL_STORAGE. Robolectric
        // records that request as a started activity with the REQUEST_PERMISSIONS action.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());

        // The permission is granted in the shadow application before the result callback is
        // invoked by hand with PERMISSION_GRANTED. That way any later permission check inside the
        // activity agrees with the result.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Hands the picker's answer for the folder back to the activity as RESULT_OK, as if the
        // user had picked it.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Device.pickerAnswer(folder));

        String treeUri = Device.treeUri(folder).toString();
        assertEquals(treeUri, main.getContentResolver().getPersistedUriPermissions().get(0).getUri().toString());
        assertTrue(main.getContentResolver().getPersistedUriPermissions().get(0).isReadPermission());
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(FileListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(treeUri, list.getStringExtra("com.meldetro.renamephotosandvideos.URI"));

        // with the permission granted, the picker opens at once
        main.findViewById(R.id.buttonSelectFolder).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void theOlderChoosersAnswerOpensTheListInPathMode() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The result code equals REQUEST_DIRECTORY here, as the older chooser reports success. An
        // empty selected_dir starts nothing.
        main.onActivityResult(MainActivity.REQUEST_DIRECTORY, MainActivity.REQUEST_DIRECTORY, new Intent().putExtra("selected_dir", ""));
        assertNull(shadowOf(main).getNextStartedActivity());

        main.onActivityResult(MainActivity.REQUEST_DIRECTORY, MainActivity.REQUEST_DIRECTORY, new Intent().putExtra("selected_dir", "/sdcard/DCIM"));
        assertEquals("/sdcard/DCIM", main.getPreferences(Activity.MODE_PRIVATE).getString("lastDir", ""));
        assertEquals("/sdcard/DCIM", shadowOf(main).getNextStartedActivity().getStringExtra("com.meldetro.renamephotosandvideos.DIRECTORY"));
        // the saved folder is where the chooser starts next time
        assertEquals("/sdcard/DCIM", Robolectric.buildActivity(MainActivity.class).setup().get().currentDirectory);
    }
}
