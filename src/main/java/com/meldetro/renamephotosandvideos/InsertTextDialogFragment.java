/*
 * Shows a dialog where the user types text to add to file names and chooses whether it goes before
 * or after the name. newInstance stores the starting text and position as fragment arguments.
 * onCreateDialog inflates the layout, and onActivityCreated reads the arguments and wires up the
 * views. Each edit or radio change then refreshes a coloured preview and the OK button's enabled
 * state. OK passes the text and position to the target fragment if one is set, otherwise to the
 * host context.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.regex.Pattern;

public class InsertTextDialogFragment extends DialogFragment {
    /**
     * Set on attach, before OK can be pressed; the OK handler calls it directly.
     */
    InsertTextDialogListener mListener;
    String textToInsert;
    boolean insertAtBeginning;
    Pattern illegalFilename;
    /**
     * Root of the inflated layout, assigned inside onCreateDialog; onActivityCreated finds every
     * child view through it, so the dialog must be created first.
     */
    View v;
    EditText editTextInsertText;
    TextView tvExample;

    //Reserved chars:  \ ? * : < > | + [ ] / ' "
    private final static String RESERVED_CHARS="|\\?*<\":>+[]/'";

    interface InsertTextDialogListener {
        void onInsertDialogPositiveClick(String str, boolean addAtBeginning);
    }

    static InsertTextDialogFragment newInstance(String textToInsert, boolean insertAtBeginning) {
        InsertTextDialogFragment f = new InsertTextDialogFragment();

        Bundle args = new Bundle();
        // These keys must match the ones read back in onActivityCreated; arguments survive
        // fragment re-creation, unlike constructor parameters.
        args.putString("textToInsert", textToInsert);
        args.putBoolean("insertAtBeginning", insertAtBeginning);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /*
     * Deprecated on API 23
     * Use onAttachToContext instead
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 the framework calls onAttach(Context), which already resolves the listener,
        // so this path does so only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /*
     * Called when the fragment attaches to the context
     */
    protected void onAttachToContext(Context context) {
        // A target fragment takes priority over the host; if none is set, the context must
        // implement the interface, or attaching fails with a ClassCastException that names the
        // context.
        mListener = (InsertTextDialogListener) getTargetFragment();
        Log.d(MainActivity.TAG,"mListener getTargetFragment(): " + mListener);
        if (mListener == null) {
            try {
                mListener = (InsertTextDialogListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement InsertTextDialogListener");
            }
        }
        Log.d(MainActivity.TAG,"mListener = activity: " + mListener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The layout is inflated without a parent and kept in v, because later view lookups search
        // this dialog layout.
        builder.setTitle(PathsAndUris.fromHtml("<font color='#3f51b5'>" + getString(R.string.insert_text) + "</font>"))
                .setView(v = LayoutInflater.from(getActivity()).inflate(R.layout.insert_text_dialog, null))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(MainActivity.TAG,"mListener: " + mListener);
                        // Reads the field again, then hands the text and the current position
                        // choice to the listener.
                        textToInsert = editTextInsertText.getText().toString();
                        mListener.onInsertDialogPositiveClick(textToInsert, insertAtBeginning);
                        dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                });

        return builder.create();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Matches any text that contains at least one of | \ ? * < " : > + [ ] / ' anywhere, since
        // the leading and trailing .* let matches() cover the whole string; it is built here so it
        // exists before onStart first calls enableOKButton.
        illegalFilename = Pattern.compile(".*[\\|\\\\?*<\":>\\+\\[\\]/']+.*");

        textToInsert = getArguments().getString("textToInsert", "");
        // Missing arguments fall back to empty text inserted at the beginning.
        insertAtBeginning = getArguments().getBoolean("insertAtBeginning", true);
        tvExample = v.findViewById(R.id.textViewInsertTextExample);
        editTextInsertText = v.findViewById(R.id.editTextInsertText);
        // setText runs before the watcher is added, so the initial value does not trigger it;
        // onStart sets the first OK state instead.
        editTextInsertText.setText(textToInsert);
        editTextInsertText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable newText) {
                // Keeps the field used by the preview, the OK check and the listener in step with
                // every keystroke.
                textToInsert = newText.toString();
                updateExample();
                enableOKButton();
            }
        });
        RadioButton radioBtnBeginning = v.findViewById(R.id.radioButtonInsertAtBeginning);
        RadioButton radioBtnEnd = v.findViewById(R.id.radioButtonInsertAtEnd);
        // Both buttons are set from the argument before the listener is attached, so this initial
        // state does not fire onCheckedChanged.
        radioBtnBeginning.setChecked(insertAtBeginning);
        radioBtnEnd.setChecked(!insertAtBeginning);
        RadioGroup radioGroupInsertPosition = v.findViewById(R.id.radioGroupInsertTextPosition);
        radioGroupInsertPosition.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = group.findViewById(checkedId);
                boolean isChecked = radioButton.isChecked();
                // checkedId is the button just checked, so isChecked is true: picking the end
                // button sets insertAtBeginning to false, and picking the beginning button sets it
                // to true.
                if (checkedId == R.id.radioButtonInsertAtBeginning) {
                    insertAtBeginning = isChecked;
                } else if (checkedId == R.id.radioButtonInsertAtEnd) {
                    insertAtBeginning = !isChecked;
                }
                updateExample();
            }
        });


        // Draws the preview for the starting text and position.
        updateExample();
    }

    void updateExample() {
        // Example: text "2021 " at the beginning shows "2021 CIMG_1234.jpg", and at the end it
        // shows "CIMG_12342021 .jpg", with the inserted part coloured.
        if (insertAtBeginning) {
            // Spaces become &nbsp; so that HTML rendering does not collapse them and the preview
            // shows leading, trailing or repeated spaces.
            tvExample.setText(PathsAndUris.fromHtml("<font color='#8888ff'>" + textToInsert.replace(" ","&nbsp;") + "</font>" + "CIMG_1234.jpg"));
        } else {
            tvExample.setText(PathsAndUris.fromHtml("CIMG_1234" + "<font color='#8888ff'>" + textToInsert.replace(" ","&nbsp;") + "</font>.jpg"));
        }
    }

    void enableOKButton() {
        AlertDialog alertDialog = (AlertDialog) getDialog();
        // Returns without change when no dialog is present.
        if (alertDialog == null) return;

        Button buttonOK = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // OK is enabled only for non-empty text with no reserved character: "abc" enables it,
        // while "" or "a:b" disables it.
        boolean enableButton = !textToInsert.isEmpty();
        if (enableButton) {enableButton = !illegalFilename.matcher(textToInsert).matches();}

        buttonOK.setEnabled(enableButton);
    }

    @Override
    public void onStart() {
        super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point

        // Applies the rule to the starting text, so empty starting text leaves OK disabled.
        enableOKButton();
    }

}
