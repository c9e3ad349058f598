/*
 * Runs the app under Robolectric on a real folder named by the folder system property, acting only
 * where a device would: storage, the permission grant and the folder picker's answer. It builds
 * MainActivity, prints its visible views, clicks select-folder, grants the permission and answers
 * the picker. It then builds FileListActivity from the intent MainActivity started, and prints its
 * heading and each list row once EXIF reading ends.
 */
package com.meldetro.renamephotosandvideos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: runs the app on the folder given as -Dfolder=/abs/path, doing only the device's
 * part (storage, the permission, the folder picker), and prints what the screens show.
 * Run: mvn -q test -Dtest=StartApp -Dfolder=/abs/path
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Without -Dfolder the property is null, and new File(null) throws NullPointerException. A
        // relative path is made absolute against the working directory.
        File folder = new File(System.getProperty("folder")).getAbsoluteFile();
        Device.storage(folder);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== Main screen");
        print(main.getWindow().getDecorView());

        main.findViewById(R.id.buttonSelectFolder).performClick();
        // the user grants the storage permission
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric shows no permission prompt, so the permission is granted on the application
        // first. The result callback is then called by hand with the matching request code.
        main.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // the user picks the folder in the system folder picker
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Device.pickerAnswer(folder));

        // Robolectric does not launch the activity that MainActivity starts, so its intent is
        // taken and FileListActivity is built from it.
        FileListActivity list = Robolectric.buildActivity(FileListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Rows printed before EXIF reading ends would lack their dates.
        Device.waitForExif(list);
        System.out.println("== " + ((TextView) list.findViewById(R.id.textView2)).getText());
        ListView listView = list.findViewById(R.id.list);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            System.out.println(Device.row(listView, i));
        }
    }

    /**
     * Prints depth first, and an invisible view is skipped along with all its children. A
     * TextView, buttons included, prints its text, and any other leaf with an id prints its
     * resource entry name. A ViewGroup prints only its children. getResourceEntryName throws
     * Resources.NotFoundException for an id that is not a resource.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
