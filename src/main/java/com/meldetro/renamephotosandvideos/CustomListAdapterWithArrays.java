/*
 * Shows list rows built from parallel arrays: a header, a modification line and an EXIF line, plus
 * an optional thumbnail per row. updateThumbnail and updateExifDate write into these arrays by
 * position. The change appears only when the list next calls getView, for example after
 * notifyDataSetChanged. thirdLine is written in place, so the caller's array changes too.
 */
package com.meldetro.renamephotosandvideos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class CustomListAdapterWithArrays extends ArrayAdapter<String> {
    private final String[] header;
    private final String[] secondLine;
    private final String[] thirdLine;
    private final Bitmap[] bitmaps;
    private final Activity context;
    private final int THUMBSIZE = 96;
    private boolean usePlaceholder = false;

    public CustomListAdapterWithArrays(Activity context,
                     String[] viewText, String[] header, String[] secondLine, String[] thirdLine) {
        super(context, R.layout.my_list, header);
        this.context = context;
        this.header = header;
        this.secondLine = secondLine;
        this.thirdLine = thirdLine;
        // One thumbnail slot per header entry, all null until updateThumbnail fills them.
        // secondLine and thirdLine must be at least as long as header, because getView indexes
        // them by the same position.
        this.bitmaps = new Bitmap[header.length];
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        final View rowView = inflater.inflate(R.layout.my_list, null, true);

        final ImageView imageView = rowView.findViewById(R.id.icon);
        TextView currentFileName = rowView.findViewById(R.id.item);
        TextView modFileTime = rowView.findViewById(R.id.textView1);
        TextView dateExif = rowView.findViewById(R.id.textView2);

        // An empty slot shows the gallery icon as a placeholder.
        if (bitmaps[position] == null) {
            imageView.setImageResource(R.drawable.ic_menu_gallery);
        } else {
            imageView.setImageBitmap(bitmaps[position]);
        }
        currentFileName.setText(header[position]);
        modFileTime.setText("Modified: " + secondLine[position]);
        if (thirdLine[position] == null) {
            dateExif.setText("EXIF: " + "-");
        } else {
            dateExif.setText("EXIF: " + thirdLine[position]);
        }

        return rowView;
    }

    public void updateThumbnail(int position, Bitmap bitmap) {
        // Position must lie between 0 and header.length-1; otherwise the array store throws.
        bitmaps[position] = bitmap;
    }

    public void updateExifDate(int position, String exifDate) {
        thirdLine[position] = exifDate;
    }
}
