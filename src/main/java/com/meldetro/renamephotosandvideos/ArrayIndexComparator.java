/*
 * Sorts the indexes of a string array by the strings they point to, so other data can be reordered
 * to match. createIndexArray yields the indexes 0 to length-1, which are then sorted with this
 * comparator, and factor sets the order.
 */
package com.meldetro.renamephotosandvideos;

import java.util.Comparator;

public class ArrayIndexComparator implements Comparator<Integer> {

    public static final int ASCENDING = 1;
    public static final int DESCENDING = -1;
    private final String[] array;
    private int factor = 1;

    public ArrayIndexComparator(String[] array, int factor) {
        this.array = array;
        this.factor = factor;
    }

    public Integer[] createIndexArray(){
        Integer[] indexes = new Integer[array.length];

        for(int x = 0; x < array.length; x++) {
            indexes[x] = x;
        }

        return indexes;
    }

    @Override
    public int compare(Integer index1, Integer index2) {
        // Nulls count as the smallest value, so they come first when factor is 1 and last when it
        // is -1; two nulls tie.
        if (array[index1] == null && array[index2] == null)
        {
            return 0;
        }
        if (array[index1] == null)
        {
            return -1 * factor;
        }
        if (array[index2] == null)
        {
            return 1 * factor;
        }

        return factor * array[index1].compareTo(array[index2]);
    }
}
