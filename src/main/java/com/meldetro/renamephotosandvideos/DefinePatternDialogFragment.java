/*
 * Shows a dialog where the user types a SimpleDateFormat-based renaming pattern and picks a date
 * source, and previews the resulting file name for one fixed date. Arguments from newInstance are
 * read in onActivityCreated, which also wires the spinner and a text watcher; each edit reruns
 * updateExampleAndValidate, which formats the example, swaps backslash placeholders for sample
 * text and enables or disables OK. The listener is resolved when the fragment attaches, preferring
 * a target fragment over the host context. Pressing OK passes the current text and the 1-based
 * date source to that listener.
 */
package com.meldetro.renamephotosandvideos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

public class DefinePatternDialogFragment extends DialogFragment implements AdapterView.OnItemSelectedListener {
    /**
     * Implemented by the target fragment or the host activity; receives the pattern exactly as
     * typed and the 1-based date source.
     */
    interface DefinePatternDialogListener {
        void onDefinePatternDialogPositiveClick(String renamingPattern, int usedDateSource);
    }

    /**
     * Set in onAttachToContext before any dialog callback can fire, so the OK handler can call it
     * without a null check.
     */
    DefinePatternDialogListener mListener;
    View view;
    /**
     * Kept in step with the edit text by the text watcher, so the preview always formats what is
     * on screen.
     */
    String renamingPattern;
    /**
     * 1-based date source, always the spinner position plus one.
     */
    int dateSource;
    EditText editTextRenamingPattern;
    TextView textViewExampleNew;

    // Fixed example date 2019-12-06 17:14:58 (Calendar months are zero-based)
    Calendar calendar = new GregorianCalendar(2019, 11, 6, 17, 14, 58);
    /**
     * Every preview formats this single instant, so the same pattern always yields the same
     * example text.
     */
    Date exampleDate = calendar.getTime();

    /**
     * Compiled in onActivityCreated and still null before then, so updateExampleAndValidate must
     * not run earlier.
     */
    Pattern illegalFilename;
    private static final String RESERVED_CHARS = "|\\?*<\":>+[]/'";

    /**
     * Values go into the arguments bundle rather than fields so the fragment can be recreated with
     * them.
     */
    static DefinePatternDialogFragment newInstance(String renamingPattern, int dateSource) {
        DefinePatternDialogFragment f = new DefinePatternDialogFragment();
        // Supply pattern and date source as arguments.
        Bundle args = new Bundle();
        args.putString("renamingPattern", renamingPattern);
        args.putInt("dateSource", dateSource);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On M and later the Context overload does the wiring, so this check keeps the Activity
        // overload to older API levels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /*
     * Called when the fragment attaches to the context
     */
    protected void onAttachToContext(Context context) {
        // A target fragment, when set, wins over the host context; the context is only cast when
        // there is no target.
        mListener = (DefinePatternDialogListener) getTargetFragment();
        Log.d("PhotoRenamer", "mListener getTargetFragment(): " + mListener);
        if (mListener == null) {
            try {
                mListener = (DefinePatternDialogListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must implement InsertTextDialogListener");
            }
        }
        Log.d("PhotoRenamer", "mListener = activity: " + mListener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only the dialog shell and buttons are built here; the inflated view is stored in a field
        // so onActivityCreated can fill it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Set the dialog title
        builder.setTitle(PathsAndUris.fromHtml(
                "<font color='#3f51b5'>" + getString(R.string.define_pattern) + "</font>"));
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        view = LayoutInflater.from(getActivity()).inflate(R.layout.define_pattern_dialog, null);
        builder.setView(view);

        // Add action buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Send the pattern back to the listener
                Log.d("PhotoRenamer", "mListener: " + mListener);
                // Re-reads the field instead of trusting the cached pattern, so the last keystroke
                // is always included.
                renamingPattern = editTextRenamingPattern.getText().toString();
                // dateSource holds the latest spinner choice, set in onItemSelected.
                mListener.onDefinePatternDialogPositiveClick(renamingPattern, dateSource);
                dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss(); //  destroys the dialog
            }
        });

        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set up the date source spinner
        Spinner spinner = view.findViewById(R.id.spinner_date_source);

        // The order of the date_sources array has to match date source numbers 1, 2, 3 and so on,
        // since the position maps straight to the number.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.date_sources, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

        // Set old name example and placeholder symbols
        TextView tv = view.findViewById(R.id.textViewExampleOld);
        tv.setText(PathsAndUris.fromHtml(getResources().getString(R.string.old_name_example)));
        tv = view.findViewById(R.id.textViewPlaceholderPrefix);
        tv.setText(PathsAndUris.fromHtml(getResources().getString(R.string.placeholder_prefix)));
        tv = view.findViewById(R.id.textViewPlaceholderDate);
        tv.setText(PathsAndUris.fromHtml(getResources().getString(R.string.placeholder_date)));
        tv = view.findViewById(R.id.textViewPlaceholderSuffix);
        tv.setText(PathsAndUris.fromHtml(getResources().getString(R.string.placeholder_suffix)));


        // Regex to match illegal filename characters
        illegalFilename = Pattern.compile(".*[|\\\\?*:<>+\\[\\]/\"]+.*");

        // Get pattern and date source from bundle
        renamingPattern = getArguments().getString("renamingPattern", "");
        dateSource = getArguments().getInt("dateSource", FileListActivity.SOURCE_EXIF);
                // Converts the 1-based source to a spinner index, e.g. source 3 selects index 2;
                // the spinner later reports that index back through onItemSelected.
                spinner.setSelection(dateSource - 1); // dates 1-4, but index 0-3

        textViewExampleNew = view.findViewById(R.id.textViewExampleNew);
        editTextRenamingPattern = view.findViewById(R.id.editTextRenamingPattern);
        // Text is set before the watcher is added, so this does not trigger a preview; the
        // explicit call at the end of the method does that.
        editTextRenamingPattern.setText(renamingPattern);

        editTextRenamingPattern.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                renamingPattern = s.toString();
                updateExampleAndValidate();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        updateExampleAndValidate();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Reverse of the mapping in onActivityCreated: index 0 becomes source 1.
        dateSource = position + 1; // Goes from date source 1-4, but spinner index from 0-3!!!
        Log.d("PhotoRenamer", "dateSource = " + dateSource);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    void updateExampleAndValidate() {
        SimpleDateFormat dateFormat;
        try {
            // The constructor throws IllegalArgumentException for an unquoted letter that is not a
            // pattern letter, or for an unbalanced quote; that message is shown and OK is
            // disabled.
            dateFormat = new SimpleDateFormat(renamingPattern);
        } catch (IllegalArgumentException e) {
            Log.d("PhotoRenamer", e.getMessage());
            textViewExampleNew.setText(getString(R.string.error) + ": [" + e.getLocalizedMessage() + "]");
            enableOKButton(false);
            return;
        }

        // Update example results
        String example = dateFormat.format(exampleDate);
        // The formatted output is scanned, not the raw pattern, so a placeholder must reach the
        // output as a literal backslash plus letter, e.g. quoted: the pattern yyyyMMdd '\p' gives
        // 20191206 \p, then 20191206 IMG. None of the replacement texts contains a backslash, so
        // the order of these four steps cannot create new matches.
        example = example.replaceAll( "\\\\p", "IMG"); // original prefix
        example = example.replaceAll("\\\\s", "01"); // original date suffix
        example = example.replaceAll("\\\\d", "20191206-171458"); // new date
        example = example.replaceAll("\\\\o", "IMG 20191206-171458_01"); // full new filename

        // Example: the pattern "''" formats to an empty string, which is checked before ".jpg"
        // is appended.
        boolean isValid = !example.isEmpty(); // Some patterns lead to an empty filename
        // Appended only after the emptiness test, otherwise every result would be non-empty.
        example += ".jpg";
        textViewExampleNew.setText(example);

        // The illegal-character test runs on the complete example including the extension, and
        // only when the name was not already empty.
        if (isValid)
            isValid = !illegalFilename.matcher(example).matches();
        if (!isValid)
            textViewExampleNew.setText(getString(R.string.error) + ": [Illegal character in filename]");

        enableOKButton(isValid);
    }

    /**
     * getDialog() or the positive button may not exist yet, in which case the call does nothing
     * and the button keeps its current state.
     */
    void enableOKButton(boolean enabled) {
        AlertDialog ad = (AlertDialog) getDialog();
        if (ad != null) {
            Button okButton = ad.getButton(AlertDialog.BUTTON_POSITIVE);
            if (okButton != null) {
                okButton.setEnabled(enabled);
            }
        }
    }
}
