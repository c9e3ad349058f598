/*
 * Orders JpgFile objects by filename, modification date or EXIF date using plain string
 * comparison, and flips the order when factor is DESCENDING. createIndexArray returns the boxed
 * positions 0 to n-1 of the wrapped array.
 */
package com.meldetro.renamephotosandvideos;

import java.util.Comparator;

public class JpgFileArrayIndexComparator implements Comparator<JpgFile> {
    private final JpgFile[] array;
    private int sortByType;
    private int factor = 1;

    public static final int ASCENDING = 1;
    public static final int DESCENDING = -1;

    public JpgFileArrayIndexComparator(JpgFile[] array, int sortByType, int factor)
    {
        this.array = array;
        this.sortByType = sortByType;
        this.factor = factor;
    }

    public Integer[] createIndexArray()
    {
        Integer[] indexes = new Integer[array.length];
        for (int i = 0; i < array.length; i++)
        {
            indexes[i] = i; // Autoboxing
        }
        return indexes;
    }

    @Override
    public int compare(JpgFile file1, JpgFile file2)
    {
        String str1 = file1.filename;
        String str2 = file2.filename;

        // Any other sortByType keeps the filenames chosen above.
        switch (sortByType) {
            case MainActivity.SORT_BY_DATE_MODIFIED:
                str1 = file1.modDate;
                str2 = file2.modDate;
                break;
            case MainActivity.SORT_BY_EXIF_DATE:
                str1 = file1.exifDate;
                str2 = file2.exifDate;
                break;
        }

        if (str1==null && str2==null) return 0;     // both items null
        // With factor 1, nulls come first; with factor -1 the sign flips, so nulls come last.
        if (str1==null) return -factor; // a null is smaller
        if (str2==null) return factor;  // b null is smaller

        return (factor * (str1.compareTo(str2)));     // double negation if factor = -1
    }
}
