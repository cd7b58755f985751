/*
 * Lets the user pick a card expiry month and year in an AlertDialog and hands the choice back to
 * the target fragment through onActivityResult. onCreate reads any preset month and year from the
 * arguments, and onCreateDialog builds the pickers and records today's month and year. onStart
 * then replaces the positive button's listener, so a past month of the current year only shows a
 * toast and the dialog stays open. A valid choice is packed into the result code, and cancel sends
 * -1.
 */
package com.veldevan.shop.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.R;

import java.util.Calendar;

public class CardExpiryDialogFragment extends BaseDialogFragment {

	private int currentMonth;
	private int currentYear;

	private int selectedMonth;
	private int selectedYear;

	private NumberPicker monthPicker;
	private NumberPicker yearPicker;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			// A missing key yields 0, which onCreateDialog treats as no preset date.
			selectedMonth = bundle.getInt("month", 0);
			selectedYear = bundle.getInt("year", 0);
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View content = View.inflate(getActivity(), R.layout.card_expiry_content, null);
		monthPicker = (NumberPicker) content.findViewById(R.id.dialog_month_picker);
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);

		yearPicker = (NumberPicker) content.findViewById(R.id.dialog_year_picker);
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so adding one matches the picker's 1 to 12 range: March
		// comes back as 2 and is stored as 3.
		currentMonth = calendar.get(Calendar.MONTH) + 1;
		currentYear = calendar.get(Calendar.YEAR);

		yearPicker.setMaxValue(currentYear + 10); // 10 years into future

		if (selectedMonth != 0 && selectedYear != 0) {
			// With a preset year of 2020 and a current year of 2025, the range starts at 2020, so
			// the stored date can still be shown.
			yearPicker.setMinValue(Math.min(selectedYear, currentYear)); // only lower if existing card is expired
			monthPicker.setValue(selectedMonth);
			yearPicker.setValue(selectedYear);
		} else {
			monthPicker.setValue(currentMonth);
			yearPicker.setMinValue(currentYear);
		}

		builder.setView(content)
				.setPositiveButton(R.string.dlg_ok, null)
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (getTargetFragment() != null) {
							getTargetFragment().onActivityResult(getTargetRequestCode(), -1, null);
						}
					}
				});

		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Override the click handler for the positive button -- overriding here instead of in the
		// DialogInterface.OnClickListener passed to setPositiveButton stops the dialog from closing
		// when invalid values are selected
		AlertDialog dlg = (AlertDialog) getDialog();
		if (null != dlg) {
			Button button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (yearPicker.getValue() == currentYear && monthPicker.getValue() < currentMonth) {
						Toast.makeText(getActivity(), R.string.toast_check_exp_date, Toast.LENGTH_LONG).show();
					} else {
						if (getTargetFragment() != null) {
							// The month sits above bit 16 and the year in the low bits: month 3
							// and year 2027 give 3 × 65536 + 2027 = 198635, which splits back with
							// >> 16 and & 0xFFFF.
							int combinedDate = (monthPicker.getValue() << 16) + yearPicker.getValue();

							getTargetFragment().onActivityResult(getTargetRequestCode(), combinedDate, null);
						}

						dismiss();
					}
				}
			});
		}
	}
}
