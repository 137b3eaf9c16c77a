/*
 * A ListPreference that stores several entry values in one string, joined by "|". When the dialog
 * opens, the current value is split to set up the checked array, and each click updates that
 * array. Clicking the "#ALL#" entry sets every row to the same state. On a positive close the
 * array is joined back into a string. invertSelection stores the unchecked items instead of the
 * checked ones, and keepUnknownValues carries over stored values that are not among the entry
 * values.
 */
package com.mimeno.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;

public class ListPreferenceMultiSelect extends ListPreference {
	private boolean[] checked;
	private boolean invertSelection = false;
	private boolean keepUnknownValues = false;

	public ListPreferenceMultiSelect(Context context) {
		this(context, null);
	}
	
	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	
	private boolean isAllItem(int position) {
		return getEntryValues()[position].equals("#ALL#");
	}

	public void setKeepUnknownValues(boolean value) {
		keepUnknownValues = value;
	}

	public void setInvertSelection(boolean value) {
		invertSelection = value;
	}

	/**
	 * The check is an exact match on whole split pieces, so "a|b" contains "b" but does not
	 * contain "a|".
	 */
	public static boolean contains(String joined, String value) {
		ArrayList values = splitValues(joined);
		Iterator itr = values.iterator();
		while (itr.hasNext()) {
			if (itr.next().equals(value))
				return true;
		}
		return false;
	}

	/**
	 * For example, [x, y] gives "x|y". A null or empty iterable gives an empty string.
	 */
	private static String join(Iterable elements, String delim) {
		if (elements == null) {
			return "";
		}
		StringBuilder builder = null;
		Iterator itr = elements.iterator();
		if (itr.hasNext()) {
			builder = new StringBuilder(String.valueOf(itr.next()));
			while (itr.hasNext()) {
				builder.append(delim);
				builder.append(itr.next());
			}
			return builder.toString();
		}
		return "";
	}

	/**
	 * For example, "a||b|" splits to ["a", "", "b"]: an empty piece in the middle is kept, but an
	 * empty last piece is dropped. A null or empty input gives an empty list.
	 */
	public static ArrayList splitValues(String value) {
		ArrayList result = new ArrayList();
		if (!TextUtils.isEmpty(value)) {
			int start = 0;
			int end;
			while (true) {
				end = value.indexOf("|", start);
				if (end == -1) {
					break;
				}
				result.add(value.substring(start, end));
				start = end + "|".length();
			}
			String last = value.substring(start);
			if (!TextUtils.isEmpty(last)) {
				result.add(last);
			}
		}
		return result;
	}

	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
	}

	@Override
	public void setEntryValues(CharSequence[] entryValues) {
		super.setEntryValues(entryValues);
	}

	private void setAllChecked(DialogInterface dialog, boolean checked) {
		ListView v = ((AlertDialog) dialog).getListView();
		int count = v.getCount();
		// Every row in the list view and every slot of the checked array is set, so the array must
		// be as long as the list, as onPrepareDialogBuilder arranges.
		for (int i = 0; i < count; i++) {
			v.setItemChecked(i, checked);
			this.checked[i] = checked;
		}
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		CharSequence[] values = getEntryValues();
		if (positiveResult && values != null) {
			ArrayList selectedItems = new ArrayList();
			for (int i = 0; i < values.length; i++) {
				// Without inversion only checked rows are kept; with inversion only unchecked rows
				// are kept.
				if (checked[i] == (!invertSelection)) {
					String item = values[i].toString();
					// The "#ALL#" entry is only a control and is never stored.
					if (!item.equals("#ALL#")) {
						selectedItems.add(item);
					}
				}
			}
			if (keepUnknownValues) {
				ArrayList prev = splitValues(getValue());
				Iterator itr = prev.iterator();
				while (itr.hasNext()) {
					boolean found = false;
					String s = (String) itr.next();
					for (int i = 0; i < values.length; i++) {
						if (s.equals(values[i])) {
							found = true;
							break;
						}
					}
					if (!found) {
						selectedItems.add(s);
					}
				}
			}
			// For example, keeping "a" and "c" gives the stored value "a|c".
			String val = join(selectedItems, "|");
			if (callChangeListener(val)) {
				setValue(val);
			}
		}

	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entries = getEntries();
		CharSequence[] values = getEntryValues();
		if (entries == null || values == null || entries.length != values.length) {
			throw new IllegalStateException("ListPreference requires an entries array and an entryValues array which are both the same length");
		}
		checked = new boolean[entries.length];
		ArrayList selected = splitValues(getValue());
		for (int i = 0; i < values.length; i++) {
			// XOR with invertSelection shows stored values as unchecked when inversion is on.
			checked[i] = selected.contains(values[i]) ^ invertSelection;
		}
		builder.setMultiChoiceItems(entries, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				if(isAllItem(which))
					setAllChecked(dialog, isChecked);
				checked[which] = isChecked;
				
			}
		});
	}
}
