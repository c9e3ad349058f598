/*
 * Shows the image and video files of one folder, given either as a file path or as a
 * storage-framework tree URI, and lets the user select files, pick a renaming action, preview the
 * new names and then rename, copy or move the files. File listing builds a MediaFolder, which
 * holds the file array, selection state and computed new names; a CustomListAdapter draws that
 * array, and sortMedia() refreshes both after any change. EXIF dates and the actual renaming run
 * on separate background threads behind progress dialogs, which post UI updates through
 * updateBarHandler. Each finished run is stored as a RenameLog in SharedPreferences so it can
 * later be undone. A RetainedFragment carries the MediaFolder and thumbnail cache across activity
 * recreation, and AsyncTasks fill that cache.
 */
package com.meldetro.renamephotosandvideos;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity that receives the results of five dialog fragments through their listener interfaces;
 * each callback stores the user's choice, updates the matching MediaFolder field and recomputes
 * the new names.
 */
public class FileListActivity extends AppCompatActivity implements ChangeTimeDialogFragment.ChangeTimeDialogListener,
    EnhancedActionsDialogFragment.ActionsDialogListener, SettingsDialogFragment.SettingsDialogListener,
        InsertTextDialogFragment.InsertTextDialogListener, DefinePatternDialogFragment.DefinePatternDialogListener {

    static final String TAG = "PhotoRenamer";  // for log
    /**
     * Holds the full path in path mode and the tree's display name in URI mode. In both modes this
     * matches mediaFolder.path, which GetThumbnailTask compares against to drop thumbnails for a
     * folder that is no longer shown.
     */
    static String currentDirectory;
    ListView list;
    /**
     * Log of the last run that had at least one success; it drives the undo action and is null
     * when there is nothing to undo.
     */
    RenameLog renameLog;
    /**
     * Log being filled by the current run; it replaces renameLog only when the run had at least
     * one success.
     */
    RenameLog renameLogTemp;
    CustomListAdapter cla;
    /**
     * Thumbnail cache keyed by file name and sized in kilobytes (see sizeOf in onCreate).
     */
    private LruCache<String, Bitmap> mMemoryCache;  // to store thumbnails of media files
    ProgressDialog progressDialog;
    /**
     * EXIF dialog; dismissing it stops the reading thread through its dismiss listener.
     */
    ProgressDialog exifReadingDialog;
    Button buttonActions;
    Button buttonCancelAction;
    Button buttonRenameSelected;
    ImageButton buttonSettings;
    ImageButton buttonSort;
    PopupMenu popup;
    String debugInformation;  // for debug info string that a user can send via email
    /**
     * A destination is stored either as a plain path here or as a content URI in destinationUri;
     * onCreate fills only one of the two, chosen by the stored string's prefix.
     */
    String destinationFolder;
    Uri destinationUri;
    static final int SOURCE_EXIF = 1,
            SOURCE_NAME = 2,
            SOURCE_FILE_SYSTEM = 3;
    static final int MODE_OVERWRITE = 0,
            MODE_COPY = 1,
            MODE_MOVE = 2;
    /**
     * Takes one of the MODE_ values; it selects renameFile, copyFile or moveFile in the worker
     * thread and sets the rename button's text.
     */
    int renamingMode;
    /**
     * Fragment kept across configuration changes; it holds the MediaFolder and the bitmap cache so
     * a rotation does not re-list the folder or reload thumbnails.
     */
    private RetainedFragment dataFragment;
    static final int THUMBSIZE = 96;  // Picture icon size in ListActivity in pixels
    static boolean openBoxCharacterMissing;  // do we need to avoid using the space symbol
    /**
     * Set after a run whose results call for a fresh listing;
     * actionCompleteOrActionCancelledDialogClosed reads it and then resets it.
     */
    boolean reloadActivity = false;  // depending on what happens, we will want to reload
    /**
     * Created at the end of onCreate on the UI thread. The EXIF thread can be started earlier in
     * onCreate, which is why that thread checks this field for null.
     */
    Handler updateBarHandler;
    PopupMenu popupSort;
    MediaFolder mediaFolder;
    /**
     * Holds an action code from the constants below, 0 when no action is chosen, or
     * UNDO_LAST_ACTION while an undo is running.
     */
    int currentAction = 0;  // no action at the beginning
    /**
     * Set after a run to show whether the source folder's files changed, so that their EXIF data
     * may need reading again.
     */
    boolean rescanExif = false;
    /**
     * Formats dates with a time zone offset; it is used for log output and for file dates in the
     * pre-Lollipop DocumentFile listing.
     */
    static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());

    // user settings:
    int preferredDateFormat;
    boolean writeCentury = true;
    boolean keepOriginalFormat = true;
    boolean skipFilesWithDate = false;
    int defaultSortMode = 0;
    boolean sortDescending = false;
    boolean showSpaceSymbol = false;
    String textToInsert = "";
    boolean insertAtBeginning = true;
    String renamingPattern = "";
    /**
     * Passed to MediaFolder for the user-defined pattern; it is saved together with
     * renamingPattern.
     */
    int dateSource = 0;  // SOURCE_EXIF, SOURCE_NAME or SOURCE_FILE_SYSTEM
    /**
     * Time offset for the change-time action; it is given to MediaFolder.setDeltaMillis and
     * persisted on every change.
     */
    long milliSecondsToAdd = 0;

    /**
     * Path prefix of the removable storage; isSdCard fills it lazily from the SECONDARY_STORAGE
     * environment variable.
     */
    private String pathOfSdCard = "";

    /**
     * Action codes used by MediaFolder and by lastSuccessfulAction. They differ from the action
     * dialog's item indexes: onActionSelected maps an index to a code (index 0 becomes 11, index 1
     * becomes 1), and setCurrentActionTextEdit maps a code back to a label.
     */
    static final int UNDO_LAST_ACTION = 6,
            CHANGE_DAYS_TIME_IN_NAME = 5,
            RENAME_BY_EXIF_DATE_ONLY = 11,    // without changing the filename
            RENAME_BY_DATE_MODIFIED_ONLY = 4,  // without changing the filename (otherwise, "-" will be replaced by "_")
            RENAME_BY_EXIF_DATE = 1,
            RENAME_DATE_FIRST = 2,
            INSERT_TEXT = 7,
            USER_DEFINED_PATTERN = 9,
            RENAME_BY_DATE_MODIFIED = 3;
    /**
     * Sample date strings in the three date formats.
     */
    static final String LONG_DATE = "2017-12-31 14.58.33", LONG_DATE_HM = "2017-12-31 14h58m33", SHORT_DATE = "20171231_145833";
    /**
     * Computed once by isRunningTest() and then reused.
     */
    private static AtomicBoolean isRunningTest;


    //--------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "FileListActivity onCreate()");
        setContentView(R.layout.activity_list);
        // Starts the text of the debug e-mail; failed runs in debug mode append device and folder
        // details to it.
        debugInformation = getResources().getString(R.string.delete_everything);  // info will be added during the app's execution

        // restore renameLog (if available), renamingMode and overwriteSetting from shared preferences:
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // The last log is restored only when it recorded at least one success. Otherwise renameLog
        // stays null and the actions dialog gets 0 successes, so undo is not offered.
        String renameLogString = settings.getString("renameLog", "");
        if (!renameLogString.isEmpty()) {
            Log.d(TAG, renameLogString);
            renameLogTemp = new RenameLog(renameLogString, this);  // temporary object, might be discarded
            if (renameLogTemp.getNumberSuccessful() > 0) {
                renameLog = renameLogTemp;  // we keep this temporary object as the official renameLog object
            }
        }
        // When the renamingMode key is absent, the boolean "overwrite" key is read instead: true
        // maps to MODE_OVERWRITE and false to MODE_COPY. onSettingsDone deletes that old key once
        // it writes renamingMode.
        if (settings.contains("renamingMode")) {
            renamingMode = settings.getInt("renamingMode", MODE_OVERWRITE);
        } else {  // migrate the older "overwrite" setting to renamingMode
            renamingMode = settings.getBoolean("overwrite", true) ? MODE_OVERWRITE : MODE_COPY;
        }

        preferredDateFormat = settings.getInt("preferredDateFormat", 1);
        keepOriginalFormat = settings.getBoolean("keepOriginalFormat", true);
        writeCentury = settings.getBoolean("writeCentury", true);
        String destinationFolderTemp = settings.getString("destinationFolder", "");
        skipFilesWithDate = settings.getBoolean("skipFilesWithDate", false);
        sortDescending = settings.getBoolean("sortDescending", false);
        defaultSortMode = settings.getInt("defaultSortMode", 0);
        showSpaceSymbol = settings.getBoolean("showSpaceSymbol", false);
        textToInsert = settings.getString("textToInsert", "");
        insertAtBeginning = settings.getBoolean("insertAtBeginning", true);
        // Without a stored pattern, the default pattern from the string resources is used.
        renamingPattern = settings.getString("renamingPattern", getString(R.string.default_pattern));
        dateSource = settings.getInt("dateSource", SOURCE_EXIF);
        milliSecondsToAdd = settings.getLong("milliSecondsToAdd", 0);

        if (destinationFolderTemp.startsWith("content://")) {
            destinationUri = Uri.parse(destinationFolderTemp);  // the stored destination may be a content uri
        } else {
            destinationFolder = destinationFolderTemp;
        }
        Log.d(TAG, "onCreate: destinationUri = " + destinationUri);
        Log.d(TAG, "onCreate: destinationFolder = " + destinationFolder);
        Log.d(TAG, "onCreate: writeCentury = " + writeCentury);
        list = findViewById(R.id.list);
        list.setLongClickable(true);

        buttonActions = findViewById(R.id.buttonActions);

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is found again by its "data" tag after a recreation; on the first start it
        // is added, and the folder is listed further below.
        dataFragment = (RetainedFragment) fm.findFragmentByTag("data");
        // create the fragment and data the first time
        if (dataFragment == null) {
            // add the fragment
            dataFragment = new RetainedFragment();
            fm.beginTransaction().add(dataFragment, "data").commit();
        } else {  // restore retained data (thumbnails and media folder)
            // Restores the state of the previous instance. A read-only folder cannot be
            // overwritten in place, so overwrite mode is switched to copy. A pending action again
            // enables the rename controls.
            mMemoryCache = dataFragment.mRetainedCache;
            mediaFolder = dataFragment.getData();
            if (mediaFolder != null) {
                if (mediaFolder.readOnly && renamingMode == MODE_OVERWRITE) {
                    renamingMode = MODE_COPY;
                }
                currentAction = mediaFolder.getCurrentAction();
                Log.d(TAG, "currentAction=" + currentAction);

                if (currentAction > 0) { // there has been an action
                    actionSelected();
                }
                // Sorting also creates the list adapter, which a recreated activity does not have
                // yet.
                sortMedia();

                // Fewer checked dates than files means the previous instance was destroyed while
                // reading EXIF dates; reading restarts, but files that already have an EXIF date
                // are skipped.
                if (mediaFolder.nrExifChecked < mediaFolder.numberFiles) {
                    showExifReadingDialog(mediaFolder);  // resume reading EXIF dates
                }
            }
        }

        if (mMemoryCache == null) {
            // maxMemory is in bytes and becomes kilobytes here. For example, a 256 MB heap gives
            // 262144 KB, so the cache below gets 32768 KB.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024); // Get max available VM memory, exceeding this amount will throw an OutOfMemory exception. Stored in kilobytes as LruCache takes an int in its constructor.
            final int cacheSize = maxMemory / 8; // Use 1/8th of the available memory for this memory cache.
            // sizeOf measures each bitmap in kilobytes, so the limit is in kilobytes too. A 96×96
            // bitmap at 4 bytes per pixel has 384 row bytes × 96 rows = 36864 bytes, counted as 36
            // KB; integer division counts bitmaps smaller than 1 KB as 0.
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // The cache size will be measured in kilobytes rather than number of items.
                    return value.getRowBytes() * value.getHeight() / 1024;  // the number of bytes in memory used to store this bitmap (converted to kilobytes)
                }
            };
        }

        // Click, long-click listeners:
        list.setOnItemClickListener((AdapterView<?> parent, final View view, int position, long id) -> {  // we are using a lambda expression
            // Clicks are ignored until the folder has been listed.
            if (mediaFolder == null) return;

            boolean selectFile;
            // toggleSelection returns the new state, which decides between adding the file to and
            // removing it from the count.
            selectFile = mediaFolder.jpgFiles[position].toggleSelection();
            // The clicked row and its direction are remembered so that a later long click selects
            // or unselects the range up to this row in the same direction.
            mediaFolder.positionLastSelected = position;
            mediaFolder.lastClickWasSelection = selectFile;

            // A newly selected file gets its new name from the current action. With no action (0)
            // or an undo in progress, no name is computed.
            if (selectFile) {   // now selected
                mediaFolder.numberSelected++;
                if (currentAction == RENAME_BY_EXIF_DATE_ONLY) {
                    mediaFolder.createFilenameFromExifDatesOnly(position);
                } else if (currentAction == RENAME_BY_EXIF_DATE) {
                    mediaFolder.createFilenameFromExifDates(position);
                } else if (currentAction == RENAME_BY_DATE_MODIFIED_ONLY) {
                    mediaFolder.createFilenameFromDateModifiedOnly(position);
                } else if (currentAction == RENAME_BY_DATE_MODIFIED) {
                    mediaFolder.createFilenameFromDateModified(position);
                } else if (currentAction == RENAME_DATE_FIRST) {
                    mediaFolder.createFilenameFromDateInFilename(position);
                } else if (currentAction == CHANGE_DAYS_TIME_IN_NAME) {
                    mediaFolder.createFilenameChangeTimeInFilename(position);
                } else if (currentAction == INSERT_TEXT) {
                    mediaFolder.createFilenameInsertText(position);
                } else if (currentAction == USER_DEFINED_PATTERN) {
                    mediaFolder.createFilenameFromUserDefinedPattern(position);
                }
                // Rows that cannot be renamed get a separate, inactive selection color, so the
                // user sees they will be skipped.
                if (mediaFolder.jpgFiles[position].isRenameable())
                    view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.selection_background_color));
                else
                    view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.selection_inactive_background_color));
                // Duplicate counters are updated after the new name exists, since that name may
                // collide with names already in the folder.
                mediaFolder.updateDuplicateCounter();
            } else {    // now not selected (anymore)
                mediaFolder.numberSelected--;
                view.setBackgroundColor(Color.WHITE);
            }
            findViewById(R.id.buttonRenameSelected).setEnabled(mediaFolder.numberSelected > 0);

            // With the sort-by-new-names preview on, a changed name can move the row, so the whole
            // list is re-sorted instead of just redrawn.
            if (mediaFolder.sortPreview) {
                sortMedia();
            } else {
                cla.redraw();  // this will cause getView() to use mediaFiles to update all items in list
            }
        });
        // Long click selects or unselects every row between the last clicked row and this one, in
        // the direction of that last click.
        list.setOnItemLongClickListener((AdapterView<?> arg0, final View view, int position, long id) -> {
            if (mediaFolder == null) return false;

            //save view.getTop()
            int top_before_click = view.getTop();
            int newpos = list.getPositionForView(view);
            Log.d(TAG, "onItemLongClick: view.getTop()=" + view.getTop());
            Log.d(TAG, "onItemLongClick: positionForView=" + newpos);
            Log.d(TAG, "onItemLongClick: view.getId()=" + view.getId());
            Log.d(TAG, "onItemLongClick: view.getPivotX()=" + view.getPivotX());
            Rect mCurrentTextViewRect = new Rect();
            view.getFocusedRect(mCurrentTextViewRect);
            Log.d(TAG, "onItemLongClick: view.getFocusedRect()=" + mCurrentTextViewRect);
            int loc_absolute[] = new int[2];
            view.getLocationOnScreen(loc_absolute);
            Log.d(TAG, "onItemLongClick: view.getLocationOnScreen()=" + loc_absolute[0] + ", " + loc_absolute[1]);
            list.smoothScrollByOffset(3);
            Rect mTempTextViewRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

            // select or unselect all items between the last clicked item and this one
            int start, end;
            // The range leaves out the anchor row, which the earlier click already toggled. For
            // example, an anchor of 2 and a long click on 5 give rows 3 to 5, while an anchor of 5
            // and a long click on 2 give rows 2 to 4.
            if (position > mediaFolder.positionLastSelected) {
                start = mediaFolder.positionLastSelected+1;
                end = position;
            } else {
                start = position;
                end = mediaFolder.positionLastSelected-1;
            }

            // positionLastSelected is not moved here, so a further long click measures its range
            // from the same anchor.
            for (int i = start; i <= end; i++) {
                boolean alreadySelected = mediaFolder.jpgFiles[i].isSelected();
                // Only rows not yet in the target state are changed, which keeps numberSelected
                // equal to the real count of selected rows.
                if (mediaFolder.lastClickWasSelection) {
                    if (!alreadySelected) {
                        mediaFolder.jpgFiles[i].selectFile();
                        mediaFolder.numberSelected++;
                        if (currentAction == RENAME_BY_EXIF_DATE_ONLY) {
                            mediaFolder.createFilenameFromExifDatesOnly(i);
                        } else if (currentAction == RENAME_BY_EXIF_DATE) {
                            mediaFolder.createFilenameFromExifDates(i);
                        } else if (currentAction == RENAME_BY_DATE_MODIFIED_ONLY) {
                            mediaFolder.createFilenameFromDateModifiedOnly(i);
                        } else if (currentAction == RENAME_BY_DATE_MODIFIED) {
                            mediaFolder.createFilenameFromDateModified(i);
                        } else if (currentAction == RENAME_DATE_FIRST) {
                            mediaFolder.createFilenameFromDateInFilename(i);
                        } else if (currentAction == CHANGE_DAYS_TIME_IN_NAME) {
                            mediaFolder.createFilenameChangeTimeInFilename(i);
                        } else if (currentAction == INSERT_TEXT) {
                            mediaFolder.createFilenameInsertText(i);
                        } else if (currentAction == USER_DEFINED_PATTERN) {
                            mediaFolder.createFilenameFromUserDefinedPattern(i);
                        }
                    }
                } else {
                    if (alreadySelected) {
                        mediaFolder.jpgFiles[i].unselectFile();
                        mediaFolder.numberSelected--;
                    }
                }
            }
            // Duplicate counters matter only when names were added; unselecting adds no names.
            if (mediaFolder.lastClickWasSelection) mediaFolder.updateDuplicateCounter();

            findViewById(R.id.buttonRenameSelected).setEnabled(mediaFolder.numberSelected > 0);

            if (mediaFolder.sortPreview) {
                sortMedia();
            } else {
                cla.redraw();  // this will cause getView() to use mediaFiles to update all items in list
            }

            int top_after_click = view.getTop();
            view.setTop(top_before_click);
            Log.d(TAG, "onItemLongClick: top_after_click="+top_after_click);

            // Scrolls so that the pressed row keeps the offset saved before the click, even if
            // sorting moved other rows around it.
            list.setSelectionFromTop(position, top_before_click);

            list.requestChildRectangleOnScreen(view, mTempTextViewRect, false);
            // Returning true consumes the long click, so the list does not also send a normal
            // click for it.
            return true;
        });

        //--------------------------------------------------------------------------
        // Sorting:
        buttonSort = findViewById(R.id.buttonSortNew);
        buttonSort.setOnClickListener(v -> {
            showSortingMenu(buttonSort);
        });

        //--------------------------------------------------------------------------
        // Actions button:
        buttonActions.setOnClickListener(v -> showActionsDialog());

        //--------------------------------------------------------------------------
        // Settings button:
        buttonSettings = findViewById(R.id.buttonSettings);
        buttonSettings.setOnClickListener(v -> showSettingsDialog());

        //--------------------------------------------------------------------------
        // Choose selected files button:
        View.OnClickListener buttonSelectFilesListener = new ButtonSelectFilesOnClickListener();
        Button buttonSelectFiles = findViewById(R.id.buttonSelectFiles);
        buttonSelectFiles.setOnClickListener(buttonSelectFilesListener);

        //--------------------------------------------------------------------------
        // Sort by new names CheckBox:
        CheckBox checkBoxDateSorting = findViewById(R.id.checkBox_sortRenamed);
        // Turns the sort-by-new-names preview on or off and re-sorts at once.
        View.OnClickListener checkBox_sortRenamed = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v; //Is the view now checked?
                mediaFolder.sortPreview = cb.isChecked();
                sortMedia();
            }
        };
        checkBoxDateSorting.setOnClickListener(checkBox_sortRenamed);

        //--------------------------------------------------------------------------
        // Cancel button (during renaming):
        buttonCancelAction = findViewById(R.id.buttonCancelAction);
        // Cancel drops the previewed names, and hiding the layout resets the action to 0. Passing
        // false for resorting means a re-sort only happens if the preview was on.
        buttonCancelAction.setOnClickListener(v -> {  //we are using Lambdas here
            mediaFolder.deleteNewFilenames();  // here we delete the "renamed" names
            showRenameLayout(false, false);  // we don't want to execute sortMedia() here as the filenames are now changed back to their previous values
        });

        //--------------------------------------------------------------------------
        // Rename selected files button:
        buttonRenameSelected = findViewById(R.id.buttonRenameSelected);
        // In overwrite mode the button keeps the text from the layout.
        if(renamingMode == MODE_COPY) {
            buttonRenameSelected.setText(getString(R.string.copy_selected_files));
        }
        else if(renamingMode == MODE_MOVE) {
            buttonRenameSelected.setText(getString(R.string.move_selected_files));
        }

        buttonRenameSelected.setOnClickListener(v -> {  //we are using Lambdas here
            Log.d(TAG, "renamingMode: " + renamingMode);
            Log.d(TAG, "currentDirectory: " + currentDirectory);
            Log.d(TAG, "mediaFolder.path: " + mediaFolder.path);
            Log.d(TAG, "mediaFolder.realPath: " + mediaFolder.realPath);
            // The folder is found from the real path if one is known, else from the tree URI, else
            // from the listed path. This path is only used to check whether the folder belongs to
            // one of two messaging apps.
            String folderPath = "";
            if (mediaFolder.realPath != null && !mediaFolder.realPath.isEmpty()) {
                folderPath = mediaFolder.realPath;
            } else if (mediaFolder.usingUris) {
                folderPath = PathsAndUris.getPathFromUri(mediaFolder.treeUri, getApplication());
            } else {
                folderPath = mediaFolder.path;
            }

            boolean isWhatsAppFolder = PathsAndUris.isWhatsApp(folderPath);
            boolean isInstagramFolder = PathsAndUris.isInstagram(folderPath);
            // Renaming files in place in such a folder prompts a warning first; copying and moving
            // go ahead without it.
            if ((isWhatsAppFolder || isInstagramFolder)
                    && renamingMode == MODE_OVERWRITE) {
                showWhatsappWarningDialog(isInstagramFolder);  // this method will handle the renaming if user accepts warning
            } else {
                buttonRenameSelectedPressed();
            }
        });

        //-----------------------------------------------------------------------------

        // Avoid displaying the open box (space) symbol if the current font does not contain it:
        if (openBoxCharacterMissing = CharacterInFontTest.isCharacterMissingInFont("\u2423")) {
            showSpaceSymbol = false;
        }

        isSdCard(destinationFolderTemp);

        // The activity is started either with a DIRECTORY path extra or, without one, with a URI
        // extra holding a tree URI.
        String path = getIntent().getStringExtra("com.meldetro.renamephotosandvideos.DIRECTORY");
        if (path != null) {  // we obtained a direct path
            currentDirectory = path;
            boolean isSdCard = isSdCard(path);

            String dirName = new File(path).getName();
            File picturesFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            Log.d(TAG, "After getStringExtra: destinationFolder = " + destinationFolder);
            // Without a saved destination, copies go to a folder inside Pictures named after the
            // source folder plus a suffix. For example, a source ".../DCIM/Camera" gives
            // ".../Pictures/Camera <suffix>", and this only happens when Pictures is writable.
            if ((destinationFolder == null || destinationFolder.isEmpty())
                    && picturesFolder.canWrite())
                destinationFolder = new File(picturesFolder, dirName + " " + getString(R.string.renamed_folder)).getAbsolutePath();

            // A MediaFolder restored from the retained fragment is reused rather than listed
            // again.
            if (mediaFolder == null) {
                createMediaFolderObject(path, isSdCard, getIntent());
            }
            String title = path + " (" + mediaFolder.numberFiles + " " + getResources().getString(R.string.pictures) + "/" + getResources().getString(R.string.videos) + ")";
            TextView directoryTextView = findViewById(R.id.textView2);
            directoryTextView.setText(title);
        } else {  // now we know that we should have an URI given
            String treeUri = getIntent().getStringExtra("com.meldetro.renamephotosandvideos.URI");
            Uri treeUriUri = Uri.parse(treeUri);
            Log.d(TAG, "treeUriString = " + treeUri);
            Log.d(TAG, "treeUri = " + treeUriUri);

            boolean isSdCard = isSdCard(treeUriUri.toString());
            Log.d(TAG, "sdCard = " + isSdCard);

            DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUriUri);
            // The tree's display name becomes currentDirectory, matching the path that
            // createMediaFolderObject gives the MediaFolder, so thumbnail tasks accept their
            // results.
            currentDirectory = pickedDir.getName();
            Log.d(TAG, "pickedDir.getName() = " + currentDirectory);

            if (mediaFolder == null) {
                createMediaFolderObject(pickedDir, treeUriUri, isSdCard, getIntent());
            }
            Log.d(TAG, "createMediaFolderObject finished.");
            String title = PathsAndUris.getReadableUri(treeUriUri) + " (" + mediaFolder.numberFiles + " " + getResources().getString(R.string.pictures) + "/" + getResources().getString(R.string.videos) + ")";
            TextView directoryTextView = findViewById(R.id.textView2);
            directoryTextView.setText(title);
            Log.d(TAG, "listing file names finished.");
        }

        // Saved action settings are copied into the MediaFolder even when it was restored, because
        // a new instance has just reloaded them from preferences.
        mediaFolder.textToInsert = textToInsert;
        mediaFolder.insertAtBeginning = insertAtBeginning;
        mediaFolder.renamingPattern = renamingPattern;
        mediaFolder.dateSource = dateSource;
        mediaFolder.setDeltaMillis(milliSecondsToAdd);

        // decide what to do with the selectAll flag:
        if (getIntent().getBooleanExtra("com.meldetro.renamephotosandvideos.SELECT_LAST_ACTION", false)) {
            int successfulAction = settings.getInt("lastSuccessfulAction", 0);
            setCurrentAction(successfulAction);
            if (successfulAction != 0) {
                mediaFolder.selectAll();
            }

            if (mediaFolder.numberSelected > 0) {
                findViewById(R.id.buttonRenameSelected).setEnabled(true);
                findViewById(R.id.checkBox_sortRenamed).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutRenameSelected).setVisibility(View.VISIBLE);
            }
        } else {
            // Without that flag the label still shows the current action, which is 0 on a fresh
            // start or the restored action after a recreation.
            setCurrentActionTextEdit();
        }

        if (mediaFolder.numberFiles == 0) {
            findViewById(R.id.textViewEmptyFolderInfo).setVisibility(View.VISIBLE);
        }

        buttonSort.setEnabled(true);
        buttonSelectFiles.setEnabled(true);
        buttonActions.setEnabled(true);

        updateBarHandler = new Handler();
        Log.d(TAG, "FileListActivity onCreate() finished.");
    }

    /**
     * Lists a folder given as a file path: only names that PathsAndUris treats as images or videos
     * are kept, each with its last-modified date. It then builds the MediaFolder, checks write
     * access, sorts, restores any EXIF dates passed on by a reload, and starts EXIF reading.
     */
    void createMediaFolderObject(String path, boolean isSdCard, Intent intent) {
        MediaFile[] mediaFiles;
        Log.d(TAG, "Ordner: " + path);
        FilenameFilter mediaFilter = (File dir, String name) -> PathsAndUris.isImage(name) || PathsAndUris.isVideo(name);
        File[] arrFiles = new File(path).listFiles(mediaFilter);
        final int numberFiles = arrFiles.length;
        mediaFiles = new MediaFile[numberFiles];
        // The "mit" text reports the file count; it is only logged.
        String toastText = path + " mit " + arrFiles.length + " Medien-Dateien:";
        for (int i = 0; i < numberFiles; i++) {
            // Each file's date comes from File.lastModified(), formatted with MediaFolder.sdfLong.
            mediaFiles[i] = new MediaFile(arrFiles[i].getName(), MediaFolder.sdfLong.format(new Date(arrFiles[i].lastModified())), null);
        }
        Log.d(TAG, toastText);

        // The null URI and false usingUris make this MediaFolder work on file paths.
        mediaFolder = new MediaFolder(mediaFiles, path, null, false, keepOriginalFormat, writeCentury, preferredDateFormat, skipFilesWithDate, defaultSortMode, sortDescending, destinationFolder, null, isSdCard, this);
        mediaFolder.numberFilesToShow = numberFiles;
        // A folder that cannot be written opens the storage-framework picker so the user can grant
        // a tree URI; onActivityResult then switches the folder to URI mode.
        mediaFolder.readOnly = !canWrite(path);
        if (mediaFolder.readOnly) {
            getWriteAccess();  // asks the user to grant us write access to the external storage so we can ultimately rename the files there
        }
        sortMedia();

        // restore existing new names:
        if (intent.getBooleanExtra("reloaded", false)) {
            String exifDate;
            for (int i=0; i<mediaFolder.numberFiles; i++) {
                exifDate = intent.getStringExtra(mediaFolder.jpgFiles[i].filename);
                // A file that the list did not hold before, such as one moved back by an undo,
                // has no date yet; "-" lets the EXIF reading below read it.
                if (exifDate == null) {
                    exifDate = "-";
                }
                mediaFolder.setExifDate(i, exifDate);
            }
        }

        showExifReadingDialog(mediaFolder);
    }

    /**
     * Lists a folder given as a tree URI in one of three ways: a fixed name list during
     * instrumentation tests, one DocumentsContract children query on Lollipop and later, or
     * DocumentFile.listFiles() on older versions. It then builds a MediaFolder in URI mode, sorts,
     * restores reloaded EXIF dates and starts EXIF reading.
     */
    void createMediaFolderObject(DocumentFile dir, Uri treeUri, boolean isSdCard, Intent intent) {
        MediaFile[] mediaFiles;
        Log.d(TAG, "Ordner (dir.getUri()): " + dir.getUri());
        if (isRunningTest()) {
            Log.d(TAG, "Detected a test.");
            // Under a test, eight fixed file names with the same date stand in for the folder's
            // real contents, so the list has a known content.
            String[] filenames = {"20150929_084935 CIMG8049.JPG",
                    "20150929_085308 CIMG8051.JPG",
                    "20151002_144336_VID.mp4",
                    "20151005_123546 IMG_4209.JPG",
                    "20151005_124915 IMG_4210.JPG",
                    "20151006_172202 2015-10-06 17.22.02.jpg",
                    "20151006_172626 2015-10-06 17.26.26.jpg",
                    "20151006_172829 PANO_20151006_172758.jpg" };
            mediaFiles = new MediaFile[filenames.length];
            for (int i=0; i<mediaFiles.length; i++) {
                mediaFiles[i] = new MediaFile("/sdcard/DCIM/Cuba/" + filenames[i], "2018-01-01 16.24.11", "2018-01-01 16.24.11");
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  // fast version, here we use Uris
            Log.d(TAG, "Schnelle Version: ");
            // Builds the URI that lists the tree's top-level documents; only direct children are
            // read, not subfolders.
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
            Log.d(TAG, "treeUri:    " + treeUri);
            Log.d(TAG, "childrenUri:" + childrenUri);

            List<Uri> descendants = new LinkedList<>();
            List<String> names = new LinkedList<>();
            List<Long> dates = new LinkedList<>();
            List<String> mimeTypes = new LinkedList<>();
            // A single query returns ID, name, date and MIME type for every child. The column
            // indexes 0 to 3 below follow the order of this projection.
            Cursor cursor = getContentResolver().query(childrenUri, new String[] {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                    DocumentsContract.Document.COLUMN_MIME_TYPE
            }, null, null, null);
            if (cursor != null) {
                try {
                    String name;
                    long dateModified;
                    String mimeType;
                    while (cursor.moveToNext()) {
                        final String docId = cursor.getString(0);
                        name = cursor.getString(1);
                        dateModified = cursor.getLong(2);
                        mimeType = cursor.getString(3);
                        Log.d(TAG, "dateModified: " + SDF.format(new Date(dateModified)) + ", name: " + name + ", mime: " + mimeType);
                        // The four lists are filled together and only for media names, so index i
                        // refers to the same document in each list.
                        if (name != null && (PathsAndUris.isImage(name)
                                || PathsAndUris.isVideo(name))) {
                            final Uri newNode = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
                            descendants.add(newNode);
                            names.add(name);
                            dates.add(dateModified);
                            mimeTypes.add(mimeType);
                            Log.d(TAG, "newNode:    " + newNode);
                        }
                    }
                } finally {
                    // The cursor is closed in finally, so it is released even if reading a row
                    // throws.
                    cursor.close();
                }
            }

            final int numberFiles = descendants.size();
            mediaFiles = new MediaFile[numberFiles];
            for (int i = 0; i < numberFiles; i++) {
                mediaFiles[i] = new MediaFile(descendants.get(i), MediaFolder.sdfLong.format(new Date(dates.get(i))), names.get(i), mimeTypes.get(i));
            }
            Log.d(TAG, "Schnelle Version fertig.");
        } else {
            // Older versions read the DocumentFile list in two passes. The first counts the media
            // files to size the array, and the second copies them in their original order.
            DocumentFile[] files = dir.listFiles();

            boolean[] containsMediaFile = new boolean[files.length];
            int numberAllMediaFiles = 0;
            String mediaFileName;
            for (int i = 0; i < files.length; i++) {
                mediaFileName = files[i].getName();
                containsMediaFile[i] = mediaFileName != null && (PathsAndUris.isImage(mediaFileName)
                        || PathsAndUris.isVideo(mediaFileName));
                if (containsMediaFile[i]) numberAllMediaFiles++;
                Log.d(TAG, i + " " + mediaFileName + " " + files[i].getUri());
            }

            DocumentFile[] mediaFilesDocumentFile = new DocumentFile[numberAllMediaFiles];
            int j = 0;
            for (int i = 0; i < files.length; i++) {
                if (containsMediaFile[i]) {
                    mediaFilesDocumentFile[j] = files[i];
                    j++;
                }
            }

            mediaFiles = new MediaFile[numberAllMediaFiles];
            for (int i = 0; i < mediaFiles.length; i++) {
                mediaFiles[i] = new MediaFile(mediaFilesDocumentFile[i], SDF.format(new Date(mediaFilesDocumentFile[i].lastModified())), null);
            }
        }


        // In URI mode the MediaFolder's path is the folder's display name, not a file system path.
        String folderPath = dir.getName();
        Log.d(TAG, folderPath + " mit " + mediaFiles.length + " JPEG/MP4-Dateien:");
        mediaFolder = new MediaFolder(mediaFiles, folderPath, dir.getUri(), true, keepOriginalFormat, writeCentury, preferredDateFormat, skipFilesWithDate, defaultSortMode, sortDescending, destinationFolder, destinationUri, isSdCard, this);
        mediaFolder.numberFilesToShow = mediaFiles.length;
        // Writes go through the tree URI, so the folder is treated as writable.
        mediaFolder.readOnly = false;
        String pathFromTreeUri = PathsAndUris.getPathFromUri(treeUri, this);
        Log.d(TAG, "getPathFromUri(treeUri): " + pathFromTreeUri);

        sortMedia();
        // restore existing new names:
        if (intent.getBooleanExtra("reloaded", false)) {
            String exifDate;
            for (int i=0; i<mediaFolder.numberFiles; i++) {
                exifDate = intent.getStringExtra(mediaFolder.jpgFiles[i].filename);
                if (exifDate == null) {
                    exifDate = "-";
                }
                mediaFolder.setExifDate(i, exifDate);
            }
        }

        Log.d(TAG, "showExifReadingDialog");
        showExifReadingDialog(mediaFolder);
        Log.d(TAG, "showExifReadingDialog finished");
    }

    /**
     * Decides whether files in a directory may be written through java.io.
     * getExternalFilesDirs(null)[1] is the app's folder on secondary storage, and four
     * getParentFile() steps climb to that volume's root. For example,
     * "<root>/Android/data/<pkg>/files" becomes "<pkg>", "data", "Android" and then "<root>".
     * Directories under that root return false whatever File.canWrite() says, so
     * createMediaFolderObject asks for a tree URI. If the secondary folder or any parent is
     * missing, File.canWrite() alone decides.
     */
    private boolean canWrite(String directory) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] files = getExternalFilesDirs(null);
            if (files.length >= 2) {
                File f = files[1];  // secondary external storage (e.g. SD card)
                if (f == null) {
                    return (new File(directory)).canWrite();
                }
                for (int i = 0; i < 4; i++) {     // go up to the root of the secondary storage
                    f = f.getParentFile();
                    if (f == null) {
                        return (new File(directory)).canWrite();
                    }
                }
                if (directory.startsWith(f.getAbsolutePath())) {
                    return false;  // the directory is on the secondary external storage
                }
            }
        }
        return (new File(directory)).canWrite();
    }

    /**
     * On Lollipop and later this opens the folder picker; the chosen tree comes back in
     * onActivityResult with REQUEST_DIRECTORY_VIA_SAF. On older versions nothing happens.
     */
    private void getWriteAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, MainActivity.REQUEST_DIRECTORY_VIA_SAF);
        }
    }

    /**
     * Tells whether a path or URI points to removable storage. For an external-storage tree URI,
     * the document ID after "/tree/" starting with "primary" (for example "primary%3ADCIM") means
     * internal storage; any other ID, such as a volume ID, means removable. Other content URIs
     * return false. A file path counts as removable when it starts with the SECONDARY_STORAGE
     * prefix, and as not removable when that variable is unset.
     */
    private boolean isSdCard(String path) {
        Log.d(TAG, "path = " + path);

        if (path.startsWith("content://")) {
            String treeUriStart = "content://com.android.externalstorage.documents/tree/";
            if (path.startsWith(treeUriStart)) { // external storage
                String uriSub = path.substring(treeUriStart.length());  // e.g. "primary%3A..."
                if (uriSub.isEmpty() || uriSub.toLowerCase().startsWith("primary")) {  // only primary external storage
                    return false;
                }
                return true;
            }
        } else {
            if (pathOfSdCard == null || pathOfSdCard.isEmpty()) {
                pathOfSdCard = System.getenv("SECONDARY_STORAGE");
            }

            Log.d(TAG, "pathOfSdCard = " + pathOfSdCard);
            if (pathOfSdCard == null || pathOfSdCard.isEmpty()) {
                Log.d(TAG, "pathOfSdCard couldn't be determined.");
                return false;  // default
            }
            return path.startsWith(pathOfSdCard);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        Log.d(TAG, "FileListActivity: onActivityResult(). requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Only the read and write flags granted by the picker are persisted, so access to the
        // chosen tree stays after a restart.
        if (requestCode == MainActivity.REQUEST_DIRECTORY_VIA_SAF) {
            if (resultCode == RESULT_OK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Get Uri from Storage Access Framework.
                Uri treeUri = resultData.getData();  // tree!
                DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);
                Log.d(TAG, "pickedDir: " + pickedDir.getName());
                // The read and write flags from the result are persisted, so access to the tree
                // outlasts this process.
                int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                // From here on, the folder's files are written through this tree URI instead of
                // file paths.
                mediaFolder.usingUris = true;
                mediaFolder.treeUri = treeUri;

                mediaFolder.readOnly = true;  //if an URI is available, we will use it to write files on external storage
                if (!mediaFolder.readOnly) {
                    renamingMode = MODE_COPY;  // copy instead of override mode
                    buttonRenameSelected.setText(getString(R.string.copy_selected_files));
                }
            } else {
                // Without a granted tree the source folder cannot be changed in place, so copy
                // mode is forced and the button label changes to match.
                renamingMode = MODE_COPY;  // copy instead of override mode (OVERWRITE)
                buttonRenameSelected.setText(getString(R.string.copy_selected_files));
                return;
            }
        } else if (requestCode == MainActivity.REQUEST_EMAIL) {  // request code of the email chooser
            actionCompleteOrActionCancelledDialogClosed();
        }
    }

    /**
     * Keeps the first bitmap stored for a key. The key is the file name (see
     * GetThumbnailTask.onPostExecute), and null bitmaps are not stored.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null 
                && key != null && bitmap != null) {
            mMemoryCache.put(key, bitmap);  // this caches the bitmap for faster access
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    //--------------------------------------------------------------------------

    private void showSortingMenu(View buttonSort) { // use...(View v) for onClick
        // The sort menu is built and given its check marks only once. Later openings reuse it, and
        // item.setChecked keeps the marks current.
        if (popupSort == null) {
            popupSort = new PopupMenu(this, buttonSort);
            popupSort.getMenuInflater().inflate(R.menu.sort_by_menu, popupSort.getMenu());
            // Each item changes only sortMode or only the direction of MediaFolder, and
            // sortMedia() applies the change at once.
            popupSort.setOnMenuItemClickListener(item -> {
                int itemId = item.getItemId();
                switch (itemId) {
                    case R.id.by_file:
                        mediaFolder.sortMode = MediaFolder.SORT_BY_FILENAME;
                        Toast.makeText(this, getString(R.string.sorting) + " " + getString(R.string.by) + " " + item.getTitle(), Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.by_mod:
                        mediaFolder.sortMode = MediaFolder.SORT_BY_DATE_MODIFIED;
                        Toast.makeText(this, getString(R.string.sorting) + " " + getString(R.string.by) + " " + item.getTitle(), Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.by_exif:
                        mediaFolder.sortMode = MediaFolder.SORT_BY_EXIF_DATE;
                        Toast.makeText(this, getString(R.string.sorting) + " " + getString(R.string.by) + " " + item.getTitle(), Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.asc:
                        mediaFolder.descending = false;
                        Toast.makeText(this, getString(R.string.sorting) + " " + item.getTitle(), Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.desc:
                        mediaFolder.descending = true;
                        Toast.makeText(this, getString(R.string.sorting) + " " + item.getTitle(), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        mediaFolder.sortMode = MediaFolder.SORT_BY_FILENAME;  // default: sort by name
                        mediaFolder.descending = false;
                        break;
                }
                item.setChecked(true);
                sortMedia();
                return true;
            });

            // Initial check marks mirror the MediaFolder's sort mode, which comes from
            // defaultSortMode or from a restored folder.
            Log.d(TAG, "showSortingMenu: mediaFolder.sortMode = " + mediaFolder.sortMode);
            switch (mediaFolder.sortMode) {
                case MediaFolder.SORT_BY_DATE_MODIFIED:
                    Log.d(TAG, "showSortingMenu: Checking date modified.");
                    popupSort.getMenu().findItem(R.id.by_file).setChecked(false);
                    popupSort.getMenu().findItem(R.id.by_exif).setChecked(false);
                    popupSort.getMenu().findItem(R.id.by_mod).setChecked(true);
                    break;
                case MediaFolder.SORT_BY_EXIF_DATE:
                    Log.d(TAG, "showSortingMenu: Checking EXIF date.");
                    popupSort.getMenu().findItem(R.id.by_file).setChecked(false);
                    popupSort.getMenu().findItem(R.id.by_mod).setChecked(false);
                    popupSort.getMenu().findItem(R.id.by_exif).setChecked(true);
                    break;
                case MediaFolder.SORT_BY_FILENAME:
                default:
                    Log.d(TAG, "showSortingMenu: Checking file name.");
                    popupSort.getMenu().findItem(R.id.by_mod).setChecked(false);
                    popupSort.getMenu().findItem(R.id.by_exif).setChecked(false);
                    popupSort.getMenu().findItem(R.id.by_file).setChecked(true);
                    break;
            }
            if (mediaFolder.descending) {
                popupSort.getMenu().findItem(R.id.asc).setChecked(false);
                popupSort.getMenu().findItem(R.id.desc).setChecked(true);
            }
        }
        popupSort.show();
    }

    /**
     * Called after any action is chosen or restored: it shows the rename controls and, when
     * nothing is selected, selects every file so the preview covers the whole folder.
     */
    private void actionSelected() {  // all currently selected actions (or directory loaded) have something to rename now
        findViewById(R.id.buttonRenameSelected).setEnabled(true);
        findViewById(R.id.checkBox_sortRenamed).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutRenameSelected).setVisibility(View.VISIBLE);

        Log.d(TAG, "numberSelected=" + mediaFolder.numberSelected);
        if (mediaFolder.numberSelected == 0) {  // nothing selected yet: select all files
            mediaFolder.selectAll();
        }
    }

    //--------------------------------------------------------------------------

    private void showSelectionMenu(View buttonSelect) {  // use...(View v) for onClick
        //--------------------------------------------------------------------------
        // the PopupMenu itself:
        popup = new PopupMenu(this, buttonSelect);
        popup.inflate(R.menu.selection_menu);  // this adds the items to popup
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Toast.makeText(FileListActivity.this, getString(R.string.selecting) + " " + item.getTitle(), Toast.LENGTH_SHORT).show();

                switch (item.getItemId()) {
                    case R.id.select_none:
                        mediaFolder.selectNone();
                        break;
                    case R.id.select_all:
                        mediaFolder.selectAll();
                        break;
                    case R.id.select_pictures:
                        mediaFolder.selectImages();
                        break;
                    case R.id.select_videos:
                        mediaFolder.selectVideos();
                        break;
                    case R.id.select_pictures_with_exif:
                        mediaFolder.selectImagesWithExif();
                        break;
                    case R.id.select_pictures_without_exif:
                        mediaFolder.selectImagesWithoutExif();
                        break;
                    case R.id.invert_selection:
                        mediaFolder.invertSelection();
                        break;
                    default:
                        break;
                }

                // Selection methods change numberSelected, so the rename button is re-enabled from
                // the new count.
                findViewById(R.id.buttonRenameSelected).setEnabled(mediaFolder.numberSelected > 0);
                cla.redraw();  // this will cause getView() to use mediaFiles to update all items in list
                return true;
            }
        });
        popup.setOnDismissListener(menu -> Log.d(TAG, "selectionMenu dismissed"));
        popup.show();
    }

    /**
     * Showing only makes the layout visible. Hiding also resets the action to 0, turns off the
     * sort preview, and sorts at most once: either because the preview was on or because
     * resortIfNecessary asks for it.
     */
    private void showRenameLayout(boolean show, boolean resortIfNecessary) {
        final CheckBox checkBoxDateSorting = findViewById(R.id.checkBox_sortRenamed);
        final View layoutRenameSelected = findViewById(R.id.layoutRenameSelected);

        if (show) {
            layoutRenameSelected.setVisibility(View.VISIBLE);
        } else {
            layoutRenameSelected.setVisibility(View.GONE);
            setCurrentAction(0);
            checkBoxDateSorting.setChecked(false);
            if (mediaFolder.sortPreview) {
                mediaFolder.sortPreview = false;
                sortMedia();
            } else if (resortIfNecessary) {
                sortMedia();  // only sort once
            }
        }
    }

    /**
     * Plain message dialog; closing it triggers nothing more. Calls with a String message pick
     * this overload.
     */
    void showInfoDialog(String title, String text) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), null)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Overload for formatted text such as fromHtml output. Both OK and cancel lead to
     * actionCompleteOrActionCancelledDialogClosed, so the list is reloaded or redrawn after a
     * result is read.
     */
    void showInfoDialog(String title, CharSequence text) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), (di, which) -> {
                    di.dismiss();
                    actionCompleteOrActionCancelledDialogClosed();
                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                actionCompleteOrActionCancelledDialogClosed();
            }
        });
        dialog.show();

    }

    /**
     * The warning text names one messaging app; for the other app's folder, the name is swapped in
     * the text. Only the positive button goes on to renaming.
     */
    void showWhatsappWarningDialog(boolean isInstagramFolder) {
        String title = getString(R.string.warning);
        String text = getString(R.string.warning_whatsapp);
        if (isInstagramFolder) {
            text = text.replace("WhatsApp", "Instagram");
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(text)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.rename_anyway), (di, which) -> {
                    di.dismiss();
                    buttonRenameSelectedPressed();
                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    //--------------------------------------------------------------------------

    void showUndoDialog() {
        String text = "";
        String title = getString(R.string.action_undo);
        if (renameLog.renamingMode == MODE_COPY) {
            text = getString(R.string.undo_copying);
            text += "<br>(" + getString(R.string.folder) + ": " + renameLog.getReadableDestinationDirectoryString() + ")";
        }
        else if (renameLog.renamingMode == MODE_MOVE) {
            text = getString(R.string.undo_moving);
            text += "<br>(" + getString(R.string.folder) + ": " + renameLog.getReadableOriginalDirectoryString() + ")";
        } else {
            text = getString(R.string.undo_renaming);
            text += "<br>(" + getString(R.string.folder) + ": " + renameLog.getReadableOriginalDirectoryString() + ")";
        }
        text += "<br><br>" + renameLog.toHtmlStringUndo();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(PathsAndUris.fromHtml(text))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The action is set directly rather than through setCurrentAction, so the
                        // MediaFolder's action and the label stay as they were, while the
                        // finishing code can still recognize the undo run by this value.
                        currentAction = UNDO_LAST_ACTION;
                        launchRenamingProgressDialog(mediaFolder, true);
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    //-------------------------------------------------------
    void showActionsDialog() {
        // Any dialog left under the same tag is removed first, so the dialog is never shown twice.
        // commitAllowingStateLoss lets this run even after the state was saved.
        FragmentManager fm = getSupportFragmentManager();
        // Try to remove the old fragment:
        final String DIALOGFRAGMENT_TAG = "EnhancedActionsDialogFragment";
        Fragment oldDialog = fm.findFragmentByTag(DIALOGFRAGMENT_TAG);
        if (oldDialog != null) {
            Log.d(TAG, "Removing old " + DIALOGFRAGMENT_TAG + ".");
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(oldDialog);
            transaction.commitAllowingStateLoss();
        }

        Log.d(TAG, "showActionsDialog: getNumberSuccessful = " + (renameLog == null ? 0 : renameLog.getNumberSuccessful()));
        // The count of successful log entries is passed so that the dialog can offer undo only
        // when there is something to undo.
        EnhancedActionsDialogFragment actionsDialog = EnhancedActionsDialogFragment.newInstance((renameLog == null ? 0 : renameLog.getNumberSuccessful()));
        actionsDialog.show(fm, DIALOGFRAGMENT_TAG);
    }
    //-------------------------------------------------------
    void showSettingsDialog() {
        FragmentManager fm = getSupportFragmentManager();
        // Try to remove the old fragment
        final String DIALOGFRAGMENT_TAG = "SettingsDialogFragment";
        Fragment oldDialog = fm.findFragmentByTag(DIALOGFRAGMENT_TAG);
        if (oldDialog != null) {
            Log.d(TAG, "Removing old " + DIALOGFRAGMENT_TAG + ".");
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(oldDialog);
            transaction.commitAllowingStateLoss();
        }

        // readOnly and usingUris are passed so that the settings dialog can limit the modes and
        // destinations it offers.
        SettingsDialogFragment settingsDialog = SettingsDialogFragment.newInstance(renamingMode, destinationFolder, destinationUri, keepOriginalFormat, writeCentury, preferredDateFormat, mediaFolder.readOnly, mediaFolder.usingUris, skipFilesWithDate, defaultSortMode, sortDescending, showSpaceSymbol);
        settingsDialog.show(fm, DIALOGFRAGMENT_TAG);
    }

    @Override
    public void onSettingsDone(int renamingMode, String destinationFolder, Uri destinationUri, boolean keepOriginalFormat, boolean writeCentury, int preferredDateFormat, boolean skipFilesWithDate, int defaultSortMode, boolean sortDescending, boolean showSpaceSymbol) {
        Log.d(TAG, "FileListActivity: onSettingsDone");
        this.renamingMode = renamingMode;
        this.destinationFolder = destinationFolder;
        this.destinationUri = destinationUri;
        this.keepOriginalFormat = keepOriginalFormat;
        this.writeCentury = writeCentury;
        this.preferredDateFormat = preferredDateFormat;
        this.skipFilesWithDate = skipFilesWithDate;
        this.defaultSortMode = defaultSortMode;
        this.sortDescending = sortDescending;
        this.showSpaceSymbol = showSpaceSymbol;

        mediaFolder.keepOriginalDateFormat = keepOriginalFormat;
        mediaFolder.writeCentury = writeCentury;
        mediaFolder.preferredDateFormat = preferredDateFormat;
        mediaFolder.destinationFolder = destinationFolder;
        mediaFolder.destinationUri = destinationUri;
        mediaFolder.skipFilesWithDate = skipFilesWithDate;

        switch (renamingMode) {
            case MODE_COPY: buttonRenameSelected.setText(getString(R.string.copy_selected_files)); break;
            case MODE_MOVE: buttonRenameSelected.setText(getString(R.string.move_selected_files)); break;
            case MODE_OVERWRITE: buttonRenameSelected.setText(getString(R.string.rename_selected_files)); break;
            // Any unknown mode value gets the move label.
            default: buttonRenameSelected.setText(getString(R.string.move_selected_files)); break;
        }

        SharedPreferences.Editor settings = getPreferences(MODE_PRIVATE).edit();
        // The old boolean key is deleted because renamingMode now replaces it (see onCreate).
        settings.remove("overwrite");
        settings.putInt("renamingMode", renamingMode);
        settings.putInt("preferredDateFormat", preferredDateFormat);
        settings.putBoolean("writeCentury", writeCentury);
        settings.putBoolean("keepOriginalFormat", keepOriginalFormat);
        settings.putString("textToInsert", textToInsert);
        settings.putBoolean("insertAtBeginning", insertAtBeginning);
        settings.putLong("milliSecondsToAdd", milliSecondsToAdd);
        Log.d(TAG, "onSettingsDone: destinationUri = " + destinationUri);
        Log.d(TAG, "onSettingsDone: destinationFolder = " + destinationFolder);
        Log.d(TAG, "onSettingsDone: destinationUri==null || destinationUri.toString().isEmpty() ? " + (destinationUri == null || destinationUri.toString().isEmpty()));
        settings.putString("destinationFolder", (destinationUri == null || destinationUri.toString().isEmpty() ? destinationFolder : destinationUri.toString()));
        settings.putBoolean("skipFilesWithDate", skipFilesWithDate);
        settings.putInt("defaultSortMode", defaultSortMode);
        settings.putBoolean("sortDescending", sortDescending);
        settings.putBoolean("showSpaceSymbol", showSpaceSymbol);
        settings.apply();

        // Date format settings change how new names are built, so the names are recomputed and the
        // list is redrawn.
        mediaFolder.updateNewFilenames();
        cla.redraw();  // this will cause getView() to use mediaFiles to update all items in list
    }

    @Override
    public void onActionSelected(int selectedAction) {
        // selectedAction is the item index in the actions dialog. Indexes 0 to 4 set an action
        // code right away. Indexes 5 to 7 first open a dialog whose callback sets the action, so
        // they return early. Index 8 is undo.
        switch (selectedAction) {
            case 0:
                setCurrentAction(RENAME_BY_EXIF_DATE_ONLY);
                mediaFolder.updateNewFilenames();
                break;
            case 1:
                setCurrentAction(RENAME_BY_EXIF_DATE);
                mediaFolder.updateNewFilenames();
                break;
            case 2:
                setCurrentAction(RENAME_BY_DATE_MODIFIED_ONLY);
                mediaFolder.updateNewFilenames();
                break;
            case 3:
                setCurrentAction(RENAME_BY_DATE_MODIFIED);
                mediaFolder.updateNewFilenames();
                break;
            case 4:
                setCurrentAction(RENAME_DATE_FIRST);
                mediaFolder.updateNewFilenames();
                break;
            case 5:
                showChangeTimeDialog();
                return;
            case 6:
                showInsertTextDialog();
                return;
            case 7:
                showDefinePatternDialog();
                return;
            case 8:
                // Nothing happens when there is no log or it holds no successes.
                if (renameLog != null
                        && renameLog.getNumberSuccessful() > 0) {
                    boolean directoryStillExists;
                    // Undo is offered only if the logged folder still exists.
                    if (renameLog.directory.startsWith("content://")) {
                        Uri targetDirectory = Uri.parse(renameLog.directory);
                        DocumentFile directoryDF = DocumentFile.fromTreeUri(this, targetDirectory);
                        directoryStillExists = directoryDF != null && directoryDF.exists();
                    } else {
                        File directory = new File(renameLog.directory);
                        directoryStillExists = directory.exists();
                    }
                    if (directoryStillExists) {
                        showUndoDialog();
                    } else {
                        showInfoDialog(getString(R.string.error), getString(R.string.directory_not_anymore) + "\n" + renameLog.getReadableOriginalDirectoryString());
                    }
                }
                return;
        }
        // Only the immediate actions reach this point; for them, the list is redrawn with the new
        // names and the rename controls are shown.
        cla.redraw();
        actionSelected();
    }
    //--------------------------------------------------------------------------

    void showChangeTimeDialog() {
        DialogFragment changeTimeInNameDialog = new ChangeTimeDialogFragment();
        changeTimeInNameDialog.show(getSupportFragmentManager(), "ChangeTimeDialogFragment");
    }

    @Override
    public void onChangeTimeDialogPositiveClick(DialogFragment dialog, long mSecs) {  // this method gets called from ChangeTimeDialogFragment
        // receiving the information the user entered in partially now filled out dialog
        setCurrentAction(CHANGE_DAYS_TIME_IN_NAME);
        milliSecondsToAdd = mSecs;
        mediaFolder.setDeltaMillis(milliSecondsToAdd);

        SharedPreferences.Editor settings = getPreferences(MODE_PRIVATE).edit();
        settings.putLong("milliSecondsToAdd", milliSecondsToAdd);
        settings.apply();

        mediaFolder.updateNewFilenames();
        cla.redraw();  // this will cause getView() to use mediaFiles to update all items in list
        actionSelected();
    }
    //--------------------------------------------------------------------------

    void showInsertTextDialog() {
        FragmentManager fm = getSupportFragmentManager();
        // Try to remove the old fragment
        final String DIALOGFRAGMENT_TAG = "InsertTextDialogFragment";
        Fragment oldDialog = fm.findFragmentByTag(DIALOGFRAGMENT_TAG);
        if (oldDialog != null) {
            Log.d(TAG, "Removing old " + DIALOGFRAGMENT_TAG + ".");
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(oldDialog);
            transaction.commitAllowingStateLoss();
        }

        InsertTextDialogFragment insertTextDialog = InsertTextDialogFragment.newInstance(textToInsert, insertAtBeginning);
        insertTextDialog.show(fm, DIALOGFRAGMENT_TAG);
    }

    //--------------------------------------------------------------------------

    void showDefinePatternDialog() {
        FragmentManager fm = getSupportFragmentManager();
        // Try to remove the old fragment
        final String DIALOGFRAGMENT_TAG = "DefinePatternDialogFragment";
        Fragment oldDialog = fm.findFragmentByTag(DIALOGFRAGMENT_TAG);
        if (oldDialog != null) {
            Log.d(TAG, "Removing old " + DIALOGFRAGMENT_TAG + ".");
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(oldDialog);
            transaction.commitAllowingStateLoss();
        }

        DefinePatternDialogFragment definePatternDialog = DefinePatternDialogFragment.newInstance(renamingPattern, dateSource);
        definePatternDialog.show(fm, DIALOGFRAGMENT_TAG);
    }

    //--------------------------------------------------------------------------

    @Override
    public void onInsertDialogPositiveClick(String textToInsert, boolean insertAtBeginning) {
        this.textToInsert = textToInsert;
        this.insertAtBeginning = insertAtBeginning;
        setCurrentAction(INSERT_TEXT); // this method gets called from InsertTextDialogFragment
        // receiving the information the user entered in partially now filled out dialog
        mediaFolder.textToInsert = textToInsert;
        mediaFolder.insertAtBeginning = insertAtBeginning;

        SharedPreferences.Editor settings = getPreferences(MODE_PRIVATE).edit();
        settings.putString("textToInsert", textToInsert);
        settings.putBoolean("insertAtBeginning", insertAtBeginning);
        settings.apply();

        mediaFolder.updateNewFilenames();
        cla.redraw();  // this will cause getView() to use mediaFiles to update all items in list
        actionSelected();
    }
   
    //--------------------------------------------------------------------------

    @Override
    public void onDefinePatternDialogPositiveClick(String renamingPattern, int dateSource) {
        this.renamingPattern = renamingPattern;
        this.dateSource = dateSource;
        setCurrentAction(USER_DEFINED_PATTERN);  // this method gets called from DefinePatternDialogFragment
        // receiving the information the user entered in partially now filled out dialog
        mediaFolder.renamingPattern = renamingPattern;
        mediaFolder.dateSource = dateSource;

        SharedPreferences.Editor settings = getPreferences(MODE_PRIVATE).edit();
        settings.putString("renamingPattern", renamingPattern);
        settings.putInt("dateSource", dateSource);
        settings.apply();

        mediaFolder.updateNewFilenames();
        cla.redraw();  // this will cause getView() to use mediaFiles to update all items in list
        actionSelected();
    }

    //--------------------------------------------------------------------------

    public void showExifReadingDialog(final MediaFolder mediaFolder) {  // will also call sortMedia() when finished
        exifReadingDialog = new ProgressDialog(this);
        exifReadingDialog.setTitle(getString(R.string.reading_exif_dates));
        exifReadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        exifReadingDialog.setCancelable(false);
        exifReadingDialog.setProgress(0);
        // The maximum is the full file count, because files that already have a date still advance
        // the progress bar.
        exifReadingDialog.setMax(mediaFolder.numberFiles);

        // read EXIF dates in a background thread that can be stopped
        class Server implements Runnable {
            /**
             * volatile makes the stop() call from the UI thread visible to the reading loop.
             */
            private volatile boolean running = true;
            void stop(){
                running = false;
            }
            public void run() {
                try {
                    mediaFolder.nrExifChecked = 0;
                    int exifIndex = 0;
                    // The loop ends when stopped, when the progress reaches the maximum, or when
                    // the index passes the file count, whichever comes first.
                    while (running && exifReadingDialog.getProgress() < exifReadingDialog.getMax() && exifIndex < mediaFolder.numberFiles) {
                        Log.d(TAG, "Read EXIF date " + (exifIndex+1) + " of " + mediaFolder.numberFiles);
                        // Files that already have a date, for example ones restored from a reload,
                        // are skipped without being read again.
                        if (!mediaFolder.jpgFiles[exifIndex].hasExifDate) {
                            String exifDate = mediaFolder.readExifDateFromFile(exifIndex);
                            updateExifDate(exifIndex, exifDate);  // this will directly update the text string of the correctly visible ListView item
                        }
                        exifReadingDialog.incrementProgressBy(1);
                        exifIndex++;
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
                // Without the handler there is no way to post to the UI thread, so the dialog is
                // dismissed directly. Otherwise, sorting and dismissal run on the UI thread.
                if (updateBarHandler == null) exifReadingDialog.dismiss();
                else {
                    updateBarHandler.post(new Runnable() {
                        public void run() {
                            buttonActions.setEnabled(true);

                            Log.d(TAG, "Done reading EXIF dates.");
                            // Only an EXIF-date sort order depends on the dates just read, so only
                            // that order is re-sorted.
                            if (mediaFolder.sortMode == MediaFolder.SORT_BY_EXIF_DATE) sortMedia();
                            if (exifReadingDialog != null) exifReadingDialog.dismiss();
                        }
                    });
                }
            }
        }

        final Server server = new Server();
        final Thread exifReadingDialogThread = new Thread(server);
        exifReadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogA) {
                server.stop();
            }
        });
        exifReadingDialog.show();
        exifReadingDialogThread.start();
    }

    private void buttonRenameSelectedPressed() {
        Log.d(TAG, "renamingMode = " + renamingMode);
        Log.d(TAG, "mediaFolder.usingUris = " + mediaFolder.usingUris);
        Log.d(TAG, "destinationFolder = " + destinationFolder);
        Log.d(TAG, "destinationUri = " + destinationUri);
        // Copy and move need a destination. In path mode that is a non-empty folder path; in URI
        // mode it is a non-empty destination URI. Without one, the user is told to choose one and
        // nothing runs.
        if (renamingMode != MODE_OVERWRITE
            && ((!mediaFolder.usingUris && mediaFolder.destinationFolder.isEmpty())
                || (mediaFolder.usingUris && (mediaFolder.destinationUri == null || mediaFolder.destinationUri.toString().isEmpty())))) {  // no destination folder set
            showInfoDialog("Info", getString(R.string.select_destination_folder));
            return;
        }

        // Files that cannot be renamed are unselected first, and their count is shown. If nothing
        // remains selected, the message explains why instead of starting an empty run.
        int numberUnselectedUnrenameableFiles = mediaFolder.unselectUnrenameableFiles();
        if (numberUnselectedUnrenameableFiles > 0) { // number of unrenameable files
            cla.redraw();  // this will cause getView() to use mediaFiles to update all items in list
            Toast.makeText(this, getResources().getQuantityString(R.plurals.files_unselected, numberUnselectedUnrenameableFiles, numberUnselectedUnrenameableFiles), Toast.LENGTH_SHORT).show();
        }
        if (mediaFolder.numberSelected > 0) {
            launchRenamingProgressDialog(mediaFolder, false);
        } else if (numberUnselectedUnrenameableFiles > 0) {
            showInfoDialog("Info", getResources().getQuantityString(R.plurals.select_some_other_files, numberUnselectedUnrenameableFiles));
        } else {
            showInfoDialog("Info" , getString(R.string.select_some_files));
        }
    }
    //--------------------------------------------------------------------------

    public void launchRenamingProgressDialog(final MediaFolder mediaFolder, final boolean undo) {
        if (undo) {
            // An undo log starts with the logged folder and the original mode; a normal run
            // records the source, the destination (null in overwrite mode) and the number of files
            // selected.
            renameLogTemp = new RenameLog(renameLog.directory, 0, renameLog.renamingMode, this);
        } else {
            if (mediaFolder.usingUris) {
                String destDirectoryString = renamingMode != MODE_OVERWRITE ? mediaFolder.destinationUri.toString() : null;
                renameLogTemp = new RenameLog(mediaFolder.treeUri.toString(), destDirectoryString, mediaFolder.numberSelected, renamingMode, this);
            } else {
                String destDirectoryString = renamingMode != MODE_OVERWRITE ? mediaFolder.destinationFolder : null;
                renameLogTemp = new RenameLog(mediaFolder.path, destDirectoryString, mediaFolder.numberSelected, renamingMode, this);
            }
        }

        progressDialog = new ProgressDialog(this);
        int titleId;
        int messageId;
        // An undo takes its mode from the log being undone. Undoing a copy deletes files, which is
        // why it gets the deleting titles.
        int renamingModeTemp = undo ? renameLog.renamingMode : renamingMode;
        if(renamingModeTemp == MODE_COPY) {
            titleId = undo ? R.string.deleting_files : R.string.copying_files;
            messageId = undo ?  R.string.deleting_in_progress : R.string.copying_in_progress;
        }
        else if(renamingModeTemp == MODE_MOVE) {
            titleId = R.string.moving_files;
            messageId = R.string.moving_in_progress;
        }
        else {
            titleId = R.string.renaming_files;
            messageId = R.string.renaming_in_progress;
        }
        progressDialog.setTitle(getString(titleId));
        progressDialog.setMessage(getString(messageId));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialogInt, which) -> {
            dialogInt.cancel();
        });
        progressDialog.setProgress(0);
        // An undo expects one step per successful entry in the log, and a normal run one step per
        // selected file.
        if (undo) {
            progressDialog.setMax(renameLog.getNumberSuccessful());
        } else {
            progressDialog.setMax(mediaFolder.numberSelected);
        }

        // get file paths and rename in background task ("server" thread that can be stopped by user)
        class Server implements Runnable {
            private volatile boolean running = true;
            private final boolean undo;

            Server(boolean undo) {
                this.undo = undo;
            }

            void stop() {
                running = false;
            }

            public void run() {
                // Caps the pause per file at 50 ms and spreads about two seconds over the run. For
                // example, 10 files give min(50, 200) = 50 ms, 100 files give 20 ms, and 400 files
                // give 5 ms, which is under the 10 ms limit below, so there is no pause at all.
                long sleepTime = Math.min(50, 2000 / progressDialog.getMax());  // don't allow more than 20 files / second
                try {
                    String destination;
                    // For copy and move in path mode, the destination folder must be a directory;
                    // it is created with its parents if it is missing. URI mode skips this step.
                    if ((undo && renameLogTemp.renamingMode != MODE_OVERWRITE
                            || !undo && renamingMode != MODE_OVERWRITE)
                            && !mediaFolder.usingUris) {
                        destination = (undo ? renameLog.destinationDirectory : destinationFolder);
                        File destDirectoryFile = new File(destination);
                        if (destDirectoryFile.isFile()) {
                            running = false;
                            runOnUiThread(() -> showInfoDialog(getString(R.string.error), "Output folder is a file!"));
                            progressDialog.dismiss();
                        }
                        if (!destDirectoryFile.exists()) {
                            boolean ok = destDirectoryFile.mkdirs();
                            if (!ok) {
                                running = false;
                                runOnUiThread(() -> showInfoDialog(getString(R.string.error), "Could not create output folder!"));
                                progressDialog.dismiss();
                            }
                        }
                    }

                    int successful = 0;
                    int notSuccessful = 0;
                    int result;
                    // For a normal run, index walks the folder's files; for an undo, it walks the
                    // log's entries. Progress counts only processed files, so the loop stops early
                    // once every expected file is handled.
                    for (int index = 0; running && progressDialog.getProgress() < progressDialog.getMax() && (index < mediaFolder.numberFiles || (undo && index < renameLog.getNumberOfEntries())); index++) {
                        String updateBarText;
                        if (undo) {
                            // Entries that failed in the original run are not undone and do not
                            // advance the progress.
                            if (renameLog.entries.get(index).wasNotSuccessful())  continue;
                            if (renameLogTemp.renamingMode == MODE_COPY) {
                                updateBarText = getString(R.string.deleting, renameLog.entries.get(index).newName);
                            } else if (renameLogTemp.renamingMode == MODE_MOVE) {
                                updateBarText = getString(R.string.renaming_to_and_moving_back, renameLog.entries.get(index).newName, renameLog.entries.get(index).oldName);
                            } else {
                                updateBarText = getString(R.string.renaming_to, renameLog.entries.get(index).newName, renameLog.entries.get(index).oldName);
                            }
                        } else {
                            if (renamingMode == MODE_OVERWRITE) {
                                updateBarText = getString(R.string.renaming_to, mediaFolder.jpgFiles[index].filename, mediaFolder.jpgFiles[index].newFilename);
                            } else if (renamingMode == MODE_MOVE) {
                                updateBarText = getString(R.string.renaming_to_and_moving, mediaFolder.jpgFiles[index].filename, mediaFolder.jpgFiles[index].newFilename);
                            } else {
                                updateBarText = getString(R.string.copying_to, mediaFolder.jpgFiles[index].filename, mediaFolder.jpgFiles[index].newFilename);
                            }
                        }
                        // The dialog text is set on the UI thread through the handler, since this
                        // loop runs in the background.
                        updateBarHandler.post(new Runnable() {
                            public void run() {
                                progressDialog.setMessage(updateBarText);
                            }
                        });
                        if (undo) {
                            if (renameLog.renamingMode == MODE_COPY) {
                                result = renameLog.undoCopyingFile(index, renameLogTemp, getApplicationContext());
                            } else if (renameLog.renamingMode == MODE_MOVE) {
                                result = renameLog.undoMovingFile(index, renameLogTemp, getApplicationContext());
                            } else {
                                result = renameLog.undoRenamingFile(index, renameLogTemp, getApplicationContext(), mediaFolder);
                            }
                        } else {
                            if (renamingMode == MODE_OVERWRITE) {
                                result = mediaFolder.renameFile(index, renameLogTemp);
                            } else if(renamingMode == MODE_COPY) {
                                result = mediaFolder.copyFile(index, renameLogTemp);
                            } else {
                                result = mediaFolder.moveFile(index, renameLogTemp);
                            }
                        }
                        // A result of 0 means the entry was not handled, for example an unselected
                        // file, so it is not counted. A positive result is a success and a
                        // negative one a failure.
                        if (result != 0) {
                            progressDialog.incrementProgressBy(1);
                            if (result > 0) { // successful
                                successful++;
                            } else { // unsuccessful
                                notSuccessful++;
                            }
                            // The pause only applies to undo and in-place renaming, and only when
                            // it is longer than 10 ms.
                            if ((undo || renamingMode == MODE_OVERWRITE) && sleepTime > 10) {
                                Thread.sleep(sleepTime);
                            }
                        }
                    }

                    // A cancelled run skips this summary, because the cancel listener builds its
                    // own.
                    if (running) { // only if not cancelled
                        Log.d(TAG, renameLogTemp.toString());
                        int currentRenamingMode = undo ? renameLog.renamingMode : renamingMode;
                        String messageString = "";
                        if (currentRenamingMode == MODE_OVERWRITE) {
                            messageString = getResources().getQuantityString(R.plurals.files_renamed, successful, successful);
                        } else if (currentRenamingMode == MODE_COPY) {
                            // Copy and move messages name the target folder: for an undo, the
                            // original folder from the log; otherwise the destination URI in
                            // readable form, or the destination path.
                            messageString = getResources().getQuantityString((undo ? R.plurals.files_deleted : R.plurals.files_copied), successful, successful, (undo ? renameLog.getReadableOriginalDirectoryString() : (mediaFolder.usingUris ? PathsAndUris.getReadableUri(destinationUri) : destinationFolder)));
                        } else {
                            messageString = getResources().getQuantityString(R.plurals.files_moved, successful, successful, (undo ? renameLog.getReadableOriginalDirectoryString() : (mediaFolder.usingUris ? PathsAndUris.getReadableUri(destinationUri) : destinationFolder)));
                        }
                        if (notSuccessful >= 1) {
                            String notString;
                            if (currentRenamingMode == MODE_OVERWRITE) {
                                notString = getResources().getQuantityString(R.plurals.files_not_renamed, notSuccessful, notSuccessful);
                            } else if (currentRenamingMode == MODE_COPY) {
                                notString = getResources().getQuantityString(R.plurals.files_not_copied, notSuccessful, notSuccessful);
                            } else {
                                notString = getResources().getQuantityString(R.plurals.files_not_moved, notSuccessful, notSuccessful);
                            }
                            messageString += System.getProperty("line.separator") + notString;

                            // In debug mode a failed run appends device, folder and mode details
                            // to the text that openEmailApp sends.
                            if (MainActivity.DEBUG_MODE) {
                                debugInformation += "\n\n-------------------";
                                debugInformation += "\nGeneral information";
                                debugInformation += "\n\nAndroid SDK: " + Build.VERSION.SDK_INT;
                                debugInformation += "\nAndroid release: " + Build.VERSION.RELEASE;
                                debugInformation += "\nDevice manufacturer: " + Build.MANUFACTURER;
                                debugInformation += "\nDevice model: " + Build.MODEL;
                                debugInformation += "\n\nApp version: 1.12.0-pro";
                                debugInformation += "\n\nEnvironment.getExternalStorageDirectory(): " + Environment.getExternalStorageDirectory();
                                debugInformation += "\nEnvironment.getExternalStorageDirectory().getAbsolutePath(): " + Environment.getExternalStorageDirectory().getAbsolutePath();
                                debugInformation += "\n\nmediaFolder.treeUri: " + mediaFolder.treeUri;
                                debugInformation += "\n\nmediaFolder.treeUri (readable): " + PathsAndUris.getReadableUri(mediaFolder.treeUri);
                                debugInformation += "\nmediaFolder.path: " + mediaFolder.path;
                                debugInformation += "\nmediaFolder.realPath: " + mediaFolder.realPath;
                                debugInformation += "\nmediaFolder.isSdCard: " + mediaFolder.isSdCard;
                                debugInformation += "\n\nrenamingMode: " + renamingMode;
                                debugInformation += "\nmediaFolder.getCurrentAction(): " + mediaFolder.getCurrentAction();
                                if (renamingMode == MODE_COPY) {
                                    if (mediaFolder.usingUris) {
                                        debugInformation += "\nmediaFolder.destinationUri: " + mediaFolder.destinationUri;
                                    } else {
                                        debugInformation += "\nmediaFolder.destinationFolder: " + mediaFolder.destinationFolder;
                                    }
                                }
                            }
                        }
                        // The HTML list of the log's entries follows the counts. The second
                        // argument is true only when undoing a copy.
                        messageString += "<br><br>" + renameLogTemp.toHtmlString(undo, undo && renameLog.renamingMode == MODE_COPY);

                        if (notSuccessful >= 1 && MainActivity.DEBUG_MODE) {
                            messageString += "<br><br>" + getString(R.string.send_email_to_developer);
                        }
                        final String finalMessageString = messageString;
                        final int messageSuccessful = successful;
                        updateBarHandler.post(new Runnable() {
                            public void run() {
                                Log.d(TAG, "currentAction=" + currentAction + " | " + renameLogTemp.getNumberSuccessful() + "/" + renameLogTemp.getNumberOfEntries());
                                if (renameLogTemp.getNumberSuccessful() > 0) {
                                    SharedPreferences.Editor settings = getPreferences(MODE_PRIVATE).edit();
                                    if (currentAction == UNDO_LAST_ACTION) {  // this is an undo-info log
                                        // The stored log is cleared once every success has been
                                        // undone. For example, with 10 successes, 4 undone earlier
                                        // and 6 undone now, 6 + 4 = 10, so it is cleared;
                                        // otherwise its undone count grows and it is saved again.
                                        if (renameLogTemp.getNumberSuccessful() + renameLog.getNumberUndone() == renameLog.getNumberSuccessful()) {  // all actions have already been undone
                                            renameLog = null;
                                            settings.putString("renameLog", "");  // remove stored renameLog
                                        } else {
                                            renameLog.increaseNumberUndone(renameLogTemp.getNumberSuccessful());
                                            settings.putString("renameLog", renameLog.toJsonString());  // update number successfully undone actions in stored renameLog
                                        }
                                    } else {
                                        // A normal run replaces the log and stores its action
                                        // code; a launch with SELECT_LAST_ACTION later applies
                                        // that code again.
                                        renameLog = renameLogTemp;
                                        settings.putString("renameLog", renameLog.toJsonString());
                                        settings.putInt("lastSuccessfulAction", currentAction);
                                    }
                                    settings.apply();
                                }

                                Log.d(TAG, "renameLogTemp.getNumberSuccessful(): " + renameLogTemp.getNumberSuccessful());
                                Log.d(TAG, "currentAction: " + currentAction);
                                Log.d(TAG, "renameLogTemp.directory: " + renameLogTemp.directory);
                                Log.d(TAG, "currentDirectory: " + currentDirectory);
                                Log.d(TAG, "mediaFolder.treeUri: " + mediaFolder.treeUri);
                                // A reload is asked for only when the log has entries and the
                                // folder changed in a way worth showing: failures, an undo, or
                                // files moved away.
                                reloadActivity = renameLogTemp.entries.size() > 0 && (renameLogTemp.getNumberFailed() > 0 || undo || renamingMode == MODE_MOVE);  // flag for reload if there is info to be displayed and if there were any problems that are worth looking into/waiting for
                                if (renameLogTemp.getNumberSuccessful() > 0) { // there is rescannable output (filenames or images) available
                                    // Copying leaves the source folder unchanged, and so does
                                    // undoing a copy, which deletes files elsewhere; every other
                                    // mode changes it.
                                    if (!undo && renamingMode == MODE_COPY
                                            || undo && renameLogTemp.renamingMode == MODE_COPY) {  // copying or undoing a copy, source folder does not change
                                        rescanExif = false;
                                    } else {
                                        rescanExif = true;
                                    }
                                }
                                // true keeps the rename controls visible; the re-sort happens only
                                // when the sort preview is off.
                                showRenameLayout(true, true);

                                String title = "";  // the title will depend on whether we were renaming, moving or copying
                                if (undo) {
                                    title = getString(R.string.undo_complete);
                                } else if (renamingMode == MODE_OVERWRITE) {
                                    title = getResources().getQuantityString(R.plurals.renaming_complete, messageSuccessful);
                                } else if (renamingMode == MODE_MOVE) {
                                    title = getString(R.string.moving_complete);
                                } else {
                                    title = getString(R.string.copying_complete);
                                }
                                // The e-mail button appears only in debug mode and only when
                                // entries failed.
                                showActionCompleteDialog(PathsAndUris.fromHtml(finalMessageString), title, MainActivity.DEBUG_MODE && renameLogTemp.getNumberFailed() > 0 ? true : false);
                            }
                        });
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    // Any exception in the worker ends the run, shows its message in an error
                    // dialog on the UI thread, and closes the progress dialog.
                    Log.e(TAG, "Message: " + e.getMessage());
                    Log.e(TAG, "Class: " + e.getClass().getName());
                    final String finalErrorMessage = e.getMessage();
                    updateBarHandler.post(new Runnable() {
                        public void run() {
                            showInfoDialog(getString(R.string.error) + "!", finalErrorMessage);
                        }
                    });
                    progressDialog.dismiss();
                }
            }
        }

        final Server server = new Server(undo);
        final Thread progressDialogThread = new Thread(server);
        // Cancelling sets the stop flag, which the worker checks before each file. The file being
        // processed still finishes.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogA) {
                Log.d(TAG, "progressDialog canceled");
                server.stop();
                cla.redraw();  // this will cause getView() to use mediaFiles to update all items in list

                // The summary counts what the log holds at this moment, and names
                // destinationFolder for copies and moves.
                String messageString = "";
                String title = "";  // the title will depend on whether we were renaming, moving or copying
                if (renameLogTemp.renamingMode == MODE_OVERWRITE) {
                    messageString = getResources().getQuantityString(R.plurals.files_renamed, renameLogTemp.getNumberSuccessful(), renameLogTemp.getNumberSuccessful());
                    title = getString(R.string.renaming_canceled);
                } else if (renameLogTemp.renamingMode == MODE_COPY) {
                    messageString = getResources().getQuantityString(R.plurals.files_copied, renameLogTemp.getNumberSuccessful(), renameLogTemp.getNumberSuccessful(), destinationFolder);
                    title = getString(R.string.copying_canceled);
                }  else {
                    messageString = getResources().getQuantityString(R.plurals.files_moved, renameLogTemp.getNumberSuccessful(), renameLogTemp.getNumberSuccessful(), destinationFolder);
                    title = getString(R.string.moving_canceled);
                }

                String text = messageString + "<br><br>" + renameLogTemp.toHtmlString(undo, undo && renameLogTemp.renamingMode == MODE_COPY);
                // The formatted overload of showInfoDialog leads to the reload or redraw once the
                // summary is closed.
                showInfoDialog(title, PathsAndUris.fromHtml(text));

                Log.d(TAG, "currentAction=" + currentAction + " | " + renameLogTemp.getNumberSuccessful() + "/" + renameLogTemp.getNumberOfEntries());
                // A cancelled run persists its partial log under the same rules as a finished one,
                // except that lastSuccessfulAction is not written.
                if (renameLogTemp.getNumberSuccessful() > 0) {
                    SharedPreferences.Editor settings = getPreferences(MODE_PRIVATE).edit();
                    if (currentAction == UNDO_LAST_ACTION) {  // this is an undo-info log
                        if (renameLogTemp.getNumberSuccessful() + renameLog.getNumberUndone() == renameLog.getNumberSuccessful()) {  // all actions have already been undone
                            renameLog = null;
                            settings.putString("renameLog", "");  // remove stored renameLog
                        } else {
                            renameLog.increaseNumberUndone(renameLogTemp.getNumberSuccessful());
                            settings.putString("renameLog", renameLog.toJsonString());  // update number successfully undone actions in stored renameLog
                        }
                    } else {
                        renameLog = renameLogTemp;
                        settings.putString("renameLog", renameLog.toJsonString());
                    }
                    settings.apply();
                }
                reloadActivity = renameLogTemp.entries.size() > 0 && (renameLogTemp.getNumberFailed() > 0 || undo || renamingMode == MODE_MOVE);  // flag for reload if there is info to be displayed and if there were any problems that are worth looking into/waiting for
                if (renameLogTemp.getNumberSuccessful() > 0) { // there is rescannable output (filenames or images) available
                    if (undo) {
                        if (renameLogTemp.directory.equals(currentDirectory)) {
                            rescanExif = true;
                        }
                    } else if (renamingMode == MODE_COPY) {
                        if (mediaFolder.usingUris) {
                            if (compareUris(mediaFolder.treeUri, destinationUri)) {  // copied into the same folder
                                rescanExif = true;
                            }
                        } else {
                            if (destinationFolder.equals(currentDirectory))  // copied into the same folder
                                rescanExif = true;
                        }
                    }
                    rescanExif = true;
                }
            }
        });
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogA) {
                Log.d(TAG, "progressDialog dismissed");
            }
        });

        progressDialog.show();
        progressDialogThread.start();
    }

    /**
     * ACTION_SENDTO with a "mailto:" URI limits the chooser to e-mail apps. The chooser is started
     * for a result, and onActivityResult then finishes the close handling with REQUEST_EMAIL.
     */
    void openEmailApp() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.error) + " " + getString(R.string.in) + " " + getString(R.string.app_name));
        emailIntent.putExtra(Intent.EXTRA_TEXT, debugInformation);
        try {
            Log.d(TAG, "Ask user to choose an email app.");
            startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), MainActivity.REQUEST_EMAIL);  // request code of the email chooser
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(FileListActivity.this, "There are no email clients installed.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tells whether two URIs point to the same folder when one is a tree URI and the other a
     * document URI inside it. For example, ".../tree/primary%3APics" and
     * ".../tree/primary%3APics/document/primary%3APics" match: the longer string starts with the
     * shorter one, its remainder "/document/primary%3APics" becomes "/primary%3APics", and the
     * shorter one minus the tree prefix is also "/primary%3APics". Null URIs, or an empty
     * remainder on either side, return false.
     */
    static boolean compareUris(Uri oldUri, Uri newUri) {
        if (oldUri == null || newUri == null) return false;
        if (oldUri.equals(newUri)) return true;
        String oldUriString = oldUri.toString();
        String newUriString = newUri.toString();
        if (oldUriString.equals(newUriString)) return true;
        // The strings are swapped so that oldUriString is always the longer one and newUriString
        // the shorter one.
        if (newUriString.length() > oldUriString.length()) {
            String temp = oldUriString;
            oldUriString = newUriString;
            newUriString = temp;
        }
        // now, the new string is the shorter one
        if (!oldUriString.startsWith(newUriString)) return false;
        // the first part is equal, now we need to know if the leftovers match

        String oldUriSub = oldUriString.substring(newUriString.length()).replace("/document", "");
        String newUriSub = newUriString.replace("content://com.android.externalstorage.documents/tree", "");

        if (oldUriSub.isEmpty() || newUriSub.isEmpty()) return false;

        return oldUriSub.equals(newUriSub);
    }

    /**
     * Shows a run's result. With the e-mail button, the positive button opens the mail chooser and
     * the close handling waits for onActivityResult; every other way of closing runs
     * actionCompleteOrActionCancelledDialogClosed at once.
     */
    void showActionCompleteDialog(CharSequence message, String title, final boolean showEmailIntentButton) {
        String buttonText;
        if (MainActivity.DEBUG_MODE && showEmailIntentButton) buttonText = "E-mail";
        else buttonText = "OK";

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (showEmailIntentButton) {
                        openEmailApp();
                    } else {
                        actionCompleteOrActionCancelledDialogClosed();
                    }
                }
            });

        if (showEmailIntentButton) {
            alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogA, int which) {
                    dialogA.dismiss();
                    actionCompleteOrActionCancelledDialogClosed();
                }
            });
        }
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogA) {
                actionCompleteOrActionCancelledDialogClosed();
            }
        });
        dialog.show();
    }

    /**
     * Reloads the folder when the run asked for it; otherwise it only redraws the list. The flag
     * is then cleared so that a later dialog does not reload again.
     */
    void actionCompleteOrActionCancelledDialogClosed() {
        if (reloadActivity) {  // reload the folder to show its current state
            reloadActivity();
        } else {
            updateMediaFolderAfterSuccessfulRenaming();
        }
        reloadActivity = false;
    }

    /**
     * Restarts this activity for the same folder. The EXIF dates already read are passed as extras
     * keyed by file name, along with the "reloaded" flag, so createMediaFolderObject can restore
     * them. Calling finish() makes onPause remove the retained fragment, so the new instance lists
     * the folder again instead of restoring the old MediaFolder.
     */
    private void reloadActivity() {
        Intent intent = new Intent(this, FileListActivity.class);
        if (mediaFolder.usingUris) {
            intent.putExtra("com.meldetro.renamephotosandvideos.URI", mediaFolder.treeUri.toString());
        } else {
            intent.putExtra("com.meldetro.renamephotosandvideos.DIRECTORY", currentDirectory);
        }
        for (int i=0; i<mediaFolder.numberFiles; i++) {
            intent.putExtra(mediaFolder.jpgFiles[i].filename, mediaFolder.jpgFiles[i].exifDate);  // store the already read exif dates
        }
        intent.putExtra("reloaded", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void updateMediaFolderAfterSuccessfulRenaming() {
        cla.redraw();  // this will cause getView() to use mediaFiles to update all items in list
    }

    /**
     * The first call creates the adapter, because mediaFolder only exists after listing. Later
     * calls hand the re-sorted array to the adapter so that list positions match the array used by
     * the click handlers.
     */
    private void sortMedia() {
        mediaFolder.sort();  // sort by the current sort mode

        if (cla == null) {
            cla = new CustomListAdapter(FileListActivity.this, mediaFolder);
            list.setAdapter(cla);
        } else {
            // update mediaFiles so that they are used/displayed in sorted order (leads to plausible behavior
            // of onItemLongClick):
            cla.updateMediaFiles(mediaFolder.jpgFiles);
            cla.redraw();  // this will cause getView() to use mediaFiles to update all items in list
        }
    }

    //-----------------------------------------------------------------------------

    public static Bitmap getSystemThumbnail(ContentResolver cr, String path) throws Exception {
        Cursor ca;
        String[] projections = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.ImageColumns.ORIENTATION};
        String[] projectionsDispname = {MediaStore.Video.Media._ID,
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};

        boolean isImage = PathsAndUris.isImage(path);
        String file_name = path.substring(path.lastIndexOf("/") + 1);
        Log.d(TAG, "Filename = " + file_name);

        if (isImage) {
            ca = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projections, MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[]{file_name}, null);
        } else {
            ca = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projectionsDispname, MediaStore.Video.Media.DISPLAY_NAME + "=?", new String[]{file_name}, null);
        }
        if (ca != null && ca.moveToFirst()) {
            // Images and videos use the same "_id" column name, so the Images constant reads the
            // ID for either query.
            int this_id = ca.getInt(ca.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));  // id of the first match in the MediaStore
            int orientation;
            if (isImage) {
                // Column 3 is the orientation, which only the image projection includes.
                orientation = ca.getInt(3);
            } else {
                orientation = 0;
            }

            // log further entries with the same display name
            int counter = 0;
            while (ca.moveToNext()) {
                counter++;
                Log.d(TAG, "  " + counter + ": id=" + this_id + " id_long=" + ca.getLong(0) + " data=" + ca.getString(1) + " disp_name=" + ca.getString(2) + " file=" + file_name);
            }
            ca.close();

            Bitmap Image;
            if (isImage) {
                Image = MediaStore.Images.Thumbnails.getThumbnail(cr, this_id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                if (orientation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    Image = Bitmap.createBitmap(Image, 0, 0, Image.getWidth(), Image.getHeight(), matrix, true);
                }
            } else {
                Image = MediaStore.Video.Thumbnails.getThumbnail(cr, this_id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
            }
            return Image;
        }
        if (ca != null) {
            ca.close();
        }
        return null;
    }

    /**
     * Reads the MediaStore row ID from the URI's last path segment and asks for a MINI_KIND
     * thumbnail; parseLong throws if that segment is not a number.
     */
    public static Bitmap getSystemThumbnailSimple(ContentResolver cr, Uri uri, String filename) throws Exception {
        if (PathsAndUris.isImage(filename)) {
            return MediaStore.Images.Thumbnails.getThumbnail(cr, Long.parseLong(uri.getLastPathSegment()), MediaStore.Images.Thumbnails.MINI_KIND, null);
        } else {
            return MediaStore.Video.Thumbnails.getThumbnail(cr, Long.parseLong(uri.getLastPathSegment()), MediaStore.Video.Thumbnails.MINI_KIND, null);
        }
    }

    //-----------------------------------------------------------------------------

    public void startGetThumbnailTask(int index) {
        // URI mode passes the file's URI so a full image can be decoded as a fallback; path mode
        // builds a file path from folder and name.
        if (mediaFolder.usingUris) {
            new GetThumbnailTask(index, mediaFolder.path, mediaFolder.getFilename(index), mediaFolder.getUri(index), this.cla).execute();
        } else {
            new GetThumbnailTask(index, mediaFolder.path, mediaFolder.getFilename(index), this.cla).execute();
        }
    }

    //-----------------------------------------------------------------------------

    private class GetThumbnailTask extends AsyncTask<String, Void, Bitmap> {
        int index;
        String dir;
        String file;
        String path;  // full path (only used for file mode)
        Uri uri;  // only used for uri mode
        CustomListAdapter cla;  // this remembers the adapter that was used when this task was started
        boolean usingUri;

        GetThumbnailTask(int index, String dir, String file, CustomListAdapter cla) {
            this.index = index;
            this.dir = dir;
            this.file = file;
            // The full path is only needed in path mode; the URI constructor leaves it null.
            this.path = dir+File.separator+file;
            this.cla = cla;  // this remembers the adapter that was used when this task was started
            usingUri = false;
            Log.d(TAG, "Start (file) thumbnail task " + index);
        }

        GetThumbnailTask(int index, String dir, String file, Uri uri, CustomListAdapter cla) {
            this.index = index;
            this.dir = dir;
            this.file = file;
            this.uri = uri;
            this.cla = cla;  // this remembers the adapter that was used when this task was started
            usingUri = true;
            Log.d(TAG, "Start (uri) thumbnail task " + index);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            if (this.dir != null
                    && this.dir.equals(currentDirectory)) {    // only if the directory is still shown
                if (usingUri) {
                    return getThumbnail(uri, file);
                } else {
                    return getThumbnail(path);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (this.dir != null
                    && this.dir.equals(currentDirectory) && bitmap != null) {
                Log.d(TAG, "onPostExecute: file = " + this.file);
                addBitmapToMemoryCache(this.file, bitmap);  // this caches the bitmap for faster access
                updateThumbnail(index, bitmap);  // this will directly update the visible ListView item
            }
        }
    }

    //----------------------------------------------------------------------------------

    private Bitmap getThumbnail(Uri uri, String filename) {
        Bitmap thumbnail = null;
        try {
            thumbnail = getSystemThumbnail(getContentResolver(), filename);
        } catch (Exception e) {
            Log.e(TAG, "Exception during getSystemThumbnail(): " + e.getMessage());
        }
        if (thumbnail == null) {
            Log.d(TAG, filename + ": Couldn't get system thumbnail.");

            if (PathsAndUris.isImage(filename) && uri != null) { // now, we try to extract an embedded thumbnail
                // try-with-resources closes the stream even when reading EXIF fails.
                try (InputStream is = getContentResolver().openInputStream(uri)) {
                    if (is != null) {
                        ExifInterface exif = new ExifInterface(is);
                        byte[] thumbnail_buffer = exif.getThumbnail();
                        if (thumbnail_buffer != null) {
                            thumbnail = BitmapFactory.decodeByteArray(thumbnail_buffer, 0, thumbnail_buffer.length);
                        }
                    } else {
                        Log.e(TAG, "Couldn't open InputStream for uri: " + uri);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception when trying to get embedded Exif thumbnail(): " + e.getMessage());
                }
                if (thumbnail != null) {
                    Log.d(TAG, filename + " Using EXIF thumbnail.");
                    return thumbnail;
                }
                Log.d(TAG, filename + " Couldn't get embedded EXIF thumbnail.");
            }
                        
            if (PathsAndUris.isImage(filename)) {
                try {  // decode the full image and scale it down
                    // This decodes the whole image before scaling it down, so it is tried only
                    // after both cheaper sources failed.
                    thumbnail = ThumbnailUtils.extractThumbnail(getBitmapFromUri(uri), THUMBSIZE, THUMBSIZE);
                } catch (IOException e) {
                    Log.d(TAG, "IOException during ThumbnailUtils.extractThumbnail(): " + filename);
                } catch (SecurityException e) {
                    Log.d(TAG, "SecurityException during ThumbnailUtils.extractThumbnail(): " + filename);
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, "IllegalArgumentException during ThumbnailUtils.extractThumbnail(): " + filename);
                }
            }
        
            if (thumbnail != null) {
                Log.d(TAG, filename + " Created thumbnail.");
            } else {
                Log.d(TAG, filename + " Couldn't create thumbnail.");
            }
        } else {
            Log.d(TAG, filename + " Using system thumbnail.");
        }

        return thumbnail;
    }

    /**
     * Decodes the full image behind a URI through a read-only file descriptor. A null descriptor
     * leads to the NullPointerException branch, which returns null.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor;
        try {
            fileDescriptor = descriptor.getFileDescriptor();
        } catch (NullPointerException e) {
            Log.d(TAG, "NullPointerException during getBitmapFromUri(): " + uri);
            return null;
        }
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        descriptor.close();
        return image;
    }

    /**
     * Path-mode counterpart of the URI version: a MediaStore thumbnail first, then the embedded
     * EXIF thumbnail for JPEG or HEIC files, then a decoded image center-cropped to 96×96, or a
     * MINI_KIND frame for videos.
     */
    private Bitmap getThumbnail(String filepath) {
        Bitmap thumbnail = null;
        try {
            thumbnail = getSystemThumbnail(getContentResolver(), filepath);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't getSystemThumbnail(): " + e.getMessage());
        }
        if (thumbnail != null) {
            Log.d(TAG, filepath + " Using system thumbnail.");
            return thumbnail;
        }
            
        // try extracting the embedded thumbnail that cannot be found using the system function above:
        if (PathsAndUris.isJpgOrHeic(filepath)) {
            try {
                ExifInterface ei = new ExifInterface(filepath);
                byte[] thumbarray = ei.getThumbnail();
                if (thumbarray != null) {
                    thumbnail = BitmapFactory.decodeByteArray(thumbarray, 0, thumbarray.length);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            if (thumbnail != null) {
                Log.d(TAG, filepath + " Using EXIF thumbnail.");
                return thumbnail;
            }
        }
            
        if (PathsAndUris.isImage(filepath)) {
            thumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(filepath), THUMBSIZE, THUMBSIZE);
        } else {  // create a thumbnail for a video
            thumbnail = ThumbnailUtils.createVideoThumbnail(filepath, MediaStore.Video.Thumbnails.MINI_KIND);
        }
        if (thumbnail != null) {
            Log.d(TAG, filepath + " Created thumbnail.");
        } else {
            Log.d(TAG, filepath + " Couldn't create thumbnail.");
        }

        return thumbnail;
    }

    //---------------------------------------------------------------------------

    private void updateThumbnail(final int index, final Bitmap bitmap) {
        if (list == null) return;
        // Maps an adapter position to a visible child. For example, with position 20 as the first
        // visible one, index 23 is child 3. Rows outside the screen have no child and are skipped;
        // the cache still serves them when drawn.
        final View view = list.getChildAt(index - list.getFirstVisiblePosition());
        if (view == null) return;
        final ImageView imageView = view.findViewById(R.id.icon);  //Where the picture of the ListItem is displayed
        runOnUiThread(new Runnable() {
            public void run() {
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    //---------------------------------------------------------------------------

    private void updateExifDate(final int index, final String exifDate) {
        // Called from the EXIF reading thread: the visible row, if any, is found as in
        // updateThumbnail, and only the setText call is moved to the UI thread.
        View view = list.getChildAt(index - list.getFirstVisiblePosition());
        if (view == null) return;
        final TextView textView2 = view.findViewById(R.id.textView2);  // display the EXIF date
        final String newText = "EXIF: " +  exifDate;
        runOnUiThread(new Runnable() {
            public void run() {
                textView2.setText(newText);
            }
        });
    }

    //---------------------------------------------------------------------------

    public void writeExifDates() {
        mediaFolder.writeExifDates();
    }

    //---------------------------------------------------------------------------

    void setCurrentAction(int action) {
        currentAction = action;
        mediaFolder.setCurrentAction(action);
        setCurrentActionTextEdit();
    }

    void setCurrentActionTextEdit() {
        // The array follows the order of the actions dialog, and the switch maps each action code
        // to its index there. Code 0 and UNDO_LAST_ACTION show the no-action text.
        String[] currentActionStringArray = {  // texts of the actions, in the order of the actions dialog
                getResources().getString(R.string.action_exif_only),  // 0
                getResources().getString(R.string.action_exif),       // 1
                getResources().getString(R.string.action_date_modified_only),  // 2
                getResources().getString(R.string.action_date_modified),  // 3
                getResources().getString(R.string.action_date_first),  // 4
                getResources().getString(R.string.action_change_time),  // 5
                getResources().getString(R.string.action_insert_text), // 6
                getResources().getString(R.string.action_define_pattern),  // 7
                getResources().getString(R.string.action_undo) };  // 8
        String actionText = "";
        switch (currentAction) {
            case RENAME_BY_EXIF_DATE_ONLY: actionText = currentActionStringArray[0]; break;
            case RENAME_BY_EXIF_DATE: actionText = currentActionStringArray[1]; break;
            case RENAME_BY_DATE_MODIFIED_ONLY: actionText = currentActionStringArray[2]; break;
            case RENAME_BY_DATE_MODIFIED: actionText = currentActionStringArray[3]; break;
            case RENAME_DATE_FIRST: actionText = currentActionStringArray[4]; break;
            case CHANGE_DAYS_TIME_IN_NAME: actionText = currentActionStringArray[5]; break;
            case INSERT_TEXT: actionText = currentActionStringArray[6]; break;
            case USER_DEFINED_PATTERN: actionText = currentActionStringArray[7]; break;
            default: actionText = getResources().getString(R.string.no_action); break;
        }
        TextView textViewCurrentAction = findViewById(R.id.textViewCurrentAction);
        textViewCurrentAction.setText(actionText);
    }

    //---------------------------------------------------------------------------

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        // When the activity is finishing rather than being recreated, the retained fragment is
        // removed so that no later instance restores this folder.
        if (isFinishing()){
            getSupportFragmentManager().beginTransaction().remove(dataFragment).commit();
        }
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "FileListActivity onDestroy()");
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        // Dismissing the EXIF dialog stops its reading thread through the dismiss listener.
        if (exifReadingDialog != null) {
            exifReadingDialog.dismiss();
            exifReadingDialog = null;
        }

        // save existing data for later use (e.g. when orientation changes)
        dataFragment.mRetainedCache = mMemoryCache;
        dataFragment.setData(mediaFolder);
    }
    
    /**
     * Checks once whether the Espresso test class can be loaded and caches the answer;
     * synchronized makes the first check happen only once even with concurrent callers.
     */
    public static synchronized boolean isRunningTest() {
        if (null == isRunningTest) {
            boolean istest;
            try {
                Class.forName("android.support.test.espresso.Espresso");
                istest = true;
            } catch (ClassNotFoundException e) {
                istest = false;
            }
            isRunningTest = new AtomicBoolean(istest);
        }
        return isRunningTest.get();
    }

    //---------------------------------------------------------------------------

    private class ButtonSelectFilesOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showSelectionMenu(v);
        }
    }
}
