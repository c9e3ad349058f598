/*
 * Checks the rules that carrying out and undoing rely on. RenameLog must survive a JSON round trip
 * with its counts and undone number, read older JSON with defaults, and render plain and HTML text
 * with a legend of error codes. MediaFolder's rename, copy and move must return the right codes,
 * and the log must record the failures, on a real folder opened in path mode.
 */
package com.meldetro.renamephotosandvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The rules that carrying out and undoing rest on: RenameLog and MediaFolder's result codes.
 */
@RunWith(RobolectricTestRunner.class)
public class RenameRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void logSurvivesItsJsonWithCountsAndUndone() {
        RenameLog log = new RenameLog("content://com.android.externalstorage.documents/tree/primary%3ADCIM",
                "/sdcard/Copies", 3, FileListActivity.MODE_COPY, context);
        log.addEntry("a.jpg", "x.jpg", RenameLogEntry.RESULT_OK);
        log.addEntry("b.jpg", "y.jpg", RenameLogEntry.RESULT_NEW_NAME_EXISTS);
        log.addEntry("c.jpg", "z.jpg", RenameLogEntry.RESULT_OK);
        log.increaseNumberUndone(1);

        // The JSON constructor rebuilds the log. The readable directory turns the tree URI's
        // encoded "primary%3ADCIM" into "primary:DCIM".
        RenameLog read = new RenameLog(log.toJsonString(), context);
        assertEquals(log.directory, read.directory);
        assertEquals("/sdcard/Copies", read.destinationDirectory);
        assertEquals(FileListActivity.MODE_COPY, read.renamingMode);
        assertEquals(1, read.getNumberUndone());
        assertEquals(2, read.getNumberSuccessful());
        assertEquals(1, read.getNumberFailed());
        assertEquals(log.toString(), read.toString());
        assertEquals("primary:DCIM", read.getReadableOriginalDirectoryString());
    }

    @Test
    public void anOlderLogWithoutModeOrDestinationIsARenameInPlace() {
        // The JSON has no mode and no destination, so the log reads as MODE_OVERWRITE with a null
        // destination. Result 0 prints as [OK].
        RenameLog read = new RenameLog("{\"directory\":\"/sdcard/DCIM\",\"undone\":0,"
                + "\"entries\":[{\"oldName\":\"a.jpg\",\"newName\":\"x.jpg\",\"result\":0}]}", context);
        assertEquals(FileListActivity.MODE_OVERWRITE, read.renamingMode);
        assertNull(read.destinationDirectory);
        assertEquals("1: a.jpg → x.jpg [OK]\n", read.toString());
    }

    @Test
    public void htmlLinesAndTheLegendOfEachErrorCode() {
        RenameLog log = new RenameLog("/sdcard/DCIM", 3, FileListActivity.MODE_COPY, context);
        log.addEntry("a.jpg", "x.jpg", RenameLogEntry.RESULT_OK);
        log.addEntry("b.jpg", "-", RenameLogEntry.RESULT_NO_NEW_NAME);
        log.addEntry("c.jpg", "z.jpg", RenameLogEntry.RESULT_UNKNOWN);
        log.addEntry("d.jpg", "z.jpg", RenameLogEntry.RESULT_NO_NEW_NAME);
        // The legend lists each error code once, in the order first seen: 1000, then 8. d.jpg
        // repeats 1000 without adding a line. Code 8 is shown in amber, not red.
        assertEquals("<font color='grey'>1:</font> a.jpg &rarr; <b>x.jpg</b> <font color='#00aa00'>[OK]</font><br>"
                + "<font color='grey'>2:</font> b.jpg &rarr; <b>-</b> <font color='red'>[Error 1000]</font><br>"
                + "<font color='grey'>3:</font> c.jpg &rarr; <b>z.jpg</b> <font color='#FFBB00'>[Error 8]</font><br>"
                + "<font color='grey'>4:</font> d.jpg &rarr; <b>z.jpg</b> <font color='red'>[Error 1000]</font><br>"
                + "<br><font color='red'>Error 1000</font> = no new name"
                + "<br><font color='#FFBB00'>Error 8</font> = the SD card reported an error, yet the file may have been renamed",
                log.toHtmlString(false, false));
        // undoing a copy lists only the copies that will be deleted
        assertEquals("<font color='grey'>1:</font> x.jpg<br><font color='grey'>2:</font> <br>"
                + "<font color='grey'>3:</font> <br><font color='grey'>4:</font> <br>", log.toHtmlStringUndo());
    }

    @Test
    public void resultCodesOnTheErrorPaths() throws Exception {
        File folder = tmp.newFolder("DCIM");
        Device.file(folder, "a.jpg", 0);
        Device.file(folder, "b.jpg", 0);
        Device.file(folder, "xb.jpg", 0);
        Device.storage(folder);
        // false opens the list in path mode, as in FileListActivityTest.
        FileListActivity activity = Device.open(folder, false);
        MediaFolder media = activity.mediaFolder;
        RenameLog log = new RenameLog(folder.getAbsolutePath(), 3, FileListActivity.MODE_OVERWRITE, activity);

        assertEquals(0, media.renameFile(0, log));  // not selected
        media.selectAll();
        assertEquals(-2, media.renameFile(0, log));  // no action, no new name
        media.textToInsert = "x";
        media.setCurrentAction(FileListActivity.INSERT_TEXT);
        media.updateNewFilenames();
        // Worked mapping from the final log: -2 is logged as Error 1000, -4 as Error 3, -5 as
        // Error 1, and copyFile's -3 as Error 5.
        assertEquals(-4, media.renameFile(1, log));  // b.jpg: xb.jpg exists
        new File(folder, "a.jpg").delete();
        assertEquals(-5, media.renameFile(0, log));  // a.jpg is gone
        assertEquals(-3, media.renameFile(3, log));  // no such position
        media.destinationFolder = "";
        assertEquals(-3, media.copyFile(2, log));  // no destination
        media.destinationFolder = folder.getAbsolutePath();
        // The destination is the same folder, so a new name of b.jpg collides with the existing
        // b.jpg.
        media.jpgFiles[2].newFilename = "b.jpg";
        assertEquals(-4, media.moveFile(2, log));  // b.jpg exists at the destination
        assertEquals("1: a.jpg →  [Error 1000]\n2: b.jpg → xb.jpg [Error 3]\n3: a.jpg → xa.jpg [Error 1]\n"
                + "4: xb.jpg → xxb.jpg [Error 5]\n5: xb.jpg → b.jpg [Error 3]\n", log.toString());
    }
}
