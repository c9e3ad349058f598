/*
 * Checks that FileListActivity lists a folder's media files, each with its name, modified time and
 * EXIF date, and shows the folder's title. It covers tree mode and path mode, a folder where one
 * entry has no name and another has a cut-off EXIF date, and an empty folder that shows the hint.
 * Each test builds its files under a fresh TemporaryFolder root, so no test sees another's files.
 */
package com.meldetro.renamephotosandvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The assertions below expect this folder to hold a.jpg, b.jpg and c.mp4, modified at
     * 1400000000000, 1450000000000 and 1500000000000 ms.
     */
    private File folder() throws Exception {
        return Device.mediaFolder(new File(tmp.getRoot(), "Pictures"));
    }

    /**
     * Formats with the activity's own MediaFolder.sdfLong, so the expected rows follow the same
     * pattern and time zone as the list instead of a fixed local-time string.
     */
    private static String modified(long time) {
        return MediaFolder.sdfLong.format(new Date(time));
    }

    private static void assertListsTheMediaFiles(FileListActivity activity, String title) {
        assertEquals(title, ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
        ListView list = activity.findViewById(R.id.list);
        // There are three rows, in name order. c.mp4 shows "EXIF: -" because no EXIF date was
        // found for it.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("a.jpg | Modified: " + modified(1400000000000L) + " | EXIF: 2015:10:04 10:05:23", Device.row(list, 0));
        assertEquals("b.jpg | Modified: " + modified(1450000000000L) + " | EXIF: 2016:01:02 03:04:05", Device.row(list, 1));
        assertEquals("c.mp4 | Modified: " + modified(1500000000000L) + " | EXIF: -", Device.row(list, 2));
        assertEquals(View.GONE, activity.findViewById(R.id.textViewEmptyFolderInfo).getVisibility());
    }

    @Test
    public void listsTheMediaFilesOfATreeWithTheirExifDatesAndThumbnails() throws Exception {
        File folder = folder();
        // The boolean picks tree mode (true) or path mode (false). The tests below show that the
        // title then starts with "primary:Pictures" or with the absolute path.
        FileListActivity activity = Device.open(folder, true);
        assertListsTheMediaFiles(activity, "primary:Pictures (3 pictures/videos)");
        // Thumbnails arrive after the list is shown, so the test polls until the cache holds a
        // bitmap under the file name.
        Device.waitUntil(() -> activity.getBitmapFromMemCache("a.jpg") != null);
    }

    @Test
    public void listsTheSameInPathMode() throws Exception {
        File folder = folder();
        FileListActivity activity = Device.open(folder, false);
        assertListsTheMediaFiles(activity, folder.getAbsolutePath() + " (3 pictures/videos)");
    }

    @Test
    public void aDocumentWithoutANameOrAShortExifDateLeavesTheOtherFilesListed() throws Exception {
        File folder = tmp.newFolder("Pictures");
        // its EXIF date, read first, is the date alone: the time is cut off in the file
        File zero = Device.jpeg(folder, "0.jpg", "2016:01:02 03:04:05", 1400000000000L);
        String bytes = new String(Files.readAllBytes(zero.toPath()), StandardCharsets.ISO_8859_1);
        // Swaps the 19-character date and time for the 10-character date plus nine NUL characters
        // (10 + 9 = 19), so the byte length and all offsets in the file stay the same. ISO_8859_1
        // maps each byte to one char and back, so the other bytes survive unchanged.
        Files.write(zero.toPath(), bytes.replace("2016:01:02 03:04:05", "2016:01:02\0\0\0\0\0\0\0\0\0").getBytes(StandardCharsets.ISO_8859_1));
        // Writing the file resets its modified time, so it is set back to the value the row is
        // expected to show.
        zero.setLastModified(1400000000000L);
        Device.jpeg(folder, "a.jpg", "2015:10:04 10:05:23", 1400000000000L);
        Device.file(folder, "nameless.jpg", 1400000000000L);
        Device.storage(folder, Device.CardProvider.class);
        ListView list = Device.open(folder, true).findViewById(R.id.list);
        // Only 0.jpg and a.jpg are listed, and nameless.jpg does not appear. 0.jpg still gets a
        // row, with "-" as its EXIF date.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("0.jpg | Modified: " + modified(1400000000000L) + " | EXIF: -", Device.row(list, 0));
        assertEquals("a.jpg | Modified: " + modified(1400000000000L) + " | EXIF: 2015:10:04 10:05:23", Device.row(list, 1));
    }

    @Test
    public void anEmptyFolderShowsTheHint() throws Exception {
        File folder = tmp.newFolder("Empty");
        Device.storage(folder);
        FileListActivity activity = Device.open(folder, true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewEmptyFolderInfo).getVisibility());
        assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
    }
}
