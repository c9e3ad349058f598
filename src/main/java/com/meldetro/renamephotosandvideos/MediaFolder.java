package com.meldetro.renamephotosandvideos;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MediaFolder {
    /**
     * Every file of that folder is represented by an object of "MediaFile".
     * This object basically only has the filename as a String; the path is stored in this object, "path" and "realPath".
     *
     * The Exif dates should only be set via the setExifDate() method, so that nrExifChecked and nrFilesWithExif are updated as well!
     */
    MediaFile[] jpgFiles;
    int numberFilesToShow = 0;
    int numberFiles = 0;
    int numberSelected = 0;
    int nrExifChecked = 0; // used to determine if Exif dates are being read or if they already have been read
    private int nrFilesWithExif = 0;
    String path;                        // the path with which MediaFolder was instantiated
    Uri treeUri;                        // tree uri of the folder, used to determine realPath when the app is using uris
    String realPath;                    // the "real" path, same as path when app is not using uris, otherwise determined from treeUri,
                                        // e.g. /sdcard/Pictures/...
    String destinationFolder;
    Uri destinationUri;
    boolean keepOriginalDateFormat;     // whether original dates should be kept, or normalized to one preferred date format
    boolean writeCentury;               // whether to write 19xx or 20xx, or only xx
    int preferredDateFormat;            // 1: short, 2: long, 3: long with h and m
    boolean skipFilesWithDate;          // skip files that already have a date in their name
    boolean usingUris;                  // whether the files are accessed via uris instead of file paths
    boolean isSdCard;
    int sortMode;                       // SORT_BY_FILENAME, SORT_BY_DATE_MODIFIED or SORT_BY_EXIF_DATE
    boolean descending;                 // descending or ascending
    boolean sortPreview;
    private int currentAction = 0;      // action to be performed
    boolean readOnly;
    String textToInsert = "";           // for mass insert to filenames
    boolean insertAtBeginning;
    String renamingPattern = "";        // for renaming using a given pattern, e.g. "yyyy-MM-dd_HH.mm.ss"
    int dateSource = 0;                 // 2: date from the filename; 3: date modified; otherwise: EXIF date
    private long deltaTime = 0;         // how much gets added to the old date when changing the time in filenames
    private Context context;            // needed for content resolver access and logging
    int positionLastSelected = -1;
    boolean lastClickWasSelection = true;

    /**
     * This matches yyyyMMdd with optional hyphens between the parts, such as "20151004" or
     * "2015-10-04". The year must start with 19 or 20.
     */
    static final Pattern datePattern = Pattern.compile("(19|20)\\d{2}-?[01]\\d-?[0-3]\\d");
    private static final Pattern datePatternYY = Pattern.compile("\\d{2}-?[01]\\d-?[0-3]\\d"); // without century, YYYY (two first digits omitted)
    /**
     * This matches a date followed by HHmmss with an optional separator, such as
     * "20141102_125406", "2014-11-02 12.54.06" or "2014-11-02 12h54m06".
     */
    static final Pattern dateTimePattern = Pattern.compile("(19|20)\\d{2}-?[01]\\d-?[0-3]\\d[-_.,]? ?([01]\\d|2[0-3])([-.h ]?[0-5]\\d)([-.m ]?[0-5]\\d)");
    static final Pattern dateTimePatternYY = Pattern.compile("\\d{2}-?[01]\\d-?[0-3]\\d[-_.,]?[ ]?([01]\\d|2[0-3])([-.h ]?[0-5]\\d)([-.m ]?[0-5]\\d)");
    private static final String dateRegex = "(19|20)\\d{2}-?[01]\\d-?[0-3]\\d";
    private static final String dateRegexYY = "\\d{2}-?[01]\\d-?[0-3]\\d";
    private static final String dateTimeRegex = "(19|20)\\d{2}-?[01]\\d-?[0-3]\\d[-_.,]? ?([01]\\d|2[0-3])([-.h ]?[0-5]\\d)([-.m ]?[0-5]\\d)";
    private static final String dateTimeRegexYY = "\\d{2}-?[01]\\d-?[0-3]\\d[-_.,]?[ ]?([01]\\d|2[0-3])([-.h ]?[0-5]\\d)([-.m ]?[0-5]\\d)";
                                                                // HHmm, followed by 2 digits for seconds; optionally, there may be a dot, comma or minus after yyMMdd
    private static final Pattern datePatternLG = Pattern.compile("[01]\\d-?[0-3]\\d-?\\d{2}");          // e.g. 07-31-15 or 073115
    /**
     * MMddyy followed by a time. The seconds are optional here, which is why the parsers may need
     * to append "00".
     */
    static final Pattern dateTimePatternLG = Pattern.compile("[01]\\d-?[0-3]\\d-?\\d{2}[-_., ]?([01]\\d|2[0-3])([.h ]?[0-5]\\dm?)(.?[0-5]\\d)?");
    private static final String dateRegexLG = "[01]\\d-?[0-3]\\d-?\\d{2}";
    private static final String dateTimeRegexLG = "[01]\\d-?[0-3]\\d-?\\d{2}[-_., ]?([01]\\d|2[0-3])([.h ]?[0-5]\\dm?)(.?[0-5]\\d)?";
    private static final Pattern datePatternDMY = Pattern.compile("[0-3]\\d\\.[01]\\d\\.\\d{2}");       // e.g. 31.07.15
    static final Pattern dateTimePatternDMY = Pattern.compile("[0-3]\\d\\.[01]\\d\\.\\d{2}[-_.,]?[ ]?([01]\\d|2[0-3])([.h ]?[0-5]\\dm?)([ .]?[0-5]\\d)?");
    private static final String dateRegexDMY = "[0-3]\\d\\.[01]\\d\\.\\d{2}";
    private static final String dateTimeRegexDMY = "[0-3]\\d\\.[01]\\d\\.\\d{2}[-_.,]?[ ]?([01]\\d|2[0-3])([.h ]?[0-5]\\dm?)([ .]?[0-5]\\d)?";

    private static final String whatsappRegex = "-WA\\d{4}";
    static final Pattern whatsappPattern = Pattern.compile(whatsappRegex);

    /**
     * These formatters are static and shared by every MediaFolder. SimpleDateFormat keeps state
     * while it parses or formats, so they must be used from one thread at a time.
     */
    private static SimpleDateFormat sdfParseDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    private static SimpleDateFormat sdfParseDateLG = new SimpleDateFormat("MMddyy", Locale.getDefault());
    private static SimpleDateFormat sdfParseDateDMY = new SimpleDateFormat("ddMMyy", Locale.getDefault());
    private static SimpleDateFormat sdfParseDateAndTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()); // yyyyMMddHHmmss
    private static SimpleDateFormat sdfParseDateAndTimeLG = new SimpleDateFormat("MMddyyHHmmss", Locale.getDefault());
    private static SimpleDateFormat sdfParseDateAndTimeDMY = new SimpleDateFormat("ddMMyyHHmmss", Locale.getDefault());
    private static SimpleDateFormat sdfParseDateAndTimeExif = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
    private static SimpleDateFormat sdfParseDateAndTimeExifMillis = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss.SSS", Locale.getDefault());
    static SimpleDateFormat sdfShort = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
    static SimpleDateFormat sdfLong = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault());
    static SimpleDateFormat sdfLongHM = new SimpleDateFormat("yyyy-MM-dd HH\'h\'mm\'m\'ss", Locale.getDefault());
    static SimpleDateFormat sdfShortDateOnly = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    static SimpleDateFormat sdfLongDateOnly = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    static final int SORT_BY_FILENAME = 0; // sort by filename
    static final int SORT_BY_DATE_MODIFIED = 1; // sort by date last modified
    static final int SORT_BY_EXIF_DATE = 2; // sort by date in EXIF data
    private static final int ASCENDING = 1;
    private static final int DESCENDING = -1;

    // Constructor
    MediaFolder(MediaFile[] jpgFiles, String path, Uri treeUri, boolean usingUris, boolean keepOriginalDateFormat, boolean writeCentury,
                int preferredDateFormat, boolean skipFilesWithDate, int sortMode, boolean descending, String destinationFolder,
                Uri destinationUri, boolean isSdCard, Context context) {
        this.jpgFiles = jpgFiles;
        this.numberFiles = jpgFiles.length;
        this.path = path;
        this.usingUris = usingUris;
        this.treeUri = treeUri;
        this.keepOriginalDateFormat = keepOriginalDateFormat;
        this.writeCentury = writeCentury;
        this.preferredDateFormat = preferredDateFormat;
        this.skipFilesWithDate = skipFilesWithDate;
        this.sortMode = sortMode;
        this.descending = descending;
        this.destinationFolder = destinationFolder;
        this.destinationUri = destinationUri;
        this.isSdCard = isSdCard;
        this.context = context;

        if (usingUris) {
            this.realPath = PathsAndUris.getPathFromUri(treeUri, context);
        } else {
            this.realPath = path;
        }
    }

    /**
     * Gets the filename of jpgFiles[position]
     */
    String getFilename(int position) {
        return jpgFiles[position].filename;
    }

    /**
     * returns the uri of the file at jpgFiles[position] if possible, else null
     *
     * if usingUris, return uri (documentUri and/or documentFile.getUri() if documentUri==null
     * if !usingUris return null
     */
    Uri getUri(int position) {
        if(!usingUris) {
            return null;
        } else {
            // documentUri takes precedence over documentFile. Outside URI mode, this always
            // returns null.
            if(jpgFiles[position].documentUri != null) {
                return jpgFiles[position].documentUri;
            } else if(jpgFiles[position].documentFile == null){
                return null;
            } else {
                return jpgFiles[position].documentFile.getUri();
            }
        }
    }

    /**
     * Checks if the app can write files in the current folder
     */
    boolean canWrite() { return(new File(path).canWrite()); }

    /**
     * Returns an array of String containing the filenames of all files in this folder
     */
    String[] getFilenameArray() {
        String[] result = new String[numberFiles];
        for(int i=0; i<numberFiles; i++) {
            result[i] = jpgFiles[i].filename;
        }
        return result;
    }

    /**
     * Sets a variable that keeps track of the action that was performed, e.g. "rename using Exif date"
     *
     * This variable will be used again after the filenames have been changed,
     * so that the new filenames can be determined in exactly the same way
     */
    void setCurrentAction(int action) {
        this.currentAction = action;
    }

    /**
     * Returns the variable that keeps track of the action that was performed, e.g. "rename using Exif date"
     *
     * @return the value of the variable
     */
    int getCurrentAction() { return currentAction; }

    /**
     * Gets the Exif tag saved as DATETIME_ORIGINAL, DATETIME_DIGITIZED or DATETIME, from file at 'position'
     * Also stores it using this.setExifDate()
     *
     * @param position of the file inside fileGroupJPG that has to be read in
     * @return the Exif date, "-" on failure
     */
    String readExifDateFromFile(int position) {
        String exifDate = null;

        exifDate = this.getExifDate(position);

        this.setExifDate(position, exifDate);

        return exifDate;
    }

    /**
     * Gets the Exif tag saved as DATETIME_ORIGINAL, DATETIME_DIGITIZED or DATETIME, from file at 'position'
     *
     * @param position of the file inside fileGroupJPG that has to be read in
     * @return the Exif date, "-" on failure
     */
    private String getExifDate(int position) {
        String exifDate = "-";
        if(!jpgFiles[position].isJpgOrHeic) {
            return "-";
        }

        try {
            ExifInterface exif = null;
            InputStream in;
            if(jpgFiles[position].documentUri != null) {
                if(FileListActivity.isRunningTest()) {
                    in = context.getResources().getAssets().open(jpgFiles[position].filename);
                } else {
                    in = context.getContentResolver().openInputStream(jpgFiles[position].documentUri);
                }
                if(in != null) {
                    exif = new ExifInterface(in);
                }
            } else {
                if (jpgFiles[position].documentFile == null) {
                    exif = new ExifInterface(path + File.separator + jpgFiles[position].filename);
                    in = null;
                } else {
                    in = context.getContentResolver().openInputStream(jpgFiles[position].documentFile.getUri());
                    if(in != null) {
                        exif = new ExifInterface(in);
                    }
                }
            }
            if(exif != null) {
                String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                String subSec = null;
                if(dateTime != null) {
                    subSec = exif.getAttribute(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL);
                }
                if(dateTime == null) {
                    Log.d("PhotoRenamer", jpgFiles[position].filename + ": " + "DATETIME_ORIGINAL not found!");
                    dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                    if(dateTime != null) {
                        subSec = exif.getAttribute(ExifInterface.TAG_SUBSEC_TIME_DIGITIZED);
                    }
                }
                if (dateTime == null) {
                    Log.d("PhotoRenamer", jpgFiles[position].filename + ": " + "DATETIME_DIGITIZED not found!");
                    dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
                    if(dateTime != null) {
                        subSec = exif.getAttribute(ExifInterface.TAG_SUBSEC_TIME);
                    }
                }
                if (dateTime == null) {
                    Log.d("PhotoRenamer", jpgFiles[position].filename + ": " + "DATETIME not found!");
                } else if (dateTime.length() >= 19) {
                    // The first 19 characters are the "yyyy:MM:dd HH:mm:ss" part of the tag.
                    // Anything after them is dropped here, and the sub-seconds come only from the
                    // SUBSEC tag. A shorter tag gives no date.
                    exifDate = dateTime.substring(0, 19);
                    if(subSec != null) {
                        // The sub-seconds are cut to three digits so that the value fits the
                        // ".SSS" format used in createFilenameFromUserDefinedPattern. For example,
                        // "123456" becomes "2015:10:04 10:05:23.123", which is 23 characters long.
                        if(subSec.length() > 3) {
                            // Here, the value gets cut-off. If there are more digits than ".SSS",
                            // they are simply discarded.
                            exifDate += "." + subSec.substring(0,3);
                        } else {
                            exifDate += "." + subSec;
                        }
                    }
                }
            }
            if(in != null) {
                in.close();
            }
        } catch (IOException e) {
            Log.e("PhotoRenamer", e.getMessage());
        }

        Log.d("PhotoRenamer", path + ", Exif date: " + exifDate);
        return exifDate;
    }

    /**
     * Sets the Exif date - which is also saved in MediaFile - as well as nrExifChecked and nrFilesWithExif
     *
     * @param position of the file inside fileGroupJPG that has to be read in
     * @param newExifDate is the new Exif date that should be saved
     */
    void setExifDate(int position, String newExifDate) {
        // If the position is out of range, the MediaFile is left untouched, but the check is still
        // counted below.
        if(jpgFiles.length > position) {
            jpgFiles[position].exifDate = newExifDate;
            // "-" is the marker for "no Exif date" and must never set hasExifDate. newExifDate
            // must not be null, because equals() is called on it.
            if(!newExifDate.equals("-")) {
                jpgFiles[position].hasExifDate = true;
                nrFilesWithExif++;
            }
        }
        // nrExifChecked counts every call, including "-" results and positions outside the array.
        // nrFilesWithExif counts only real dates, so the two numbers differ by the files that have
        // no Exif date.
        nrExifChecked++;
    }

    void sort() {
        Arrays.sort(jpgFiles, new MediaFileComparator(sortMode,(descending) ? DESCENDING : ASCENDING, sortPreview));
        Log.d("PhotoRenamer", "Sorting. descending = " + descending + "; sortMode = " + sortMode);
    }

    void sort(int sortMode, int ascOrDesc, boolean sortPreview) {
        Arrays.sort(jpgFiles, new MediaFileComparator(sortMode, ascOrDesc, sortPreview));
    }

    void selectAll() {
        for(int i=0; i < numberFiles; i++) {
            jpgFiles[i].selectFile();
        }
        numberSelected = numberFiles;

        // After a selection change, the new names are rebuilt for the current action.
        createFilenames();
    }

    void selectNone() {
        for(int i=0; i < numberFiles; i++) {
            jpgFiles[i].unselectFile();
        }
        numberSelected = 0;
    }

    void invertSelection() {
        for(int i=0; i < numberFiles; i++) {
            jpgFiles[i].invertSelection();
        }
        // This count is right only if numberSelected matched the real selection before the
        // inversion.
        numberSelected = numberFiles - numberSelected;

        createFilenames();
    }

    void selectImages() {
        numberSelected = 0;
        for(int i=0; i < numberFiles; i++) {
            if(jpgFiles[i].isImage()) {
                jpgFiles[i].selectFile();
                numberSelected++;
            } else {
                jpgFiles[i].unselectFile();
            }
        }

        createFilenames();
    }

    void selectImagesWithoutExif() {
        numberSelected = 0;
        for(int i = 0; i < numberFiles; i++) {
            if(jpgFiles[i].isImage() && !jpgFiles[i].hasExifDate) {
                jpgFiles[i].selectFile();
                numberSelected++;
            } else {
                jpgFiles[i].unselectFile();
            }
        }

        createFilenames();
    }

    void selectImagesWithExif() {
        numberSelected = 0;
        for(int i=0; i < numberFiles; i++) {
            if(jpgFiles[i].isJpgOrHeic() && jpgFiles[i].hasExifDate) {
                jpgFiles[i].selectFile();
                numberSelected++;
            } else {
                jpgFiles[i].unselectFile();
            }
        }

        createFilenames();
    }

    void selectVideos() {
        numberSelected = 0;
        for(int i=0; i < numberFiles; i++) {
            if(jpgFiles[i].isVideo()) {
                jpgFiles[i].selectFile();
                numberSelected++;
            } else {
                jpgFiles[i].unselectFile();
            }
        }

        createFilenames();
    }

    void writeExifDates() {
        for(int i=0; i < numberFiles; i++) {
            if(!jpgFiles[i].hasExifDate) {
                Date date = getDateAndTimeFromFilename(i);
                Log.d("PhotoRenamer", getFilename(i) + " | " + (date != null ? sdfShort.format(date) : "-"));
            }
        }
    }

    /**
     * Gets the date from a given filename that does not contain information about the time, e.g. IMG_20151004_1234567.jpg or 2015-10-04_IMG_1234567.jpg
     *
     * Note: A selected file has been checked to be of type image or video and does contain a date in its filename!
     * Not every file has been checked for that, because only selected files will be renamed.
     * So debugging info notes may say that no date has been found, but that is because not every file was checked at all - not because there really is no date!
     *
     * @param filename is a file without time in filename, e.g. IMG_20151004_1234567.jpg or 2015-10-04_IMG_1234567.jpg
     * @return Date extracted from the filename, null on failure
     */
    static Date getDateOnlyFromFilename(String filename) {
        // e.g. IMG_20151004_1234567.jpg, IMG_2015_10_04_1234567.jpg, 2015-10-04_IMG_1234567.jpg, 2015.10.04_IMG_1234567.jp, IMG_20151004_1234567_HDR3.jpg
        Matcher m = datePattern.matcher(filename);
        boolean b = m.find();
        Log.d("PhotoRenamer", filename + ", datePattern found: " + b);
        // The find() above only feeds the log. The reset makes the next find() start again at the
        // beginning of the filename.
        m.reset();
        if(m.find()) {
            // Only the digits are kept for parsing. For example, "2015-10-04" becomes "20151004".
            String dateStr = filename.substring(m.start(), m.end()).replaceAll("WA\\d{4}","").replaceAll("[^0-9]",""); // without dots or hyphens
            Log.d("PhotoRenamer", filename + ", parsing: " + dateStr);
            try {
                return sdfParseDate.parse(dateStr);
            } catch (ParseException e) {
                return null;
            }
        } else {
            // Now do the same again with the year only delivering the last two digits
            m = datePatternYY.matcher(filename);
            if (m.find()) { // filename contains date without century, not knowing whether 19xx or 20xx (...hopefully that doesn't matter ;) )
                String dateStr = filename.substring(m.start(), m.end()).replaceAll("[^0-9]",""); // without dots or hyphens
                try {
                    // As with date and time, a two-digit year is always taken as 20xx. For
                    // example, "151004" is parsed as "20151004".
                    return sdfParseDate.parse("20"+dateStr);    // hoping for the best :)
                } catch (ParseException e) {
                    return null;
                }
            } else {    // try for files with date in format MMddyy (long)
                m = datePatternLG.matcher(filename);
                if (m.find()) { // date found
                    String dateStr = filename.substring(m.start(), m.end()).replaceAll("[^0-9]", ""); // without dots, hyphens or dashes
                    try {
                        return sdfParseDateLG.parse(dateStr);
                    } catch (ParseException e) {
                        return null;
                    }
                } else {    // try for files with date in format ddMMyy (DMY, e.g. 31.07.15)
                    m = datePatternDMY.matcher(filename);
                    if (m.find()) { // date found
                        String dateStr = filename.substring(m.start(), m.end()).replaceAll("[^0-9]", ""); // without dots, hyphens or dashes
                        try {
                            return sdfParseDateDMY.parse(dateStr);
                        } catch (ParseException e) {
                            return null;
                        }
                    }
                }
                return null;
            }
        }
    }

    /**
     * Gets the date and time from a given filename that contains date and time, e.g. IMG_20151004_123456_7.jpg or 2015-10-04_IMG_123456_7.jpg
     *
     * @param filename is a file with date and time in filename, e.g. IMG_20151004_123456_7.jpg or 2015-10-04_IMG_123456_7.jpg
     * @return Date extracted from the filename, null on failure
     */
    static Date getDateAndTimeFromFilename(String filename) {
        // The patterns are tried from the most to the least specific: four-digit year, two-digit
        // year, MMddyy (LG), then ddMMyy (DMY). The first one that matches decides, even if its
        // parse then fails.
        Matcher m = dateTimePattern.matcher(filename);
        if(m.find()) {
            String dateTimeStr = filename.substring(m.start(), m.end()).replaceAll("[^0-9]",""); // "20141102_125406" or "2014-11-02_125406"
            Log.d("PhotoRenamer", filename + " | " + dateTimeStr);
            try {
                return sdfParseDateAndTime.parse(dateTimeStr);
            } catch (ParseException e) {
                return null;
            }
        } else {
            // Now do the same again with the year only delivering the last two digits
            m = dateTimePatternYY.matcher(filename);
            if (m.find()) { // filename contains date without century, not knowing whether 19xx or 20xx (...hopefully that doesn't matter ;) )
                // Two-digit years are always read as 20xx. For example, "141102125406" is parsed
                // as "20141102125406".
                String dateTimeStr = filename.substring(m.start(), m.end()).replaceAll("[^0-9]",""); // "930930120000". Min: "930930120000", max: "991231235959"
                Log.d("PhotoRenamer", filename + " | " + dateTimeStr);
                try {
                    return sdfParseDateAndTime.parse("20"+dateTimeStr);    // hoping for the best :)
                } catch (ParseException e) {
                    return null;
                }
            } else {    // try for files with date in format MMddyy (long)
                m = dateTimePatternLG.matcher(filename);
                if (m.find()) { // date found
                    String dateTimeStr = filename.substring(m.start(), m.end()).replaceAll("[^0-9]", "");
                    Log.d("PhotoRenamer", filename + " | " + dateTimeStr);
                    try {
                        // An LG or DMY match without seconds has 10 digits. For example,
                        // "0731151230" gets "00" appended so that it fits the 12-digit
                        // "MMddyyHHmmss" format.
                        if(dateTimeStr.length() <= 10) {
                            dateTimeStr += "00";
                        }
                        return sdfParseDateAndTimeLG.parse(dateTimeStr);
                    } catch (ParseException e) {
                        return null;
                    }
                } else {    // try for files with date in format ddMMyy (DMY, e.g. 31.07.15)
                    m = dateTimePatternDMY.matcher(filename);
                    if (m.find()) { // date found
                        String dateTimeStr = filename.substring(m.start(), m.end()).replaceAll("[^0-9]",""); // without dots or hyphens
                        Log.d("PhotoRenamer", filename + " | " + dateTimeStr);
                        try {
                            if(dateTimeStr.length() <= 10) {
                                dateTimeStr += "00";
                            }
                            return sdfParseDateAndTimeDMY.parse(dateTimeStr);
                        } catch (ParseException e) {
                            return null;
                        }
                    }
                }
                return null;
            }
        }
    }
    private Date getDateOnlyFromFilename(int position) {return getDateOnlyFromFilename(getFilename(position));}
    private Date getDateAndTimeFromFilename(int position) {return getDateAndTimeFromFilename(getFilename(position));}

    void deleteNewFilenames() {
        for(int i=0; i<numberFiles; i++) {
            jpgFiles[i].newFilename = "";
        }
    }

    /**
     * Updates the new filenames in case something in the selection or action changed.
     *
     * Does for every selected file what has already been done when user clicked on the button for a specific mode at first.
     * The new filename will be saved in every MediaFile's object in its newFilename variable.
     *
     * Duplicate counters will be updated at the end of this method.
     */
    void updateNewFilenames() {
        for (int i = 0; i < numberFiles; i++) {
            if (jpgFiles[i].isSelected()) {
                // The action numbers must match the ones in createFilenames.
                switch (currentAction) {
                    case FileListActivity.RENAME_BY_EXIF_DATE: // Exif date in front of the name
                        createFilenameFromExifDates(i);
                        break;
                    case FileListActivity.RENAME_BY_DATE_MODIFIED: // date modified in front of the name
                        createFilenameFromDateModified(i);
                        break;
                    case FileListActivity.RENAME_BY_EXIF_DATE_ONLY: // Exif date only
                        createFilenameFromExifDatesOnly(i);
                        break;
                    case FileListActivity.RENAME_BY_DATE_MODIFIED_ONLY: // date modified only
                        createFilenameFromDateModifiedOnly(i);
                        break;
                    case FileListActivity.CHANGE_DAYS_TIME_IN_NAME: // change the time in the filename
                        createFilenameChangeTimeInFilename(i);
                        break;
                    case FileListActivity.RENAME_DATE_FIRST: // date taken from the filename
                        createFilenameFromDateInFilename(i);
                        break;
                    case FileListActivity.INSERT_TEXT: // insert text
                        createFilenameInsertText(i);
                        break;
                    case FileListActivity.USER_DEFINED_PATTERN: // user defined pattern
                        Log.d("PhotoRenamer", "i=" + i + ": Filename=" + jpgFiles[i].newFilename);
                        createFilenameFromUserDefinedPattern(i);
                        Log.d("PhotoRenamer", "i=" + i + ": Filename=" + jpgFiles[i].newFilename);
                        break;
                    default:
                        jpgFiles[i].newFilename = "";
                }
            } else {
                jpgFiles[i].newFilename = "";
            }
        }
        // The duplicate counters depend on every new name, so they are recomputed only after all
        // the names are built.
        updateDuplicateCounter();
    }

    /**
     * Creates a new filename for every selected file in the folder using the action that has been stored in currentAction
     * and sets the duplicate counters right.
     *
     * Does for every selected file what has already been done when user clicked on the button for a specific mode at first.
     * The new filename will be saved in every MediaFile's object in its newFilename variable.
     */
    private void createFilenames() {
        switch (currentAction) {
            case FileListActivity.RENAME_BY_EXIF_DATE: // Exif date in front of the name
                createFilenamesFromExifDates();
                break;
            case FileListActivity.RENAME_BY_DATE_MODIFIED: // date modified in front of the name
                createFilenamesFromDateModified();
                break;
            case FileListActivity.RENAME_BY_EXIF_DATE_ONLY: // Exif date only
                createFilenamesFromExifDatesOnly();
                break;
            case FileListActivity.RENAME_BY_DATE_MODIFIED_ONLY: // date modified only
                createFilenamesFromDateModifiedOnly();
                break;
            case FileListActivity.CHANGE_DAYS_TIME_IN_NAME: // change the time in the filename
                createFilenamesChangeTimeInFilename();
                break;
            case FileListActivity.RENAME_DATE_FIRST: // date taken from the filename
                createFilenamesFromDateInFilename();
                break;
            case FileListActivity.INSERT_TEXT: // insert text
                createFilenamesInsertText();
                break;
            case FileListActivity.USER_DEFINED_PATTERN: // user defined pattern
                createFilenamesFromUserDefinedPattern();
                break;
            default:
                Log.d("PhotoRenamer", "Unknown action: " + currentAction);
                break;
        }
        updateDuplicateCounter();
    }

    /**
     * Creates a new filename for the file at index position that consists only of the file's Exif date
     *
     * @param position index of the file for which the new filename will be determined
     */
    void createFilenameFromExifDatesOnly(int position) {
        // "-" marks "no new name for this file". renameFile, copyFile, moveFile and
        // updateDuplicateCounter all treat it this way.
        jpgFiles[position].newFilename = "-";
        if(!jpgFiles[position].hasExifDate) {
            return;
        }
        // When skipFilesWithDate is set, files that already have a date in their name are left
        // without a new name.
        if(skipFilesWithDate && !jpgFiles[position].noDateInName) {
            return;
        }
        // 0        1         2         3         4
        // 1234567890123456789012345678901234567890123456789
        // yyyy-MM-dd HH.mm.ss
        // yyyy-MM-dd HH'h'mm'm'ss

        // "yyyy-MM-dd HH.mm.ss"
        String newFilenamePART1 = jpgFiles[position].getExifDateNoSubSecs().replaceFirst(":", "-").replaceFirst(":", "-").replaceFirst(":", ".").replaceFirst(":", ".");
        // "yyyy-MM-dd HH'h'mm'm'ss"
        String newFilenamePART1HM = jpgFiles[position].getExifDateNoSubSecs().replaceFirst(":", "-").replaceFirst(":", "-").replaceFirst(":", "h").replaceFirst(":", "m");
        // "yyyyMMdd_HHmmss"
        String newFilenamePART1SHORT = jpgFiles[position].getExifDateNoSubSecs().replace(" ", "_").replace(":", "");
        createFilenameFromDateOnly(position, newFilenamePART1, newFilenamePART1SHORT, newFilenamePART1HM);
    }

    /**
     * Creates a new filename for the file at index position using the file's Exif date
     *
     * The new filename will be saved in this MediaFile's object in its newFilename variable.
     *
     * Does what has already been done when user clicked on the "Rename using Exif dates" button.
     *
     * @param position index of the file for which the new filename will be determined
     */
    void createFilenameFromExifDates(int position) {
        jpgFiles[position].newFilename = "-";
        if(!jpgFiles[position].hasExifDate) {
            return;
        }
        if(skipFilesWithDate && !jpgFiles[position].noDateInName) {
            return;
        }
        // 0        1         2         3         4
        // 1234567890123456789012345678901234567890123456789
        // yyyy-MM-dd HH.mm.ss
        // yyyy-MM-dd HH'h'mm'm'ss

        // "yyyy-MM-dd HH.mm.ss"
        String newFilenamePART1 = jpgFiles[position].getExifDateNoSubSecs().replaceFirst(":", "-").replaceFirst(":", "-").replaceFirst(":", ".").replaceFirst(":", ".");
        // "yyyy-MM-dd HH'h'mm'm'ss"
        String newFilenamePART1HM = jpgFiles[position].getExifDateNoSubSecs().replaceFirst(":", "-").replaceFirst(":", "-").replaceFirst(":", "h").replaceFirst(":", "m");
        // "yyyyMMdd_HHmmss"
        String newFilenamePART1SHORT = jpgFiles[position].getExifDateNoSubSecs().replace(" ", "_").replace(":", "");
        createFilenameFromDate(position, newFilenamePART1, newFilenamePART1SHORT, newFilenamePART1HM);
    }

    /**
     * Creates a new filename for the file at index position using the file's date-modified
     *
     * The new filename will be saved in this MediaFile's object in its newFilename variable.
     *
     * Does what has already been done when user clicked on the "Rename using date modified" button.
     *
     * TODO: Check whether something has to be done for SD cards with timezones..
     *
     * @param position index of the file for which the new filename will be determined
     */
    void createFilenameFromDateModified(int position) {
        jpgFiles[position].newFilename = "-";
        // An empty modDate means the date modified could not be taken, so no name can be built.
        if(jpgFiles[position].modDate.isEmpty()) {
            return;
        }
        if(skipFilesWithDate && !jpgFiles[position].noDateInName) {
            return;
        }
        // 0        1         2         3         4
        // 1234567890123456789012345678901234567890123456789
        // yyyy-MM-dd HH.mm.ss
        // yyyy-MM-dd HH'h'mm'm'ss

        createFilenameFromDate(position, jpgFiles[position].modDate,
                jpgFiles[position].modDate.replace(" ", "_").replace("-","").replace(".",""),      // yyyyMMdd_HHmmss
                jpgFiles[position].modDate.replaceFirst("\\.", "h").replaceFirst("\\.", "m"));     // yyyy-MM-dd HH'h'mm'm'ss
    }

    /**
     * Creates a new filename for the file at index position that consists only of the file's date-modified
     *
     * The new filename will be saved in this MediaFile's object in its newFilename variable.
     *
     * Does what has already been done when user clicked on the "use only date modified" button.
     *
     * TODO: Check whether something has to be done for SD cards with timezones..
     *
     * @param position index of the file for which the new filename will be determined
     */
    void createFilenameFromDateModifiedOnly(int position) {
        jpgFiles[position].newFilename = "-";
        if(jpgFiles[position].modDate.isEmpty()) {
            return;
        }
        if(skipFilesWithDate && !jpgFiles[position].noDateInName) {
            return;
        }
        // 0        1         2         3         4
        // 1234567890123456789012345678901234567890123456789
        // yyyy-MM-dd HH.mm.ss
        // yyyy-MM-dd HH'h'mm'm'ss

        createFilenameFromDateOnly(position, jpgFiles[position].modDate,
                jpgFiles[position].modDate.replace(" ", "_").replace("-","").replace(".",""),      // yyyyMMdd_HHmmss
                jpgFiles[position].modDate.replaceFirst("\\.", "h").replaceFirst("\\.", "m"));     // yyyy-MM-dd HH'h'mm'm'ss
    }

    /**
     * Check whether a new filename can already be used by another file in the folder.
     * The filename of the file at the index position will be excluded from this check
     *
     * @param newFilename the filename to check for availability
     * @param position is the position/index of the file that will be excluded from the check.
     *                 Typically, it is the position/index of the file for which the new filename will be set
     * @return true if the new filename is already assigned to another file in the folder
     */
    private boolean newFilenameAlreadyInUse(String newFilename, int position) {
        for(int i=0; i<jpgFiles.length; i++) {
            if(i != position && jpgFiles[i].newFilename.equals(newFilename)) { // check only other files, not for the file for which the new name will be set
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for another file whose new filename equals the given one. The given filename is returned unchanged.
     *
     * @param newFilenameAlreadyExists is the "new" filename that should be checked for availability in the folder
     * @param position is the file's index for which the new filename has been created
     * @return the given filename
     */
    private String checkForEquallyNamedFilesAndReturnFinalFilename(String newFilenameAlreadyExists, int position) {
        for(int i=0; i<jpgFiles.length; i++) {
            if(i!=position && jpgFiles[i].newFilename.equals(newFilenameAlreadyExists) &&
                    jpgFiles[i].getBasename().compareToIgnoreCase(jpgFiles[position].getBasename()) > 0) {
                String[] parts = MediaFile.getBasenameAndExtension(jpgFiles[i].newFilename);
                String basename = parts[0];
                String pointAndExtension = parts[1];
            }
        }
        return newFilenameAlreadyExists; // there is no other file of the group with the same filename
    }

    /**
     * Creates a new filename for the file at index position using the file's date taken from the filename
     *
     * The new filename will be saved in this MediaFile's object in its newFilename variable.
     *
     * If keepOriginalDateFormat is true, the date format will be kept as it is in the original filenames.
     * If keepOriginalDateFormat is false, the global preferredDateFormat will be used, with or without century.
     * A new filename is only set if it differs from the current filename.
     *
     * @param position index of the file for which the new filename will be determined
     */
    void createFilenameFromDateInFilename(int position) {
        jpgFiles[position].newFilename = "-";
        if(jpgFiles[position].noDateInName) {
            return;
        }
        if(keepOriginalDateFormat) {
            // Names that would not change keep "-", so they are not counted or renamed.
            if(!(jpgFiles[position].filenameDateFirstOriginal.equals(jpgFiles[position].filename))) {
                jpgFiles[position].newFilename = jpgFiles[position].filenameDateFirstOriginal;
            }
        } else {
            if(preferredDateFormat == 1) {
                if (writeCentury) {
                    if (!(jpgFiles[position].filenameDateFirstShort.equals(jpgFiles[position].filename))) {
                        jpgFiles[position].newFilename = jpgFiles[position].filenameDateFirstShort;
                    }
                } else {    // only write two digits for year, not 19xx or 20xx
                    // substring(2) takes away the first two year digits, which works only because
                    // these names begin with the four-digit year.
                    if (!(jpgFiles[position].filenameDateFirstShort.substring(2).equals(jpgFiles[position].filename))) { // substring(2): year without first 2 digits or century
                        jpgFiles[position].newFilename = jpgFiles[position].filenameDateFirstShort.substring(2);
                    }
                }
            } else if(preferredDateFormat == 2) {
                if (writeCentury) {
                    if (!(jpgFiles[position].filenameDateFirstLong.equals(jpgFiles[position].filename))) {
                        jpgFiles[position].newFilename = jpgFiles[position].filenameDateFirstLong;
                    }
                } else {    // only write two digits for year, not 19xx or 20xx
                    if (!(jpgFiles[position].filenameDateFirstLong.substring(2).equals(jpgFiles[position].filename))) { // substring(2): year without first 2 digits or century
                        jpgFiles[position].newFilename = jpgFiles[position].filenameDateFirstLong.substring(2);
                    }
                }
            } else { // long date format with h and m
                if (writeCentury) {
                    if (!(jpgFiles[position].filenameDateFirstLongHM.equals(jpgFiles[position].filename))) {
                        jpgFiles[position].newFilename = jpgFiles[position].filenameDateFirstLongHM;
                    }
                } else {    // only write two digits for year, not 19xx or 20xx
                    if (!(jpgFiles[position].filenameDateFirstLongHM.substring(2).equals(jpgFiles[position].filename))) { // substring(2): year without first 2 digits or century
                        jpgFiles[position].newFilename = jpgFiles[position].filenameDateFirstLongHM.substring(2);
                    }
                }
            }
        }
    }

    /**
     * Sets the new filename of the file at index position to the given date in the preferred format, keeping the extension
     *
     * @param position index of the file for which the new filename will be determined
     * @param newFilenamePART1 "yyyy-MM-dd HH.mm.ss". Colons must be replaced by hyphens or dots!
     *                         Structure of this date: 0        1         2         3         4
     *                                                 1234567890123456789012345678901234567890123456789
     * @param newFilenamePART1SHORT "yyyyMMdd_HHmmss"
     * @param newFilenamePART1HM "yyyy-MM-dd HH'h'mm'm'ss"
     */
    private void createFilenameFromDateOnly(int position, String newFilenamePART1, String newFilenamePART1SHORT, String newFilenamePART1HM) {
        // "yyyy-MM-dd HH.mm.ss"
        String newFilename = newFilenamePART1;
        if (preferredDateFormat == 1) {
            newFilename = newFilenamePART1SHORT;                // "yyyyMMdd_HHmmss"
        } else if (preferredDateFormat != 2) {
            newFilename = newFilenamePART1HM;                   // "yyyy-MM-dd HH'h'mm'm'ss"
        }
        if(!writeCentury) {
            // This drops the century. For example, "20151004_100523" becomes "151004_100523".
            newFilename = newFilename.substring(2);             // without first two digits for the year (century)
        }
        // The basename is compared with the date without its extension. A file that is already
        // named after this date keeps "-".
        if(!jpgFiles[position].getBasename().equals(newFilename)) {
            jpgFiles[position].newFilename = newFilename + jpgFiles[position].getExtension();
        }
    }

    /**
     * Creates a new filename for the file at index position by putting the given date in front of the basename.
     * A date that the basename already starts with is replaced.
     *
     * The new filename will be saved in this MediaFile's object in its newFilename variable.
     *
     * @param position index of the file for which the new filename will be determined
     * @param newFilenamePART1 "yyyy-MM-dd HH.mm.ss". Colons must be replaced by hyphens or dots!
     *                         Structure of this date: 0        1         2         3         4
     *                                                 1234567890123456789012345678901234567890123456789
     * @param newFilenamePART1SHORT "yyyyMMdd_HHmmss"
     * @param newFilenamePART1HM "yyyy-MM-dd HH'h'mm'm'ss"
     */
    private void createFilenameFromDate(int position, String newFilenamePART1, String newFilenamePART1SHORT, String newFilenamePART1HM) {
        // "yyyy-MM-dd HH.mm.ss"
        String basenameEnding = newFilenamePART1.substring(2);
        String basenameEndingSHORT = newFilenamePART1SHORT.substring(2);
        String basename = jpgFiles[position].getBasename();
        String usedObsoleteDate = "";
        // The first prefix that matches wins. The four-digit forms are tested before the two-digit
        // ones, so that the obsolete date found is the longest one present.
        if(basename.startsWith(newFilenamePART1SHORT)) {
            usedObsoleteDate = newFilenamePART1SHORT;
        } else if(basename.startsWith(newFilenamePART1)) {
            usedObsoleteDate = newFilenamePART1;
        } else if(basename.startsWith(basenameEndingSHORT)) {
            usedObsoleteDate = basenameEndingSHORT;
        } else if(basename.startsWith(basenameEnding)){
            usedObsoleteDate = basenameEnding;
        }

        String newFilename = newFilenamePART1;
        if (preferredDateFormat == 1) {
            newFilename = newFilenamePART1SHORT;                // "yyyyMMdd_HHmmss"
        } else if (preferredDateFormat != 2) {
            newFilename = newFilenamePART1HM;                   // "yyyy-MM-dd HH'h'mm'm'ss"
        }
        if(!writeCentury) {
            newFilename = newFilename.substring(2);             // without first two digits for the year (century)
        }
        // If the name already begins with exactly the target date, nothing is set and newFilename
        // stays "-".
        if(!usedObsoleteDate.equals(newFilename)) {
            if(usedObsoleteDate.isEmpty()) {
                // If there was no date in front, the date is put before the whole basename with a
                // space. For example, "IMG_1.jpg" becomes "20151004_100523 IMG_1.jpg".
                jpgFiles[position].newFilename = newFilename + " " + jpgFiles[position].getBasename() + jpgFiles[position].getExtension();
            } else {
                // The old leading date and one separator after it are removed, and the rest is
                // joined to the new date with a single space. If nothing is left, no space is
                // added.
                basename = jpgFiles[position].getBasename().substring(usedObsoleteDate.length()); // remove the first characters, e.g. 2015-10-04 (i.e. usedObsoleteDate)
                if(basename.startsWith(" ") || basename.startsWith("_")) {
                    basename = basename.substring(1);
                }
                if(!basename.isEmpty()) {
                    basename = " " + basename;
                }
                jpgFiles[position].newFilename = newFilename + basename + jpgFiles[position].getExtension();
            }
        }
    }

    private void createFilenamesFromExifDatesOnly() {
        for(int i=0; i < numberFiles; i++) {
            if(jpgFiles[i].isSelected()) {
                createFilenameFromExifDatesOnly(i);
            }
        }
    }

    private void createFilenamesFromExifDates() {
        for(int i=0; i < numberFiles; i++) {
            if(jpgFiles[i].isSelected()) {
                createFilenameFromExifDates(i);
            }
        }
    }

    private void createFilenamesFromDateModified() {
        for(int i=0; i < numberFiles; i++) {
            if(jpgFiles[i].isSelected()) {
                createFilenameFromDateModified(i);
            }
        }
    }

    private void createFilenamesFromDateModifiedOnly() {
        for(int i=0; i < numberFiles; i++) {
            if(jpgFiles[i].isSelected()) {
                createFilenameFromDateModifiedOnly(i);
            }
        }
    }

    private void createFilenamesFromDateInFilename() {
        for(int i=0; i < numberFiles; i++) {
            if(jpgFiles[i].isSelected()) {
                createFilenameFromDateInFilename(i);
            }
        }
    }

    /**
     * Shifts the date and time in the filename of the file at index position by deltaTime
     *
     * @param position index of the file for which the new filename will be determined
     */
    void createFilenameChangeTimeInFilename(int position) {
        jpgFiles[position].newFilename = "-";
        if(jpgFiles[position].noDateInName) {
            return;
        }
        // Names with only a date have no time to shift and are left without a new name.
        if(jpgFiles[position].containsOnlyDateInName) {
            return;
        }

        Date date = this.getDateAndTimeFromFilename(position);
        if(date == null) {
            return;
        }

        boolean fourDigitYear = false;
        boolean dayFirst = false;
        boolean monthFirst = false;
        // The patterns are tried in the same order as in getDateAndTimeFromFilename, so the match
        // here is the same one that produced the date.
        Matcher m = dateTimePattern.matcher(jpgFiles[position].filename);
        if(m.find()) {
            fourDigitYear = true;
        } else {
            m = dateTimePatternYY.matcher(jpgFiles[position].filename);
            if(!m.find()) {
                m = dateTimePatternLG.matcher(jpgFiles[position].filename);
                if(m.find()) {
                    monthFirst = true;
                } else {
                    m = dateTimePatternDMY.matcher(jpgFiles[position].filename);
                    if(m.find()) {
                        dayFirst = true;
                    } else {
                        return;
                    }
                }
            }
        }

        String newDate;
        if(keepOriginalDateFormat) {
            // The indices come from matching the full filename. The basename starts with the same
            // characters, so the positions line up as long as the match ends before the extension.
            // The letters h and m between the fields, as in "12h54m06", are quoted so that the
            // pattern keeps them as text.
            String dateTimeString = jpgFiles[position].getBasename().substring(m.start(), m.end()).replaceAll("[hm]", "'$0'");
            String pattern;
            if(dayFirst) {
                // Each replaceFirst takes the next two-digit group from left to right, so the
                // order of the calls must follow the order of the fields in the name. For example,
                // "31.07.15 1230" becomes "dd.MM.yy HHmm".
                pattern = dateTimeString
                        .replaceFirst("\\d{2}", "dd")
                        .replaceFirst("\\d{2}", "MM")
                        .replaceFirst("\\d{2}", "yy")
                        .replaceFirst("\\d{2}", "HH")
                        .replaceFirst("\\d{2}", "mm")
                        .replaceFirst("\\d{2}", "ss");
            } else if(monthFirst) {
                pattern = dateTimeString
                        .replaceFirst("\\d{2}", "MM")
                        .replaceFirst("\\d{2}", "dd")
                        .replaceFirst("\\d{2}", "yy")
                        .replaceFirst("\\d{2}", "HH")
                        .replaceFirst("\\d{2}", "mm")
                        .replaceFirst("\\d{2}", "ss");
            } else if(fourDigitYear) {
                pattern = dateTimeString
                                .replaceFirst("\\d{4}", "yyyy")
                                .replaceFirst("\\d{2}", "MM")
                                .replaceFirst("\\d{2}", "dd")
                                .replaceFirst("\\d{2}", "HH")
                                .replaceFirst("\\d{2}", "mm")
                                .replaceFirst("\\d{2}", "ss");
            } else {
                // For a two-digit year, "yyyy" is put in place of the year on purpose. For
                // example, "141102_125406" becomes the pattern "yyyyMMdd_HHmmss", and the
                // formatted result is cut back to two year digits below.
                pattern = dateTimeString
                                .replaceFirst("\\d{2}", "yyyy")
                                .replaceFirst("\\d{2}", "MM")
                                .replaceFirst("\\d{2}", "dd")
                                .replaceFirst("\\d{2}", "HH")
                                .replaceFirst("\\d{2}", "mm")
                                .replaceFirst("\\d{2}", "ss");
            }
            // The shifted time is deltaTime milliseconds after the parsed date. A negative delta
            // moves the date backwards.
            newDate = (new SimpleDateFormat(pattern, Locale.getDefault())).format(new Date(date.getTime() + deltaTime));
            // Only the two-digit-year case wrote "yyyy" for a two-digit year. The LG and DMY
            // patterns already use "yy", and the four-digit case keeps all four digits. For
            // example, "20141102_..." is cut to "141102_...".
            if(!fourDigitYear && !monthFirst && !dayFirst) {
                newDate = newDate.substring(2); // only two digits at Year
            }
        } else {
            if (preferredDateFormat == 1) {
                newDate = sdfShort.format(new Date(date.getTime() + deltaTime));   // "yyyyMMdd_HHmmss"
                if (!writeCentury) {
                    newDate = newDate.substring(2);
                }
            } else if (preferredDateFormat == 2) {
                newDate = sdfLong.format(new Date(date.getTime() + deltaTime));    // "yyyy-MM-dd HH.mm.ss"
                if (!writeCentury) {
                    newDate = newDate.substring(2);
                }
            } else if (preferredDateFormat == 3) {
                newDate = sdfLongHM.format(new Date(date.getTime() + deltaTime));  // "yyyy-MM-dd HH'h'mm'm'ss"
                if (!writeCentury) {
                    newDate = newDate.substring(2);
                }
            } else {
                Log.e("PhotoRenamer", "Error: preferred date format not valid!");
                return;
            }
        }
        // The text around the date is taken from the original filename, so the prefix and the
        // extension are kept unchanged.
        String filenameBeforeDate = jpgFiles[position].filename.substring(0, m.start());
        String filenameAfterDate = jpgFiles[position].filename.substring(m.end());
        // an underscore right after the date, e.g. in "20141127_235557_091.jpg", becomes a space
        String newFilename = filenameBeforeDate + newDate
                + (filenameAfterDate.startsWith("_") ? " " + filenameAfterDate.substring(1) : filenameAfterDate);

        // newFilename stays "-" when the shift gives back the same name, for example when
        // deltaTime is 0.
        if(!newFilename.equals(jpgFiles[position].filename)) {
            jpgFiles[position].newFilename = newFilename;
        }
    }

    private void createFilenamesChangeTimeInFilename() {
        for(int i=0; i < numberFiles; i++) {
            if(jpgFiles[i].isSelected()) {
                createFilenameChangeTimeInFilename(i);
            }
        }
    }

    void createFilenameInsertText(int position) {
        jpgFiles[position].newFilename = "-";
        // An empty text to insert gives no new name, rather than the same name again.
        if(textToInsert.isEmpty()) {
            return;
        }
        if(insertAtBeginning) {
            // Text inserted at the beginning goes in front of the whole filename. Text added at
            // the end goes before the extension.
            jpgFiles[position].newFilename = textToInsert + jpgFiles[position].filename;
        } else {
            jpgFiles[position].newFilename = jpgFiles[position].getBasename() + textToInsert + jpgFiles[position].getExtension();
        }
    }

    private void createFilenamesInsertText() {
        for(int i=0; i < numberFiles; i++) {
            if(jpgFiles[i].isSelected()) {
                createFilenameInsertText(i);
            }
        }
    }

    /**
     * Creates filenames according to user defined renaming pattern
     * @param position is the index of the file in this group of files for which the new filename should be configured. The file itself will be edited.
     */
    void createFilenameFromUserDefinedPattern(int position) {
        jpgFiles[position].newFilename = "-";
        if(skipFilesWithDate && !jpgFiles[position].noDateInName) {
            return;
        }

        if(renamingPattern.isEmpty()) {
            return;
        }


        Date date = null;
        // A dateSource of 2 means the date comes from the filename and 3 means date modified. Any
        // other value, including the default 0, means the Exif date.
        if(dateSource != FileListActivity.SOURCE_NAME && dateSource != FileListActivity.SOURCE_FILE_SYSTEM) { // EXIF date
            if(!jpgFiles[position].hasExifDate) {
                return;
            }
            try {
                // An Exif date longer than 19 characters carries the ".SSS" suffix added in
                // getExifDate, so it needs the millisecond format. A plain "yyyy:MM:dd HH:mm:ss"
                // string is exactly 19 characters.
                if(jpgFiles[position].exifDate.length() > 19) {
                    // Fewer than three sub-second digits are a fraction: ".5" is 500 ms, "." is 0 ms.
                    date = sdfParseDateAndTimeExifMillis.parse((jpgFiles[position].exifDate + "000").substring(0, 23));
                } else {
                    date = sdfParseDateAndTimeExif.parse(jpgFiles[position].exifDate);
                }
            } catch (ParseException e) {
                // never mind..
                Log.d("PhotoRenamer", "Could not parse EXIF date!\n" + e.getMessage());
            }
        } else if(dateSource == FileListActivity.SOURCE_FILE_SYSTEM) { // date modified
            if(jpgFiles[position].modDate.isEmpty()) {
                return;
            }
            try {
                // The modDate must be in the sdfLong form "yyyy-MM-dd HH.mm.ss", otherwise the
                // date stays null and the file gets no new name.
                date = sdfLong.parse(jpgFiles[position].modDate);
            } catch (ParseException e) {
                // never mind..
                Log.d("PhotoRenamer", "Could not parse date modified!\n" + e.getMessage());
            }
        } else { // date taken from the filename
            if(jpgFiles[position].noDateInName) {
                return;
            }

            if(jpgFiles[position].containsDateAndTimeInName) {
                date = getDateAndTimeFromFilename(position);
            } else if(jpgFiles[position].containsOnlyDateInName) {
                date = getDateOnlyFromFilename(position);
               Log.d("PhotoRenamer",  jpgFiles[position].filename + " date: " + date);
            }
        }
        Log.d("PhotoRenamer", "i=" + position + " " + jpgFiles[position].filename + " date: " + date
                    + " " + jpgFiles[position].containsDateAndTimeInName + " " + jpgFiles[position].containsOnlyDateInName);
        Log.d("PhotoRenamer", "date = null!");
        if(date == null) {
            return;
        }


        // The date is formatted with the user's pattern first. The placeholders \p, \s, \d and \o
        // are substituted afterwards, from the text that the formatting produced.
        String newFilename = new SimpleDateFormat(renamingPattern).format(date);
        if(newFilename == null) {
            Log.d("PhotoRenamer", "newFilename = null!");
        }
        Log.d("PhotoRenamer", "newFilename:" + newFilename);
        Log.d("PhotoRenamer", "jpgFiles[i].prefix:" + jpgFiles[position].prefix);
        Log.d("PhotoRenamer", "jpgFiles[i].suffix:" + jpgFiles[position].suffix);
        Log.d("PhotoRenamer", "jpgFiles[i].originalDateInFilename:" + jpgFiles[position].originalDateInFilename);
        Log.d("PhotoRenamer", "jpgFiles[i].getBasename():" + jpgFiles[position].getBasename());
        // In cases where prefix and suffix is empty, or originalDateInFilename is empty or basename is empty, the
        // following replaceAll commands will clean up the newFilename: E.g. IMG_\d_\s_\o -> \d-\o (empty prefix), remove - etc.
        newFilename = newFilename
                .replaceAll("\\\\p", Matcher.quoteReplacement(jpgFiles[position].prefix))
                .replaceAll("\\\\s", Matcher.quoteReplacement(jpgFiles[position].suffix))
                .replaceAll("\\\\d", Matcher.quoteReplacement(jpgFiles[position].originalDateInFilename))
                .replaceAll("\\\\o", Matcher.quoteReplacement(jpgFiles[position].getBasename()))
                .replaceAll("\\([-_ ]*", "(")
                .replaceAll("[-_ ]*\\)", ")")
                .replaceAll("\\(\\(([^()]*)\\)\\)", "\\($1\\)")
                .replaceAll("\\(\\)", "").replaceAll("^[-_ ]*", "")
                .replaceAll("[-_ ]*$", "")
                .replaceAll("[\\|?*<>\":+\\[\\]/'\\\\]", "") // illegal characters
                + jpgFiles[position].getExtension();

        if(!newFilename.equals(jpgFiles[position].filename)) {
            jpgFiles[position].newFilename = newFilename;
        }
    }

    private void createFilenamesFromUserDefinedPattern() {
        for(int i=0; i < numberFiles; i++) {
            if(jpgFiles[i].isSelected()) {
                createFilenameFromUserDefinedPattern(i);
            }
        }
    }

    /**
     * A name that occurs three times is still added to the result only once, because the result is
     * a set.
     */
    private Set<String> findDuplicates(List<String> stringList) {
        Set<String> duplicates = new HashSet<>();
        Set<String> uniques = new HashSet<>();

        for (String current : stringList) {
            if (!uniques.add(current)) {
                duplicates.add(current);
            }
        }

        return duplicates;
    }

    /**
     * Only the names that occur more than once get a counter: 0, 1, 2 and so on, in
     * case-insensitive order of the current basename. Files with a unique new name get no counter.
     */
    void updateDuplicateCounter() {
        List<String> filenamesAfterRenaming = new ArrayList<>();
        String newName;
        for(MediaFile mediaFile : jpgFiles) {
            mediaFile.duplicateCounter = 0;
            newName = mediaFile.getFilenameAfterRenaming();
            // "" and "-" both mean "no new name" and are left out, so files that are not renamed
            // never count as duplicates of each other.
            if (!newName.isEmpty() && !newName.equals("-")) {
                filenamesAfterRenaming.add(newName);
            }
        }
        Set<String> duplicates = findDuplicates(filenamesAfterRenaming);
        for(String dupName : duplicates) {
            Log.d("PhotoRenamer", "Duplicate: " + dupName);

            List<Integer> positionsOfDupNames = new ArrayList<>();
            for(int i=0; i < numberFiles; i++) {
                if(jpgFiles[i].getFilenameAfterRenaming().equals(dupName)) {
                    positionsOfDupNames.add(i);
                    Log.d("PhotoRenamer", i + ": " + jpgFiles[i].filename + ", " + jpgFiles[i].newFilename);
                }
            }
            Integer[] positionsArray = new Integer[positionsOfDupNames.size()];
            positionsOfDupNames.toArray(positionsArray);
            // The array holds indices into jpgFiles, so the comparator looks up each file's
            // basename.
            Arrays.sort(positionsArray, new MediaFolder.FilenameCompare());
            for(int i=0; i<positionsArray.length; i++) {
                jpgFiles[positionsArray[i]].duplicateCounter = i;
                Log.d("PhotoRenamer", i + "|" + positionsArray[i] + ": " + jpgFiles[positionsArray[i]].filename + ", " + jpgFiles[positionsArray[i]].newFilename);
            }
        }
    }

    /**
     * Unselects selected files that are not renameable.
     *
     * @return the number of files that have been unselected
     */
    int unselectUnrenameableFiles() {
        int counter = 0;
        for (int i = 0; i < numberFiles; i++) {
            if(jpgFiles[i].isSelected() && !jpgFiles[i].isRenameable()) {
                jpgFiles[i].unselectFile();
                counter++;
                numberSelected--;
            }
        }
        return counter;
    }

    int renameFile(int position, RenameLog log) {
        // The return codes are: 1 renamed, 0 not selected, -1 rename error, -2 no new name, -3 bad
        // position, -4 name exists, rename failed or no usable path, -5 source file missing.
        if(position >= numberFiles) {
            return -3;
        }
        if(!jpgFiles[position].isSelected()) {
            return 0;
        }

        log("\nRenaming file " + (position+1) + " of " + numberFilesToShow + ": " + jpgFiles[position].filename);

        if(jpgFiles[position].getNewFilename().isEmpty() || jpgFiles[position].getNewFilename().equals("-")) {
            log.addEntry(jpgFiles[position].filename,jpgFiles[position].getNewFilename(), 1000);
            log("No new name for " + jpgFiles[position].filename);
            return -2;
        }

        File oldName = null;
        File newName = null;
        String oldFilename = jpgFiles[position].filename;
        boolean errFileExists = false;

        log("Rename file to: " + jpgFiles[position].getNewFilename());

        if(realPath.isEmpty()) {
            if(!usingUris) {
                log.addEntry(jpgFiles[position].filename,jpgFiles[position].getNewFilename(), 1);
                log("realPath is empty and app is not using uris!");
                return -4;
            }
            // check if desired filename already exists
            for(int j=0; j<jpgFiles.length && !errFileExists; j++) {
                if(jpgFiles[position].getNewFilename().equals(jpgFiles[j].filename)) {
                    errFileExists = true;
                }
            }
        } else {
            oldName = new File(realPath, oldFilename);
            log("oldName = " + oldName);
            log("oldName.getAbsolutePath(): " + oldName.getAbsolutePath());
            log("oldName.exists() = " + oldName.exists());
            log("oldName.isFile() = " + oldName.isFile());
            log("oldName.canRead() = " + oldName.canRead());
            log("oldName.canWrite() = " + oldName.canWrite());
            if(!oldName.exists()) {
                log.addEntry(oldFilename, jpgFiles[position].getNewFilename(), 1);
                log("Renaming file " + (position+1) + " of " + numberFilesToShow + ": File not found.");
                return -5;
            }

            // check if desired filename already exists
            newName = new File(realPath, jpgFiles[position].getNewFilename());
            errFileExists = newName.exists();
            log("newName.exists(): " + newName.exists());
        }
        if(errFileExists) {
            log.addEntry(jpgFiles[position].filename,jpgFiles[position].getNewFilename(), 3);
            log("Renaming file " + (position+1) + " of " + numberFilesToShow + ": New name already exists.");
            log("current filename:" + jpgFiles[position].filename);
            log("desired filename:" + jpgFiles[position].getNewFilename());
            return -4;
        }
        boolean success = false;

        Uri destinationUri = null;
        boolean isFallback = false;
        // Rename using SAF (Storage Access Framework) if possible
        if (usingUris) {
            // In URI mode, only documentUri entries are renamed here. An entry with a documentFile
            // returns -1.
            if(jpgFiles[position].documentFile != null) { // usingUris==True and jpgFiles[position].documentFile != null
                log("This should never happen: usingUris==True and jpgFiles[i].documentFile != null");
                return -1;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ContentResolver resolver = context.getContentResolver();
                try {
                    destinationUri = DocumentsContract.renameDocument(resolver, jpgFiles[position].documentUri, jpgFiles[position].getNewFilename());
                    success = (destinationUri != null);
                } catch (FileNotFoundException fnf) {
                    log("FileNotFoundException during DocumentsContract.renameDocument()!");
                    log("ContentResolver = " + resolver);
                    log("jpgFiles[i].documentUri = " + jpgFiles[position].documentUri);
                    log("jpgFiles[i].getNewFilename() = " + jpgFiles[position].getNewFilename());
                }
                if(!success) {
                    log("DocumentsContract.renameDocument() failed.");
                    log("oldName = " + oldName);
                    if(oldName != null) {
                        log("oldName.exists() = " + oldName.exists());
                    }
                    // oldName is non-null only when realPath is known, so the File fallback is
                    // possible only then.
                    if(oldName != null && oldName.exists()) {
                        try {
                            log("oldName.renameTo(newName)");
                            success = oldName.renameTo(newName);
                            log("success = " + success);
                        } catch(NullPointerException e) {
                            log("NullPointerException during File.renameTo()!");
                        }
                    }
                }
                if(!success) {
                    if(!isSdCard) {
                        log.addEntry(jpgFiles[position].filename, jpgFiles[position].getNewFilename(), 1);
                        log("Renaming failed.");
                        return -4;
                    }
                    // on SD cards, Android may report an error although the file has been renamed
                    log.addEntry(jpgFiles[position].filename, jpgFiles[position].getNewFilename(), 8);
                    log("SD card?! Maybe the renaming was successful although Android reported an error.");
                    isFallback = true;
                    success = true;
                    destinationUri = jpgFiles[position].documentUri;
                }
                log("Renaming successful! Send broadcast: ACTION_MEDIA_SCANNER_SCAN_FILE");
                if(realPath.isEmpty()) {
                    String lastPathSegment = jpgFiles[position].documentUri.getLastPathSegment();
                    log("jpgFiles[i].documentUri.getLastPathSegment() -> lastPathSegment = " + lastPathSegment);
                    String partAfterLastColon = PathsAndUris.getPartAfterLastColon(lastPathSegment);
                    log("partAfterLastColon = " + partAfterLastColon);
                    int indexOfLastSlash = partAfterLastColon.lastIndexOf("/");
                    Log.d("PhotoRenamer", "indexOfLastSlash = " + indexOfLastSlash);
                }
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri));
                // documentUri is replaced by the uri that renameDocument returned. For the SD-card
                // fallback, destinationUri is the old documentUri here.
                jpgFiles[position].documentUri = destinationUri;
            } else {
                log("usingUris=true and Build.VERSION.SDK_INT < 21. This should never happen!");
                return -1;
            }
        } else { // not usingUris
            if(newName != null) {
                success = oldName.renameTo(newName);
                if(success) {
                    // In file mode, the broadcast needs a file uri for the new name.
                    destinationUri = Uri.fromFile(newName); // for MediaStore update
                }
            }
        }

        if(!success) {
            log.addEntry(jpgFiles[position].filename, jpgFiles[position].getNewFilename(), 4);
            log("Renaming file " + (position + 1) + " of " + numberFilesToShow + ": other error.");
            Log.d("PhotoRenamer", jpgFiles[position].filename + " could not be renamed.");
            return -1;
        }

        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri));
        if(jpgFiles[position].documentUri != null) {
            jpgFiles[position].documentUri = destinationUri;
        }
        scanFileOrUpdateMediaStore(position);

        if(!isFallback) {
            // The log entries are written before "filename" is overwritten, so they show the old
            // and the new name.
            log.addEntry(jpgFiles[position].filename, jpgFiles[position].getNewFilename(), 0);
            Log.d("PhotoRenamer", "Renaming file " + (position + 1) + " of " + numberFilesToShow + ": success.");
            Log.d("PhotoRenamer", jpgFiles[position].filename + " -> " + jpgFiles[position].getNewFilename());
        }

        // change "filename" from e.g. "MOV00012.mp4" to "20151004_100523_1_MOV00012.mp4"; "newFilename" to ""
        jpgFiles[position].filename = jpgFiles[position].getNewFilename();
        jpgFiles[position].newFilename = "";
        jpgFiles[position].duplicateCounter = 0;
        // Action 5 changes the time in the name. After the rename, the flag is cleared.
        if(currentAction == FileListActivity.CHANGE_DAYS_TIME_IN_NAME) {
            jpgFiles[position].containsDateAndTimeInName = false;
        }

        // This call recomputes the parts of the name (prefix, suffix and date) from the new
        // filename.
        jpgFiles[position].getBasenameAndExtension(); // to repair prefix/suffix/originalDate/basename in the object
        return 1;
    }

    /**
     * Updates the MediaStore entry of the renamed file (up to Android 9) and scans the renamed file if its real path is known.
     *
     * @param position is the position of this file in the list of files
     */
    private void scanFileOrUpdateMediaStore(int position) {
        log("Try to update MediaStore for " + jpgFiles[position].getNewFilename());
        log("realPath = " + realPath);
        // When realPath is unknown, the directory is taken from the document uri's last segment.
        // For example, "x:DCIM/Camera/a.jpg" gives "DCIM/Camera/". Without a slash, the directory
        // is "".
        String knownPartOfPath = realPath;
        if(realPath.isEmpty()) {
            String lastPathSegment = jpgFiles[position].documentUri.getLastPathSegment();
            Log.d("PhotoRenamer", "jpgFiles[i].documentUri.getLastPathSegment() -> lastPathSegment = " + lastPathSegment);
            String partAfterLastColon = PathsAndUris.getPartAfterLastColon(lastPathSegment);
            Log.d("PhotoRenamer", "partAfterLastColon = " + partAfterLastColon);
            int indexOfLastSlash = partAfterLastColon.lastIndexOf("/");
            Log.d("PhotoRenamer", "indexOfLastSlash = " + indexOfLastSlash);
            if(indexOfLastSlash < 0) {
                knownPartOfPath = "";
            } else {
                knownPartOfPath = partAfterLastColon.substring(0,indexOfLastSlash+1);
            }
        } else if(!knownPartOfPath.endsWith("/")) {
            knownPartOfPath += "/";
        }
        String realPartPlusNewFilename = knownPartOfPath + jpgFiles[position].getNewFilename();
        log("knownPartOfPathPlusNewFilename = " + realPartPlusNewFilename);

        // From API 29 on, the MediaStore rows are not updated here. The first update looks for a
        // row that already has the new name, and the second looks for the old one.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            log("UPDATING MediaStore (using newFilename)");
            int updated = updateMediaStore(jpgFiles[position].getNewFilename(), jpgFiles[position].getNewFilename(), knownPartOfPath, context);
            if (updated == 0) {
                log("nothing updated in MediaStore");
                log("UPDATING MediaStore (using filename)");
                updateMediaStore(jpgFiles[position].getNewFilename(), jpgFiles[position].filename, knownPartOfPath, context);
            }
        }

        // The media scanner needs an absolute path, so it runs only when realPath is known.
        if(!realPath.isEmpty()) {
            MediaScannerConnection.scanFile(context, new String[]{realPartPlusNewFilename}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            log("MediaScannerConnection.scanFile(). File updated: " + path);
                        }
                    });
        }
    }

    /**
     * Queries the MediaStore for every given file except the first one and logs the results
     */
    void queryMediaStoreAndDisplayResults(String[] selectedFiles, Context context) {
        boolean first = true;
        tempString1 = selectedFiles.length > 0 ? selectedFiles[0] : "";
        tempString2 = selectedFiles.length > 1 ? selectedFiles[1] : "";
        tempString3 = selectedFiles.length > 2 ? selectedFiles[2] : "";

        for(String selectedFile : selectedFiles) {
            if(first) {
                first = false;
                continue;
            }
            Log.d("PhotoRenamer", "queryMediaStore: Search for: " + selectedFile);

            queryMediaStore(selectedFile, context);
        }
    }

    static void queryMediaStore(String searchFor, Context context) {
        final String[] projection = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.TITLE};

        String selection;
        // The LIKE pattern "%" + searchFor matches every DATA path that ends with the given text.
        selection = "_data LIKE ? ";
        String[] selectionArgs = new String[]{"%" + searchFor};

        Cursor mediacursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

        int counter = 0;
        if (mediacursor != null) {
            while (mediacursor.moveToNext()) {
                counter++;

                Log.d("PhotoRenamer", "Treffer " + counter + ", DATA: " + mediacursor.getString(mediacursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)));
                Log.d("PhotoRenamer", "Treffer " + counter + ", DISPLAY_NAME: " + mediacursor.getString(mediacursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)));
                Log.d("PhotoRenamer", "Treffer " + counter + ", TITLE: " + mediacursor.getString(mediacursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE)));
            }
            mediacursor.close();
        } else {
            Log.d("PhotoRenamer", "cursor == null)");
        }
    }

    private String tempString1 = "";
    private String tempString2 = "";
    private String tempString3 = "";
    static int updateMediaStore(String newFilename, String oldFilename, String path, Context context) {
        Uri uri;
        ContentValues values;
        ContentResolver resolver;
        int result = 0;

        // path must end with "/", because the file name is appended to it directly.
        String fullpathOldFilename = path + oldFilename;

        values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, newFilename);
        values.put(MediaStore.Files.FileColumns.DATA, path + newFilename);

        resolver = context.getContentResolver();

        Log.d("PhotoRenamer", "Updating MediaStore: " + fullpathOldFilename);

        if (PathsAndUris.isImage(newFilename)) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        boolean isImage = PathsAndUris.isImage(newFilename);
        Log.d("PhotoRenamer", "mediaUri = " + uri);

        // Only rows whose DATA equals the full old path exactly are updated. The return value is
        // the number of rows changed.
        result = resolver.update(uri, values, MediaStore.Files.FileColumns.DATA + " = ?", new String[]{fullpathOldFilename});

        Log.d("PhotoRenamer", "result of resolver.update (=rows updated): " + result);

        return result;
    }

    /**
     * Copies the file at index position to the destination folder, using its new filename.
     * Files with the desired name will not be overwritten. This is checked with exists() before writing.
     *
     * @param position is the index of the file in this group that should be copied
     * @return 1 on success, 0 if the file is not selected, a negative value on failure
     */
    int copyFile(int position, RenameLog log) {
        if(position >= numberFiles) {
            return -3;
        }
        if(!jpgFiles[position].isSelected()) {
            Log.d("PhotoRenamer", "Copying file " + (position+1) + " of " + numberFilesToShow + ": not selected.");
            return 0;
        }
        // The destination that must be set depends on the mode: destinationUri in URI mode,
        // destinationFolder in file mode.
        if((!usingUris && (destinationFolder == null || destinationFolder.isEmpty())) ||
                (usingUris && (destinationUri == null || destinationUri.toString().isEmpty()))) {
            log.addEntry(jpgFiles[position].filename, jpgFiles[position].getNewFilename(), 5);
            Log.d("PhotoRenamer", "Copying file " + (position+1) + " of " + numberFilesToShow + ": no destination folder.");
            return -3;
        }
        if(jpgFiles[position].getNewFilename().isEmpty() || jpgFiles[position].getNewFilename().equals("-")) {
            log.addEntry(jpgFiles[position].filename,jpgFiles[position].getNewFilename(), 1000);
            Log.d("PhotoRenamer", "Copying file " + (position+1) + " of " + numberFilesToShow + ": no new name.");
            return -2;
        }

        if(usingUris) {
            try {
                if (jpgFiles[position].documentUri != null) {
                    copy(jpgFiles[position].documentUri, destinationUri, jpgFiles[position].getNewFilename(), jpgFiles[position].mimeType);
                } else {
                    copy(jpgFiles[position].documentFile, destinationUri, jpgFiles[position].getNewFilename());
                }
            } catch (Exception e) {
                log.addEntry(jpgFiles[position].filename,jpgFiles[position].getNewFilename(), 4);
                Log.e("PhotoRenamer", e.getMessage());
                Log.d("PhotoRenamer", "Copying file " + (position+1) + " of " + numberFilesToShow + ": error.");
                Log.d("PhotoRenamer", jpgFiles[position].filename + " konnte nicht kopiert werden.");
                return -1;
            }
        } else {
            File src = new File(path, jpgFiles[position].filename);
            File dst = new File(destinationFolder, jpgFiles[position].getNewFilename());
            // Only in file mode is an existing target detected before writing.
            if (dst.exists()) {
                log.addEntry(jpgFiles[position].filename, jpgFiles[position].getNewFilename(), 3);
                Log.d("PhotoRenamer", "Copying file " + (position+1) + " of " + numberFilesToShow + ": new name already exists.");
                Log.d("PhotoRenamer", "Keine Kopie, da neuer Dateiname bereits vorhanden ist:");
                Log.d("PhotoRenamer", "Aktueller Dateiname:" + src);
                Log.d("PhotoRenamer", "Gewünschter Dateiname:" + dst);
                return -4;
            }
            try {
                copy(src, dst);
            } catch (IOException e) {
                log.addEntry(jpgFiles[position].filename,jpgFiles[position].getNewFilename(), 4);
                Log.d("PhotoRenamer", e.getMessage());
                Log.d("PhotoRenamer", "Copying file " + (position+1) + " of " + numberFilesToShow + ": error.");
                Log.d("PhotoRenamer", jpgFiles[position].filename + " konnte nicht kopiert werden.");
                return -1;
            }
        }

        log.addEntry(jpgFiles[position].filename,jpgFiles[position].getNewFilename(), 0);
        Log.d("PhotoRenamer", "Copying file " + (position+1) + " of " + numberFilesToShow + ": success.");
        Log.d("PhotoRenamer", jpgFiles[position].filename + " -> " + jpgFiles[position].getNewFilename());

        return 1;
    }

    int moveFile(int position, RenameLog log) {
        if(position >= numberFiles) {
            return -3;
        }
        if(!jpgFiles[position].isSelected()) {
            Log.d("PhotoRenamer", "Moving file " + (position+1) + " of " + numberFilesToShow + ": not selected.");
            return 0;
        }
        if((!usingUris && (destinationFolder == null || destinationFolder.isEmpty())) ||
                (usingUris && (destinationUri == null || destinationUri.toString().isEmpty()))) {
            log.addEntry(jpgFiles[position].filename, jpgFiles[position].getNewFilename(), 5);
            Log.d("PhotoRenamer", "Moving file " + (position+1) + " of " + numberFilesToShow + ": no destination folder.");
            return -3;
        }
        if(jpgFiles[position].getNewFilename().isEmpty() || jpgFiles[position].getNewFilename().equals("-")) {
            log.addEntry(jpgFiles[position].filename,jpgFiles[position].getNewFilename(), 1000);
            Log.d("PhotoRenamer", "Moving file " + (position+1) + " of " + numberFilesToShow + ": no new name.");
            return -2;
        }

        if(usingUris) {
            try {
                if (jpgFiles[position].documentUri != null) {
                    move(jpgFiles[position].documentUri, destinationUri, jpgFiles[position].getNewFilename(), jpgFiles[position].mimeType);
                } else {
                    move(jpgFiles[position].documentFile, destinationUri, jpgFiles[position].getNewFilename());
                }
            } catch (Exception e) {
                log.addEntry(jpgFiles[position].filename, jpgFiles[position].getNewFilename(), 4);
                Log.e("PhotoRenamer", e.getMessage());
                Log.d("PhotoRenamer", "Moving file " + (position + 1) + " of " + numberFilesToShow + ": error.");
                Log.d("PhotoRenamer", jpgFiles[position].filename + " konnte nicht verschoben werden.");
                return -1;
            }
        } else {
            File src = new File(path, jpgFiles[position].filename);
            File dst = new File(destinationFolder, jpgFiles[position].getNewFilename());
            if (dst.exists()) {
                log.addEntry(jpgFiles[position].filename, jpgFiles[position].getNewFilename(), 3);
                Log.d("PhotoRenamer", "Moving file "+ (position+1) + " of " + numberFilesToShow + ": new name already exists.");
                Log.d("PhotoRenamer", "Keine Verschiebung, da neuer Dateiname bereits vorhanden ist:");
                Log.d("PhotoRenamer", "Aktueller Dateiname:" + src);
                Log.d("PhotoRenamer", "Gewünschter Dateiname:" + dst);
                return -4;
            }
            try {
                move(src,dst);
            } catch (IOException e) {
                log.addEntry(jpgFiles[position].filename,jpgFiles[position].getNewFilename(), 4);
                Log.d("PhotoRenamer", e.getMessage());
                Log.d("PhotoRenamer", "Moving file " + (position+1) + " of " + numberFilesToShow + ": error.");
                Log.d("PhotoRenamer", jpgFiles[position].filename + " konnte nicht verschoben werden.");
                return -1;
            }
        }

        log.addEntry(jpgFiles[position].filename,jpgFiles[position].getNewFilename(), 0);
        Log.d("PhotoRenamer", "Moving file " + (position+1) + " of " + numberFilesToShow + ": success.");
        Log.d("PhotoRenamer", jpgFiles[position].filename + " -> " + jpgFiles[position].getNewFilename());

        return 1;
    }

    private void copy(File src, File dst) throws IOException {
        copy(new FileInputStream(src), new FileOutputStream(dst));
    }

    /**
     * Copies the given DocumentFile into the destination folder under a new name.
     *
     * @param doc DocumentFile that should be copied
     * @param dstUri tree uri of the destination folder
     * @param newFilename filename of the new document at the destination
     * @throws IOException
     */
    private void copy(DocumentFile doc, Uri dstUri, String newFilename) throws IOException {
        DocumentFile dstDocFile = DocumentFile.fromTreeUri(context, dstUri);
        DocumentFile dstFile = dstDocFile.createFile(doc.getType(), newFilename);
        InputStream in = context.getContentResolver().openInputStream(doc.getUri());
        if(in == null) {
            return;
        }
        OutputStream out = context.getContentResolver().openOutputStream(dstFile.getUri());
        if(out == null) {
            return;
        }
        copy(in, out);
    }

    /**
     *
     * @param src source URI
     * @param dst destination URI, only destination/path should be provided. Filename is taken from 'newFilename' parameter
     * @param type is typically e.g. "image/jpeg" for .jpg files or "video/mp4" for .mp4 files; available as documentFile.getType()
     * @throws IOException
     */
    private void copy(Uri src, Uri dst, String newFilename, String type) throws IOException {
        Log.d("PhotoRenamer", "copy src: " + src);
        Log.d("PhotoRenamer", "copy dst: " + dst);
        Log.d("PhotoRenamer", "copy name: " + newFilename);
        DocumentFile dstDocFile = DocumentFile.fromTreeUri(context, dst);
        DocumentFile dstFile = dstDocFile.createFile(type, newFilename);            // "image/jpg" or "video/mp4" etc.

        InputStream in = context.getContentResolver().openInputStream(src);
        if(in == null) {
            return;
        }
        OutputStream out = context.getContentResolver().openOutputStream(dstFile.getUri());
        if(out == null) {
            return;
        }
        copy(in, out);
    }

    /**
     *
     * @param in source InputStream
     * @param out destination OutputStream
     * @throws IOException
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        // The data is copied in 1 KB blocks until the end of the stream. Both streams are closed,
        // also when an exception ends the loop.
        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }

    private void move(File src, File dst) throws IOException {
        copy(src, dst);
        if (!src.delete()) throw new IOException("Could not delete " + src);
    }

    /**
     * Moves the given DocumentFile into the destination folder under a new name.
     *
     * @param doc DocumentFile that should be moved
     * @param dstUri tree uri of the destination folder
     * @param newFilename filename of the new document at the destination
     * @throws IOException
     */
    private void move(DocumentFile doc, Uri dstUri, String newFilename) throws IOException {
        DocumentFile dstDocFile = DocumentFile.fromTreeUri(context, dstUri);
        DocumentFile dstFile = dstDocFile.createFile(doc.getType(), newFilename);
        InputStream in = context.getContentResolver().openInputStream(doc.getUri());
        if(in == null) {
            return;
        }
        OutputStream out = context.getContentResolver().openOutputStream(dstFile.getUri());
        if(out == null) {
            return;
        }
        copy(in, out);
        if (!doc.delete()) throw new IOException("Could not delete " + doc.getUri());
    }

    /***
     *
     * @param src source URI
     * @param dst destination URI, only destination/path should be provided. Filename is taken from 'newFilename' parameter
     * @param newFilename filename of the new document at the destination
     * @param type is typically e.g. "image/jpeg" for .jpg files or "video/mp4" for .mp4 files; available as documentFile.getType()
     * @throws IOException
     */
    private void move(Uri src, Uri dst, String newFilename, String type) throws IOException {
        Log.d("PhotoRenamer", "move src: " + src);
        Log.d("PhotoRenamer", "move dst: " + dst);
        Log.d("PhotoRenamer", "move name: " + newFilename);
        DocumentFile dstDocFile = DocumentFile.fromTreeUri(context, dst);
        DocumentFile dstFile = dstDocFile.createFile(type, newFilename);            // "image/jpg" or "video/mp4" etc.

        InputStream in = context.getContentResolver().openInputStream(src);
        if(in == null) {
            return;
        }
        OutputStream out = context.getContentResolver().openOutputStream(dstFile.getUri());
        if(out == null) {
            return;
        }
        copy(in, out);
        DocumentFile srcDocFile = DocumentFile.fromSingleUri(context, src);
        if (!srcDocFile.delete()) throw new IOException("Could not delete " + src);
    }

    /**
     * The value is in milliseconds and is added to each parsed date by
     * createFilenameChangeTimeInFilename.
     */
    void setDeltaMillis(long deltaMillis) {
        this.deltaTime = deltaMillis;
    }

    /**
     * This compares jpgFiles indices by basename, ignoring case. The indices must be valid
     * positions in jpgFiles.
     */
    private class FilenameCompare implements Comparator<Integer> {
        @Override
        public int compare(Integer index1, Integer index2) {
            return jpgFiles[index1].getBasename().compareToIgnoreCase(jpgFiles[index2].getBasename());
        }
    }

    /**
     * Prints a line to the Android console and saves it in the FileListActivity.debugInformation variable.
     *
     * @param info The text that should be printed.
     */
    void log(String info) {
        Log.d("PhotoRenamer", info);
        ((FileListActivity) context).debugInformation += "\n" + info;
    }
}
