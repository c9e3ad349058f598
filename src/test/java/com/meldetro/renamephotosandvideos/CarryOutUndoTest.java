/*
 * Drives FileListActivity under Robolectric as a user would: choosing an action, carrying it out,
 * reading the result dialog and undoing it, in both tree-uri and path mode. Each test builds its
 * folders under a TemporaryFolder with the Device helpers, then chains the private helpers here.
 * Those helpers click buttons, find dialogs by tag, and idle the main looper so queued UI work
 * runs before any assertion. Results are checked twice: through the dialog text and through the
 * files on disk, listed in sorted order.
 */
package com.meldetro.renamephotosandvideos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.externalstorage.ExternalStorageDocumentsProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/**
 * Carrying out an action (rename, copy, move), its result dialog, and undoing it, driven through
 * FileListActivity as a user does, in URI mode through the storage stand-in and in path mode.
 */
@RunWith(RobolectricTestRunner.class)
public class CarryOutUndoTest {
    /**
     * A fresh root per test, deleted afterwards, so no test sees another's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void noDebugMode() {
        // DEBUG_MODE is static, and inDebugModeAFailedRunOffersEMail sets it to true; resetting it
        // here stops that from changing the dialogs of tests run later.
        MainActivity.DEBUG_MODE = false;
    }

    /**
     * File.list gives no fixed order, so sorting makes the result comparable with
     * assertArrayEquals; the folder must exist.
     */
    private static String[] files(File folder) {
        String[] names = folder.list();
        Arrays.sort(names);
        return names;
    }

    private static void insertText(FileListActivity activity, String text) {
        // Position 6 of the actions list opens the insert-text dialog, which the lookup by tag on
        // the next line relies on.
        Device.chooseAction(activity, 6);
        InsertTextDialogFragment insertText = Device.dialog(activity, "InsertTextDialogFragment");
        ((EditText) insertText.getDialog().findViewById(R.id.editTextInsertText)).setText(text);
        Device.clickOk(insertText);
    }

    /** Closes the result dialog with OK and returns the FileListActivity that it reloads. */
    private static FileListActivity okAndReload(FileListActivity activity) {
        // OK on the result dialog asks the activity to reload its list.
        Device.clickShownDialog(DialogInterface.BUTTON_POSITIVE);
        // Robolectric records the reload intent instead of starting it, so the new activity is
        // built by hand from that intent, and waitForExif lets its background EXIF reading finish
        // before the caller asserts.
        Intent reload = shadowOf(activity).getNextStartedActivity();
        FileListActivity reloaded = Robolectric.buildActivity(FileListActivity.class, reload).setup().get();
        Device.waitForExif(reloaded);
        return reloaded;
    }

    private static void undo(FileListActivity activity) {
        // Position 8 is the undo action; its confirmation is accepted, then the helper waits until
        // the undo's progress dialog closes.
        Device.chooseAction(activity, 8);
        Device.clickShownDialog(DialogInterface.BUTTON_POSITIVE);
        Device.waitUntil(() -> !activity.progressDialog.isShowing());
    }

    private static void settings(FileListActivity activity, int modeButton) {
        activity.findViewById(R.id.buttonSettings).performClick();
        SettingsDialogFragment settings = Device.dialog(activity, "SettingsDialogFragment");
        // Clicking the radio button checks it, so OK later reports that mode.
        settings.getDialog().findViewById(modeButton).performClick();
    }

    /** Picks the mode and, through the system folder picker, the destination in the settings. */
    private static void pickDestination(FileListActivity activity, int modeButton, File destination) {
        settings(activity, modeButton);
        // Found again by tag, since settings only clicks and returns nothing.
        SettingsDialogFragment settings = Device.dialog(activity, "SettingsDialogFragment");
        settings.getDialog().findViewById(R.id.buttonSelectDestinationFolder).performClick();
        // Robolectric records the picker launch instead of showing it; receiveResult feeds
        // pickerAnswer back, which reaches the settings fragment that asked for it.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, FileListActivity.RESULT_OK, Device.pickerAnswer(destination));
        Device.clickOk(settings);
    }

    @Test
    public void renameInPlaceWithANameThatExistsThenUndo() throws Exception {
        // The extra xc.mp4 already holds the name that c.mp4 will be given.
        File folder = Device.mediaFolder(new File(tmp.getRoot(), "Pictures"));
        Device.file(folder, "xc.mp4", 1500000000000L);
        FileListActivity activity = Device.open(folder, true);
        insertText(activity, "x");
        ListView list = activity.findViewById(R.id.list);
        // Sorted by name, the media rows are a.jpg, b.jpg, c.mp4 and xc.mp4, so index 3 is the
        // extra file; tapping it deselects it.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);  // xc.mp4 is left as it is

        Device.carryOut(activity);
        assertEquals("Renaming complete\n2 files renamed. 1 file not renamed.\n\n1: a.jpg → xa.jpg [OK]\n"
                + "2: b.jpg → xb.jpg [OK]\n3: c.mp4 → xc.mp4 [Error 3]\n\nError 3 = a file with the new name already exists",
                Device.shownDialog().trim());
        // c.mp4 stays because its new name is taken, and notes.txt is not media, so neither is
        // touched.
        assertArrayEquals(new String[]{"c.mp4", "notes.txt", "xa.jpg", "xb.jpg", "xc.mp4"}, files(folder));

        // the failure reloads the list; the log of the action is kept for the new activity
        activity = okAndReload(activity);
        // The reloaded list counts four media files: xa.jpg, xb.jpg, c.mp4 and xc.mp4.
        assertEquals("primary:Pictures (4 pictures/videos)", ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
        // Undo reverts only the two renames that succeeded, leaving c.mp4 and xc.mp4 as they are.
        undo(activity);
        assertEquals("Undo complete\n2 files renamed.\n\n1: xa.jpg → a.jpg [OK]\n2: xb.jpg → b.jpg [OK]", Device.shownDialog().trim());
        assertArrayEquals(new String[]{"a.jpg", "b.jpg", "c.mp4", "notes.txt", "xc.mp4"}, files(folder));
    }

    @Test
    public void copyToADestinationPickedInTheSettingsThenUndo() throws Exception {
        File folder = Device.mediaFolder(new File(tmp.getRoot(), "Pictures"));
        File copies = tmp.newFolder("Copies");
        FileListActivity activity = Device.open(folder, true);
        pickDestination(activity, R.id.radioButtonCopy, copies);
        // Choosing copy mode changes the carry-out button's label.
        assertEquals("Copy selected files", ((Button) activity.findViewById(R.id.buttonRenameSelected)).getText().toString());

        Device.chooseAction(activity, 0);  // EXIF date only: the video gets no name and is unselected
        Device.carryOut(activity);
        assertEquals("Copying complete\n2 files copied to primary:Copies.\n\n1: a.jpg → 20151004_100523.jpg [OK]\n"
                + "2: b.jpg → 20160102_030405.jpg [OK]", Device.shownDialog().trim());
        // The names come from the EXIF dates that mediaFolder wrote; for example, 2015:10:04
        // 10:05:23 becomes 20151004_100523.jpg.
        assertArrayEquals(new String[]{"20151004_100523.jpg", "20160102_030405.jpg"}, files(copies));
        // Copying leaves the source folder as it was.
        assertArrayEquals(new String[]{"a.jpg", "b.jpg", "c.mp4", "notes.txt"}, files(folder));

        // The dialog is closed without a reload here, so undo runs on the same activity.
        Device.clickShownDialog(DialogInterface.BUTTON_POSITIVE);
        undo(activity);
        assertEquals("Undo complete\n2 copies of files from primary:Pictures deleted.\n\n1: a.jpg [OK]\n2: b.jpg [OK]", Device.shownDialog().trim());
        // Undoing a copy deletes the copies and leaves the sources.
        assertArrayEquals(new String[0], files(copies));
    }

    @Test
    public void onACardARenameReportedAsFailedKeepsTheFilesUri() throws Exception {
        File folder = tmp.newFolder("Pictures");
        Device.file(folder, "c.mp4", 1500000000000L);
        // CardProvider throws after every rename even though the document is renamed.
        Device.storage(folder, Device.CardProvider.class);
        FileListActivity activity = Device.open(DocumentsContract.buildTreeDocumentUri(ExternalStorageDocumentsProvider.AUTHORITY, "1234-5678:Pictures"));
        insertText(activity, "x");
        // The file's uri before the rename, compared with the uri afterwards.
        Uri uri = activity.mediaFolder.jpgFiles[0].documentUri;

        Device.carryOut(activity);
        // The file is counted as renamed yet marked Error 8, because the provider reported a
        // failure.
        assertEquals("Renaming complete\n1 file renamed.\n\n1: c.mp4 → xc.mp4 [Error 8]\n\n"
                + "Error 8 = the SD card reported an error, yet the file may have been renamed", Device.shownDialog().trim());
        assertArrayEquals(new String[]{"xc.mp4"}, files(folder));
        // The uri held for the file is not replaced after the reported failure.
        assertEquals(uri, activity.mediaFolder.jpgFiles[0].documentUri);
    }

    @Test
    public void moveOnACardThatStoresShortNamesInLowerCaseThenUndo() throws Exception {
        File folder = tmp.newFolder("Pictures");
        File moved = tmp.newFolder("Moved");
        // An all upper-case name, which CardProvider stores in lower case when a document is
        // created.
        Device.jpeg(folder, "A.JPG", "2015:10:04 10:05:23", 1400000000000L);
        Device.storage(folder, Device.CardProvider.class);
        FileListActivity activity = Device.open(folder, true);
        pickDestination(activity, R.id.radioButtonMove, moved);
        insertText(activity, "x");
        Device.carryOut(activity);
        // The moved file keeps its mixed-case name, xA.JPG.
        assertArrayEquals(new String[]{"xA.JPG"}, files(moved));

        Device.clickShownDialog(DialogInterface.BUTTON_POSITIVE);
        undo(activity);
        assertEquals("Undo complete\n1 file moved to primary:Pictures.\n\n1: xA.JPG → A.JPG [OK]", Device.shownDialog().trim());
        // Undo creates A.JPG again, an all upper-case name, which CardProvider stores as a.jpg
        // even though the dialog reports A.JPG.
        assertArrayEquals(new String[]{"a.jpg"}, files(folder));
    }

    @Test
    public void moveToATypedDestinationInPathModeThenUndo() throws Exception {
        File folder = Device.mediaFolder(new File(tmp.getRoot(), "Pictures"));
        // Moved is not created here; the test only types its path.
        File moved = new File(tmp.getRoot(), "Moved");
        // Path mode: the destination field is editable and the picker button hidden.
        FileListActivity activity = Device.open(folder, false);
        settings(activity, R.id.radioButtonMove);
        SettingsDialogFragment settings = Device.dialog(activity, "SettingsDialogFragment");
        ((EditText) settings.getDialog().findViewById(R.id.editTextDestinationFolder)).setText(moved.getAbsolutePath());
        Device.clickOk(settings);

        insertText(activity, "x");
        Device.carryOut(activity);
        assertEquals("Moving complete\n3 files moved to " + moved.getAbsolutePath() + ".\n\n1: a.jpg → xa.jpg [OK]\n"
                + "2: b.jpg → xb.jpg [OK]\n3: c.mp4 → xc.mp4 [OK]", Device.shownDialog().trim());
        assertArrayEquals(new String[]{"xa.jpg", "xb.jpg", "xc.mp4"}, files(moved));
        // Only notes.txt, which is not media, stays behind.
        assertArrayEquals(new String[]{"notes.txt"}, files(folder));

        activity = okAndReload(activity);
        undo(activity);
        assertEquals("Undo complete\n3 files moved to " + folder.getAbsolutePath() + ".\n\n1: xa.jpg → a.jpg [OK]\n"
                + "2: xb.jpg → b.jpg [OK]\n3: xc.mp4 → c.mp4 [OK]", Device.shownDialog().trim());
        assertArrayEquals(new String[]{"a.jpg", "b.jpg", "c.mp4", "notes.txt"}, files(folder));
        // A final reload counts the three restored media files.
        assertEquals(3, okAndReload(activity).mediaFolder.numberFiles);
    }

    @Test
    public void undoIsRefusedWhenTheFolderIsGone() throws Exception {
        File folder = Device.mediaFolder(new File(tmp.getRoot(), "Pictures"));
        FileListActivity activity = Device.open(folder, true);
        insertText(activity, "x");
        Device.carryOut(activity);
        Device.clickShownDialog(DialogInterface.BUTTON_POSITIVE);
        // The files go first because File.delete does not remove a folder that still has content.
        for (File file : folder.listFiles()) file.delete();
        folder.delete();

        Device.chooseAction(activity, 8);
        // Undo is refused before any confirmation, and the folder is named by its storage id.
        assertEquals("Error\nThis folder is no longer there:\nprimary:Pictures", Device.shownDialog());
    }

    @Test
    public void chatAppFoldersWarnBeforeRenamingInPlace() throws Exception {
        // A folder under this chat-app path gets a warning before an in-place rename.
        File whatsApp = Device.mediaFolder(new File(tmp.getRoot(), "WhatsApp/Media/WhatsApp Images"));
        FileListActivity activity = Device.open(whatsApp, true);
        insertText(activity, "x");
        activity.findViewById(R.id.buttonRenameSelected).performClick();
        assertTrue(Device.shownDialog().startsWith("Warning\nWhatsApp may no longer find its files"));
        Device.clickShownDialog(DialogInterface.BUTTON_POSITIVE);  // rename anyway
        Device.waitUntil(() -> !activity.progressDialog.isShowing());
        assertArrayEquals(new String[]{"notes.txt", "xa.jpg", "xb.jpg", "xc.mp4"}, files(whatsApp));

        File instagram = Device.mediaFolder(new File(tmp.getRoot(), "Pictures/Instagram"));
        // Opened by path this time, so the warning is checked in both modes.
        FileListActivity second = Device.open(instagram, false);
        insertText(second, "x");
        second.findViewById(R.id.buttonRenameSelected).performClick();
        assertTrue(Device.shownDialog().startsWith("Warning\nInstagram may no longer find its files"));
        // Declining the warning renames nothing.
        Device.clickShownDialog(DialogInterface.BUTTON_NEGATIVE);
        assertArrayEquals(new String[]{"a.jpg", "b.jpg", "c.mp4", "notes.txt"}, files(instagram));
    }

    @Test
    public void infosWhenThereIsNothingToCarryOut() throws Exception {
        File folder = Device.mediaFolder(new File(tmp.getRoot(), "Pictures"));
        FileListActivity activity = Device.open(folder, true);
        // EXIF-date naming, so the video gets no new name.
        Device.chooseAction(activity, 0);
        settings(activity, R.id.radioButtonCopy);
        // Copy mode confirmed without any destination picked.
        Device.clickOk(Device.dialog(activity, "SettingsDialogFragment"));
        activity.findViewById(R.id.buttonRenameSelected).performClick();
        assertEquals("Info\nPlease choose a destination folder in the settings first.", Device.shownDialog());

        // Back to renaming in place, then only videos are selected; c.mp4 is the only one and has
        // no EXIF date, so nothing can be renamed.
        settings(activity, R.id.radioButtonOverwrite);
        Device.clickOk(Device.dialog(activity, "SettingsDialogFragment"));
        activity.findViewById(R.id.buttonSelectFiles).performClick();
        activity.popup.getMenu().performIdentifierAction(R.id.select_videos, 0);
        activity.findViewById(R.id.buttonRenameSelected).performClick();
        assertEquals("Info\nThe selected file gets no new name. Please select another one.", Device.shownDialog());
    }

    @Test
    public void cancelDuringTheProgress() throws Exception {
        File folder = Device.mediaFolder(new File(tmp.getRoot(), "Pictures"));
        // Twenty extra videos make the run long enough to cancel partway through.
        for (int i = 0; i < 20; i++) Device.file(folder, "v" + i + ".mp4", 1500000000000L);
        FileListActivity activity = Device.open(folder, true);
        insertText(activity, "x");
        activity.findViewById(R.id.buttonRenameSelected).performClick();
        // Cancelling the progress dialog stops the run and shows the canceled result.
        activity.progressDialog.cancel();
        assertTrue(Device.shownDialog().startsWith("Renaming canceled\n"));
        // The pause lets the background thread stop before the files are counted.
        Thread.sleep(200);
        // There are 23 media files in all (a.jpg, b.jpg, c.mp4 and twenty videos), so fewer than
        // 23 renamed names shows the run stopped early.
        assertTrue(folder.list((dir, name) -> name.startsWith("x")).length < 23);
    }

    @Test
    public void inDebugModeAFailedRunOffersEMail() throws Exception {
        // noDebugMode sets this back before the next test.
        MainActivity.DEBUG_MODE = true;
        File folder = Device.mediaFolder(new File(tmp.getRoot(), "Pictures"));
        // The name clash makes the run fail, and in debug mode that turns OK into an E-mail
        // button.
        Device.file(folder, "xc.mp4", 1500000000000L);
        FileListActivity activity = Device.open(folder, true);
        insertText(activity, "x");
        Device.carryOut(activity);
        assertTrue(Device.shownDialog().endsWith("Please send the developer the debug information by e-mail."));
        assertEquals("E-mail", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        Device.clickShownDialog(DialogInterface.BUTTON_POSITIVE);
        // The chooser wraps the mail intent in its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String debugInformation = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(debugInformation.startsWith("Please delete from this message whatever you do not want to send."));
        assertTrue(debugInformation.contains("New name already exists.") && debugInformation.contains("General information"));
    }
}
