/*
 * Holds one media file's name, dates and selection state, plus the candidate new names built from
 * it. Each constructor splits the name at its last dot and classifies the type from the extension.
 * It then searches the basename for a date using the MediaFolder patterns and, on a match,
 * precomputes several date-first names in different formats. A proposed newFilename, plus
 * duplicateCounter when names collide, gives the final name.
 */
package com.meldetro.renamephotosandvideos;

import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.util.Date;
import java.util.regex.Matcher;

class MediaFile {
    String filename;
    private String basename;
    String prefix;
    String originalDateInFilename = "";
    String filenameDateFirstShort;
    String filenameDateFirstOriginal;
    String filenameDateFirstLong;
    String filenameDateFirstLongHM;
    private String extension;
    String suffix = "";
    String modDate;
    String exifDate;
    boolean isJpgOrHeic;
    boolean isImage;        // e.g. jpg, heic, png, or gif
    boolean hasExifDate = false;
    boolean containsDateAndTimeInName = false;
    boolean containsOnlyDateInName = false;
    boolean noDateInName = false;
    private boolean selected = false;
    /**
     * Besides the empty string, "-" also counts as no change in isRenameable and
     * getFilenameAfterRenaming.
     */
    String newFilename = "";       // empty: no changes
    int duplicateCounter = 0;
    DocumentFile documentFile = null;
    Uri documentUri = null;
    String mimeType = "";               // e.g. "image/jpeg"

    MediaFile(Uri documentUri, String modDate, String filename, String mimeType) {
        this.documentUri = documentUri;
        this.modDate = modDate;
        this.filename = filename;
        this.mimeType = mimeType;
        exifDate = null;
        // Must run before isImage, isJpgOrHeic and readDateAndTimeFromFilename, which read
        // extension and basename.
        getBasenameAndExtension();
        prefix = basename;
        isImage = isImage();
        isJpgOrHeic = isJpgOrHeic();

        if (filename == null) {
            Log.d("PhotoRenamer","ERROR: No filename for " + documentUri);
        }

        readDateAndTimeFromFilename();
    }

    MediaFile(DocumentFile documentFile, String modDate, String exifDate) {
        this.documentFile = documentFile;
        filename = documentFile.getName();
        this.modDate = modDate;
        this.exifDate = exifDate;
        getBasenameAndExtension();
        prefix = basename;
        isImage = isImage();
        isJpgOrHeic = isJpgOrHeic();
        readDateAndTimeFromFilename();
    }

    MediaFile(String filenameJpg, String modDate, String exifDate) {
        filename = filenameJpg;
        this.modDate = modDate;
        this.exifDate = exifDate;
        getBasenameAndExtension();
        prefix = basename;
        isImage = isImage();
        isJpgOrHeic = isJpgOrHeic();
        readDateAndTimeFromFilename();
    }


    boolean toggleSelection() {
        invertSelection();
        return selected;
    }

    String getBasename() {
        return basename;
    }

    String getExtension() {
        return extension;
    }

    String getNewFilename() {
        // Example: newFilename "2021 IMG.jpg" with duplicateCounter 2 gives "2021 IMG (2).jpg";
        // with counter 0 the name is returned unchanged.
        String[] basenameExtension = getBasenameAndExtension(newFilename);
        if (duplicateCounter > 0) {
            return(basenameExtension[0] + " (" + duplicateCounter + ")" + basenameExtension[1]);
        }
        return newFilename;
    }

    String getFilenameAfterRenaming() {     // return original filename if not selected or no new filename
        if (!isSelected() || newFilename.equals("") || newFilename.equals("-"))
            return filename;
        else
            return newFilename;
    }

    void getBasenameAndExtension() {
        // Splits only at the last dot: "a.b.jpg" gives basename "a.b" and extension ".jpg",
        // "README" gives extension "", and "a." stays whole because no character follows the dot.
        String regex = "\\.(?=[^.]+$)";
        String[] nextSplit = filename.split(regex);
        basename = nextSplit[0];
        if (nextSplit.length >= 2) {
            extension = ("." + nextSplit[1]);
        } else {
            extension = "";
        }
    }

    /**
     * Same rule as the instance version, but it returns the pair instead of setting fields;
     * getNewFilename uses it to put the counter before the extension.
     */
    static String[] getBasenameAndExtension(String filename) {
        String regex = "\\.(?=[^.]+$)";
        String[] nextSplit = filename.split(regex);
        String basename = nextSplit[0];
        String extension;
        if (nextSplit.length >= 2) {
            extension = "." + nextSplit[1];
        } else {
            extension = "";
        }
        return new String[] {basename, extension};
    }

    String getExifDateNoSubSecs() {
        // Keeps only the first 19 characters, so a 23-character value loses its last 4, and
        // shorter values pass through unchanged.
        if (exifDate.length() > 19) {
            return(exifDate.substring(0,19));
        } else {
            return exifDate;
        }
    }

    void selectFile() {
        selected = true;
    }

    void unselectFile() {
        selected = false;
    }

    void invertSelection() {
        selected = !selected;
    }

    boolean isSelected() {
        return selected;
    }

    boolean isRenameable() {
        return (!newFilename.isEmpty() && !newFilename.equals("-"));
    }

    boolean isJpgOrHeic() {
        // WebP and HEIF are grouped here together with JPEG and HEIC.
        return (extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".jpeg") || extension.equalsIgnoreCase(".webp") || extension.equalsIgnoreCase(".heic") || extension.equalsIgnoreCase(".heif"));
    }

    boolean isImage() {
        return (isJpgOrHeic() || extension.equalsIgnoreCase(".png") || extension.equalsIgnoreCase(".gif"));
    }

    boolean isVideo() {
        return (extension.equalsIgnoreCase(".mp4") || extension.equalsIgnoreCase(".mov") || extension.equalsIgnoreCase(".avi") || extension.equalsIgnoreCase(".webm") || extension.equalsIgnoreCase(".3gp"));
    }

    /**
     * Tries the patterns in a fixed order and stops at the first one found, checking date-only
     * last. With no match it sets noDateInName and returns, leaving prefix equal to the basename
     * and the date-first names null.
     */
    private void readDateAndTimeFromFilename() {
        Matcher matcher;
        matcher = MediaFolder.dateTimePattern.matcher(basename);  // try IMG_20211207_211003.jpg
        if (matcher.find()) {containsDateAndTimeInName = true;}
        else {
            matcher = MediaFolder.dateTimePatternYY.matcher(basename); // try IMG_210101_010203.jpg
            if (matcher.find()) {containsDateAndTimeInName = true;}
            else {
                matcher = MediaFolder.dateTimePatternLG.matcher(basename); // try IMG_20211231_14p38p38.jpg
                if (matcher.find()) {containsDateAndTimeInName = true;}
                else {
                    matcher = MediaFolder.dateTimePatternDMY.matcher(basename);
                    if (matcher.find()) {containsDateAndTimeInName = true;}
                    else {
                        containsDateAndTimeInName = false;
                        matcher = MediaFolder.datePattern.matcher(basename);
                        if (matcher.find()) {containsOnlyDateInName = true;}
                        else {                  // noDateInName
                            containsOnlyDateInName = false;
                            noDateInName = true;
                            return;
                        }
                    }
                }
            }
        }

        // matcher now holds whichever pattern matched, so its start and end bound the date text.
        originalDateInFilename = basename.substring(matcher.start(), matcher.end());

        // the start position is the 0-based index of the first character of the matched pattern
        // the end is the 0-based index of the last character + 1, which is why I don't need to add 1 to find the index of the last character below
        prefix = basename.substring(0, matcher.start());
        String prefixClean = prefix;
        // prefix and suffix each lose one separator character next to the date.
        if (prefix.endsWith(" ") || prefix.endsWith("-") || prefix.endsWith("_")) {
            prefix = prefix.substring(0, prefix.length()-1);  // remove last character
        }
        suffix = basename.substring(matcher.end());
        String suffixClean = suffix;
        if (suffix.startsWith(" ") || suffix.startsWith("-") || suffix.startsWith("_")) {
            suffix = suffix.substring(1);  // remove 1st character
        }

        // prefixClean drops its trailing separator only when the suffix is empty or starts with _,
        // - or ~. For prefix "IMG_", a date, and an empty suffix, prefixClean becomes "IMG".
        if (prefixClean.endsWith("_") || prefixClean.endsWith("-") || prefixClean.endsWith(" ")) {
            if (suffixClean.isEmpty() || suffixClean.startsWith("_") || suffixClean.startsWith("-") || suffixClean.startsWith("~")) {
                prefixClean = prefixClean.substring(0, prefixClean.length()-1);  // remove last character
            }
        }
        // With nothing before the date, a leading underscore or space on the suffix would stick to
        // the separator, so it is removed.
        if (prefixClean.isEmpty() && (suffixClean.startsWith("_") || suffixClean.startsWith(" "))) {
            suffixClean = suffixClean.substring(1);
        }
        String seperator = " ";
        // When only the date remains, no space is added, so the result is just the date plus the
        // extension.
        if ((prefixClean + suffixClean).isEmpty()) seperator = "";

        // Example: prefixClean "IMG" and an empty suffixClean give the original date text + " IMG"
        // + ".jpg".
        filenameDateFirstOriginal = originalDateInFilename + seperator + prefixClean + suffixClean + extension;

        if (containsOnlyDateInName) {
            Date date = MediaFolder.getDateOnlyFromFilename(basename);
            String datePartShort = MediaFolder.sdfShortDateOnly.format(date);
            String datePartLong = MediaFolder.sdfLongDateOnly.format(date);
            Matcher whatsAppMatcher = MediaFolder.whatsappPattern.matcher(suffixClean);
            boolean foundWhatsApp = whatsAppMatcher.matches();
            // A suffix matching the WhatsApp pattern as a whole is kept right after the date and
            // placed before the prefix.
            if (foundWhatsApp) {
                filenameDateFirstShort = datePartShort + suffixClean + seperator + prefixClean + extension;
                filenameDateFirstLong = datePartLong + suffixClean + seperator + prefixClean + extension;
            } else {
                filenameDateFirstShort = datePartShort + seperator + prefixClean + suffixClean + extension;
                filenameDateFirstLong = datePartLong + seperator + prefixClean + suffixClean + extension;
            }
            // A date-only name has no time to show, so the hour-minute variant is the same as the
            // long form.
            filenameDateFirstLongHM = filenameDateFirstLong;
        } else {
            Date date = MediaFolder.getDateAndTimeFromFilename(basename);
            String datePartShort = MediaFolder.sdfShort.format(date);
            String datePartLongHM = MediaFolder.sdfLongHM.format(date);
            String datePartLong = MediaFolder.sdfLong.format(date);

            filenameDateFirstShort = datePartShort + seperator + prefixClean + suffixClean + extension;
            filenameDateFirstLong = datePartLong + seperator + prefixClean + suffixClean + extension;
            filenameDateFirstLongHM = datePartLongHM + seperator + prefixClean + suffixClean + extension;

        }
    }

}
