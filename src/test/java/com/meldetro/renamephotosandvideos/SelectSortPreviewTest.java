/*
 * Drives FileListActivity on real folders: taps and long presses in the list, the selection and
 * sort menus, the preview of each action including those set through dialogs, cancelling an
 * action, and relaunching with the last action after carrying one out. Helpers read state back
 * from activity.mediaFolder. selected() and order() join file names in list order, so one string
 * compares the whole state.
 */
package com.meldetro.renamephotosandvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

/**
 * Selecting, sorting, the previews of each action and cancelling them, driven through
 * FileListActivity on a folder opened through the storage stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectSortPreviewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File folder() throws Exception {
        return Device.mediaFolder(new File(tmp.getRoot(), "Pictures"));
    }

    private static void tap(FileListActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        // The position is passed as the row id as well.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private static void longPress(FileListActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        // Calls the long-click listener directly, so the test does not depend on touch timing.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    }

    private static String selected(FileListActivity activity) {
        StringBuilder selected = new StringBuilder();
        for (MediaFile file : activity.mediaFolder.jpgFiles) {
            if (file.isSelected()) selected.append(file.filename).append(" ");
        }
        return selected.toString().trim();
    }

    private static String order(FileListActivity activity) {
        StringBuilder order = new StringBuilder();
        for (MediaFile file : activity.mediaFolder.jpgFiles) order.append(file.filename).append(" ");
        return order.toString().trim();
    }

    private static String shortDate(long time) {
        return MediaFolder.sdfShort.format(new Date(time));
    }

    @Test
    public void tapTogglesALongPressSelectsOrClearsARangeAndTheRenameButtonFollows() throws Exception {
        File folder = folder();
        Device.file(folder, "d.png", 1300000000000L);
        FileListActivity activity = Device.open(folder, true);
        Button rename = activity.findViewById(R.id.buttonRenameSelected);

        tap(activity, 0);
        // As the asserts show, a long press gives every row from the last tapped one to the
        // pressed one the state that tap left. Tapping 0 on and pressing 2 selects rows 0 to 2.
        // Tapping 1 off and pressing 3 clears rows 1 to 3, leaving a.jpg.
        longPress(activity, 2);
        assertEquals("a.jpg b.jpg c.mp4", selected(activity));
        tap(activity, 1);
        longPress(activity, 3);
        assertEquals("a.jpg", selected(activity));
        assertTrue(rename.isEnabled());
        tap(activity, 0);
        assertEquals("", selected(activity));
        // The rename button is enabled only while at least one file is selected.
        assertFalse(rename.isEnabled());
    }

    @Test
    public void theSelectionMenusSevenEntries() throws Exception {
        File folder = folder();
        Device.file(folder, "d.png", 1300000000000L);
        FileListActivity activity = Device.open(folder, true);
        activity.findViewById(R.id.buttonSelectFiles).performClick();
        int[] entries = {R.id.select_all, R.id.select_none, R.id.select_pictures, R.id.select_videos,
                R.id.select_pictures_with_exif, R.id.select_pictures_without_exif, R.id.invert_selection};
        // d.png has no EXIF date, so "pictures with EXIF" gives a.jpg and b.jpg. Inverting "d.png"
        // selects the other three.
        String[] selections = {"a.jpg b.jpg c.mp4 d.png", "", "a.jpg b.jpg d.png", "c.mp4", "a.jpg b.jpg", "d.png", "a.jpg b.jpg c.mp4"};
        for (int i = 0; i < entries.length; i++) {
            activity.popup.getMenu().performIdentifierAction(entries[i], 0);
            assertEquals(selections[i], selected(activity));
            assertEquals(activity.mediaFolder.numberSelected > 0, activity.findViewById(R.id.buttonRenameSelected).isEnabled());
        }
        assertEquals("Selecting Invert selection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sortByNameModifiedExifAscendingDescendingAndByNewNames() throws Exception {
        File folder = folder();
        // a.jpg becomes the newest file, at 1600000000000 ms.
        new File(folder, "a.jpg").setLastModified(1600000000000L);
        FileListActivity activity = Device.open(folder, true);
        activity.findViewById(R.id.buttonSortNew).performClick();
        activity.popupSort.getMenu().performIdentifierAction(R.id.by_mod, 0);
        // Ascending by modified time: b (1450000000000), c (1500000000000), a (1600000000000). By
        // EXIF date, c.mp4 with none comes first, then a (2015), then b (2016).
        assertEquals("b.jpg c.mp4 a.jpg", order(activity));
        activity.popupSort.getMenu().performIdentifierAction(R.id.by_exif, 0);
        assertEquals("c.mp4 a.jpg b.jpg", order(activity));
        activity.popupSort.getMenu().performIdentifierAction(R.id.desc, 0);
        assertEquals("b.jpg a.jpg c.mp4", order(activity));
        activity.popupSort.getMenu().performIdentifierAction(R.id.by_file, 0);
        assertEquals("c.mp4 b.jpg a.jpg", order(activity));
        activity.popupSort.getMenu().performIdentifierAction(R.id.asc, 0);
        assertEquals("a.jpg b.jpg c.mp4", order(activity));

        Device.chooseAction(activity, 2);  // date modified only
        // Action 2 is date modified only. Sorting by the new names orders by those dates: b, c, a.
        activity.findViewById(R.id.checkBox_sortRenamed).performClick();
        assertEquals("b.jpg c.mp4 a.jpg", order(activity));
        assertTrue(Device.rows(activity).startsWith("b.jpg -> " + shortDate(1450000000000L) + ".jpg\n"));
    }

    @Test
    public void previewsOfTheDateActions() throws Exception {
        FileListActivity activity = Device.open(Device.datedFolder(new File(tmp.getRoot(), "Camera")), true);

        // The action numbers follow the menu order: 0 EXIF date only, 1 EXIF date in front, 2
        // modified only, 3 modified in front, 4 date first. c.mp4 has no EXIF date, so the EXIF
        // actions leave it unchanged. b.jpg has no date in its name, so date first leaves it
        // unchanged.
        Device.chooseAction(activity, 0);
        assertEquals("EXIF date only", ((TextView) activity.findViewById(R.id.textViewCurrentAction)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutRenameSelected).getVisibility());
        assertEquals("IMG_20151004_100523.jpg -> 20151004_100523.jpg\nb.jpg -> 20160102_030405.jpg\nc.mp4 -> (not renamed)\n",
                Device.rows(activity));
        Device.chooseAction(activity, 1);
        assertEquals("IMG_20151004_100523.jpg -> 20151004_100523 IMG_20151004_100523.jpg\nb.jpg -> 20160102_030405 b.jpg\n"
                + "c.mp4 -> (not renamed)\n", Device.rows(activity));
        Device.chooseAction(activity, 2);
        assertEquals("IMG_20151004_100523.jpg -> " + shortDate(1400000000000L) + ".jpg\nb.jpg -> " + shortDate(1450000000000L)
                + ".jpg\nc.mp4 -> " + shortDate(1500000000000L) + ".mp4\n", Device.rows(activity));
        Device.chooseAction(activity, 3);
        assertEquals("IMG_20151004_100523.jpg -> " + shortDate(1400000000000L) + " IMG_20151004_100523.jpg\nb.jpg -> "
                + shortDate(1450000000000L) + " b.jpg\nc.mp4 -> " + shortDate(1500000000000L) + " c.mp4\n", Device.rows(activity));
        Device.chooseAction(activity, 4);
        assertEquals("IMG_20151004_100523.jpg -> 20151004_100523 IMG.jpg\nb.jpg -> (not renamed)\nc.mp4 -> (not renamed)\n",
                Device.rows(activity));
    }

    @Test
    public void previewsOfTheActionsWithADialog() throws Exception {
        File folder = tmp.newFolder("Camera");
        Device.jpeg(folder, "IMG_20151004_100523.jpg", "2015:10:04 10:05:23", 1400000000000L);
        Device.file(folder, "c.mp4", 1500000000000L);
        Device.storage(folder);
        FileListActivity activity = Device.open(folder, true);

        Device.chooseAction(activity, 5);
        ChangeTimeDialogFragment changeTime = Device.dialog(activity, "ChangeTimeDialogFragment");
        ((NumberPicker) changeTime.getDialog().findViewById(R.id.number_picker_hours)).setValue(1);
        ((NumberPicker) changeTime.getDialog().findViewById(R.id.number_picker_sign)).setValue(0);
        // One hour with sign 0 moves 10:05:23 back to 09:05:23, so sign 0 subtracts here. c.mp4
        // has no time in its name.
        Device.clickOk(changeTime);
        assertEquals("IMG_20151004_100523.jpg -> IMG_20151004_090523.jpg\nc.mp4 -> (not renamed)\n", Device.rows(activity));

        Device.chooseAction(activity, 6);
        InsertTextDialogFragment insertText = Device.dialog(activity, "InsertTextDialogFragment");
        AlertDialog dialog = (AlertDialog) insertText.getDialog();
        EditText text = dialog.findViewById(R.id.editTextInsertText);
        text.setText("");
        // Both the empty text and the text containing "/" keep the OK button disabled.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        text.setText("a/b");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        text.setText(" x");
        dialog.findViewById(R.id.radioButtonInsertAtEnd).performClick();
        assertEquals("CIMG_1234\u00a0x.jpg", ((TextView) dialog.findViewById(R.id.textViewInsertTextExample)).getText().toString());
        Device.clickOk(insertText);
        assertEquals("IMG_20151004_100523.jpg -> IMG_20151004_100523 x.jpg\nc.mp4 -> c x.mp4\n", Device.rows(activity));

        Device.chooseAction(activity, 7);
        DefinePatternDialogFragment pattern = Device.dialog(activity, "DefinePatternDialogFragment");
        dialog = (AlertDialog) pattern.getDialog();
        EditText patternText = dialog.findViewById(R.id.editTextRenamingPattern);
        TextView example = dialog.findViewById(R.id.textViewExampleNew);
        patternText.setText("yyyy p");
        // An illegal pattern letter shows the date format's own error text. An empty pattern is
        // reported as an illegal filename.
        assertEquals("Error: [Illegal pattern character 'p']", example.getText().toString());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        patternText.setText("");
        assertEquals("Error: [Illegal character in filename]", example.getText().toString());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        patternText.setText("yyyy '\\p'");
        assertEquals("2019 IMG.jpg", example.getText().toString());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((Spinner) dialog.findViewById(R.id.spinner_date_source)).setSelection(FileListActivity.SOURCE_NAME - 1);
        Device.clickOk(pattern);
        assertEquals("IMG_20151004_100523.jpg -> 2015 IMG.jpg\nc.mp4 -> (not renamed)\n", Device.rows(activity));
    }

    @Test
    public void cancelClearsThePendingAction() throws Exception {
        FileListActivity activity = Device.open(folder(), true);
        Device.chooseAction(activity, 0);
        activity.findViewById(R.id.buttonCancelAction).performClick();
        // Runs the posted work on the main looper, so the list's child views are refreshed before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.item_newName).getVisibility());
        assertEquals("a.jpg\nb.jpg\nc.mp4\n", Device.rows(activity));
        assertEquals("No action chosen", ((TextView) activity.findViewById(R.id.textViewCurrentAction)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutRenameSelected).getVisibility());
    }

    @Test
    public void relaunchedWithTheLastActionAfterAPatternAction() throws Exception {
        FileListActivity first = Device.open(folder(), true);
        Device.chooseAction(first, 7);
        DefinePatternDialogFragment pattern = Device.dialog(first, "DefinePatternDialogFragment");
        ((EditText) pattern.getDialog().findViewById(R.id.editTextRenamingPattern)).setText("'\\o' yyyy");
        ((Spinner) pattern.getDialog().findViewById(R.id.spinner_date_source)).setSelection(FileListActivity.SOURCE_FILE_SYSTEM - 1);
        Device.clickOk(pattern);
        Device.carryOut(first);
        // Confirms the shown dialog. The pattern "'\o' yyyy" with file system dates renames the
        // files to "a 2014.jpg", "b 2015.jpg" and "c 2017.mp4", the years of 1400000000000,
        // 1450000000000 and 1500000000000 ms.
        Device.clickShownDialog(DialogInterface.BUTTON_POSITIVE);

        // Relaunches with the first activity's intent plus SELECT_LAST_ACTION, so the same pattern
        // is applied again to the already renamed files, giving "a 2014 2014.jpg" and so on.
        Intent intent = new Intent(first.getIntent()).putExtra("com.meldetro.renamephotosandvideos.SELECT_LAST_ACTION", true);
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
        // Rows are read only after EXIF reading has finished for the new activity.
        Device.waitForExif(activity);
        assertEquals("a 2014.jpg -> a 2014 2014.jpg\nb 2015.jpg -> b 2015 2015.jpg\nc 2017.mp4 -> c 2017 2017.mp4\n",
                Device.rows(activity));
    }
}
