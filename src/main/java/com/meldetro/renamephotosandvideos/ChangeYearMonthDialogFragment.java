package com.meldetro.renamephotosandvideos;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for a year and month offset and hands its parts to the host activity as they are, without
 * combining them. The sign is passed as the raw picker index, where 0 means "-" and 1 means "+".
 */
public class ChangeYearMonthDialogFragment extends DialogFragment {
	public interface ChangeYearMonthDialogListener {
		public void onChangeYearMonthDialogPositiveClick(DialogFragment dialog, int sign, int changeYear, int changeMonth);
	}

	// Use this instance of the interface to deliver action events
	ChangeYearMonthDialogListener mListener;

	// Override the Fragment.onAttach() method to instantiate the ChangeYearMonthDialogListener
	@Override
	public void onAttach(Activity activity) {
		// The host activity has to implement ChangeYearMonthDialogListener, otherwise attaching
		// fails with a ClassCastException.
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the ChangeYearMonthDialogListener so we can send events to the host
			mListener = (ChangeYearMonthDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement" +
					"ChangeYearMonthDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();


		final View view = inflater.inflate(R.layout.change_year_month_dialog, null);

		// Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
		builder.setView(view);
        
        // Add action buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
				int changeYear;
				int changeMonth;

				NumberPicker picker;
				picker = view.findViewById(R.id.number_picker_sign);
				int sign = picker.getValue();

				picker = view.findViewById(R.id.number_picker_years);
				changeYear = picker.getValue();
				picker = view.findViewById(R.id.number_picker_months);
				changeMonth = picker.getValue();


				// The sign is not applied here. The listener receives it as index 0/1 together
				// with non-negative year and month values.
				mListener.onChangeYearMonthDialogPositiveClick(ChangeYearMonthDialogFragment.this, sign, changeYear, changeMonth);
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
				// do nothing
            }
        });

		NumberPicker picker = view.findViewById(R.id.number_picker_sign);
		picker.setMinValue(0);
		picker.setMaxValue(1);
		// The default is index 1, which is "+".
		picker.setValue(1);
		String[] negPosValues = new String[]{"-","+"};
		picker.setDisplayedValues(negPosValues);
		picker.setWrapSelectorWheel(true);

		picker = view.findViewById(R.id.number_picker_years);
		picker.setMinValue(0);
		picker.setMaxValue(100);
		picker.setWrapSelectorWheel(true);
		picker = view.findViewById(R.id.number_picker_months);
		picker.setMinValue(0);
		// The range goes up to 12, so a month count equal to a full year can be picked alongside
		// the year picker.
		picker.setMaxValue(12);
		picker.setWrapSelectorWheel(true);

		return builder.create();
	}
}
