/*
 * Robolectric tests that drive FileListActivity's settings dialog by clicks and check the effects
 * on the list rows, the action button label, the actions-dialog summary, and a freshly opened or
 * recreated activity. Each test starts from a dated folder under a JUnit temporary folder. The
 * Device helper opens activities, finds dialog fragments by tag, chooses actions and renders rows
 * as text. The private helpers click the settings button, fetch the fragment by tag, and then
 * click or read views inside its dialog.
 */
package com.meldetro.renamephotosandvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * The settings dialog, a relaunch with the last action, and a configuration change.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRelaunchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds the test files under tmp/Camera through Device.datedFolder. The expected rows below
     * name IMG_20151004_100523.jpg, b.jpg and c.mp4 from that folder.
     */
    private File folder() throws Exception {
        return Device.datedFolder(new File(tmp.getRoot(), "Camera"));
    }

    /**
     * Looks the fragment up by the tag "SettingsDialogFragment" only after the click. The other
     * helpers read views from its dialog, so it has to be showing by then.
     */
    private static SettingsDialogFragment openSettings(FileListActivity activity) {
        activity.findViewById(R.id.buttonSettings).performClick();
        return Device.dialog(activity, "SettingsDialogFragment");
    }

    /**
     * Clicks run in argument order. A CheckBox click toggles its state rather than setting it, so
     * each box listed here ends opposite to how it started.
     */
    private static void click(SettingsDialogFragment settings, int... views) {
        for (int view : views) settings.getDialog().findViewById(view).performClick();
    }

    /**
     * Casts to CheckBox, so it serves only check boxes. Radio buttons are read with a RadioButton
     * cast below, since RadioButton is not a CheckBox.
     */
    private static boolean checked(SettingsDialogFragment settings, int view) {
        return ((CheckBox) settings.getDialog().findViewById(view)).isChecked();
    }

    @Test
    public void eachSettingTakesEffectAndIsKept() throws Exception {
        File folder = folder();
        File moved = tmp.newFolder("Moved");
        FileListActivity activity = Device.open(folder, true);
        Device.chooseAction(activity, 1);  // EXIF date in front of the name

        SettingsDialogFragment settings = openSettings(activity);
        // Each box is toggled once here, and the later asserts find century and
        // keep-original-format unchecked and the other three boxes checked. So the first two
        // started checked and the other three unchecked.
        click(settings, R.id.radioButtonMove, R.id.radioButtonLongDateHM, R.id.checkBoxWriteCentury,
                R.id.checkBoxKeepOriginalFormat, R.id.checkBoxSkipFilesWithDate, R.id.radioButtonSortByExifDate,
                R.id.checkBoxSortDescending, R.id.checkBoxShowSpaceSymbol);
        // The destination picker's answer goes to the activity, yet the next assert finds it in
        // the open dialog's text field. "primary:Moved" is the document id of the Moved folder.
        click(settings, R.id.buttonSelectDestinationFolder);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, FileListActivity.RESULT_OK, Device.pickerAnswer(moved));
        assertEquals("primary:Moved", ((TextView) settings.getDialog().findViewById(R.id.editTextDestinationFolder)).getText().toString());
        Device.clickOk(settings);

        // With move mode the action button is relabelled. The already-dated IMG file is skipped,
        // and b.jpg gets a two-digit year because century was unchecked. Spaces show as ␣ because
        // the space symbol is on, and c.mp4 stays as is.
        assertEquals("Move selected files", ((Button) activity.findViewById(R.id.buttonRenameSelected)).getText().toString());
        assertEquals("IMG_20151004_100523.jpg -> (not renamed)\nb.jpg -> 16-01-02␣03h04m05␣b.jpg\nc.mp4 -> (not renamed)\n",
                Device.rows(activity));
        Device.chooseAction(activity, 4);  // date first, now in the preferred format
        // Action 4 rewrites the date already in IMG's name in the preferred short-year format,
        // since keep-original-format is now off: 20151004_100523 becomes 15-10-04␣10h05m23.
        assertTrue(Device.rows(activity).startsWith("IMG_20151004_100523.jpg -> 15-10-04␣10h05m23␣IMG.jpg\n"));

        // Cancel changes nothing
        settings = openSettings(activity);
        // Overwrite is picked and then cancelled, so move mode and its label must survive.
        click(settings, R.id.radioButtonOverwrite);
        ((AlertDialog) settings.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("Move selected files", ((Button) activity.findViewById(R.id.buttonRenameSelected)).getText().toString());

        // a new FileListActivity starts with the settings kept
        FileListActivity again = Device.open(folder, true);
        // Sorting by EXIF date, descending, puts b.jpg (2016) before IMG (2015), with c.mp4 last.
        assertEquals("b.jpg IMG_20151004_100523.jpg c.mp4", again.mediaFolder.jpgFiles[0].filename + " "
                + again.mediaFolder.jpgFiles[1].filename + " " + again.mediaFolder.jpgFiles[2].filename);
        assertEquals("Move selected files", ((Button) again.findViewById(R.id.buttonRenameSelected)).getText().toString());
        // The destination kept is the tree URI of the Moved folder picked earlier.
        assertEquals(Device.treeUri(moved), again.destinationUri);
        settings = openSettings(again);
        assertTrue(((RadioButton) settings.getDialog().findViewById(R.id.radioButtonMove)).isChecked());
        assertTrue(((RadioButton) settings.getDialog().findViewById(R.id.radioButtonLongDateHM)).isChecked());
        assertTrue(((RadioButton) settings.getDialog().findViewById(R.id.radioButtonSortByExifDate)).isChecked());
        assertFalse(checked(settings, R.id.checkBoxWriteCentury) || checked(settings, R.id.checkBoxKeepOriginalFormat));
        assertTrue(checked(settings, R.id.checkBoxSkipFilesWithDate) && checked(settings, R.id.checkBoxSortDescending)
                && checked(settings, R.id.checkBoxShowSpaceSymbol));
    }

    @Test
    public void theActionsDialogsSummaryOpensTheSettingsAndRefreshes() throws Exception {
        FileListActivity activity = Device.open(folder(), true);
        activity.findViewById(R.id.buttonActions).performClick();
        EnhancedActionsDialogFragment actions = Device.dialog(activity, "EnhancedActionsDialogFragment");
        // The summary view is taken once and read again after OK. This checks that the open
        // actions dialog refreshes its own texts.
        View summary = actions.getView();
        assertEquals("Rename in place", ((TextView) summary.findViewById(R.id.textViewOperationMode)).getText().toString());
        summary.findViewById(R.id.linearLayoutSettings).performClick();
        SettingsDialogFragment settings = Device.dialog(activity, "SettingsDialogFragment");
        // Chooses copy and long date, and toggles both check boxes off from their checked
        // defaults.
        click(settings, R.id.radioButtonCopy, R.id.radioButtonLongDate, R.id.checkBoxWriteCentury, R.id.checkBoxKeepOriginalFormat);
        Device.clickOk(settings);

        assertEquals(FileListActivity.MODE_COPY, activity.renamingMode);
        assertEquals("Copy to destination folder", ((TextView) summary.findViewById(R.id.textViewOperationMode)).getText().toString());
        assertEquals("Year with two digits", ((TextView) summary.findViewById(R.id.textViewYearDigits)).getText().toString());
        // 17-12-31 14.58.33 is the sample date shown in the long-date format with a two-digit
        // year.
        assertEquals("Preferred date format: 17-12-31 14.58.33",
                ((TextView) summary.findViewById(R.id.textViewPreferredDateFormat)).getText().toString());
        assertEquals("Always use the preferred date format",
                ((TextView) summary.findViewById(R.id.textViewKeepOriginalFormat)).getText().toString());
    }

    @Test
    public void overwriteCantBeChosenOnAReadOnlyFolder() throws Exception {
        FileListActivity activity = Device.open(folder(), false);
        // readOnly is set after the activity opened but before the dialog opens. So the dialog
        // must read it at the time it is created.
        activity.mediaFolder.readOnly = true;
        SettingsDialogFragment settings = openSettings(activity);
        assertFalse(settings.getDialog().findViewById(R.id.radioButtonOverwrite).isEnabled());
        assertTrue(settings.getDialog().findViewById(R.id.radioButtonCopy).isEnabled());
    }

    @Test
    public void aConfigurationChangeKeepsTheFolderSelectionAndPendingAction() throws Exception {
        // The folder reaches FileListActivity as a tree-URI string in the intent extra, and the
        // controller keeps that intent for the recreated activity.
        ActivityController<FileListActivity> controller = Robolectric.buildActivity(FileListActivity.class,
                new Intent().putExtra("com.meldetro.renamephotosandvideos.URI", Device.treeUri(folder()).toString())).setup();
        FileListActivity activity = controller.get();
        Device.waitForExif(activity);
        // Action 0 is chosen and the pictures entry of the select-files popup is applied before
        // recreation, so the asserts below test that both survive.
        Device.chooseAction(activity, 0);
        activity.findViewById(R.id.buttonSelectFiles).performClick();
        activity.popup.getMenu().performIdentifierAction(R.id.select_pictures, 0);
        MediaFolder mediaFolder = activity.mediaFolder;

        FileListActivity recreated = controller.recreate().get();
        // assertSame demands the very same MediaFolder object, so the folder is handed over across
        // recreation rather than listed again.
        assertSame(mediaFolder, recreated.mediaFolder);
        assertEquals("EXIF date only", ((TextView) recreated.findViewById(R.id.textViewCurrentAction)).getText().toString());
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.layoutRenameSelected).getVisibility());
        // Both .jpg rows carry a proposed name and c.mp4 carries none, matching the pictures-only
        // selection.
        assertEquals("IMG_20151004_100523.jpg -> 20151004_100523.jpg\nb.jpg -> 20160102_030405.jpg\nc.mp4\n", Device.rows(recreated));
    }
}
