/*
 * Keeps the list of decks and the selected deck, and drives importing, downloading, ordering and
 * editing them. loadDecks fills the list from the bundled decks.json, adds user decks found on
 * disk, applies a saved order file and restores the selected deck; the lookup and ordering methods
 * rely on that list. An import probes a DeckSource to fill ImportParams and hands the work to
 * ImportTask on a worker thread. The result then passes through ImportFinish, the base-deck picker
 * and the editor before addDeck stores the deck. Downloads keep their state on the Deck and report
 * through the static listener, while the editor builds its fields with sequential view ids that
 * later refresh calls walk again.
 */
package com.mimeno.utarot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import res.Ids;
import res.Layouts;
import res.Strings;

import util.AppLog;
import util.Utils;

import app.storage.RemoteFile;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeckManager {
	/**
	 * Callbacks for download results, import results and finished edits; every call site checks
	 * the static listener for null first, so each event is dropped when no listener is set.
	 */
	public interface DeckListener {
		void onDownloadFinished(Deck deck, int errorCode);
		void onImportResult(boolean ok, Deck deck, String error);
		void onDeckEdited(Deck deck);
	}
	
	/**
	 * Static, so a single listener is shared by every DeckManager; it may be null.
	 */
	public static DeckListener listener;
	
	/**
	 * All known decks in stored order, as a raw list of Deck. loadOrder replaces this list object,
	 * so a reference taken from getDecks before that call no longer follows it.
	 */
	ArrayList decks = new ArrayList();
	/**
	 * Next id for an imported deck: starts at 1000, is raised past every udeck folder id by
	 * scanDeckFolders and moves up by one after each addDeck; ImportTask still checks it against
	 * every existing id.
	 */
	int nextDeckId;
	/**
	 * Set by setActiveDeck and preferred by getActiveDeck over currentDeck; cleared by selectDeck
	 * and when that deck is deleted.
	 */
	private Deck pendingDeck;
	/**
	 * Selected deck; selectDeck stores only loaded decks, and it saves the id under cur_deck_id.
	 */
	private Deck currentDeck;
	
	public DeckManager() {
		nextDeckId = 1000;
	}

	// Images to import come either from a plain folder or from a RemoteFile tree.
	static class DeckSource {
		/**
		 * Children of root, listed on the first hasFile call; fnames holds their names at the same
		 * indexes.
		 */
		RemoteFile[] files;
		String[] fnames;
		/**
		 * Only one of folder and root is set, depending on the constructor; getName, hasFile and
		 * copyImages all test folder first.
		 */
		File folder;
		RemoteFile root;
		
		DeckSource(File folder) {
			this.folder = folder;
		}

		DeckSource(RemoteFile root) {
			this.root = root;
		}

		String getName() {
			return folder != null ? folder.getName() : root.getName();
		}

		/**
		 * Names flagged by Utils.isUnsafeName count as missing in both modes. For a
		 * RemoteFile root the children are listed once and cached in files/fnames, so later calls
		 * only scan those arrays; a matching child must also still exist.
		 */
		public boolean hasFile(String name) {
			if (Utils.isUnsafeName(name)) return false;
			if (folder != null) {
				File f = new File(folder, name);
				return f.exists() && f.isFile();
			}
			// A null listing leaves files null, so this call returns false and the next call lists
			// the children again.
			if (files == null) {
				AppLog.log("listFiles");
				files = root.listChildren();
				if (files != null) {
					fnames = new String[files.length];
					for (int i = 0; i < files.length; i++) {
						fnames[i] = files[i].getName();
					}
				}
				AppLog.log("listFiles ends");
			}
			for (int i = 0; files != null && i < files.length; i++) {
				if (name.equals(fnames[i])) {
					return files[i].exists();
				}
			}
			return false;
		}
	}

	/**
	 * File name prefixes for suit-named imports, indexed by suit number; index 4 is the trumps.
	 */
	static final String[] suits = {"wands", "cups", "swords", "pent", "trumps"};
	/**
	 * Court names for ranks 10 to 13 of a suit, looked up as ranks[rank - 10].
	 */
	static final String[] ranks = {"page", "knight", "queen", "king"};

	/**
	 * Writes each source image twice under destFname: a large copy fitted within 600x900 into
	 * dirBig and a thumbnail within 165x240 into dirSm, at JPEG quality 90 when rescaled. Folder
	 * sources are read as Files and RemoteFile sources by content Uri through the Context. A
	 * missing child throws IOException, so ImportTask reports which file failed.
	 */
	static void copyImages(Context c, DeckSource src, String srcFname, File dirBig, File dirSm, String destFname) throws IOException {
		File destBig = new File(dirBig, destFname);
		File destSm = new File(dirSm, destFname);
		if (src.folder != null) {
			File srcFile = new File(src.folder, srcFname);
			decodeScaledFile(srcFile, destBig, 600, 900, 90);
			decodeScaledFile(srcFile, destSm, 165, 240, 90);
		}
		else {
			RemoteFile rf = src.root.child(srcFname);
			if (rf == null) throw new IOException("dfile not found: " + srcFname);
			Uri srcUri = rf.getUri();
			decodeScaled(null, c, srcUri, destBig, 600, 900, 90);
			decodeScaled(null, c, srcUri, destSm, 165, 240, 90);
		}
	}

	/**
	 * Passes a null Context and Uri, so srcFile must not be null.
	 */
	public static void decodeScaledFile(File srcFile, File dest, int scaleW, int scaleH, int jpegQuality) throws IOException {
		decodeScaled(srcFile, null, null, dest, scaleW, scaleH, jpegQuality);
	}

	/**
	 * Reads only the image bounds first. If they already fit the box, the original bytes are
	 * copied without re-encoding; otherwise the image is decoded with a power-of-two sample size,
	 * scaled exactly to the fitted size if needed and written as JPEG. The source is opened two or
	 * three times, so it must be readable more than once.
	 */
	public static void decodeScaled(File srcFile, Context c, Uri srcUri, File dest, int scaleW, int scaleH, int jpegQuality) throws IOException {
		// Keeps the box at least 1x1 for the ratio and sampling steps below.
		if (scaleW < 1) scaleW = 1;
		if (scaleH < 1) scaleH = 1;
		InputStream inStm;
		if (srcFile != null) inStm = new FileInputStream(srcFile);
		else inStm = c.getContentResolver().openInputStream(srcUri);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(inStm, null, opts);
		inStm.close();
		if (opts.outWidth <= scaleW && opts.outHeight <= scaleH) {
			InputStream fis;
			if (srcFile != null) fis = new FileInputStream(srcFile);
			else fis = c.getContentResolver().openInputStream(srcUri);
			Utils.copyStream(fis, new FileOutputStream(dest));
		} else {
			// fit into scaleW x scaleH keeping the aspect ratio
			int fitW = (int) ((float) scaleH * opts.outWidth / opts.outHeight);
			if (scaleW > fitW) scaleW = fitW; else scaleH = (int) ((float) scaleW * opts.outHeight / opts.outWidth);
			// Doubles while the target still fits in half of the sampled size on both sides, so
			// sampling alone never goes below the target; for 1200x1600 to 600x800 it stops at 2
			// and decodes 600x800 directly.
			int sampleSize = 1;
			while (scaleW <= opts.outWidth / sampleSize / 2 && scaleH <= opts.outHeight / sampleSize / 2) sampleSize *= 2;
			if (srcFile != null) inStm = new FileInputStream(srcFile);
			else inStm = c.getContentResolver().openInputStream(srcUri);
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sampleSize;
			Bitmap bmp = BitmapFactory.decodeStream(inStm, null, opts);
			inStm.close();
			// A filtered second scale happens only when sampling did not land exactly on the
			// target size; the sampled bitmap is recycled right away.
			if (scaleW != bmp.getWidth() || scaleH != bmp.getHeight()) {
				Bitmap b2 = Bitmap.createScaledBitmap(bmp, scaleW, scaleH, true);
				bmp.recycle();
				bmp = b2;
			}
			OutputStream outStm = new FileOutputStream(dest);
			bmp.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outStm);
			bmp.recycle();
			outStm.close();
		}
	}

	/**
	 * type 0 means numbered files (00.jpg or 0.jpg); type 1 means suit-named files (wands_01.jpg,
	 * trumps_01.jpg). trumpsOnly marks a set without the 56 suit cards, and suitsOnly marks a set
	 * of exactly 56. reversed rotates the numbered sources by count-56 in ImportTask.
	 */
	static class ImportParams {
		int type;
		boolean trumpsOnly;
		boolean suitsOnly;
		/**
		 * Number of the first numbered file (0, 1, 56 or 57), added to every source index.
		 */
		int startIndex;
		boolean reversed;
		/**
		 * bk.jpg or back.jpg when present, otherwise null, in which case no back image is copied.
		 */
		String backFileName;
		/**
		 * True for unpadded names such as 0.jpg, which selects %d instead of %02d.
		 */
		boolean numericNames;
		/**
		 * Number of card images ImportTask copies, which also becomes the deck's card count.
		 */
		int count;

		private ImportParams() {
		}
	}
	
	/**
	 * Shows a progress dialog that the user cannot cancel, indeterminate until ImportTask sets its
	 * maximum, and runs the import on a new thread; ImportFinish dismisses the dialog on the UI
	 * thread.
	 */
	private void doImport(Activity act, DeckSource src, ImportParams params) {
		AppLog.log("doImport");
		ProgressDialog progress = new ProgressDialog(act);
		progress.setMessage(act.getString(Strings.importing_deck));
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setIndeterminate(true);
		progress.show();
		new Thread(new ImportTask(this, params, progress, act, src)).start();
	}

	/**
	 * Saves the deck first; if that fails nothing is added and the listener gets the failure. On
	 * success the deck is appended, the order file is rewritten and nextDeckId moves on. Selection
	 * changes only when nothing was selected, and then selectDefaultDeck picks the first loaded
	 * deck, which need not be this one.
	 */
	final void addDeck(Deck deck) {
		if (!deck.save()) {
			if (listener != null) listener.onImportResult(false, null, "Save Data Failed");
			return;
		}
		decks.add(deck);
		saveOrder();
		// Incremented rather than set from the deck's id; ImportTask's scan of existing ids keeps
		// the next id unique in either case.
		nextDeckId++;
		UApp.instance.logEvent("import_deck", String.valueOf(deck.deckId));
		if (currentDeck == null) {
			selectDefaultDeck();
		}
		if (listener != null) listener.onImportResult(true, deck, null);
	}
	
	/**
	 * Detects the naming scheme by probing fixed file names in priority order, counts consecutive
	 * images, finds a back image and then starts the import. For a numbered set of more than 56
	 * images it first asks which arcana come first. Every probe goes through hasFile, so a
	 * RemoteFile source is listed only once.
	 */
	public void importFromSource(final Activity act, final DeckSource src) {
		AppLog.log("import");
		// The labelled block lets the no-images case leave with a break once the listener has been
		// told.
		do_import: {
		final ImportParams params = new ImportParams();
		
		// Zero-padded names win over unpadded ones, and a start at 00 or 0 beats a start at 01 or
		// 1; a numbered set starting at 56 or 57 is imported as trumps only.
		if (src.hasFile("00.jpg")) {
			params.type = 0;
			params.startIndex = 0;
		} else if (src.hasFile("01.jpg")) {
			params.type = 0;
			params.startIndex = 1;
		}
		else if (src.hasFile("0.jpg")) {
			params.type = 0;
			params.startIndex = 0;
			params.numericNames = true;
		} else if (src.hasFile("1.jpg")) {
			params.type = 0;
			params.startIndex = 1;
			params.numericNames = true;
		}
		else if (src.hasFile("trumps_01.jpg")) {
			params.type = 1;
			params.trumpsOnly = !src.hasFile("wands_01.jpg");
		}
		else if (src.hasFile("wands_01.jpg")) {
			params.type = 1;
			params.suitsOnly = true;
		}
		else if (src.hasFile("56.jpg")) {
			params.type = 0;
			params.startIndex = 56;
			params.trumpsOnly = true;
		} else if (src.hasFile("57.jpg")) {
			params.type = 0;
			params.startIndex = 57;
			params.trumpsOnly = true;
		} else {
			if (listener != null) listener.onImportResult(false, null, act.getString(Strings.no_card_images));
			break do_import;
		}
		
		
		if (params.type == 0) {
			// count starts at 1 because the first file was already found, then rises while
			// startIndex + count exists, up to 156. Example: 00.jpg to 77.jpg with startIndex 0
			// gives count 78.
			int count = 1;
			while (count < 156) {
				String fname = String.format(java.util.Locale.US, params.numericNames ? "%d.jpg" : "%02d.jpg", params.startIndex + count);
				if (!src.hasFile(fname)) break;
				count++;
			}
			params.count = count;
			// Fewer than 56 images becomes trumpsOnly, and exactly 56 becomes suitsOnly. More than
			// 56 stays a full numbered set and asks the order question below.
			if (!params.trumpsOnly) {
				if (count < 56) {
					params.trumpsOnly = true;
				} else if (count == 56) {
					params.suitsOnly = true;
				}
			}
		} else { //type == 1
			if (!params.suitsOnly) {
				int count = 1;
				// Counts trumps from trumps_02.jpg on, up to 100; trumps_01 to trumps_22 give 22,
				// and a full set adds 56 for a count of 78.
				while (count < 100) {
					String fname = String.format(java.util.Locale.US, "trumps_%02d.jpg", count + 1);
					if (!src.hasFile(fname)) break;
					count++;
				}
				params.count = (params.trumpsOnly ? 0 : 56) + count;
			} else params.count = 56;
		}
		
		// Looks for bk.jpg first, then back.jpg.
		String fname = "bk.jpg";
		if (!src.hasFile(fname)) {
			fname = "back.jpg";
			if (!src.hasFile(fname)) fname = null;
		}
		params.backFileName = fname;
		
		// Only a full numbered set can have either arcana first, so only that case shows the
		// question.
		if (params.type == 0 && !params.trumpsOnly && !params.suitsOnly) {
			AlertDialog.Builder b = new AlertDialog.Builder(act);
			b.setTitle(act.getString(Strings.card_order));
			b.setItems(new String[]{
				act.getString(Strings.majors_first) + " (00.jpg)",
				act.getString(Strings.minors_first) + " (56.jpg)"},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The first item (majors first, starting at 00.jpg) sets reversed, which
						// makes ImportTask rotate the sources so that the trumps are stored after
						// the 56 suit cards.
						params.reversed = which == 0;
						doImport(act, src, params);
					}
				});
			UApp.showDialog(b);
		}
		else doImport(act, src, params);
		}
	}
	
	/**
	 * Looks in the active deck, which is the pending deck when one is set; -1 when there is no
	 * deck.
	 */
	public int findCardIndex(String imageFname) {
		Deck deck = getActiveDeck();
		if (deck == null) return -1;
		return deck.indexOfCard(imageFname);
	}

	/**
	 * Decks whose flagR is set also need the VIP state from UApp.
	 */
	public boolean canLoadDeck(Deck deck) {
		return !deck.flagR || UApp.instance.isVip();
	}

	/**
	 * Clears and rebuilds the list from the bundled decks.json, then user decks on disk, then
	 * applies the saved order and restores the selected deck. A JSON error, or a deck id that is
	 * zero or repeated, throws and leaves the list partly filled.
	 */
	public void loadDecks() throws Exception {
		decks.clear();
		String json = UApp.readTextResource("decks.json");
		JSONObject jRoot = new JSONObject(json);
		JSONArray jarr = jRoot.getJSONArray("decks");
		boolean vip = UApp.instance.isVip();
		for (int i = 0; i < jarr.length(); i++) {
			Deck deck = new Deck();
			JSONObject e = jarr.getJSONObject(i);
			String fname = e.getString("fname");
			JSONArray jUrls = e.getJSONArray("urls");
			String[] urls = new String[jUrls.length()];
			for (int k = 0; k < jUrls.length(); k++) urls[k] = jUrls.getString(k);
			deck.mirrorUrls = urls;
			deck.updateBit = e.optInt("update_id", 0);
			deck.approxSize = e.getString("aprox_size");
			deck.md5 = Utils.hexToBytes(e.getString("md5"));
			deck.flagR = e.optBoolean("vip", false);
			deck.hidden = e.optBoolean("removed", false);
			// The second argument is true unless the deck is flagged and the user lacks VIP.
			deck.load(fname, vip || !deck.flagR);
			// Ids must be nonzero and unique: 0 ends the order file, and findDeckById returns only
			// the first match.
			if (deck.deckId == 0 || findDeckById(deck.deckId) != null) throw new Exception("none unique deck id: " + deck.dirName);
			decks.add(deck);
		}
		
		// User decks go after the bundled ones; loadOrder rearranges them only if the saved file
		// covers exactly this set.
		scanDeckFolders();
		loadOrder();
		
		// Falls back to the first loaded deck when the saved id is absent, unknown or not loaded.
		int curDeckId = UApp.instance.getIntPref("cur_deck_id", -1);
		Deck deck = curDeckId != -1 ? findDeckById(curDeckId) : null;
		if (deck != null && deck.loaded) {
			selectDeck(deck);
		}
		else {
			selectDefaultDeck();
		}
	}

	// user decks live in "udeck<id>" folders holding a udeck.dat file
	private void scanDeckFolders() {
		File root = UApp.instance.getDownloadDir();
		if (root == null) return;
		File[] dirs = root.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.isDirectory() && file.getName().startsWith("udeck")) {
					File data = new File(file, "udeck.dat");
					return data.isFile() && data.exists();
				}
				return false;
			}
		});
		if (dirs == null || dirs.length == 0) return;
		Arrays.sort(dirs, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return f1.getName().compareTo(f2.getName());
			}
		});
		for (File dir : dirs) {
			String name = dir.getName();
			if (name.length() < 5) continue;
			int id = 0;
			try {
				// A name of exactly udeck gives an empty suffix, which fails to parse and leaves
				// id 0, so that folder is skipped.
				id = Integer.parseInt(name.substring(5));
			}
			catch (NumberFormatException ex) {
			}
			if (id > 0) {
				// Raised before reading, so imported ids stay above this folder even if its deck
				// file fails to load.
				if (nextDeckId <= id) nextDeckId = id + 1;
				try {
					Deck deck = new Deck();
					deck.readDeckFile(id);
					decks.add(deck);
				}
				catch (Exception ex) {
				}
			}
		}
	}
	
	/**
	 * Does nothing if the deck is already loaded, already downloading (download is non-null) or not
	 * allowed. A fraction of -1 keeps the bar indeterminate until the first progress report.
	 */
	public void startDownload(final Deck deck, ProgressBar bar) {
		if (deck.loaded || deck.download != null) return;
		if (!canLoadDeck(deck)) return;
		
		// State is set before the task starts, so a second call returns early at the first check.
		deck.download = new Deck.DownloadState();
		deck.download.fraction = -1;
		deck.download.progress = bar;
		// The tag records which deck the bar shows; updateProgress ignores a bar whose tag now
		// points at another deck.
		if (bar != null) bar.setTag(deck);
		updateProgress(deck);
		deck.download.task = DownloadTask.startDownload(deck.dirName, deck.mirrorUrls, deck.md5, new DownloadTask.DownloadListener() {
			@Override
			public void onProgress(DownloadTask task, float value) {
				Deck.DownloadState state = deck.download;
				// Callbacks from a task that is no longer state.task are ignored.
				if (state != null && task == state.task) {
					// Stored even when no bar shows it, so attachProgress can display the current
					// value later.
					state.fraction = value;
					if (listener != null && state.progress != null && state.progress.getTag() == deck) updateProgress(deck);
				}
			}

			@Override
			public void onFinished(DownloadTask task, int errorCode) {
				Deck.DownloadState state = deck.download;
				// If download is already null (after a timeout, for example), onDownloadDone still
				// runs and reports -1.
				if (state != null && task != state.task) return;
				onDownloadDone(deck, errorCode);
			}
		});
	}

	/**
	 * A null download means the download had already ended, and it is reported as -1. If loading
	 * the images fails, the files are deleted and the error is 1011.
	 */
	private void onDownloadDone(Deck deck, int errorCode) {
		if (deck.download == null) errorCode = -1;
		// Cleared for every result, so startDownload can begin again afterwards.
		deck.download = null;
		if (errorCode == 0) {
			try {
				deck.loadImages();
			}
			catch (Exception ex) {
				UApp.deleteUserFile(deck.dirName);
				errorCode = 1011;
			}
			if (errorCode == 0) {
				// The deck is marked installed and loaded only after loadImages succeeds.
				deck.markInstalled(true);
				deck.loaded = true;
				if (currentDeck == null) {
					selectDefaultDeck();
				}
			}
		}
		if (listener != null) listener.onDownloadFinished(deck, errorCode);
		if (errorCode == 0) UApp.instance.logEvent("dwl_deck", String.valueOf(deck.deckId));
		else UApp.instance.logEvent("dwl_failed", String.valueOf(errorCode));
	}
	
	/**
	 * Points a running download at another bar and shows its current state at once; has no effect
	 * when the deck is not downloading.
	 */
	public void attachProgress(Deck deck, ProgressBar bar) {
		Deck.DownloadState state = deck.download;
		if (state == null) return;
		state.progress = bar;
		if (bar != null) bar.setTag(deck);
		updateProgress(deck);
	}

	/**
	 * Maps the 0..1 fraction onto a 0..100 bar; a negative fraction, such as the initial -1, makes
	 * the bar indeterminate. Example: 0.375 shows 37.
	 */
	private void updateProgress(Deck deck) {
		Deck.DownloadState state = deck.download;
		if (state == null) return;
		ProgressBar bar = state.progress;
		if (bar == null) return;
		if (bar.getTag() != deck) return;
		deck.download.progress.setMax(100);
		boolean indeterminate = deck.download.fraction < 0;
		deck.download.progress.setIndeterminate(indeterminate);
		if (!indeterminate) {
			deck.download.progress.setProgress((int) (deck.download.fraction * 100));
		}
	}
	
	/**
	 * Clears the selection first, so currentDeck stays null when no deck is loaded, and
	 * selectDeck's same-deck check cannot skip the first loaded deck in list order.
	 */
	public void selectDefaultDeck() {
		currentDeck = null;
		for (Iterator iter = decks.iterator(); iter.hasNext(); ) {
			Deck d = (Deck) iter.next();
			if (d.loaded) {
				selectDeck(d);
				break;
			}
		}
	}
	
	/**
	 * Ignored for the current deck or an unloaded deck; otherwise drops any pending deck and saves
	 * the id under cur_deck_id for loadDecks to restore.
	 */
	public void selectDeck(Deck deck) {
		if (deck == currentDeck) return;
		if (!deck.loaded) return;
		currentDeck = deck;
		pendingDeck = null;
		UApp.instance.putIntPref("cur_deck_id", currentDeck.deckId);
	}
	
	/**
	 * Changes what getActiveDeck returns without touching the saved selection or checking that the
	 * deck is loaded.
	 */
	public void setActiveDeck(Deck deck) {
		pendingDeck = deck;
	}
	
	public Deck getSelectedDeck() {
		return currentDeck;
	}
	
	public Deck findDeckById(int id) {
		for (Iterator i = decks.iterator(); i.hasNext(); ) {
			Deck deck = (Deck) i.next();
			if (deck.deckId == id) return deck;
		}
		return null;
	}
	
	public int getDeckCount() {
		return decks.size();
	}
	
	public Deck getDeckAt(int i) {
		return (Deck) decks.get(i);
	}

	/**
	 * Returns the live list, so changes through it affect the manager.
	 */
	public ArrayList getDecks() {
		return decks;
	}

	// visible order: loaded decks first, then the rest; removed decks only while loaded
	public Deck getDeckByOrder(int i) {
		// Pass 0 walks loaded decks and pass 1 unloaded ones, skipping hidden unloaded decks,
		// while counting i down. Example: [A unloaded, B loaded, C loaded] gives the order B, C,
		// A, so i 2 returns A; null past the end.
		for (int j = 0; j < 2; j++) {
			for (Iterator ii = decks.iterator(); ii.hasNext(); ) {
				Deck d = (Deck) ii.next();
				if (d.hidden && !d.loaded) continue;
				if (d.loaded != (j == 0)) continue;
				if (i == 0) return d;
				i--;
			}
		}
		return null;
	}

	/**
	 * Index in the stored list by identity, unlike orderIndexOf, which counts the visible order.
	 */
	public int indexOfDeck(Deck deck)  {
		for (int i = 0; i < decks.size(); i++) {
			if (deck == decks.get(i)) return i;
		}
		return -1;
	}

	/**
	 * Inverse of getDeckByOrder, with the same two passes and filters; -1 for a hidden unloaded
	 * deck or one not in the list.
	 */
	public int orderIndexOf(Deck deck) {
		int i = 0;
		for (int j = 0; j < 2; j++) {
			for (Iterator ii = decks.iterator(); ii.hasNext(); ) {
				Deck d = (Deck) ii.next();
				if (d.hidden && !d.loaded) continue;
				if (d.loaded != (j == 0)) continue;
				if (deck == d) return i;
				i++;
			}
		}
		return -1;
	}

	public Deck getActiveDeck() {
		return pendingDeck != null ? pendingDeck : getSelectedDeck();
	}

	/**
	 * Counts the decks getDeckByOrder can reach, so valid order indexes run from 0 to this count
	 * minus 1.
	 */
	public int countVisibleDecks() {
		int n = 0;
		for (Iterator i = decks.iterator(); i.hasNext(); ) {
			Deck deck = (Deck) i.next();
			if (!deck.loaded && deck.hidden) continue;
			n++;
		}
		return n;
	}

	/**
	 * Counts the decks whose custom flag is set.
	 */
	public int countDownloaded() {
		int n = 0;
		for (Iterator i = decks.iterator(); i.hasNext(); ) {
			Deck d = (Deck) i.next();
			if (d.custom) n++;
		}
		return n;
	}

	// file layout: two header ints, then (deck id, 0) pairs, ended by a 0 id
	private void saveOrder() {
		// Without a storage directory the order is simply not saved, and an IOException is only
		// printed.
		File root = UApp.instance.getMigratedDir();
		if (root == null) return;
		File file = new File(root, "decks_order.dat");
		try {
			OutputStream os = new FileOutputStream(file);
			DataOutputStream dos = new DataOutputStream(os);
			// The two header ints and the int after each id are always 0; loadOrder reads them and
			// ignores them.
			dos.writeInt(0);
			dos.writeInt(0);
			for (Iterator i = decks.iterator(); i.hasNext(); ) {
				Deck d = (Deck) i.next();
				dos.writeInt(d.deckId);
				dos.writeInt(0);
			}
			dos.writeInt(0);
			dos.flush();
			os.close();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Applies the saved order only when it names every current deck exactly once. An unknown id, a
	 * repeated id or a different count keeps the current order; for example, a user deck added
	 * since the last save makes the sizes differ. A file that ends before its 0 makes readInt
	 * throw, which is printed and ignored.
	 */
	private void loadOrder() {
		File root = UApp.instance.getMigratedDir();
		if (root == null) return;
		File file = new File(root, "decks_order.dat");
		if (file.exists()) {
			try (InputStream is = new FileInputStream(file)) {
				ArrayList decksTmp = new ArrayList();
				DataInputStream dis = new DataInputStream(is);
				dis.readInt();
				dis.readInt();
				for (;;) {
					int id = dis.readInt();
					if (id == 0) break;
					dis.readInt();
					Deck d = findDeckById(id);
					// Returning inside the try-with-resources still closes the stream.
					if (d == null) return;
					if (decksTmp.contains(d)) return;
					decksTmp.add(d);
				}
				is.close();
				if (decks.size() != decksTmp.size()) return;
				// Replaces the list object instead of reordering it in place.
				decks = decksTmp;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Only loaded decks move, and every successful move is saved. Ids.action_move_deck_up puts the
	 * deck just before the previous visible deck. Ids.action_move_deck_down inserts at the next
	 * visible deck's index, read before removal, so it lands just after that deck.
	 * Ids.action_move_deck_first moves it to the front, and Ids.action_move_deck_last to the end.
	 */
	public boolean moveDeck(Deck deck, int action) {
		if (deck == null || !deck.loaded) return false;
		if (action == Ids.action_move_deck_up) {
			int oidx = orderIndexOf(deck);
			// 0 means already first and -1 means not listed. The target is the stored index of the
			// previous visible deck; that deck is also loaded and comes earlier in the list, so
			// removing this deck does not shift it.
			if (oidx <= 0) return false;
			oidx = indexOfDeck(getDeckByOrder(oidx - 1));
			decks.remove(deck);
			decks.add(oidx, deck);
			saveOrder();
			return true;
		}
		if (action == Ids.action_move_deck_down) {
			int oidx = orderIndexOf(deck);
			int ocount = countVisibleDecks();
			if (oidx == -1 || oidx >= ocount - 1) return false;
			// Example: [A, B, C] all loaded; moving A down reads B's index 1, removes A to get [B,
			// C], then inserts at 1 to give [B, A, C].
			oidx = indexOfDeck(getDeckByOrder(oidx + 1));
			decks.remove(deck);
			decks.add(oidx, deck);
			saveOrder();
			return true;
		}
		if (action == Ids.action_move_deck_first) {
			// 0 means already first; -1, a deck not in the list, is refused as well.
			if (orderIndexOf(deck) <= 0) return false;
			decks.remove(deck);
			decks.add(0, deck);
			saveOrder();
			return true;
		}
		if (action == Ids.action_move_deck_last) {
			int oidx = orderIndexOf(deck);
			int ocount = countVisibleDecks();
			// Appends to the stored list; in the visible order this makes it last among loaded
			// decks, since unloaded decks always follow them.
			if (oidx == -1 || oidx >= ocount - 1) return false;
			decks.remove(deck);
			decks.add(deck);
			saveOrder();
			return true;
		}
		return false;
	}

	/**
	 * A deadline of 0 means none. Before the deadline the task is cancelled; after it the download
	 * is ended with -1.
	 */
	public void checkDownloadTimeout(Deck deck) {
		Deck.DownloadState state = deck.download;
		if (state == null) return;
		long now = System.currentTimeMillis();
		// Past the deadline the download is ended here with -1, without waiting for the task.
		if (state.task.abortDeadline == 0 || now < state.task.abortDeadline) {
			deck.download.task.cancel();
			return;
		}
		onDownloadDone(deck, -1);
	}
	
	/**
	 * Refused while a download runs. A deck with custom set loses its notes and folder and is
	 * removed from the list, which is then saved. Any other deck stays listed but loses its files
	 * and loaded state, so startDownload accepts it again. In both cases a pending or selected
	 * reference is dropped, and the selection falls back to the first loaded deck.
	 */
	public void deleteDeck(Deck deck) {
		if (deck.download != null) return;
		if (deck.custom) {
			deck.deleteNotes();
			File root = UApp.instance.getDownloadDir();
			if (root != null) {
				File dir = new File(root, deck.dirName);
				Utils.deleteRecursive(dir);
			}
			decks.remove(deck);
			saveOrder();
		}
		else {
			UApp.instance.logEvent("del_deck", String.valueOf(deck.deckId));
			UApp.deleteUserFile(deck.dirName);
			deck.markInstalled(false);
			deck.loaded = false;
		}
		if (pendingDeck == deck) pendingDeck = null;
		if (currentDeck == deck) selectDefaultDeck();
	}
	
	/**
	 * Spinner items for choosing which parent card a slot shows: position 0 is the default card, 1
	 * is no card, and each later position is a regular parent card. The deck passed in must have a
	 * parent, because the count and names come from it.
	 */
	private static class DeckSpinnerAdapter extends BaseAdapter {
		Context cx;
		Deck parentDeck;
		int padding;
		boolean whiteText;

		DeckSpinnerAdapter(Context cx, Deck own, boolean whiteText) {
			this.cx = cx;
			this.whiteText = whiteText;
			parentDeck = own.getParent();
			// 5 dp converted to pixels.
			padding = (int) (cx.getResources().getDisplayMetrics().density * 5.0f);
		}

		@Override
		public int getCount() {
			return parentDeck.getRegularCount() + 2;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getDropDownView(int position, View conv, ViewGroup parent) {
			// A recycled view is reused only if it is a TextView. Position 3 shows the parent's
			// card 1 + extraCards.
			if (conv == null || !(conv instanceof TextView)) {
				conv = new TextView(cx);
				TextView tv = (TextView) conv;
				tv.setTextSize(18.0f);
				int pad = padding;
				tv.setPadding(pad, pad, pad, 0);
				tv.setSingleLine(true);
			}
			TextView tv = (TextView) conv;
			String name;
			if (position == 0) name = cx.getString(Strings.default_card);
			else if (position == 1) name = cx.getString(Strings.no_card);
			else name = parentDeck.card(position - 2 + parentDeck.extraCards).getFullName();
			tv.setText(name);
			return conv;
		}

		@Override
		public View getView(int position, View conv, ViewGroup parent) {
			View result = getDropDownView(position, conv, parent);
			if (whiteText) {
				((TextView) result).setTextColor(Color.WHITE);
			}
			return result;
		}
	}

	/**
	 * Builds the deck editor: name and info fields, six display checkboxes, base-deck and copy
	 * buttons, and the generated fields in field_container. Generated fields write to the deck as
	 * the user types, while name, info and checkboxes are copied back only on dismissal, after
	 * which onDone runs. In modeSetCurrent, which the import path uses, back and outside touches
	 * cannot cancel the dialog.
	 */
	final void showEditDialog(final Activity act, final Deck deck, final boolean modeSetCurrent, final Runnable onDone) {
		AlertDialog.Builder b = new AlertDialog.Builder(act);
		LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View diaView = inflater.inflate(Layouts.deck_editor, null);
		final EditText nameEdit = (EditText) diaView.findViewById(Ids.edit_deck_name);
		final EditText infoEdit = (EditText) diaView.findViewById(Ids.edit_deck_info);
		final CheckBox cbFrame = (CheckBox) diaView.findViewById(Ids.cb_frame);
		final CheckBox cbShowCardName = (CheckBox) diaView.findViewById(Ids.cb_card_info);
		final CheckBox cbShowSuitName = (CheckBox) diaView.findViewById(Ids.cb_meanings);
		final CheckBox cbShowFooter = (CheckBox) diaView.findViewById(Ids.cb_subtitle);
		final CheckBox cbShowCredits = (CheckBox) diaView.findViewById(Ids.cb_other_notes);
		final CheckBox cbShowBackground = (CheckBox) diaView.findViewById(Ids.cb_share_notes);
		final Button slcDeck = (Button) diaView.findViewById(Ids.btn_base_deck);
		Button restDeck = (Button) diaView.findViewById(Ids.btn_copy_deck);
		final ViewGroup mainCont = (ViewGroup) diaView.findViewById(Ids.field_container);
		
		// append leaves the cursor after the existing name.
		if (!TextUtils.isEmpty(deck.deckName)) nameEdit.append(deck.deckName);
		if (!TextUtils.isEmpty(deck.info)) infoEdit.setText(deck.info);
		
		// Any frameSize of 0 or more checks the box; on dismissal it is written back as 0 or -1,
		// so a larger size becomes 0.
		cbFrame.setChecked(deck.frameSize >= 0);
		cbShowCardName.setChecked(deck.showCardName);
		cbShowSuitName.setChecked(deck.showSuitName);
		cbShowFooter.setChecked(deck.showFooter);
		cbShowCredits.setChecked(deck.showCredits);
		cbShowBackground.setChecked(deck.showBackground);
		updateButtonLabel(act, slcDeck, deck);

		slcDeck.setOnClickListener(new DeckPickClick(this, act, deck, modeSetCurrent, slcDeck, mainCont));
		restDeck.setOnClickListener(new RestoreClick(this, act, deck, cbFrame, cbShowCardName, cbShowSuitName, cbShowFooter, cbShowCredits, cbShowBackground, slcDeck, mainCont));

		buildFields(act, mainCont, deck, true, true);
		
		// OK has no listener of its own and only closes the dialog; the dismiss listener does the
		// saving.
		b.setPositiveButton(Strings.ok, null);
		AlertDialog dia;
		UApp.setFullscreen(dia = b.create());
		dia.setView(diaView);
		dia.setCancelable(!modeSetCurrent);
		dia.setCanceledOnTouchOutside(!modeSetCurrent);
		dia.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				String text = nameEdit.getText().toString();
				// An empty name falls back to the folder name.
				deck.deckName = TextUtils.isEmpty(text) ? deck.dirName : text;
				deck.info = infoEdit.getText().toString();
				
				deck.frameSize = cbFrame.isChecked() ? 0 : -1;
				deck.showCardName = cbShowCardName.isChecked();
				deck.showSuitName = cbShowSuitName.isChecked();
				deck.showFooter = cbShowFooter.isChecked();
				deck.showCredits = cbShowCredits.isChecked();
				deck.showBackground = cbShowBackground.isChecked();
				
				if (onDone != null) onDone.run();
			}
		});

		dia.show();
	}
	
	final void updateButtonLabel(Activity act, Button btn, Deck deck) {
		Deck parent = deck.getParent();
		// Shows the parent's name, or the Strings.no_base_deck text when there is no parent.
		btn.setText(parent == null ? act.getString(Strings.no_base_deck) : parent.deckName);
	}

	// Views get sequential ids starting at 1; with edit == false the existing views are only
	// walked by id (and hints refreshed where needed).
	final void buildFields(final Activity act, final ViewGroup grp, final Deck deck, boolean edit, final boolean link) {
		// Ids must line up between building and refreshing: 2 per suit slot, 1 per rank, then 1
		// per card plus 1 for its spinner. Each skip branch adds those same counts.
		int fid = 1;
		// With edit, two fields are built for each suit slot; with only link, their hints are
		// refreshed from the current defaults.
		if (edit || link) {
			for (int i = 0; i < deck.suitSlots; i++) {
				final CardText genCardText = deck.suit(i);
				final String suggestedName = genCardText.getDefaultTitle();
				final String suggestedDesc = genCardText.getDefaultDescription();
				if (edit) {
					LinearLayout linear = new LinearLayout(act);
					linear.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					linear.setOrientation(LinearLayout.HORIZONTAL);
					grp.addView(linear);

					String txt = genCardText.getOwnTitle();
					EditText titleEdit = createEditText(act, linear, suggestedName, txt, fid++, true);
					titleEdit.setNextFocusDownId(fid);
					txt = genCardText.getOwnDescription();
					final EditText descEdit = createEditText(act, linear, suggestedDesc, txt, fid++, true);
					descEdit.setNextFocusDownId(fid);

					titleEdit.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							String txt = s.toString();
							// ownTitle is read before setTitle, so derivedDesc is built from the
							// old title. Example: with prefix P, changing title A to B while the
							// description is still P A makes it P B.
							String ownTitle = genCardText.getOwnTitle();
							genCardText.setTitle(txt);
							// The derived description is the title with the Strings.of text and a
							// space in front.
							String prefix = act.getString(Strings.of);
							if (!TextUtils.isEmpty(prefix)) prefix += " ";
							String derivedDesc = TextUtils.isEmpty(ownTitle) ? "" : prefix + ownTitle;
							String ownDesc = genCardText.getOwnDescription();
							// keep the description following the title while it was not edited by hand
							if (ownDesc == null || ownDesc.equals(derivedDesc)) {
								if (!TextUtils.isEmpty(txt)) txt = prefix + txt;
								else txt = "";
								genCardText.setDescription(txt);
								// setText fires the description watcher, which stores the text
								// again and refreshes the hints.
								descEdit.setText(txt);
							}
						}
					});
					descEdit.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							String txt = s.toString();
							genCardText.setDescription(txt);
							// rebuildFields passes link as false, so only the hints of the card
							// fields change; suit and rank fields are skipped by counting ids.
							rebuildFields(act, grp, deck, false);
						}
					});
				} else {
					((EditText) grp.findViewById(fid)).setHint(suggestedName);
					fid++;
					((EditText) grp.findViewById(fid)).setHint(suggestedDesc);
					fid++;
				}
			}
		} else fid += 2 * deck.suitSlots;
		
		if (edit) addSpacer(act, grp);

		if (edit || link) {
			for (int i = 0; i < deck.cardsPerSuit; i++) {
				String baseName = deck.card(i).getBaseName();
				
				if (edit) {
					final int index = i;
					EditText rankEdit = createEditText(act, grp, baseName, deck.getLowCardName(i), fid++, false);
					rankEdit.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							String txt = s.toString();
							// Then the hints of the card fields are refreshed in place.
							deck.setLowCardName(index, txt);
							rebuildFields(act, grp, deck, false);
						}
					});
				} else if (link) {
					((EditText) grp.findViewById(fid)).setHint(baseName);
					fid++;
				}
			}
		} else fid += deck.cardsPerSuit;
		
		if (edit) addSpacer(act, grp);
		
		// Only a deck with a parent gets spinners, and only on special-suit cards.
		Deck parentDeck = deck.getParent();
		boolean custDeck = parentDeck != null;

		// One adapter is shared by every spinner built in this pass.
		DeckSpinnerAdapter adapter = (edit && custDeck) ? new DeckSpinnerAdapter(act, deck, false) : null;
		for (int i = 0; i < deck.cardCount(); i++) {
			// Starts at fullCount and wraps. Example: cardCount 80 and fullCount 78 give the order
			// 78, 79, 0, ..., 77, and the ids follow that order.
			int index = (i + deck.fullCount) % deck.cardCount();
			ArcanaCard card = deck.card(index);
			boolean hasSpin = custDeck && card.suit.isSpecialSuit();
			if (edit) {
				fid = addSlotRow(act, grp, fid, card, hasSpin, adapter, false);
			} else if (!link && index >= deck.fullCount) {
				fid++;
				if (hasSpin) fid++;
			} else {
				// The link refresh resets both the hint and the spinner choice, as after a new
				// parent is picked.
				String placeholder = formatSlotLabel(card);
				((EditText) grp.findViewById(fid++)).setHint(placeholder);
				if (hasSpin) {
					Spinner spin = (Spinner) grp.findViewById(fid++);
					selectSpinnerItem(spin, deck, parentDeck, card);
				}
			}
		}
	}

	// item 0: default card, item 1: id past the parent's cards, then the parent's regular cards
	private static void selectSpinnerItem(Spinner spin, Deck deck, Deck parentDeck, ArcanaCard card) {
		int newIdx = card.selectedIndex;
		// With no explicit choice, uses the parent card at the same position, shifted by the
		// difference in extraCards.
		if (newIdx == -1)
			newIdx = card.cardIndex + parentDeck.extraCards - deck.extraCards;
		// An index past the parent's cards, such as 1000000 from the no-card item, selects item 1.
		// Example: parent extraCards 2 and newIdx 5 give position 5 - 2 + 2 = 5.
		int position = newIdx < parentDeck.cardCount() ?
			(newIdx - parentDeck.extraCards + 2) : 1;
		spin.setSelection(position);
	}

	private static String formatSlotLabel(ArcanaCard card) {
		// The number is cardIndex shifted by the regular count modulo cardCount; for example, 78
		// regular cards out of 80 turn index 2 into 0 and index 0 into 78.
		return String.format("%d. ", (card.cardIndex + card.deck.getRegularCount()) % card.deck.cardCount()) + card.getFullName();
	}

	/**
	 * Builds a single card's row outside the editor, stacked vertically in white, with ids
	 * starting at 1.
	 */
	public static void addSlotField(Activity act, ViewGroup mainCont, ArcanaCard card) {
		boolean hasCardSpinner = card.deck.getParent() != null && card.suit.isSpecialSuit();
		DeckSpinnerAdapter adapter = hasCardSpinner ? new DeckSpinnerAdapter(act, card.deck, true) : null;
		addSlotRow(act, mainCont, 1, card, hasCardSpinner, adapter, true);
	}

	/**
	 * Builds the name field, plus a row layout and a spinner when hasCardSpinner is set, and
	 * returns the next free id (fid plus 1 or 2). The field stores the custom name on every
	 * change; the spinner stores selectedIndex.
	 */
	private static int addSlotRow(final Activity act, ViewGroup grp, int fid, final ArcanaCard card, boolean hasCardSpinner, DeckSpinnerAdapter adapter, boolean verticalLayout) {
		String placeholder = formatSlotLabel(card);
		ViewGroup lay;
		if (hasCardSpinner) {
			LinearLayout linear = new LinearLayout(act);
			linear.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			linear.setOrientation(verticalLayout ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			linear.setGravity(verticalLayout ? Gravity.TOP : Gravity.BOTTOM);
			grp.addView(linear);
			lay = linear;
		}
		else lay = grp;
		String custom = card.getCustomName();
		// Gets a weighted width only when it shares a horizontal row with the spinner.
		final EditText edit = createEditText(act, lay, placeholder, custom, fid++, hasCardSpinner && !verticalLayout);
		if (verticalLayout) edit.setTextColor(Color.WHITE);
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				card.setCustomName(s.toString());
			}
		});
		if (hasCardSpinner) {
			final Deck deck = card.deck;
			final Deck parent = deck.getParent();
			final Spinner spin = createSpinner(act, lay, fid++, !verticalLayout);
			spin.setAdapter(adapter);
			selectSpinnerItem(spin, deck, parent, card);
			spin.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						spin.requestFocusFromTouch();
					}
					// Returning false lets the spinner still handle the touch itself.
					return false;
				}
			});
			spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView adapterView, View item, int position, long id) {
					// Position 0 maps to -1 (default), 1 to 1000000 (past any parent card, shown
					// as no card), and others to parent.extraCards - 2 + position.
					int newIdx = -1;
					if (position == 0) {
					} else if (position == 1) newIdx = 1000000;
					else {
						newIdx = parent.extraCards - 2 + position;
						if (newIdx == card.cardIndex + parent.extraCards - deck.extraCards) newIdx = -1; // same card as the default mapping
					}
					if (card.selectedIndex != newIdx) {
						AppLog.log("newId: " + newIdx);
						card.selectedIndex = newIdx;
						deck.setParent(parent);
						String newHint = formatSlotLabel(card);
						edit.setHint(newHint);
					}
					// Choosing the default re-selects the item of the default card. The callback
					// that follows maps back to -1, so selectedIndex stays the same.
					if (position == 0) {
						selectSpinnerItem(spin, deck, parent, card);
					}
				}

				@Override
				public void onNothingSelected(AdapterView adapterView) {
				}
			});
		}
		return fid;
	}

	/**
	 * Refreshes the hints of existing views only; onSpinnerChange is passed on as link.
	 */
	private void rebuildFields(Activity act, ViewGroup grp, Deck deck, boolean onSpinnerChange) {
		buildFields(act, grp, deck, false, onSpinnerChange);
	}

	/**
	 * Lists every other deck with custom set. After a confirmation, the chosen deck is copied into
	 * deck through copyFrom and onRestore runs.
	 */
	final void showRestoreDialog(final Activity act, final Deck deck, final Runnable onRestore) {
		AlertDialog.Builder b = new AlertDialog.Builder(act);
		b.setTitle(act.getString(Strings.copy_from_deck));
		ArrayList<String> list = new ArrayList<String>();
		final ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Iterator i = decks.iterator(); i.hasNext(); ) {
			Deck candidate = (Deck) i.next();
			if (!candidate.custom || candidate == deck) continue;
			list.add(candidate.deckName);
			ids.add(candidate.deckId);
		}
		b.setItems(list.toArray(new String[0]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// ids runs parallel to the listed names, so the click index selects the
					// matching id.
					final Deck template = findDeckById(ids.get(which));
					AlertDialog.Builder b2 = new AlertDialog.Builder(act);
					b2.setMessage(act.getString(Strings.confirm_copy_deck));
					b2.setPositiveButton(Strings.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deck.copyFrom(template);
								if (onRestore != null) onRestore.run();
							}
						});
					b2.setNegativeButton(Strings.cancel, null);
					UApp.showDialog(b2);
				}
			});
		b.setNegativeButton(Strings.cancel, null);
		UApp.showDialog(b);
	}

	/**
	 * Offers every deck without custom set that is loaded or not hidden, then a final no-base-deck
	 * item. A pick sets the parent and runs onPick. In modeSetCurrent the dialog cannot be
	 * canceled, so the import continues only through a choice.
	 */
	final void showDeckPicker(final Activity act, final Deck deck, boolean modeSetCurrent, final Runnable onPick) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(act);
		dlg.setTitle(act.getString(Strings.choose_base_deck));
		ArrayList<String> list = new ArrayList<String>();
		final ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Iterator i = decks.iterator(); i.hasNext(); ) {
			Deck candidate = (Deck) i.next();
			if (candidate.custom) continue;
			if (candidate.hidden && !candidate.loaded) continue;
			list.add(candidate.deckName);
			ids.add(candidate.deckId);
		}
		// Always last, which the click handler relies on to mean no parent.
		list.add(act.getString(Strings.no_base_deck));
		final String[] names = list.toArray(new String[0]);
		dlg.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int index) {
					// the last item means "no parent deck"
					Deck parent = index == names.length - 1 ? null : findDeckById(ids.get(index));
					deck.setParent(parent);
					if (onPick != null) onPick.run();
				}
			});
		Dialog dia;
		(dia = dlg.create()).setCancelable(!modeSetCurrent);
		dia.setCanceledOnTouchOutside(!modeSetCurrent);
		dia.show();
	}

	/**
	 * Creates a single-line field of at most 32 characters and adds it to grp. With linear set it
	 * gets zero width and weight 1 to share a row. A fid of 0 leaves the id unset, and empty text
	 * is not set, so the hint stays visible.
	 */
	private static EditText createEditText(final Activity act, ViewGroup grp, String hint, String text, int fid, boolean linear) {
		EditText edit = new EditText(act);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (linear) {
			params.width = 0;
			params.weight = 1;
		}
		edit.setLayoutParams(params);
		if (fid != 0) edit.setId(fid);
		edit.setSingleLine(true);
		edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
		edit.setHint(hint);
		if (!TextUtils.isEmpty(text)) edit.setText(text);
		grp.addView(edit);
		return edit;
	}

	/**
	 * Gets weight 0.7 against the field's 1 when the two share a row.
	 */
	private static Spinner createSpinner(final Activity act, ViewGroup grp, int fid, boolean linear) {
		Spinner spin = new Spinner(act);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (linear) {
			params.width = 0;
			params.weight = 0.7f;
		}
		spin.setLayoutParams(params);
		if (fid != 0) spin.setId(fid);
		grp.addView(spin);
		return spin;
	}

	/**
	 * A 12 dp empty row that separates the editor's sections.
	 */
	private void addSpacer(Activity act, ViewGroup grp) {
		LinearLayout spacer = new LinearLayout(act);
		int h = (int) (12.0f * act.getResources().getDisplayMetrics().density);
		spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
		grp.addView(spacer);
	}

	/**
	 * Opens the cancelable editor; on dismissal the deck is saved, with the result of save
	 * ignored, and the listener is told.
	 */
	public void openDeckEditor(Activity act, final Deck deck) {
		showEditDialog(act, deck, false, new Runnable() {
			@Override
			public void run() {
				deck.save();
				if (listener != null) listener.onDeckEdited(deck);
			}
		});
	}
}
