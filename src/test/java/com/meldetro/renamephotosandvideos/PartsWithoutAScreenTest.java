/*
 * Exercises pieces tested here without a FileListActivity flow. The year and month dialog reports
 * its picker values to a Host activity. ArrayIndexComparator and JpgFileArrayIndexComparator sort
 * in both directions. A MediaStore query runs with a single file. CustomListAdapterWithArrays
 * builds rows and takes later updates.
 */
package com.meldetro.renamephotosandvideos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The parts that no screen uses yet: the year and month dialog, the two index comparators and the
 * adapter on arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class PartsWithoutAScreenTest {

    /**
     * Implements the dialog's listener and keeps the last three values from the positive click, so
     * the test can compare them.
     */
    public static class Host extends AppCompatActivity implements ChangeYearMonthDialogFragment.ChangeYearMonthDialogListener {
        int[] received;

        @Override
        public void onChangeYearMonthDialogPositiveClick(DialogFragment dialog, int sign, int changeYear, int changeMonth) {
            received = new int[]{sign, changeYear, changeMonth};
        }
    }

    @Test
    public void yearMonthDialogHandsSignYearsAndMonthsToItsHost() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        new ChangeYearMonthDialogFragment().show(host.getSupportFragmentManager(), "yearMonth");
        // The pickers are then set to sign 0, 2 years and 12 months, and the callback must receive
        // exactly these values.
        ChangeYearMonthDialogFragment dialog = Device.dialog(host, "yearMonth");
        ((NumberPicker) dialog.getDialog().findViewById(R.id.number_picker_sign)).setValue(0);
        ((NumberPicker) dialog.getDialog().findViewById(R.id.number_picker_years)).setValue(2);
        ((NumberPicker) dialog.getDialog().findViewById(R.id.number_picker_months)).setValue(12);
        Device.clickOk(dialog);
        assertArrayEquals(new int[]{0, 2, 12}, host.received);
    }

    @Test
    public void indexComparatorsOrderWithNullsFirstAscendingAndLastDescending() {
        String[] names = {"b", null, "a"};
        ArrayIndexComparator ascending = new ArrayIndexComparator(names, ArrayIndexComparator.ASCENDING);
        // Sorting the index array rather than the names shows where each original position lands.
        // Ascending puts null (index 1) first, then "a" (2), then "b" (0).
        Integer[] indexes = ascending.createIndexArray();
        Arrays.sort(indexes, ascending);
        assertArrayEquals(new Integer[]{1, 2, 0}, indexes);
        // Descending reverses the order, so null comes last.
        Arrays.sort(indexes, new ArrayIndexComparator(names, ArrayIndexComparator.DESCENDING));
        assertArrayEquals(new Integer[]{0, 2, 1}, indexes);

        // a.jpg is modified in 2018 and has no EXIF date. b.jpg is modified in 2017 and has EXIF
        // 2019.
        JpgFile[] files = {new JpgFile("a.jpg", "2018-01-01 10.00.00", null), new JpgFile("b.jpg", "2017-01-01 10.00.00", "2019:01:01 10:00:00")};
        JpgFile[] sorted = files.clone();
        // By modified date ascending, b.jpg (2017) comes before a.jpg (2018).
        Arrays.sort(sorted, new JpgFileArrayIndexComparator(files, MainActivity.SORT_BY_DATE_MODIFIED, JpgFileArrayIndexComparator.ASCENDING));
        assertArrayEquals(new JpgFile[]{files[1], files[0]}, sorted);
        // By EXIF date descending, b.jpg with 2019 comes first, ahead of a.jpg, which has none.
        Arrays.sort(sorted, new JpgFileArrayIndexComparator(files, MainActivity.SORT_BY_EXIF_DATE, JpgFileArrayIndexComparator.DESCENDING));
        assertArrayEquals(new JpgFile[]{files[1], files[0]}, sorted);
        Arrays.sort(sorted, new JpgFileArrayIndexComparator(files, MediaFolder.SORT_BY_FILENAME, JpgFileArrayIndexComparator.DESCENDING));
        assertArrayEquals(new JpgFile[]{files[1], files[0]}, sorted);
    }

    @Test
    public void mediaStoreQueryTakesFewerThanThreeFiles() {
        // Passes only if the query with one name completes without throwing.
        NamingRulesTest.folder(false, true, 1, null, "a.jpg").queryMediaStoreAndDisplayResults(new String[]{"a.jpg"}, RuntimeEnvironment.getApplication());
    }

    @Test
    public void adapterWithArraysShowsItsRows() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        String[] exif = {"2015:10:04 10:05:23", null};
        CustomListAdapterWithArrays adapter = new CustomListAdapterWithArrays(host, null, new String[]{"a.jpg", "b.jpg"},
                new String[]{"2018-01-01 10.00.00", "2017-01-01 10.00.00"}, exif);
        // A null EXIF entry is shown as "EXIF: -".
        View row = adapter.getView(1, null, null);
        assertEquals("b.jpg", ((TextView) row.findViewById(R.id.item)).getText().toString());
        assertEquals("Modified: 2017-01-01 10.00.00", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        assertEquals("EXIF: -", ((TextView) row.findViewById(R.id.textView2)).getText().toString());

        Bitmap thumbnail = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        adapter.updateThumbnail(1, thumbnail);
        adapter.updateExifDate(1, "2016:01:02 03:04:05");
        row = adapter.getView(1, null, null);
        assertEquals("EXIF: 2016:01:02 03:04:05", ((TextView) row.findViewById(R.id.textView2)).getText().toString());
        assertEquals(thumbnail, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap());
        assertEquals("2016:01:02 03:04:05", exif[1]);
    }
}
