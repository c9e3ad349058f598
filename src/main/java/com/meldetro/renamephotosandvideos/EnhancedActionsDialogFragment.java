/*
 * Shows a title-less menu dialog listing nine rename actions, each with a before-and-after example
 * name, plus a summary of the current settings. Both the summary and the examples are computed
 * from fields of the host FileListActivity, so they follow its current settings. Tapping an action
 * dismisses the dialog and reports the row position to the host through ActionsDialogListener.
 * Tapping the summary opens SettingsDialogFragment with this fragment as target; its
 * onSettingsDone callback forwards the new values to the activity, then redraws the summary and
 * the list. The undo row is dimmed and unclickable while there is nothing to undo.
 */
package com.meldetro.renamephotosandvideos;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Enhanced actions menu
 */

public class EnhancedActionsDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener
        , SettingsDialogFragment.SettingsDialogListener {


    View view;
    ListView list;

    /**
     * Read from the arguments in onActivityCreated; zero disables the undo row in both isEnabled
     * and getView.
     */
    int renamingsToUndo = 0;

    /**
     * Always the host activity; the cast in onAttachToContext throws if the activity does not
     * implement the interface.
     */
    ActionsDialogListener mListener;

    /**
     * Host activity cast to FileListActivity in onCreateView; every settings value shown here is
     * read from it.
     */
    FileListActivity fla;
    /**
     * Most recent settings dialog shown from this menu.
     */
    SettingsDialogFragment settingsDialog;

    /**
     * The undo count travels in the arguments bundle and is read back in onActivityCreated.
     */
    static EnhancedActionsDialogFragment newInstance(int renamingsToUndo) {
        EnhancedActionsDialogFragment f = new EnhancedActionsDialogFragment();
        // Supply number of undoable renamings as an argument.
        Bundle args = new Bundle();
        args.putInt("renamingsToUndo", renamingsToUndo);

        f.setArguments(args);
        return f;
    }

    /*
     * Variant for APIs below 23, where onAttach(Context) is not called.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On M and later the Context overload handles attaching, so this one only forwards on
        // older API levels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /**
     * Called when the fragment attaches to the context
     */
    protected void onAttachToContext(Context context) {
            try {
                // Instantiate the listener so we can send events to the host
                mListener = (ActionsDialogListener) context;
            } catch (ClassCastException e) {
                // The activity doesn't implement the interface, throw exception
                throw new ClassCastException(context.toString()
                        + " must implement EnhancedActionsDialogListener");
            }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Remove title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        view = inflater.inflate(R.layout.enhanced_actions_dialog, null, false);
        // Assigned before updateSettingsView, which does nothing while fla is null.
        fla = (FileListActivity)getActivity();
        updateSettingsView();
        list = view.findViewById(R.id.listViewActions);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read here, before the adapter is created, because isEnabled and getView check this
        // value.
        renamingsToUndo = getArguments().getInt("renamingsToUndo");
        Log.d("PhotoRenamer", "onActivityCreated: renamingsToUndo = " + renamingsToUndo);

        // Set up custom list
        CustomListAdapter adapter = new CustomListAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);


        // Settings preview and click to open settings dialog
        View settings = getView().findViewById(R.id.linearLayoutSettings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show settings dialog
                showSettingsDialog();
            }
        });
    }

    /**
     * Called when an action is tapped.
     * @param parent    ListView
     * @param view      Tapped list item
     * @param position  Index of tapped item (action)
     * @param id        Row id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("PhotoRenamer", "Dismissing dialog");
        // The dialog is dismissed first and then the host gets the position, 0 to 8 in ACTIONS
        // order, with 8 being undo.
        dismiss();
        mListener.onActionSelected(position);
    }


    void showSettingsDialog() {
        Log.d("PhotoRenamer", "EnhancedActionsDialog: showSettingsDialog()");
        FragmentManager fm = getFragmentManager();
        // Removing an existing dialog under the same tag keeps at most one settings dialog in the
        // manager before a new one is shown.
        Fragment prev = fm.findFragmentByTag("SettingsDialogFragment");
        if (prev != null) {
            Log.d("PhotoRenamer", "Removing old SettingsDialogFragment.");
            fm.beginTransaction().remove(prev).commitAllowingStateLoss();
        }
        // Show DialogFragment
        settingsDialog = SettingsDialogFragment.newInstance(fla.renamingMode, fla.destinationFolder, fla.destinationUri
                , fla.keepOriginalFormat, fla.writeCentury, fla.preferredDateFormat, fla.mediaFolder.readOnly, fla.mediaFolder.usingUris
                , fla.skipFilesWithDate, fla.defaultSortMode, fla.sortDescending
                , fla.showSpaceSymbol);
        // Makes this fragment, a SettingsDialogListener, the target of the settings dialog, using
        // request code 2.
        settingsDialog.setTargetFragment(this, 2);
        settingsDialog.show(fm, "SettingsDialogFragment");
    }

    /**
     * onSettingsDone callback from the settings dialog
     */
    @Override
    public void onSettingsDone(int renamingMode
            , String destinationFolder, Uri destinationUri
            , boolean keepOriginalFormat, boolean writeCentury
            , int preferredDateFormat, boolean readOnly, int defaultSortMode, boolean hideFilesWithDateInName
            , boolean sortDescending) {
        Log.d("PhotoRenamer", "EnhancedActionsDialog: onSettingsDone");
        // The activity is updated first so that updateSettingsView and the adapter redraw below
        // read its new field values.
        fla.onSettingsDone(renamingMode, destinationFolder, destinationUri
                , keepOriginalFormat, writeCentury, preferredDateFormat, readOnly, defaultSortMode, hideFilesWithDateInName, sortDescending);
        updateSettingsView();
        // Refresh the action examples
        if (list != null) {
            // The adapter is the CustomListAdapter, an ArrayAdapter<String>; notifying it rebuilds
            // every row, so the example dates follow the new format.
            ArrayAdapter<String> cla = (ArrayAdapter<String>) list.getAdapter();
            if (cla != null) {
                cla.notifyDataSetChanged();
            } else {
                Log.d("PhotoRenamer", "cla == null");
            }
        } else {
            Log.d("PhotoRenamer", "list == null");
        }
    }


    /**
     * Fills the settings summary from fla; it is called from onCreateView and again after each
     * settings change.
     */
    private void updateSettingsView() {
        if (fla != null) {
            String renamingModeString;
            switch (fla.renamingMode) {
                case FileListActivity.MODE_MOVE:
                    renamingModeString = getString(R.string.move_to);
                    break;
                case FileListActivity.MODE_COPY:
                    renamingModeString = getString(R.string.copy_to);
                    break;
                default:
                    renamingModeString = getString(R.string.overwrite_files);
                    break;
            }
            ((TextView) view.findViewById(R.id.textViewOperationMode)).setText(renamingModeString);

            // Overwrite mode renames in place, so the destination row is hidden; other modes show
            // it as a readable URI or a plain path, depending on usingUris.
            if (fla.renamingMode == FileListActivity.MODE_OVERWRITE) { // Renaming in place -> no destination folder
                view.findViewById(R.id.textViewDestinationFolder).setVisibility(View.GONE);
            } else {
                String readableDestinationFolder = fla.mediaFolder.usingUris ?
                        PathsAndUris.getReadableUri(fla.destinationUri)
                        : fla.destinationFolder;

                ((TextView) view.findViewById(R.id.textViewDestinationFolder)).setText(readableDestinationFolder);
                view.findViewById(R.id.textViewDestinationFolder).setVisibility(View.VISIBLE);
            }

            ((TextView) view.findViewById(R.id.textViewYearDigits)).setText(getString(fla.writeCentury?
                    R.string.year_four_digits: R.string.year_two_digits));

            String previewDate;
            // Format 1 is compact, 2 uses dashes and dots, any other value uses h and m
            // separators.
            if (fla.preferredDateFormat == 1)
                previewDate = "20171231_145833";
            else if (fla.preferredDateFormat == 2)
                previewDate = "2017-12-31 14.58.33";
            else
                previewDate = "2017-12-31 14h58m33";

            // Dropping the first two characters removes the century, e.g. 20171231_145833 becomes
            // 171231_145833.
            if (fla.writeCentury == false)
                previewDate = previewDate.substring(2);

            ((TextView) view.findViewById(R.id.textViewPreferredDateFormat))
                    .setText(getString(R.string.preferred_date_format) + " " + previewDate);

            // Switches the summary line between keeping the file name's own date format and always
            // using the preferred one.
            if (fla.keepOriginalFormat) {
                ((TextView) view.findViewById(R.id.textViewKeepOriginalFormat))
                        .setText(getString(R.string.keep_date_format_from_filename));
            } else {
                ((TextView) view.findViewById(R.id.textViewKeepOriginalFormat))
                        .setText(getString(R.string.always_use_preferred_date_format));
            }
        }
    }



    /* Listener interface to pass user interaction results to the activity
     */
    public interface ActionsDialogListener {
        public void onActionSelected(int action);
    }

    /**
     * Draws the nine fixed action rows; row content depends only on position, renamingsToUndo and
     * fla's settings.
     */
    private class CustomListAdapter extends ArrayAdapter<String> {
        /**
         * ACTIONS, EXAMPLES_BEFORE and EXAMPLES_AFTER each hold nine entries indexed by row
         * position, so adding an action means extending all three and the array passed to super.
         */
        final String[] ACTIONS = {getResources().getString(R.string.action_exif_only)
                , getResources().getString(R.string.action_exif)
                , getResources().getString(R.string.action_date_modified_only)
                , getResources().getString(R.string.action_date_modified)
                , getResources().getString(R.string.action_date_first)
                , getResources().getString(R.string.action_change_time)
                , getResources().getString(R.string.action_insert_text)
                , getResources().getString(R.string.action_define_pattern)
                , getResources().getString(R.string.action_undo)
        };

        final String[] EXAMPLES_BEFORE = {"IMG1234.jpg &rarr;", "IMG1234.jpg &rarr;"
                , "IMG1234.jpg &rarr;", "IMG1234.jpg &rarr;"
                , "IMG_20171231_145833.jpg &rarr;", "IMG_20171231_145833.jpg &rarr;"
                , "IMG1234.jpg &rarr;", "IMG1234.jpg &rarr;", ""};
        final String[] EXAMPLES_AFTER = {"<font color='#FF0000'>{DATE}</font>.jpg", "<font color='#FF0000'>{DATE}</font> IMG1234.jpg"
                , "<font color='#FF0000'>{DATE}</font>.jpg", "<font color='#FF0000'>{DATE}</font> IMG1234.jpg"
                , "<font color='#FF0000'>{DATE}</font> IMG.jpg", "IMG_{DATE}.jpg"
                , "<font color='#FF0000'>2017-Dec </font>IMG1234.jpg", "<font color='#FF0000'>{DATE} Travel</font> IMG1234.jpg", ""};
        Context context;

        CustomListAdapter(Activity context) {
            // The nine empty strings only give getCount() a value of nine; the row text comes from
            // the arrays above.
            super(context, R.layout.action_item, new String[] {"", "", "", "", "", "", "", "", ""});

            this.context = context;
        }

        /** The undo row can be chosen only when there is something to undo. */
        @Override
        public boolean isEnabled(int position) {
            // Row 8 is undo; every other row is always enabled.
            return position != 8 || renamingsToUndo > 0;
        }

        /**
         * Builds a list item. A new view is inflated for every item.
         * @param position Index of the action
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // convertView is not reused, so each call inflates a new row.
            View r = ((Activity) context).getLayoutInflater().inflate(R.layout.action_item, null, true);
            TextView textAction = r.findViewById(R.id.textViewAction);
            TextView textBefore = r.findViewById(R.id.textViewActionOldName);
            TextView textNew = r.findViewById(R.id.textViewActionNewName);


            // Set action text
            textAction.setText(ACTIONS[position]);

            // Set example before
            textBefore.setText(PathsAndUris.fromHtml(EXAMPLES_BEFORE[position]));

            // Set date in example after
            String date = "20171231_145833";
            // Date modified actions show a different example date
            if (position == 2 || position == 3)
                date = "20180102_091746";
            if(fla != null) {
                // Row 4 keeps the raw date when the original format is kept; every other row
                // applies the preferred format, where format 1 or any other value keeps the
                // compact date.
                if (position != 4 || !fla.keepOriginalFormat) { // "Date first" may keep the filename's date format
                    if (fla.preferredDateFormat == 2)
                        date = "2017-12-31 14.58.33";
                    else if (fla.preferredDateFormat == 3)
                        date = "2017-12-31 14h58m33";
                }
                // Applied after the format choice, e.g. format 2 without century gives 17-12-31
                // 14.58.33.
                if(fla.writeCentury == false)
                    date = date.substring(2);
            }

            // For row 5 the compact date 20171231_145833 becomes 201712, then a red 29, then
            // _145833.
            if (position == 5) // Add highlighted change in "change time only" example
                date = date.replace("31", "<font color='#FF0000'>29</font>");
            else { // "Date first" keeping the format shows the date exactly as in the old filename
                // Resetting here also undoes the century trim, so row 4 shows 20171231_145833
                // whenever the original format is kept.
                if (position == 4 && fla != null && fla.keepOriginalFormat)
                    date = "20171231_145833";
            }
            // Before and after texts go through fromHtml so the arrow entity and font colour tags
            // render.
            textNew.setText(PathsAndUris.fromHtml(EXAMPLES_AFTER[position].replace("{DATE}", date)));

            // Special result formatting and state for undo.
            if (position == 8) {
                TextView textActionExampleLabel = r.findViewById(R.id.textViewActionExampleLabel);
                // Change the label depending on how many actions that can be undone (also "0"):
                if (renamingsToUndo == 0) {
                    // With nothing to undo the row also gets a special label, is made unclickable
                    // and is drawn at 30 percent opacity.
                    String undoRenamingsNothing = getResources().getString(R.string.action_undo_nothing);
                    textActionExampleLabel.setText(undoRenamingsNothing);
                    // Disable click:
                    r.setClickable(false);
                    r.setFocusable(false);
                    r.setAlpha(0.3f);
                }
                else {
                    // The plural form is picked from the count, and the count is also inserted
                    // into the text.
                    String undoRenamingsExplanation = getResources().getQuantityString(R.plurals.action_undo_explanation,
                            renamingsToUndo, renamingsToUndo);
                    textActionExampleLabel.setText(undoRenamingsExplanation);
                }
                textBefore.setVisibility(View.GONE);
                textNew.setVisibility(View.GONE);
            }

            // Odd and even positions get different background colours to separate the rows.
            if (position % 2 == 1)
                r.setBackgroundColor(ContextCompat.getColor(context, R.color.first_row_background_color));
            else
                r.setBackgroundColor(ContextCompat.getColor(context, R.color.second_row_background_color));

            return r;
        }
    }
}
