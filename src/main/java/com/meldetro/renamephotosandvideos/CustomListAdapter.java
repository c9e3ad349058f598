/*
 * Builds one list row per media file of a folder, showing the thumbnail, the current and planned
 * names, the modification and EXIF dates, and a background that reflects selection. The adapter
 * holds the folder's MediaFile array, which updateMediaFiles replaces and redraw pushes to the
 * list. The host must be a FileListActivity, because each row reads its thumbnail cache, thumbnail
 * task, space-symbol setting and current action. Tapping a thumbnail opens the file in a viewer
 * app.
 */
package com.meldetro.renamephotosandvideos;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.io.File;

class CustomListAdapter extends ArrayAdapter<String> {
    /**
     * getView indexes this by row position, so a replacement array needs at least as many entries
     * as the filename array the list was built from.
     */
    private MediaFile[] jpgFiles;
    private final Activity context;
    /**
     * Folder path, used to build a file URI when a file has no document URI.
     */
    private String path;

    CustomListAdapter(Activity context, MediaFolder folder) {
        super(context, R.layout.my_list, folder.getFilenameArray());

        // for getting secondary text color of current theme
        int[] attrs = new int[] {android.R.attr.textColorSecondary};
        TypedArray ta = context.getTheme().obtainStyledAttributes(R.style.AppTheme, attrs);
        ta.recycle();

        this.context = context;
        jpgFiles = folder.jpgFiles;
        this.path = folder.path;
    }

    void updateMediaFiles(MediaFile[] mediaFiles) {
        this.jpgFiles = mediaFiles;
    }


    @NonNull
    @Override
    public View getView(final int position, View view, @NonNull ViewGroup parent) {
        View rowView;

        // a fresh row is inflated every time instead of reusing the given view
        LayoutInflater inflater = context.getLayoutInflater();
        rowView = inflater.inflate(R.layout.my_list, null, true);
        ImageView imageView = rowView.findViewById(R.id.icon);
        TextView currentFileName = rowView.findViewById(R.id.item);
        TextView newFileName = rowView.findViewById(R.id.item_newName);
        TextView modFileTime = rowView.findViewById(R.id.textView1);
        TextView dateExif = rowView.findViewById(R.id.textView2);


        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mimeType;
                Uri contentUriBase;
                // Images and videos each get their own MIME wildcard and MediaStore base URI.
                // setDataAndType below replaces the base URI as data, so the MIME type is what
                // picks the apps that can open the file.
                if (jpgFiles[position].isImage) {
                    mimeType = "image/*";
                    contentUriBase = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else {
                    mimeType = "video/*";
                    contentUriBase = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }

                Uri contentUri;
                // A document URI is used when one is present; otherwise a file URI is built from
                // the folder path and the filename.
                if (jpgFiles[position].documentUri != null) {
                    contentUri = jpgFiles[position].documentUri;
                } else {
                    contentUri = Uri.fromFile(new File(path, jpgFiles[position].filename));
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, contentUriBase);
                intent.setDataAndType(contentUri, mimeType);
                // The read and write grant flags give the receiving app access to a content URI it
                // would otherwise have no permission for.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Log.d("PhotoRenamer", "Opening " + contentUri);
                context.startActivity(intent);
            }
        });

        // Thumbnails are cached by filename. On a miss the row shows a placeholder, and the
        // activity starts loading the thumbnail for this position.
        Bitmap bitmap = ((FileListActivity) context).getBitmapFromMemCache(jpgFiles[position].filename);
        if (bitmap == null) {
            imageView.setImageResource(R.drawable.ic_perm_group_wallpaper);
            ((FileListActivity) context).startGetThumbnailTask(position);

        } else {
            imageView.setImageBitmap(bitmap);
        }

        // Rows are never reused, so the overlay only needs turning on for videos and never needs
        // turning off.
        if (jpgFiles[position].isVideo()) {
            ImageView overlayVideo = rowView.findViewById(R.id.overlay_video);
            overlayVideo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.overlay_video));
            overlayVideo.setVisibility(View.VISIBLE);
        }

        if (((FileListActivity) context).showSpaceSymbol) {
            // When the activity asks for it, spaces are swapped for a visible symbol; the new name
            // below is treated the same way.
            currentFileName.setText(jpgFiles[position].filename.replace(" ", "\u2423"));
        } else {
            currentFileName.setText(jpgFiles[position].filename);
        }

        // A new-name line shows only when the file is selected, an action is chosen (currentAction
        // not 0) and a new name exists. A new name of "-" marks a file that will not be renamed
        // and is shown as a localized label instead.
        if (jpgFiles[position].isSelected() && ((FileListActivity) context).currentAction != 0 && !jpgFiles[position].newFilename.isEmpty()) {
            if (jpgFiles[position].newFilename.equals("-")) {
                newFileName.setText(context.getResources().getString(R.string.no_renaming));
            } else if (((FileListActivity) context).showSpaceSymbol) {
                newFileName.setText(jpgFiles[position].getNewFilename().replace(" ", "\u2423"));
            } else {
                newFileName.setText(jpgFiles[position].getNewFilename());
            }
            newFileName.setVisibility(View.VISIBLE);
        } else {
            newFileName.setVisibility(View.GONE);
        }

        modFileTime.setText(context.getResources().getString(R.string.modified) + ": " + jpgFiles[position].modDate);
        // A file without an EXIF date shows a dash.
        if (jpgFiles[position].exifDate == null) {
            dateExif.setText("EXIF: " + "-");
        } else {
            dateExif.setText("EXIF: " + jpgFiles[position].exifDate);
        }

        // A selected row gets the active highlight only when an action is chosen and the file can
        // be renamed; otherwise it gets the inactive color. Unselected rows are white.
        if (jpgFiles[position].isSelected()) {
            if (((FileListActivity) context).currentAction == 0 || !jpgFiles[position].isRenameable()) {
                rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.selection_inactive_background_color));
            }
            else {
                rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.selection_background_color));
            }
        } else {
            rowView.setBackgroundColor(Color.WHITE);
        }

        return rowView;
    }

    /**
     * Rebuilds every visible row through getView, so changes to jpgFiles or to the activity's
     * state become visible.
     */
    void redraw() {
        notifyDataSetChanged();
        Log.d("PhotoRenamer", "cla redrawn.");
    }
}
