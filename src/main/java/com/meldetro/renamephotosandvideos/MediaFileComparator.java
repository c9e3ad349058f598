/*
 * Orders MediaFile objects by modification date, EXIF date or name, and reverses the order, nulls
 * included, when factor is -1. In name mode with sortPreview set, a selected file whose new name
 * is neither empty nor "-" is compared by getNewFilename, so its position reflects the name it
 * will get.
 */
package com.meldetro.renamephotosandvideos;

import java.util.Comparator;

class MediaFileComparator implements Comparator<MediaFile> {
    private int sortByType;
    private int factor = 1;             // is necessary for descending list
    private boolean sortPreview = false;    // sort according to new filename

    MediaFileComparator(int sortByType, int factor, boolean sortPreview)
    {
        this.sortByType = sortByType;
        this.factor = factor;
        this.sortPreview = sortPreview;
    }

    @Override
    public int compare(MediaFile mf1, MediaFile mf2) {
        String s1;
        String s2;
        switch (sortByType) {
            case MainActivity.SORT_BY_DATE_MODIFIED:
                s1 = mf1.modDate;
                s2 = mf2.modDate;
                break;
            case MainActivity.SORT_BY_EXIF_DATE:
                s1 = mf1.exifDate;
                s2 = mf2.exifDate;
                break;
            default:
                // Unselected files, and files with no proposed name, keep their current filename.
                if (sortPreview && mf1.isSelected() && !mf1.getNewFilename().isEmpty() && !mf1.getNewFilename().equals("-")) {
                    s1 = mf1.getNewFilename();
                } else {
                    s1 = mf1.filename;
                }
                if (sortPreview && mf2.isSelected() && !mf2.getNewFilename().isEmpty() && !mf2.getNewFilename().equals("-")) {
                    s2 = mf2.getNewFilename();
                } else {
                    s2 = mf2.filename;
                }
        }

        if (s1==null && s2==null) return 0;     // both items null
        if (s1==null) return -factor;   // a null is smaller
        if (s2==null) return factor;    // b null is smaller

        // String.compareTo is case-sensitive and compares UTF-16 code units, so "Z..." sorts
        // before "a...".
        return (factor * (s1.compareTo(s2)));     // double negation if factor = -1
    }
}
