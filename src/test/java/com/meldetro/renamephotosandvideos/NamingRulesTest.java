/*
 * Checks the new names that MediaFolder computes for selected files under each FileListActivity
 * action, all in memory with no screen or disk. folder() builds a MediaFolder of selected
 * MediaFile entries. newNames() sets an action, recomputes and reads each file's new name back in
 * array order. "-" marks a file whose name would not change. The tests cover date parsing in
 * names, preferred output formats with or without the century, EXIF and modified dates, skipping,
 * duplicate counters, time shifts, inserted text and user patterns.
 */
package com.meldetro.renamephotosandvideos;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules behind the previews: MediaFolder's new names for selected files, per action.
 */
@RunWith(RobolectricTestRunner.class)
public class NamingRulesTest {
    /**
     * In format 1 with the century this date becomes 20180102_091746. In format 3 without the
     * century it becomes 18-01-02 09h17m46.
     */
    static final String MODIFIED = "2018-01-02 09.17.46";

    /** A folder of selected files, all modified at MODIFIED, with exifDate where given. */
    static MediaFolder folder(boolean keepFormat, boolean century, int preferredFormat, String exifDate, String... names) {
        MediaFile[] files = new MediaFile[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each file gets the shared modified date and a null third argument, and is then
            // selected.
            files[i] = new MediaFile(names[i], MODIFIED, null);
            files[i].selectFile();
        }
        MediaFolder folder = new MediaFolder(files, "/sdcard/DCIM", null, false, keepFormat, century, preferredFormat,
                false, MediaFolder.SORT_BY_FILENAME, false, "", null, false, RuntimeEnvironment.getApplication());
        // The files were selected before the folder existed, so the folder's count of selected
        // files is set here to match.
        folder.numberSelected = names.length;
        // The exifDate != null test in the loop condition means a null argument leaves every file
        // without an EXIF date set.
        for (int i = 0; exifDate != null && i < names.length; i++) folder.setExifDate(i, exifDate);
        return folder;
    }

    /**
     * The action must be set before updateNewFilenames recomputes the names. Reading jpgFiles
     * afterwards gives the names in the order the files were passed to folder().
     */
    static String[] newNames(MediaFolder folder, int action) {
        folder.setCurrentAction(action);
        folder.updateNewFilenames();
        String[] names = new String[folder.numberFiles];
        for (int i = 0; i < names.length; i++) names[i] = folder.jpgFiles[i].getNewFilename();
        return names;
    }

    @Test
    public void dateFirstReadsEachDateFormInNames() {
        MediaFolder folder = folder(false, true, 1, null, "IMG_20151004_100523.jpg", "IMG_151005_100523.jpg",
                "VID_073115_1230.mp4", "IMG 31.07.15 12.30.45.jpg", "2015-10-06 Party.jpg", "IMG-20151007-WA0001.jpg",
                "2014-11-02 12h54m06.jpg", "DSC1234.jpg");
        // For example, "VID_073115_1230.mp4" is read as 07/31/15 12:30 and written with zero
        // seconds as 20150731_123000. "-WA0001" stays with the date, the prefix moves behind it,
        // and DSC1234.jpg has no date, so it is "-".
        assertArrayEquals(new String[]{"20151004_100523 IMG.jpg", "20151005_100523 IMG.jpg", "20150731_123000 VID.mp4",
                "20150731_123045 IMG.jpg", "20151006 Party.jpg", "20151007-WA0001 IMG.jpg", "20141102_125406.jpg", "-"},
                newNames(folder, FileListActivity.RENAME_DATE_FIRST));
    }

    @Test
    public void dateFirstWritesThePreferredFormatWithOrWithoutCentury() {
        String[][] expected = {
                {"20151004_100523 IMG.jpg", "20151005 IMG.jpg"}, {"151004_100523 IMG.jpg", "151005 IMG.jpg"},
                {"2015-10-04 10.05.23 IMG.jpg", "2015-10-05 IMG.jpg"}, {"15-10-04 10.05.23 IMG.jpg", "15-10-05 IMG.jpg"},
                {"2015-10-04 10h05m23 IMG.jpg", "2015-10-05 IMG.jpg"}, {"15-10-04 10h05m23 IMG.jpg", "15-10-05 IMG.jpg"}};
        for (int format = 1; format <= 3; format++) {
            for (int century = 1; century >= 0; century--) {
                MediaFolder folder = folder(false, century == 1, format, null, "IMG_20151004_100523.jpg", "IMG_20151005.jpg");
                // The row index is 2 * (format - 1) + 1 - century. For format 2 without the
                // century that is 2 + 1 - 0 = 3, giving "15-10-04 10.05.23 IMG.jpg". A name with a
                // date alone keeps the date alone.
                assertArrayEquals(expected[2 * (format - 1) + 1 - century], newNames(folder, FileListActivity.RENAME_DATE_FIRST));
            }
        }
    }

    @Test
    public void dateFirstKeepsTheNamesFormatAndLeavesNamesThatAlreadyStartWithIt() {
        // With keepFormat set, "07-31-15 12.30.45" keeps its own form. "2014-11-02 12.54.06
        // Trip.jpg" already starts with its date, so it gets "-".
        MediaFolder folder = folder(true, false, 1, null, "IMG_07-31-15 12.30.45.jpg", "IMG_20151004.jpg", "2014-11-02 12.54.06 Trip.jpg");
        assertArrayEquals(new String[]{"07-31-15 12.30.45 IMG.jpg", "20151004 IMG.jpg", "-"},
                newNames(folder, FileListActivity.RENAME_DATE_FIRST));
    }

    @Test
    public void exifAndModifiedDatesAloneOrInFrontOfTheName() {
        MediaFolder folder = folder(false, true, 2, "2017:12:31 14:58:33.123", "IMG1234.jpg", "2017-12-31 14.58.33.jpg",
                "20171231_145833 IMG.jpg");
        // Two files would get the same EXIF name, so they get counters: the third file gets (1)
        // and the first (2). The middle file already has that exact name and stays "-".
        assertArrayEquals(new String[]{"2017-12-31 14.58.33 (2).jpg", "-", "2017-12-31 14.58.33 (1).jpg"},
                newNames(folder, FileListActivity.RENAME_BY_EXIF_DATE_ONLY));
        assertArrayEquals(new String[]{"2017-12-31 14.58.33 IMG1234.jpg", "-", "2017-12-31 14.58.33 IMG.jpg"},
                newNames(folder, FileListActivity.RENAME_BY_EXIF_DATE));
        folder.preferredDateFormat = 3;
        folder.writeCentury = false;
        // Every file shares the modified date. The first and third get counters, and the middle
        // one takes the plain name.
        assertArrayEquals(new String[]{"18-01-02 09h17m46 (2).jpg", "18-01-02 09h17m46.jpg", "18-01-02 09h17m46 (1).jpg"},
                newNames(folder, FileListActivity.RENAME_BY_DATE_MODIFIED_ONLY));
        assertArrayEquals(new String[]{"18-01-02 09h17m46 IMG1234.jpg", "18-01-02 09h17m46 2017-12-31 14.58.33.jpg",
                "18-01-02 09h17m46 20171231_145833 IMG.jpg"}, newNames(folder, FileListActivity.RENAME_BY_DATE_MODIFIED));

        // An EXIF date of "-" counts as none, so the EXIF action yields no new name.
        MediaFolder withoutExif = folder(false, true, 1, "-", "IMG1234.jpg");
        assertArrayEquals(new String[]{"-"}, newNames(withoutExif, FileListActivity.RENAME_BY_EXIF_DATE));
    }

    @Test
    public void skipFilesWithADateInTheName() {
        MediaFolder folder = folder(false, true, 1, "2017:12:31 14:58:33", "IMG_20151004.jpg", "IMG1234.jpg");
        // With skipFilesWithDate, IMG_20151004.jpg is left alone by the EXIF, modified and pattern
        // actions. The pattern "yyyy" yields 2017, the EXIF year.
        folder.skipFilesWithDate = true;
        folder.renamingPattern = "yyyy";
        assertArrayEquals(new String[]{"-", "20171231_145833.jpg"}, newNames(folder, FileListActivity.RENAME_BY_EXIF_DATE_ONLY));
        assertArrayEquals(new String[]{"-", "20180102_091746 IMG1234.jpg"}, newNames(folder, FileListActivity.RENAME_BY_DATE_MODIFIED));
        assertArrayEquals(new String[]{"-", "2017.jpg"}, newNames(folder, FileListActivity.USER_DEFINED_PATTERN));
        // the date in the name is what date first and the time change work on
        assertArrayEquals(new String[]{"20151004 IMG.jpg", "-"}, newNames(folder, FileListActivity.RENAME_DATE_FIRST));
    }

    @Test
    public void duplicateNamesGetCountersThatGoWhenTheyAreNoLongerDuplicates() {
        MediaFolder folder = folder(false, true, 1, null, "b.jpg", "a.jpg", "c.jpg");
        // Only b.jpg and a.jpg now share a modified date. b.jpg gets (1) and a.jpg none. Once
        // INSERT_TEXT makes every name unique, no counters remain.
        folder.jpgFiles[2].modDate = "2019-01-01 10.00.00";
        assertArrayEquals(new String[]{"20180102_091746 (1).jpg", "20180102_091746.jpg", "20190101_100000.jpg"},
                newNames(folder, FileListActivity.RENAME_BY_DATE_MODIFIED_ONLY));
        folder.textToInsert = "x";
        folder.insertAtBeginning = true;
        assertArrayEquals(new String[]{"xb.jpg", "xa.jpg", "xc.jpg"}, newNames(folder, FileListActivity.INSERT_TEXT));
    }

    @Test
    public void changeTheTimeInTheNameKeepingItsFormat() {
        MediaFolder folder = folder(true, true, 1, null, "IMG 31.07.15 12.30.45.jpg", "IMG_20151004_100523.jpg",
                "IMG_151004_100523.jpg", "VID_073115_1230.mp4", "2014-11-02 12h54m06.jpg", "20141127_235557_091.jpg",
                "IMG_20151004.jpg", "DSC1234.jpg");
        // 3600000 ms is one hour. "20141127_235557_091" passes midnight to 20141128_005557, and
        // its "_091" tail becomes " 091". The date-only and dateless names give "-".
        folder.setDeltaMillis(3600000);
        assertArrayEquals(new String[]{"IMG 31.07.15 13.30.45.jpg", "IMG_20151004_110523.jpg", "IMG_151004_110523.jpg",
                "VID_073115_1330.mp4", "2014-11-02 13h54m06.jpg", "20141128_005557 091.jpg", "-", "-"},
                newNames(folder, FileListActivity.CHANGE_DAYS_TIME_IN_NAME));
    }

    @Test
    public void changeTheTimeInTheNameToThePreferredFormat() {
        MediaFolder folder = folder(false, false, 2, null, "IMG 31.07.15 12.30.45.jpg", "IMG_20151004_100523.jpg");
        // The shift is one day back, and keepFormat is off. The names are rewritten in format 2
        // without the century: 31.07.15 becomes 15-07-30.
        folder.setDeltaMillis(-24 * 3600000);
        assertArrayEquals(new String[]{"IMG 15-07-30 12.30.45.jpg", "IMG_15-10-03 10.05.23.jpg"},
                newNames(folder, FileListActivity.CHANGE_DAYS_TIME_IN_NAME));
    }

    @Test
    public void insertTextAtTheBeginningOrTheEnd() {
        MediaFolder folder = folder(false, true, 1, null, "IMG1234.jpg");
        // With no text set to insert, the action gives no new name.
        assertArrayEquals(new String[]{"-"}, newNames(folder, FileListActivity.INSERT_TEXT));
        folder.textToInsert = " Trip";
        folder.insertAtBeginning = false;
        assertArrayEquals(new String[]{"IMG1234 Trip.jpg"}, newNames(folder, FileListActivity.INSERT_TEXT));
    }

    @Test
    public void userPatternTakesItsDateSourceAndPlaceholders() {
        MediaFolder folder = folder(false, true, 1, "2017:12:31 14:58:33.123", "IMG_20151004_100523_01.jpg", "20151005_080000.jpg",
                "DSC1234.jpg");
        // Going by the first expected name, \p is the prefix before the date (IMG), \d the date as
        // written (20151004_100523) and \s the rest (01). The second name has an empty \p, which
        // leaves two spaces. DSC1234.jpg has no date in its name for SOURCE_NAME, so it gets "-".
        folder.renamingPattern = "yyyy-MM '\\p' '\\d' '\\s'";
        folder.dateSource = FileListActivity.SOURCE_NAME;
        assertArrayEquals(new String[]{"2015-10 IMG 20151004_100523 01.jpg", "2015-10  20151005_080000.jpg", "-"},
                newNames(folder, FileListActivity.USER_DEFINED_PATTERN));
        // \o is the old name without its extension. SSS takes .123 from the EXIF date's fraction.
        folder.renamingPattern = "'\\o' yyyyMMdd_HHmmss.SSS";
        folder.dateSource = FileListActivity.SOURCE_EXIF;
        assertArrayEquals(new String[]{"IMG_20151004_100523_01 20171231_145833.123.jpg", "20151005_080000 20171231_145833.123.jpg",
                "DSC1234 20171231_145833.123.jpg"}, newNames(folder, FileListActivity.USER_DEFINED_PATTERN));
        // A trailing dot with no digits after the seconds gives .000.
        folder.setExifDate(0, "2021:03:14 09:26:53.");
        assertArrayEquals(new String[]{"IMG_20151004_100523_01 20210314_092653.000.jpg", "20151005_080000 20171231_145833.123.jpg",
                "DSC1234 20171231_145833.123.jpg"}, newNames(folder, FileListActivity.USER_DEFINED_PATTERN));
        folder.renamingPattern = "'(\\p)' yyyy";
        folder.dateSource = FileListActivity.SOURCE_FILE_SYSTEM;
        // Where \p is empty, the parentheses and their space drop out: "20151005_080000.jpg"
        // becomes "2018.jpg". The year 2018 comes from MODIFIED through SOURCE_FILE_SYSTEM.
        assertArrayEquals(new String[]{"(IMG) 2018.jpg", "2018.jpg", "(DSC1234) 2018.jpg"},
                newNames(folder, FileListActivity.USER_DEFINED_PATTERN));
    }
}
