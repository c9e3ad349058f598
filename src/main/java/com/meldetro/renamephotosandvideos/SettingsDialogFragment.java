/*
 * Shows the rename settings in an AlertDialog filled from arguments that newInstance packs, and
 * reports the chosen values back through one listener call when OK is pressed. newInstance puts
 * twelve values into the fragment's argument Bundle. onAttach resolves the listener from the
 * target fragment or else the host context. onCreateDialog inflates the layout into the field v
 * and copies the arguments into its widgets. In URI mode the destination comes from the system
 * folder picker, and onActivityResult replaces destinationUri and the text shown. The helpers all
 * look up views in v, so they work only after onCreateDialog has run.
 */
package com.meldetro.renamephotosandvideos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog that shows the user settings and hands all of them to the listener when OK is pressed;
 * Cancel changes nothing.
 */
public class SettingsDialogFragment extends DialogFragment {
    /**
     * Values arrive in the order the OK button passes them; preferredDateFormat is 1-based, while
     * renamingMode and defaultSortMode are radio-button positions.
     */
    interface SettingsDialogListener {
        void onSettingsDone(int renamingMode, String destinationFolder, Uri destinationUri, boolean keepOriginalFormat,
                            boolean writeCentury, int preferredDateFormat, boolean skipFilesWithDate, int defaultSortMode,
                            boolean sortDescending, boolean showSpaceSymbol);
    }

    /**
     * Set in onAttach and called only by the OK button's handler.
     */
    SettingsDialogListener mListener;
    /**
     * The inflated settings layout; every helper reads its views from here, so it is null until
     * onCreateDialog runs.
     */
    View v;
    /**
     * Starts as the uri from the arguments and is replaced when a folder is picked; the OK button
     * hands on its current value in both modes.
     */
    Uri destinationUri;

    /**
     * The values go into the argument Bundle rather than fields so they come back when the system
     * recreates the fragment; readOnly and usingUris only shape the dialog and are not passed to
     * the listener.
     */
    static SettingsDialogFragment newInstance(int renamingMode, String destinationFolder, Uri destinationUri,
                                              boolean keepOriginalFormat, boolean writeCentury, int preferredDateFormat,
                                              boolean readOnly, boolean usingUris, boolean skipFilesWithDate,
                                              int defaultSortMode, boolean sortDescending, boolean showSpaceSymbol) {
        SettingsDialogFragment f = new SettingsDialogFragment();

        Bundle args = new Bundle();
        args.putInt("renamingMode", renamingMode);
        args.putString("destinationFolder", destinationFolder);
        args.putParcelable("destinationUri", destinationUri);
        args.putBoolean("keepOriginalFormat", keepOriginalFormat);
        args.putBoolean("writeCentury", writeCentury);
        args.putInt("preferredDateFormat", preferredDateFormat);
        args.putBoolean("readOnly", readOnly);
        args.putBoolean("usingUris", usingUris);
        args.putBoolean("skipFilesWithDate", skipFilesWithDate);
        args.putInt("defaultSortMode", defaultSortMode);
        args.putBoolean("sortDescending", sortDescending);
        args.putBoolean("showSpaceSymbol", showSpaceSymbol);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A target fragment takes precedence when one is set; otherwise the host activity must
        // implement the listener, or the cast throws ClassCastException.
        mListener = (SettingsDialogListener) getTargetFragment();
        if (mListener == null) {
            mListener = (SettingsDialogListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final boolean usingUris = args.getBoolean("usingUris");
        v = LayoutInflater.from(getActivity()).inflate(R.layout.settings_dialog, null);

        // The radio buttons stand in the order of the values: MODE_OVERWRITE, MODE_COPY, MODE_MOVE.
        check(R.id.radioGroupRenamingMode, args.getInt("renamingMode"));
        // A read-only folder can't be renamed in place.
        v.findViewById(R.id.radioButtonOverwrite).setEnabled(!args.getBoolean("readOnly"));

        // Read from the arguments here; onActivityResult may replace it later.
        destinationUri = args.getParcelable("destinationUri");
        final EditText editTextDestinationFolder = v.findViewById(R.id.editTextDestinationFolder);
        if (usingUris) {
            // A folder opened through a tree uri gets its destination from the system folder
            // picker as well; the answer comes to onActivityResult.
            editTextDestinationFolder.setEnabled(false);
            editTextDestinationFolder.setText(PathsAndUris.getReadableUri(destinationUri));
            v.findViewById(R.id.buttonSelectDestinationFolder).setOnClickListener(view ->
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), MainActivity.REQUEST_DIRECTORY_DESTINATION_FOLDER_VIA_SAF));
        } else {
            // In path mode the destination is typed, so the picker button is hidden.
            editTextDestinationFolder.setText(args.getString("destinationFolder"));
            v.findViewById(R.id.buttonSelectDestinationFolder).setVisibility(View.GONE);
        }

        setChecked(R.id.checkBoxWriteCentury, args.getBoolean("writeCentury"));
        // preferredDateFormat 1, 2 and 3 are the radio buttons 0, 1 and 2.
        ((RadioButton) v.findViewById(R.id.radioButtonShortDate)).setText(FileListActivity.SHORT_DATE);
        ((RadioButton) v.findViewById(R.id.radioButtonLongDate)).setText(FileListActivity.LONG_DATE);
        ((RadioButton) v.findViewById(R.id.radioButtonLongDateHM)).setText(FileListActivity.LONG_DATE_HM);
        check(R.id.radioGroupDateFormat, args.getInt("preferredDateFormat") - 1);
        setChecked(R.id.checkBoxKeepOriginalFormat, args.getBoolean("keepOriginalFormat"));
        setChecked(R.id.checkBoxSkipFilesWithDate, args.getBoolean("skipFilesWithDate"));
        // The radio buttons stand in the order of MediaFolder.SORT_BY_FILENAME, _DATE_MODIFIED and _EXIF_DATE.
        check(R.id.radioGroupSortMode, args.getInt("defaultSortMode"));
        setChecked(R.id.checkBoxSortDescending, args.getBoolean("sortDescending"));
        setChecked(R.id.checkBoxShowSpaceSymbol, args.getBoolean("showSpaceSymbol"));
        // The space symbol can't be chosen when the font lacks it.
        v.findViewById(R.id.checkBoxShowSpaceSymbol).setEnabled(!FileListActivity.openBoxCharacterMissing);

        // The OK handler reads the widgets only when it is pressed, so edits made while the dialog
        // is open count. In URI mode destinationFolder comes unchanged from the arguments, because
        // the text field then shows a readable uri, not a path. Cancel has no listener and only
        // dismisses.
        return new AlertDialog.Builder(getActivity())
                .setTitle(PathsAndUris.fromHtml("<font color='#3f51b5'>" + getString(R.string.settings) + "</font>"))
                .setView(v)
                .setPositiveButton(getString(R.string.ok), (dialog, id) -> mListener.onSettingsDone(
                        checkedIndex(R.id.radioGroupRenamingMode),
                        usingUris ? args.getString("destinationFolder") : editTextDestinationFolder.getText().toString(),
                        destinationUri, isChecked(R.id.checkBoxKeepOriginalFormat), isChecked(R.id.checkBoxWriteCentury),
                        checkedIndex(R.id.radioGroupDateFormat) + 1, isChecked(R.id.checkBoxSkipFilesWithDate),
                        checkedIndex(R.id.radioGroupSortMode), isChecked(R.id.checkBoxSortDescending),
                        isChecked(R.id.checkBoxShowSpaceSymbol)))
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Other request codes and a cancelled picker leave the current destination unchanged.
        if (requestCode == MainActivity.REQUEST_DIRECTORY_DESTINATION_FOLDER_VIA_SAF && resultCode == Activity.RESULT_OK) {
            destinationUri = resultData.getData();
            // A persisted grant lets the app write to the destination again after a restart.
            requireContext().getContentResolver().takePersistableUriPermission(destinationUri,
                    resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            ((EditText) v.findViewById(R.id.editTextDestinationFolder)).setText(PathsAndUris.getReadableUri(destinationUri));
        }
    }

    /**
     * Checks the radio button at that child position, so the layout order fixes the mapping from
     * value to button; for example, renamingMode 1 checks the second child.
     */
    private void check(int radioGroupId, int index) {
        ((RadioButton) ((RadioGroup) v.findViewById(radioGroupId)).getChildAt(index)).setChecked(true);
    }

    /**
     * Turns the checked button's id back into its child position, the inverse of check; with
     * nothing checked the id is -1, findViewById gives null, and indexOfChild returns -1.
     */
    private int checkedIndex(int radioGroupId) {
        RadioGroup group = v.findViewById(radioGroupId);
        return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
    }

    private void setChecked(int checkBoxId, boolean checked) {
        ((CheckBox) v.findViewById(checkBoxId)).setChecked(checked);
    }

    /**
     * Reads the box's state when OK is pressed, not when the dialog opened.
     */
    private boolean isChecked(int checkBoxId) {
        return ((CheckBox) v.findViewById(checkBoxId)).isChecked();
    }
}
