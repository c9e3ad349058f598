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
 * Asks for a signed duration and returns it to the host activity in milliseconds.
 */
public class ChangeTimeDialogFragment extends DialogFragment {
	public interface ChangeTimeDialogListener {
		public void onChangeTimeDialogPositiveClick(DialogFragment dialog, long timeChange);
	}

	// Use this instance of the interface to deliver action events
	ChangeTimeDialogListener mListener;

	// Override the Fragment.onAttach() method to instantiate the ChangeTimeDialogListener
	@Override
	public void onAttach(Activity activity) {
		// The host activity has to implement ChangeTimeDialogListener, otherwise attaching fails
		// with a ClassCastException.
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the ChangeTimeDialogListener so we can send events to the host
			mListener = (ChangeTimeDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement ChangeTimeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();


		final View view = inflater.inflate(R.layout.change_time_dialog, null);

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(view);

		// Add action buttons
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				NumberPicker picker;
				picker = view.findViewById(R.id.number_picker_sign);
				// The sign picker's index 0 is displayed as "-" and index 1 as "+", matching
				// negPosValues below.
				int sign = picker.getValue(); // 1 == + and 0 == -

				picker = view.findViewById(R.id.number_picker_days);
				long days = picker.getValue();
				picker = view.findViewById(R.id.number_picker_hours);
				long hours = picker.getValue();
				picker = view.findViewById(R.id.number_picker_minutes);
				long minutes = picker.getValue();
				picker = view.findViewById(R.id.number_picker_seconds);
				long seconds = picker.getValue();

				// All fields are long, so the product can't overflow int. For example 1 day, 2 h,
				// 3 min, 4 s gives ((24+2)*60+3)*60+4 = 93784 s, which is 93784000 ms. The largest
				// value, 365 days plus 23:59:59, also fits easily.
				long timeChange = (((days * 24 + hours) * 60 + minutes) * 60 + seconds) * 1000;
				if (sign == 0) {
					timeChange*=-1;
				}

				mListener.onChangeTimeDialogPositiveClick(ChangeTimeDialogFragment.this, timeChange);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// do nothing
			}
		});

		// Pads minutes and seconds to two digits, so 5 is shown as "05".
		NumberPicker.Formatter stringFormatter = new NumberPicker.Formatter() {
			@Override
			public String format(int i) {
				return String.format("%02d", i);
			}
		};

		NumberPicker picker = view.findViewById(R.id.number_picker_sign);
		picker.setMinValue(0);
		picker.setMaxValue(1);
		// The default is index 1, which is "+", so a duration is positive unless the user changes
		// it.
		picker.setValue(1);
		String[] negPosValues = new String[]{"-","+"};
		picker.setDisplayedValues(negPosValues);
		picker.setWrapSelectorWheel(true);

		picker = view.findViewById(R.id.number_picker_days);
		picker.setMinValue(0);
		picker.setMaxValue(365);
		picker.setWrapSelectorWheel(true);
		picker = view.findViewById(R.id.number_picker_hours);
		picker.setMinValue(0);
		picker.setMaxValue(23);
		picker.setWrapSelectorWheel(true);
		picker = view.findViewById(R.id.number_picker_minutes);
		picker.setMinValue(0);
		picker.setMaxValue(59);
		picker.setFormatter(stringFormatter);
		picker.setWrapSelectorWheel(true);
		picker = view.findViewById(R.id.number_picker_seconds);
		picker.setMinValue(0);
		picker.setMaxValue(59);
		picker.setFormatter(stringFormatter);
		picker.setWrapSelectorWheel(true);

		return builder.create();
	}
}
