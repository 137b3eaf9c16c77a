/*
 * Holds a spread layout as a list of markers plus an optional origin marker, keeps their bounding
 * box, and writes or reads the user's own layouts as a fixed binary record. Code that edits
 * markers must call computeBounds or normalize afterwards so minX to maxY match them. save shows a
 * dialog; its OK button updates title and note and calls store. store writes the file named from
 * the timestamp, marks the template changed, hands it to the spread manager and then runs the
 * callback. load reads the same fields back in the same order and rebuilds the bounds.
 */
package com.mimeno.utarot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * A spread layout: positions (markers) in card units and an optional significator position
 * (origin). Built-in ones come from spreads.xml; the user's own (changed) ones are stored as
 * .stempl files in the migrated dir, keyed by timestamp.
 */
public class SpreadTemplate {

	/**
	 * One card position. A new field here must also be added to copyMarker and to both the store
	 * and load records, or copies and saved files lose it.
	 */
	public static class Marker {
		float x, y;
		/** degrees */
		float rotation;
		String label, comment;
		/** no reversed card at this position */
		boolean locked;
		/** offset of the position number label */
		float numberOffsetX, numberOffsetY;

		public boolean isRotated() {
			// Any angle beyond a tenth of a degree either way counts as rotated, so 0.05 is
			// treated as upright while -0.2 is rotated.
			return rotation > 0.1f || rotation < -0.1f;
		}
	}

	public interface SaveCallback {
		void onSaved();
	}

	int id;
	String title;
	String note;
	/** "new_user": the user composes the layout */
	boolean userComposed;
	/** "card_of_day" */
	boolean cardOfDay;
	/** the user's own stored template */
	boolean changed;
	/**
	 * Also the file key: zero means never stored. Because store assigns it only once, later saves
	 * overwrite the same templ_<timestamp>.stempl file.
	 */
	long timestamp;
	Marker origin;
	/**
	 * Set only by computeBounds; all four are 0 when there are neither markers nor an origin.
	 */
	float minX, minY, maxX, maxY;
	/** extra cells added to the extent when fitting */
	float marginX, marginY;

	/**
	 * getPoints returns this live list, so callers edit it directly, and the bounds stay stale
	 * until computeBounds runs.
	 */
	private ArrayList<Marker> points = new ArrayList<Marker>();

	public ArrayList<Marker> getPoints() {
		return points;
	}

	public Marker getPoint(int index) {
		return points.get(index);
	}

	public int getPointCount() {
		return points.size();
	}

	public Marker addPoint() {
		Marker m = new Marker();
		points.add(m);
		return m;
	}

	public void remove(int index) {
		points.remove(index);
	}

	public void ensureOrigin() {
		if (origin == null) origin = new Marker();
	}

	/**
	 * Bounds of all markers, the origin included.
	 */
	public void computeBounds() {
		// The scan works on a copy so the origin can be included without adding it to points.
		ArrayList<Marker> all = new ArrayList<Marker>(points);
		if (origin != null) all.add(origin);
		minX = minY = maxX = maxY = 0;
		for (int i = 0; i < all.size(); i++) {
			Marker m = all.get(i);
			// The i == 0 tests seed all four values from the first marker, so negative coordinates
			// are handled; markers at x -2 and 3 give minX -2 and maxX 3.
			if (i == 0 || m.x < minX) minX = m.x;
			if (i == 0 || m.y < minY) minY = m.y;
			if (i == 0 || m.x > maxX) maxX = m.x;
			if (i == 0 || m.y > maxY) maxY = m.y;
		}
	}

	/**
	 * Shifts every marker and the origin so the bounds start at 0.
	 */
	public void normalize() {
		// Bounds come first so dx and dy are the current minimum; with minX -2, a marker at 3
		// moves to 5 and the leftmost moves to 0.
		computeBounds();
		float dx = minX, dy = minY;
		for (Marker m : points) {
			m.x -= dx;
			m.y -= dy;
		}
		if (origin != null) {
			origin.x -= dx;
			origin.y -= dy;
		}
		// Run again so maxX and maxY follow the shift, while minX and minY become 0.
		computeBounds();
	}

	/**
	 * With full false only the header is copied (no markers, no origin); title and note keep the
	 * same references.
	 */
	public SpreadTemplate copy(boolean full) {
		SpreadTemplate t = new SpreadTemplate();
		t.id = id;
		t.title = title;
		t.note = note;
		t.userComposed = userComposed;
		t.cardOfDay = cardOfDay;
		t.changed = changed;
		t.timestamp = timestamp;
		t.marginX = marginX;
		t.marginY = marginY;
		if (full) {
			// Each marker gets a fresh Marker, so moving a point in the copy leaves the original
			// untouched.
			for (Marker m : points) copyMarker(m, t.addPoint());
			if (origin != null) {
				t.ensureOrigin();
				copyMarker(origin, t.origin);
			}
		}
		// The bounds come from the copied markers, so a header-only copy has all bounds at 0 while
		// its margins are kept.
		t.computeBounds();
		return t;
	}

	private static void copyMarker(Marker from, Marker to) {
		to.x = from.x;
		to.y = from.y;
		to.rotation = from.rotation;
		to.label = from.label;
		to.comment = from.comment;
		to.locked = from.locked;
		to.numberOffsetX = from.numberOffsetX;
		to.numberOffsetY = from.numberOffsetY;
	}

	public String buildFileName() {
		return "templ_" + timestamp + ".stempl";
	}

	/**
	 * Asks for the title and note, filled with the current ones, and stores the template on OK.
	 */
	public void save(Context context, final SaveCallback cb) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		View layout = LayoutInflater.from(context).inflate(R.layout.savespread, null);
		final EditText name = (EditText) layout.findViewById(R.id.spread_name);
		final EditText comment = (EditText) layout.findViewById(R.id.spread_comment);
		// A null or empty title leaves the name field empty.
		if (!TextUtils.isEmpty(title)) name.append(title);
		comment.setText(note);
		b.setView(layout);
		b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// title and note change only on OK; Cancel leaves the template unchanged.
				title = name.getText().toString();
				note = comment.getText().toString();
				store(cb);
			}
		});
		b.setNegativeButton(R.string.cancel, null);
		UApp.showDialog(b);
	}

	/**
	 * Stores this template as the user's own and puts a copy into the spread list.
	 */
	void store(SaveCallback cb) {
		if (timestamp == 0) timestamp = System.currentTimeMillis();
		File folder = UApp.instance.getMigratedDir();
		// Without a folder nothing is written, changed stays as it was and the callback never
		// runs.
		if (folder == null) return;
		try {
			DataOutputStream s = new DataOutputStream(new FileOutputStream(new File(folder, buildFileName())));
			// version, timestamp, base id, title, note, origin, markers
			s.writeInt(1);
			s.writeLong(timestamp);
			s.writeInt(id);
			// writeUTF cannot take null, so a missing text is written as empty and comes back as
			// an empty string rather than null.
			s.writeUTF(title == null ? "" : title);
			s.writeUTF(note == null ? "" : note);
			// The flag tells load whether two origin floats follow; only the origin's x and y are
			// kept.
			s.writeBoolean(origin != null);
			if (origin != null) {
				s.writeFloat(origin.x);
				s.writeFloat(origin.y);
			}
			s.writeInt(points.size());
			for (Marker m : points) {
				s.writeUTF(m.label == null ? "" : m.label);
				s.writeUTF(m.comment == null ? "" : m.comment);
				s.writeFloat(m.x);
				s.writeFloat(m.y);
				s.writeFloat(m.rotation);
				s.writeBoolean(m.locked);
				s.writeFloat(m.numberOffsetX);
				s.writeFloat(m.numberOffsetY);
			}
			s.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Returning here skips marking the template changed, registering it and calling back,
			// so the callback runs only after a write without errors.
			return;
		}
		changed = true;
		UApp.instance.spreadManager.replaceLocalSpread(this);
		if (cb != null) cb.onSaved();
	}

	/**
	 * Reads a .stempl file from the migrated dir; null on any failure.
	 */
	public static SpreadTemplate load(String fileName) {
		File folder = UApp.instance.getMigratedDir();
		if (folder == null) return null;
		try {
			DataInputStream s = new DataInputStream(new FileInputStream(new File(folder, fileName)));
			SpreadTemplate t = new SpreadTemplate();
			try {
				s.readInt();
				t.timestamp = s.readLong();
				t.id = s.readInt();
				t.title = s.readUTF();
				t.note = s.readUTF();
				if (s.readBoolean()) {
					t.ensureOrigin();
					t.origin.x = s.readFloat();
					t.origin.y = s.readFloat();
				}
				int n = s.readInt();
				for (int i = 0; i < n; i++) {
					Marker m = t.addPoint();
					m.label = s.readUTF();
					m.comment = s.readUTF();
					m.x = s.readFloat();
					m.y = s.readFloat();
					m.rotation = s.readFloat();
					m.locked = s.readBoolean();
					m.numberOffsetX = s.readFloat();
					m.numberOffsetY = s.readFloat();
				}
			} finally {
				s.close();
			}
			// Every loaded file counts as a user-composed, changed template, whatever it was based
			// on.
			t.userComposed = true;
			t.changed = true;
			t.computeBounds();
			return t;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
