/*
 * Holds one reading: a template (layout), a deck, the main cards placed on the template's points,
 * an optional significator, optional extra cards, and a name and comment. relayout turns the
 * template bounds and the optional cards into positions and into the bounds minX..maxY that
 * renderBitmap draws from. The same state goes to and from a binary .spread file in the migrated
 * folder (saveToFile, loadFromFile) and the query of an import link (buildImportUrl,
 * importFromUri); each pair must keep its fields in the same order and under the same flags.
 * getCardAt and indexOfCard number all cards as significator first, then main cards, then extras.
 */
package com.mimeno.utarot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import util.AppLog;
import res.R;

public class Spread {
	/**
	 * A placed card: cardId is an index into the deck, and position is the marker it is drawn at.
	 */
	public static class Card {
		int cardId;
		boolean reversed;
		
		/**
		 * Null until addCard, addSignificator, addExtraCard or loadFromFile sets it; renderBitmap
		 * and createShareDialog read it for every card.
		 */
		SpreadTemplate.Marker position = null;
		Card(int id, boolean rev) {
			cardId = id;
			reversed = rev;
		}
	}

    /**
     * Ids looked up through the spread manager and the deck store; layout and deck hold the
     * objects found for them.
     */
    int layoutId = 0;
	int deckId = 0;
	long timestamp = 0;
	/**
	 * The template the main cards sit on; setup and loadLayout may replace it with a copy.
	 */
	SpreadTemplate layout;
	Deck deck;

	/**
	 * Main cards in the order of the template's points; a raw list of Card.
	 */
	private ArrayList cards = new ArrayList();
    private Card significator = null;
    /**
     * Null rather than empty when there are no extras; saving and the import link test that to
     * decide whether to write the extras block.
     */
    private ArrayList extraCards = null;

	String name = "";
	String comment = "";
	/**
	 * Set by a successful save or load, cleared by reset.
	 */
	boolean saved = false;
	
	/**
	 * Bounds of all card positions in grid units, one unit per card step, recomputed by relayout.
	 */
	float minX = 0;
	float minY = 0;
	float maxX = 0;
	float maxY = 0;

	public static void deleteFile(String name) {
        // With no migrated folder there is nothing to delete; the delete result is ignored.
        File cacheDir = UApp.instance.getMigratedDir();
        if (cacheDir != null) {
            new File(cacheDir, name).delete();
        }
	}

	public static ArrayList listSpreadFiles() {
		ArrayList result = new ArrayList();

        File cacheDir = UApp.instance.getMigratedDir();
        if (cacheDir == null) return result;

		File files[] = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				String name = f.getName();
				// Only .spread files are listed; names made by fileName carry a fixed-width
				// timestamp, so the sort puts them oldest first.
				if (name.endsWith(".spread")) {
					result.add(name);
				}
			}
		}
		Collections.sort(result);
		return result;
	}

	public static boolean isImportUri(Uri uri) {
		// Matches exactly the scheme, host and path that buildImportUrl writes.
		return "http".equals(uri.getScheme()) && "spreads.example".equals(uri.getHost()) && "/import".equals(uri.getPath());
	}

	public Card addSignificator(int cardId) {
        // A new significator replaces any earlier one; its marker is made here rather than taken
        // from the template, and relayout places it.
        significator = new Card(cardId, false);
        significator.position = new SpreadTemplate.Marker();
		significator.position.label = UApp.instance.getString(R.string.significator);
        relayout();
		return significator;
	}

    public int getCardCount() {
        // The significator and the extras count toward the total, in line with getCardAt's
        // numbering.
        int size = cards.size();
        if (significator != null) size++;
        if (extraCards != null) size += extraCards.size();
        return size;
    }

    public interface DoneCallback {
        void onDone();
    }

    public void showSaveDialog(final Context context, final DoneCallback callback) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.savespread, null);
        final EditText name = (EditText) layout.findViewById(R.id.spread_name);
        final EditText comment = (EditText) layout.findViewById(R.id.spread_comment);
        // append leaves the cursor after an existing name.
        if (!TextUtils.isEmpty(this.name)) name.append(this.name);
        comment.setText(this.comment);
        b.setView(layout);
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Name and comment change only on OK; the callback runs after the save whether it
                // worked or not.
                Spread.this.name = name.getText().toString();
                Spread.this.comment = comment.getText().toString();
                if (Spread.this.saveToFile(context)) UApp.showToastRes(context, R.string.spread_saved, false);
                else UApp.showToastRes(context, R.string.alert_storage_write_error, true);
                if (callback != null) callback.onDone();
            }
        });

        b.setNegativeButton(R.string.cancel, null);
        UApp.showDialog(b);
    }

	public Card addCard(int cardId, boolean reversed) {
        Card c = new Card(cardId, reversed);
        // The k-th card added takes the template's k-th point, so cards must come in point order;
        // no relayout runs, since main cards take the points as they are.
        c.position = this.layout.getPoint(cards.size());
		cards.add(c);
		return c;
	}

    public Card addExtraCard(int cardId, boolean reversed) {
        Card c = new Card(cardId, reversed);
        if (extraCards == null) extraCards = new ArrayList();
        extraCards.add(c);

        c.position = new SpreadTemplate.Marker();
        // Numbered from 1 by the list size after adding, so the third extra is labeled with 3.
        String label = UApp.instance.getString(R.string.extra_card) + " " + extraCards.size();
        c.position.label = label;
        // All extras are repositioned, because adding one shifts the centered row.
        relayout();
        return c;
    }

	protected void loadLayout(boolean copy) {
		// The deck is looked up first; when the template is not found, layout stays null and
		// relayout, which needs it, is skipped.
		loadDeck();
		layout = UApp.instance.spreadManager.findSpreadById(layoutId);
		// The template-owning case in loading and import works on a copy, to which the stored
		// points are then added.
		if (copy && layout != null) layout = layout.copy(false);
		if (layout != null) relayout();
	}
	
	protected void loadDeck() {
		deck = UApp.instance.deckStore.findDeckById(deckId);
	}

    public void relayout() {
        // Bounds restart from the template's on every call, so repeated calls do not grow them.
        minX = layout.minX;
        minY = layout.minY;
        maxX = layout.maxX;
        maxY = layout.maxY;
        if (significator != null) {
            // A template with an origin puts the significator there and widens the bounds to
            // include it.
            if (layout.origin != null) {
                significator.position.x = layout.origin.x;
                significator.position.y = layout.origin.y;
                if (minX > layout.origin.x) minX = layout.origin.x;
                if (minY > layout.origin.y) minY = layout.origin.y;
                if (maxX < layout.origin.x) maxX = layout.origin.x;
                if (maxY < layout.origin.y) maxY = layout.origin.y;
            } else if ((layout.maxX - layout.minX) >= (layout.maxY - layout.minY)) {
                // wide layout: significator goes above it
                minY = layout.minY - 1.1f;
                // e.g. for a template spanning x 0..4 and y 0..1, the significator goes to (2,
                // -1.1), centered above the cards.
                significator.position.x = (layout.minX + layout.maxX) * 0.5f;
                significator.position.y = minY;
            } else {
                // tall layout: significator goes to the left of it
                minX = layout.minX - 1.25f;
                // The right edge grows by the same 1.25 as the left, so the midpoint the renderer
                // centers on stays put.
                maxX = layout.maxX + 1.25f;
                significator.position.x = minX;
                significator.position.y = layout.minY;
            }
        }

        // extra cards form a centered row below the layout
        if (extraCards != null) {
            // The row sits 1.1 below the template's lowest point, wherever a significator went.
            maxY = layout.maxY + 1.1f;
            int n = extraCards.size();
            int i = 0;
            for (Card card : (ArrayList<Card>) extraCards) {
                // Centered on the current bounds: with n = 3 and a midpoint of 2, x comes out as
                // 1, 2 and 3.
                card.position.x = (maxX + minX) * 0.5f - (n-1) * 0.5f + i;
                card.position.y = maxY;
                i++;
            }
        }
    }

	/**
	 * Deck, ids and timestamp are left alone; callers set those afterwards.
	 */
	public void reset() {
		layout = null;
		cards.clear();
        significator = null;
        extraCards = null;
		
		name = "";
		comment = "";
		saved = false;
	}
	
	void setup(SpreadTemplate template, int deckId, boolean full) {
		reset();
		layout = template;
		this.deckId = deckId;
		layoutId = template.id;
		touchTimestamp();
		loadDeck();
		
		if (layout.userComposed && full) layout = layout.copy(layout.changed);
		
		relayout();
	}

	public String buildImportUrl() {
        Uri.Builder b = new Uri.Builder();
        b.scheme("http")
                .authority("spreads.example")
                .appendPath("import");

        // Flag 4 marks a user-composed template, whose title, note, origin and points then go into
        // the link, and importFromUri reads them back in place of the stored template's points.
        int flags = (layout.userComposed ? 4 : 0);
        b.appendQueryParameter("f", String.valueOf(flags));
        b.appendQueryParameter("d", String.valueOf(deck.deckId));
        b.appendQueryParameter("s", String.valueOf(layout.id));

        int pointCount = layout.getPointCount();
        // n is the template's point count, and the importer reads that many point and card
        // entries.
        b.appendQueryParameter("n", String.valueOf(pointCount));

        if ((flags & 4) != 0) {
            if (layout.title != UApp.instance.spreadManager.findSpreadById(layoutId).title) {
                if (!TextUtils.isEmpty(layout.title)) b.appendQueryParameter("spname", layout.title);
                if (!TextUtils.isEmpty(layout.note)) b.appendQueryParameter("spdesc", layout.note);
            }

            if (layout.origin != null) {
                b.appendQueryParameter("sigx", String.valueOf(layout.origin.x));
                b.appendQueryParameter("sigy", String.valueOf(layout.origin.y));
            }

            for (int i = 0; i < pointCount; i++) {
                SpreadTemplate.Marker p = layout.getPoint(i);
                // Empty labels and comments are left out, and the importer then reads null for
                // them.
                if (!TextUtils.isEmpty(p.label)) b.appendQueryParameter("scn" + i, p.label);
                if (!TextUtils.isEmpty(p.comment)) b.appendQueryParameter("scd" + i, p.comment);
                b.appendQueryParameter("scx" + i, String.valueOf(p.x));
                b.appendQueryParameter("scy" + i, String.valueOf(p.y));
                // Rotation is written only for rotated points; without sca the imported point
                // keeps the rotation addPoint gave it.
                if (p.isRotated()) {
                    b.appendQueryParameter("sca" + i, String.valueOf(p.rotation));
                }
            }
        }

        for (int i = 0; i < cards.size(); i++) {
            Card c = (Card) cards.get(i);
            b.appendQueryParameter("c" + i, String.valueOf(c.cardId));
            // Reversal goes in as 1 or 0, and the importer tests bit 1.
            int r = c.reversed ? 1 : 0;
            b.appendQueryParameter("cf" + i, String.valueOf(r));
        }

        if (significator != null) {
            b.appendQueryParameter("sig", String.valueOf(significator.cardId));
        }

        if (extraCards != null) {
            // extn comes first so the importer knows how many extc and extcf pairs to read.
            b.appendQueryParameter("extn", String.valueOf(extraCards.size()));
            for (int i = 0; i < extraCards.size(); i++) {
                Card c = (Card) extraCards.get(i);
                b.appendQueryParameter("extc" + i, String.valueOf(c.cardId));
                int r = c.reversed ? 1 : 0;
                b.appendQueryParameter("extcf" + i, String.valueOf(r));
            }
        }

        if (!TextUtils.isEmpty(name)) {
            b.appendQueryParameter("name", name);
        }

        if (!TextUtils.isEmpty(comment)) {
            b.appendQueryParameter("comment", comment);
        }

		return b.build().toString();
	}
	
	Bitmap renderBitmap(Context context, int w, int h, boolean fill, boolean transparent, boolean hiSpeed) {
        // Sizes in grid units: the span of positions, plus one card, plus the template margin.
        float totalWidth = maxX - minX + 1.0f + layout.marginX;
        float totalHeight = maxY - minY + 1.0f + layout.marginY;

        float cardWidth, cardHeight, xOffset, yOffset, xStep, yStep;

        if (fill) {
            // scale the layout to fit into the given size
            int border = Math.max((int) (h * 0.03f), 1);
            int mh = h - border * 2;
            int mw = w - border * 2;

            // stride is the vertical step per grid unit: the smaller of what fits the height and
            // what fits the width at the card aspect ratio, capped at 95% of the height. e.g. with
            // 92 px inside, a layout 3 units wide and 1 tall, and aspect 1.5, min(92, 92 / 3 × 1.5
            // = 46) = 46, so xStep is 30 and yStep 46.
            float stride = Math.min(Math.min(mh / totalHeight, (mw / totalWidth) * deck.getAspectRatio()), h * 0.95f);
            xStep = (int) (stride / deck.getAspectRatio());
            yStep = (int) stride;
            // The gap is 2% of the stride on each side of a card, which is 0 for any stride under
            // 50 px.
            int gap = Math.max((int) (stride * 0.02f), 0);
            cardWidth = Math.max(xStep - gap * 2.0f, 1);
            cardHeight = Math.max(yStep - gap * 2.0f, 1);
            // The offsets put the bounds' midpoint at the bitmap's midpoint, then shift by the
            // gap.
            xOffset = (w / 2 - xStep / 2.0f) + gap - (maxX + minX) / 2.0f * xStep;
            yOffset = (h / 2 - yStep / 2.0f) + gap - (maxY + minY) / 2.0f * yStep;
        } else {
            // full size cards, scaled down only if the bitmap would exceed the given size
            float cardWidthBase = 200.0f;
            cardHeight = cardWidthBase * deck.getAspectRatio();
            yStep = cardHeight + 4.0f;
            xStep = 204.0f;
            // A 16 px frame on each side; e.g. with aspect 1.5 and a layout 3 units wide and 1
            // tall, this gives 32 + 3 × 204 = 644 by 32 + 304 = 336 px, which fits 768 × 768
            // unscaled.
            int fw = (int) (32.0f + totalWidth * xStep);
            int fh = (int) (32.0f + totalHeight * yStep);
            if (fw > w || fh > h) {
                // One factor for both axes, the smaller of the two fit ratios, keeps the cards in
                // proportion.
                float scale = Math.min(fw > w ? ((float) w) / fw : 1.0f, fh > h ? ((float) h) / fh : 1.0f);
                fw = (int) (fw * scale);
                fh = (int) (fh * scale);

                cardHeight *= scale;
                cardWidth = cardWidthBase * scale;

                xStep = xStep * scale;
                yStep = yStep * scale;
            } else {
                cardWidth = cardWidthBase;
            }
            // With minX 0 and maxX 2 in that example, xOffset is 322 - 102 + 2 - 204 = 18, so the
            // card at x 0 starts at 18 px and the card at x 2 ends at 626, 18 px from the right
            // edge.
            xOffset = (fw / 2 - xStep / 2.0f) + 2 - (maxX + minX) / 2.0f * xStep;
            yOffset = (fh / 2 - yStep / 2.0f) + 2 - (maxY + minY) / 2.0f * yStep;

            // The bitmap takes the computed size, not the requested one.
            w = fw;
            h = fh;
        }

		AppLog.log("create bmp " + w + "x" + h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		UApp.instance.logger.track(bitmap);
		Canvas c = new Canvas(bitmap);
		Paint p = new Paint();
		p.setFilterBitmap(true);
		
		// The theme drawable is then drawn over this base color across the whole bitmap.
		if (transparent) c.drawColor(Color.TRANSPARENT);
		else c.drawColor(Color.BLACK);
        Drawable bg = SpreadActivity.getThemeDrawable(context);
        bg.setBounds(new Rect(0, 0, w, h));
        bg.draw(c);

		int n = getCardCount();
		// Drawn in getCardAt order, so the significator comes first and the extras last, and a
		// later card covers an earlier one where they overlap.
		for (int i = 0; i < n; i++) {
            Card card = getCardAt(i);
			SpreadTemplate.Marker marker = card.position;

			Bitmap cardBitmap = deck.getCardImage(card.cardId, (int) cardWidth, (int) cardHeight, hiSpeed);
			UApp.instance.logger.track(cardBitmap);

			// The RectF is built as left, top, width, height and turned into right and bottom on
			// the next two lines.
			RectF dst = new RectF(marker.x * xStep + xOffset, marker.y * yStep + yOffset, cardWidth, cardHeight);
			dst.bottom += dst.top;
			dst.right += dst.left;

			// A reversed card turns a further 180 degrees about its center; the 0.1 tolerance
			// skips save, rotate and restore for unrotated cards.
			float rotation = marker.rotation + (card.reversed ? 180 : 0);
			boolean rotated = (rotation > 0.1f || rotation < -0.1f);
			if (rotated) {
				c.save();
				c.rotate(rotation, dst.left + cardWidth * 0.5f, dst.top + cardHeight * 0.5f);
			}
			c.drawBitmap(cardBitmap, null, dst, p);
			// Each card bitmap is recycled as soon as it has been drawn.
			cardBitmap.recycle();

			UApp.instance.logger.release(cardBitmap);
			if (rotated) c.restore();
		}

		UApp.instance.logger.release(bitmap);
		return bitmap;
	}
	
	Uri exportImage(Context context, int width, int height, boolean fill) {
		// Full-size cards (fill off), hiSpeed images, on an opaque background.
		Bitmap b = renderBitmap(context, width, height, fill, false, true);
		UApp.instance.logger.track(b);

		File cache = context.getExternalCacheDir();
		// The file name never changes, so each export replaces the previous file.
		File outImage = new File(cache, "spread.jpg");
		FileOutputStream output;
		try {
			outImage.createNewFile();
			output = new FileOutputStream(outImage);
			b.compress(Bitmap.CompressFormat.JPEG, 90, output);
			output.close();
		} catch (IOException e) {
			// After any write error, the bitmap is still freed and the method returns null.
			outImage = null;
		}
		b.recycle();

		UApp.instance.logger.release(b);
		if (outImage == null) return null;
		// Shared through the app's FileProvider authority so that the receiving app can read the
		// JPEG.
		return FileProvider.getUriForFile(context, "com.mimeno.utarot.fp", outImage);
	}

	public Card getCard(int index) {
		return (Card) cards.get(index);
	}

	public ArcanaCard getMeaning(int index) {
		// index follows getCardAt numbering, not the position in the main card list.
		int deckIndex = getCardAt(index).cardId;
		return deck.card(deckIndex);
	}

    public Card getCardAt(int index) {
        // With a significator, index 0 is the significator and the rest shift down by one; indexes
        // past the main cards go to the extras. e.g. with a significator, 5 main cards and 2
        // extras, 0 is the significator, 1..5 are the main cards, and 6 and 7 are the extras.
        if (significator != null) {
            if (index == 0) return significator;
            index--;
        }
        if (extraCards != null) {
            if (index >= cards.size()) {
                return (Card) extraCards.get(index - cards.size());
            }
        }
        return (Card) cards.get(index);
    }
	
	public int getExtraCount() {
		return extraCards == null ? 0 : extraCards.size();
	}

    String fileName() {
        // Locale.US keeps the digits ASCII and the fixed width keeps names sorting by time; the
        // name changes only when timestamp does, so re-saving the same spread writes the same
        // file.
        String fmt = "yyyyMMddHHmmss";
        return "spread_" + new SimpleDateFormat(fmt, Locale.US).format(new Date(timestamp)) + ".spread";
    }

    public void importFromUri(Uri uri) throws Exception {
        reset();

        AppLog.log(uri.getEncodedQuery());
        // A missing or non-numeric parameter makes parseInt throw, which ends the import;
        // parseFloat below behaves the same way.
        int flags = Integer.parseInt(uri.getQueryParameter("f"));
        deckId = Integer.parseInt(uri.getQueryParameter("d"));
        layoutId = Integer.parseInt(uri.getQueryParameter("s"));
        int count = Integer.parseInt(uri.getQueryParameter("n"));

        boolean full = (flags & 4) != 0;
        // Flag 4 means the link carries the template's points, so they are added to a copy of the
        // stored template.
        loadLayout(full);
        if (layout == null) throw new Exception("spread not found: " + layoutId);

        if (full) {
            // Title and note are taken only when spname is present; spdesc may then be null.
            if (uri.getQueryParameter("spname") != null) {
                layout.title = uri.getQueryParameter("spname");
                layout.note = uri.getQueryParameter("spdesc");
            }

            String sx = uri.getQueryParameter("sigx");
            if (sx != null) {
                // sigy is read whenever sigx is present, so the two must come together.
                layout.ensureOrigin();
                layout.origin.x = Float.parseFloat(sx);
                String sy = uri.getQueryParameter("sigy");
                layout.origin.y = Float.parseFloat(sy);
            }

            for (int i = 0; i < count; i++) {
                SpreadTemplate.Marker p = layout.addPoint();
                p.label = uri.getQueryParameter("scn" + i);
                p.comment = uri.getQueryParameter("scd" + i);
                p.x = Float.parseFloat(uri.getQueryParameter("scx" + i));
                p.y = Float.parseFloat(uri.getQueryParameter("scy" + i));
                String sr = uri.getQueryParameter("sca" + i);
                if (!TextUtils.isEmpty(sr)) {
                    p.rotation = Float.parseFloat(sr);
                }
            }

            // Bounds are recomputed once the points have been added.
            layout.computeBounds();
        } else {
            // When the link carries no points, the card count must equal the stored template's
            // point count.
            if (count != layout.getPointCount()) throw new Exception("csz mismatch");
        }

        // Main cards are added in point order, so addCard pairs card i with point i.
        for (int i = 0; i < count; i++) {
            boolean r = false;
            // Only bit 1 of cf means reversed.
            if ((Integer.parseInt(uri.getQueryParameter("cf" + i)) & 1) != 0) {
                r = true;
            }
            addCard(Integer.parseInt(uri.getQueryParameter("c" + i)), r);
        }

        name = uri.getQueryParameter("name");
		if (name == null) name = "";

        comment = uri.getQueryParameter("comment");
		if (comment == null) comment = "";

        String sig = uri.getQueryParameter("sig");
        if (sig != null) {
            // The significator and the extras come after the main cards, and each addition runs
            // relayout.
            addSignificator(Integer.parseInt(sig));
        }

        String extraCountParam = uri.getQueryParameter("extn");
        if (extraCountParam != null) {
            count = Integer.parseInt(extraCountParam);
            for (int i = 0; i < count; i++) {
                boolean r = false;
                if ((Integer.parseInt(uri.getQueryParameter("extcf" + i)) & 1) != 0) {
                    r = true;
                }
                addExtraCard(Integer.parseInt(uri.getQueryParameter("extc" + i)), r);
            }
        }

        // The import counts as a new spread: a fresh timestamp gives it its own file name on save.
        touchTimestamp();
        relayout();
    }

    public int indexOfCard(Card c) {
        // Inverse of getCardAt; Card has no equals of its own, so lists match by reference, and a
        // card in no list gives -1.
        if (c == null) return -1;
        int offset = 0;
        if (significator != null) {
            if (c == significator) return 0;
            offset = 1;
        }
        int index = cards.indexOf(c);
        if (index != -1) return index + offset;

        if (extraCards != null) {
            index = extraCards.indexOf(c);
            if (index != -1) return index + offset + cards.size();
        }
        return -1;
    }

    public Bitmap loadFromFile(String fileName) throws Exception {
        File cacheDir = UApp.instance.getMigratedDir();
        // Without a migrated folder, the method returns null and leaves the spread untouched.
        if (cacheDir == null) return null;

		File file = new File(cacheDir, fileName);
        InputStream is = null;
        try {
            // The spread is cleared before anything is read, and a read that throws leaves
            // whatever had been read so far.
            reset();

            is = new FileInputStream(file);
            DataInputStream dis = new DataInputStream(is);
            // format version and an unused field
            dis.readInt();
            dis.readInt();
            // Bits: 2 comment, 4 embedded template, 8 thumbnail, 16 significator, 32 extras, the
            // same ones saveToFile sets.
            int flags = dis.readInt();
            layoutId = dis.readInt();
            deckId = dis.readInt();
            timestamp = dis.readLong();
            name = dis.readUTF();
            if ((flags & 2) != 0) {
                comment = dis.readUTF();
            }

            final int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                int cardId = dis.readInt();
                int cardFlags = dis.readInt();
                boolean r = (cardFlags & 1) != 0;
                // Cards are read before the template is known, so their positions are set further
                // down.
                cards.add(new Card(cardId, r));
            }

            boolean owningTemplate = (flags & 4) != 0;

            // With flag 4, the stored template is copied and the file's points are added to the
            // copy.
            loadLayout(owningTemplate);
            if (layout == null) throw new Exception("spread not found: " + layoutId);
            if (owningTemplate) {
                // fl bits: 1 title and note, 2 point rotations, 4 point comments, 8 origin.
                int fl = dis.readInt();
                if ((fl & 1) != 0) {
                    layout.title = dis.readUTF();
                    layout.note = dis.readUTF();
                }

				if ((fl & 8) != 0) {
					layout.ensureOrigin();
					// An int written as 0 before the origin is read past.
					dis.readInt();
					layout.origin.x = dis.readFloat();
					layout.origin.y = dis.readFloat();
				}

                // The file holds one point per main card.
                for (int i = 0; i < count; i++) {
                    SpreadTemplate.Marker marker = layout.addPoint();
                    marker.label = dis.readUTF();
                    if ((fl & 4) != 0) {
                        marker.comment = dis.readUTF();
                    }
                    marker.x = dis.readFloat();
                    marker.y = dis.readFloat();
                    if ((fl & 2) != 0) {
                        marker.rotation = dis.readFloat();
                    }
                }

                layout.computeBounds();
            }

            // Card i sits on template point i.
            for (int i = 0; i < count; i++) {
                getCard(i).position = layout.getPoint(i);
            }

            if ((flags & 16) != 0) {
                int sig = dis.readInt();
                // The second int of the significator record is read and not used.
                dis.readInt();
                addSignificator(sig);
            }

            if ((flags & 32) != 0) {
                int extraCount = dis.readInt();
                for (int i = 0; i < extraCount; i++) {
                    int extraId = dis.readInt();
                    boolean re = false;
                    if ((dis.readInt() & 1) != 0) re = true;
                    addExtraCard(extraId, re);
                }
            }

            relayout();

            Bitmap bm = null;
            // The thumbnail is a PNG near the end of the file, decoded from the stream's current
            // position.
            if ((flags & 8) != 0) {
                bm = BitmapFactory.decodeStream(dis, null, UApp.bitmapOptions());
            }

            is.close();
            // A save with no main cards, or with a card count that differs from the template's
            // points, is rejected.
            if (cards.size() == 0 || cards.size() != layout.getPointCount()) throw new Exception("invalid save: wrong cards size");

            saved = true;
            return bm;
        } catch (Throwable e) {
            e.printStackTrace();
            // Logged and rethrown to the caller.
            throw e;
        } finally {
            if (is != null) is.close();
        }
    }

	protected void setDeck(Deck deck) {
		Deck old = this.deck;
		this.deck = deck;
		this.deckId = deck.deckId;

		// Every card is remapped, the significator and the extras included.
		for (int i = 0; i < getCardCount(); i++) {
			Card c = getCardAt(i);
			if (old != null) {
			    // With a previous deck, each card's old ArcanaCard goes through
			    // resolveCardOrFirst, and the index of the card it returns is kept.
			    c.cardId = deck.resolveCardOrFirst(old.card(c.cardId)).cardIndex;
			} else if (c.cardId >= deck.cardCount()) {
				// With no previous deck, ids past the end are clamped to the last card; e.g. id 77
				// in a 22-card deck becomes 21.
				c.cardId = deck.cardCount() - 1;
			}
		}
	}

	public boolean saveToFile(Context context) {
        // The file name comes from timestamp, so saving the same spread again overwrites its file.
        String fileName = fileName();
        File cacheDir = UApp.instance.getMigratedDir();
        if (cacheDir == null) return false;

        File file = new File(cacheDir, fileName);
        try (OutputStream os = new FileOutputStream(file)) {
            DataOutputStream dos = new DataOutputStream(os);
            // Header: 100, then a 0 int, then the real flags; loadFromFile reads past the first
            // two.
            dos.writeInt(100);

            int flags = 0;
            dos.writeInt(flags);
            // 2: comment, 4: embedded template, 8: thumbnail, 16: significator, 32: extra cards
            if (!TextUtils.isEmpty(comment)) flags |= 2;
            if (layout.userComposed) flags |= 4;
            if (significator != null) flags |= 16;
            if (extraCards != null) flags |= 32;
            // Bit 8 is always set, so every save carries a thumbnail.
            flags |= 8;
            dos.writeInt(flags);

            dos.writeInt(layoutId);
            dos.writeInt(deckId);
            dos.writeLong(timestamp);
            dos.writeUTF(name);
            if ((flags & 2) != 0) {
                dos.writeUTF(comment);
            }

            dos.writeInt(cards.size());
            for (int i = 0; i < cards.size(); i++) {
                Card card = (Card) cards.get(i);
                dos.writeInt(card.cardId);
                dos.writeInt(card.reversed ? 1 : 0);
            }

            if ((flags & 4) != 0) {
                int fl = 0;
                if (layout.title != UApp.instance.spreadManager.findSpreadById(layoutId).title) fl |= 1;

                if (layout.origin != null) fl |= 8;

                // fl gets bit 2 or 4 if any point needs it, and then every point writes that
                // field, with empty text for a missing comment.
                for (SpreadTemplate.Marker p : layout.getPoints()) {
                    if (p.isRotated()) {
                        fl |= 2;
                    }
                    if (!TextUtils.isEmpty(p.comment)) {
                        fl |= 4;
                    }
                }

                dos.writeInt(fl);
                if ((fl & 1) != 0) {
                    dos.writeUTF(layout.title == null ? "" : layout.title);
                    dos.writeUTF(layout.note == null ? "" : layout.note);
                }

				if ((fl & 8) != 0) {
					// Written as 0 and read past when loading.
					dos.writeInt(0);
					dos.writeFloat(layout.origin.x);
					dos.writeFloat(layout.origin.y);
				}

                for (SpreadTemplate.Marker p : layout.getPoints()) {
                    dos.writeUTF(p.label == null ? "" : p.label);
                    if ((fl & 4) != 0) {
                        dos.writeUTF(p.comment == null ? "" : p.comment);
                    }
                    dos.writeFloat(p.x);
                    dos.writeFloat(p.y);
                    if ((fl & 2) != 0) {
                        dos.writeFloat(p.rotation);
                    }
                }
            }

            if ((flags & 16) != 0) {
                dos.writeInt(significator.cardId);
                dos.writeInt(0);
            }

            if ((flags & 32) != 0) {
                dos.writeInt(extraCards.size());
                for (int i = 0; i < extraCards.size(); i++) {
                    Card card = (Card) extraCards.get(i);
                    dos.writeInt(card.cardId);
                    dos.writeInt(card.reversed ? 1 : 0);
                }
            }

            if ((flags & 8) != 0) {
                // A 96 × 96 fill-mode render on a transparent background.
                Bitmap b = renderBitmap(context, 96, 96, true, true, false);
                b.compress(Bitmap.CompressFormat.PNG, 100, dos);
                b.recycle();
            }

            // A trailing 0 after the PNG, which loadFromFile does not read.
            dos.writeInt(0);
            dos.flush();
            os.close();
            saved = true;
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
	
	public boolean createShareDialog(Context context) {
		String subject = context.getResources().getString(R.string.share_subject);
		
		String body = "";
		
		if (!TextUtils.isEmpty(name)) {
			body += "<h3>";
			body += context.getResources().getString(R.string.name) + ": ";
			body += name;
			
			body += "</h3>";
		}
		
		if (!TextUtils.isEmpty(comment)) {
			body += "<i>";
			body += context.getResources().getString(R.string.comment) + ": ";
			body += comment;
			
			body += "</i>";
		}
		
		// The template title is always included.
		body += "<h3>";
		body += context.getResources().getString(R.string.spread) + ": ";
		body += layout.title;
		body += "</h3>";
		
		int n = getCardCount();
		for (int i = 0; i < n; i++) {
            Card c = getCardAt(i);
			SpreadTemplate.Marker marker = c.position;
			
			// Each card gets its point's label as a heading when it has one, then the deck's mail
			// HTML for the side it shows.
			if (!TextUtils.isEmpty(marker.label)) {
				body += "<u><h3>"; 
				body += marker.label;
				body += ":";
				body += "</h3></u>";
			}

            Deck.SideStyle sd = c.reversed ? Deck.SideStyle.REVERSED : Deck.SideStyle.NORMAL;
			body += deck.getCardHtml(context, c.cardId, Deck.DisplayMode.MAIL, sd);
		}
		
		body += "<br>---<br>";
		// The import link lets the receiver rebuild the spread through importFromUri.
		body += "<a href=\"" + buildImportUrl() + "\">";
		body += context.getResources().getString(R.string.open_spread);
		body += "</a>";
		body += " (";
		body += context.getResources().getString(R.string.open_spread_hint);
		body += ")";
		body += "<br>";
		
		body += "<br><br>";
		body += context.getResources().getString(R.string.get_app) + " ";
		body += "<a href=\"https://play.google.com/store/apps/details?id=" + "com.mimeno.utarot" + "\">";
		body += context.getResources().getString(R.string.app_name);
		body += "</a>";
		
		// The HTML is turned into styled text for the mail body.
		CharSequence message = Html.fromHtml(body);
		// The attached image is a full-size render scaled down to fit 768 × 768.
		Uri image = exportImage(context, 768, 768, false);
		return UApp.sendEmail(context, null, subject, message, image);
	}

	void touchTimestamp() {
        // Milliseconds since the epoch; fileName formats it to the second.
        timestamp = new Date().getTime();
	}

}
