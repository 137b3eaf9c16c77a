/*
 * Dialog preference that lists the entries of the static fonts list and stores the chosen index as
 * an int. Each row is drawn in its own typeface and scaled size. Tapping a row records the index
 * and dismisses the dialog, and onDialogClosed then persists the index if it changed and the
 * change listener accepts it. The fonts list and baseTextSize are shared by all instances and must
 * be filled before the dialog is shown.
 */
package com.mimeno.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

public class FontPreference extends DialogPreference implements DialogInterface.OnClickListener {

	public class FontAdapter extends BaseAdapter {
		public FontAdapter() {
			super();
		}

		@Override
		public int getCount() {
			return fonts.size();
		}

		@Override
		public Object getItem(int position) {
			// The item is the position as a string, and getItemId returns the same number, so the
			// list position is the only identity a row has.
			return String.valueOf(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
			}
			if (convertView != null) {
				CheckedTextView txt = (CheckedTextView) convertView.findViewById(android.R.id.text1);
				FontEntry info = (FontEntry) fonts.get(position);
				String path = info.fontPath;
				// A null path falls back to the default typeface. Otherwise a typeface is created
				// from the assets every time a row is bound.
				txt.setTypeface(path != null ? Typeface.createFromAsset(getContext().getAssets(), path) : Typeface.DEFAULT);
				// For example, a base size of 16 with a scale of 1.25 gives text size 20.
				txt.setTextSize(baseTextSize * info.sizeScale);
				txt.setText(info.label);
			}
			return convertView;
		}
	}

	public static class FontEntry {
		
		public String label;
		public String fontPath;
		public float sizeScale;
		
		public FontEntry(String label,String path, float scale) {
			super();
			this.label = label;
			fontPath = path;
			sizeScale = scale;
		}
	}

	/**
	 * A raw list whose elements are cast to FontEntry wherever they are read.
	 */
	public static ArrayList fonts = new ArrayList();
	
	public static float baseTextSize = 16;
	/**
	 * An index of -1 means no choice has been made, and getSummary then returns an empty string.
	 */
	private int selectedIndex = -1;
	private boolean changed = false;

	public FontPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public CharSequence getSummary() {
		if (selectedIndex >= 0 && selectedIndex < fonts.size()) {
			return ((FontEntry) fonts.get(selectedIndex)).label;
		}
		return "";
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which >= 0 && which < fonts.size()) {
			// Tapping the row that is already selected leaves changed false, so nothing is
			// persisted and no listener is called.
			changed = (selectedIndex != which);
			selectedIndex = which;
			dialog.dismiss();
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (changed) {
			setSummary(getSummary());
			// The summary is updated before the listener is asked, and selectedIndex keeps the
			// tapped value even when the listener rejects the change.
			if (callChangeListener(selectedIndex )) {
				persistInt(selectedIndex);
				notifyChanged();
			}
			changed = false;
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, -1);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		builder.setSingleChoiceItems(new FontAdapter(), selectedIndex, this);
		// Removing the positive button means only a row tap closes the dialog with a choice.
		builder.setPositiveButton(null, null);
	}

	

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		
		// If reading the stored value throws, the index stays at -1.
		selectedIndex = -1;
		if (restore) {
			try {
				selectedIndex = getPersistedInt(-1);
			} catch (Exception e) {
			}
		} else {
			if (defaultValue != null)
				try {
					// The default comes from onGetDefaultValue as an Integer, or -1 when the
					// attribute is absent.
					selectedIndex = (Integer) defaultValue;
				} catch (Exception ex) { }
			if (shouldPersist()) {
				persistInt(selectedIndex);
			}
		}
		setSummary(getSummary());
	}

}
