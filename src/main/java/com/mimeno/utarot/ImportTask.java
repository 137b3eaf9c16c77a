/*
 * Copies a detected image set into a new deck folder on a worker thread, then builds the Deck and
 * a preview image and hands the outcome to the UI thread. ImportParams decides which source file
 * name feeds each destination index, and DeckManager.copyImages writes the img and thumb copies.
 * Cards are stored with the 56 suit cards first and trumps after, unless the set is trumps only.
 * Any failure deletes the folder.
 */
package com.mimeno.utarot;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Locale;

import util.Utils;

class ImportTask implements Runnable {
    final DeckManager manager;
    final DeckManager.ImportParams params;
    final ProgressDialog progress;
    final Activity act;
    final DeckManager.DeckSource src;

    ImportTask(DeckManager manager, DeckManager.ImportParams params, ProgressDialog progress, Activity act, DeckManager.DeckSource src) {
        this.manager = manager;
        this.params = params;
        this.progress = progress;
        this.act = act;
        this.src = src;
    }

    @Override
    public void run() {
        boolean success = false;
        String error = null;
        File deckDir = null;
        Deck deck = null;
        // Starts from nextDeckId, at least 1000, and restarts the scan whenever an existing id is
        // not below it. Example: ids 1000 and 1003 with nextDeckId 1001 give 1004.
        int deckId = manager.nextDeckId;
        if (deckId < 1000) {
            deckId = 1000;
        }

        // pick an id above every existing deck id
        to_next_id:
        for (;;) {
            for (Iterator iter = manager.decks.iterator(); iter.hasNext(); ) {
                int existingId = ((Deck) iter.next()).deckId;
                if (deckId <= existingId) {
                    deckId = existingId + 1;
                    continue to_next_id;
                }
            }
            break;
        }

        String dirName = Deck.deckDirName(deckId);
        String cur = null;
        try {
            File destRootDir = UApp.instance.getDownloadDir();
            if (destRootDir == null) {
                throw new Exception("No destination storage");
            }

            // deckDir keeps the deck folder for the preview file and for deletion on
            // failure.
            deckDir = destRootDir = new File(destRootDir, dirName);
            // The result of mkdir is ignored; isDirectory afterwards also accepts a folder that
            // already exists.
            destRootDir.mkdir();
            if (!destRootDir.isDirectory()) {
                throw new Exception("Failed to create destination folder");
            }

            File destImgDir = new File(destRootDir, "img/");
            destImgDir.mkdir();
            if (!destImgDir.isDirectory()) {
                throw new Exception("Failed to create destination folder");
            }

            File destThumbDir = new File(destRootDir, "thumb/");
            destThumbDir.mkdir();
            if (!destThumbDir.isDirectory()) {
                throw new Exception("Failed to create destination folder");
            }

            // start is where trumps begin in stored order (56 for a full set, 0 for trumps only),
            // so gap is the trumps count; count 78 gives gap 22.
            int start = params.trumpsOnly ? 0 : 56;
            int gap = params.count - start;
            progress.setMax(params.count);
            progress.setIndeterminate(false);

            for (int i = 0; i < params.count; ++i) {
                String fname;
                if (params.type == 0) {
                    int srcI = i;
                    if (params.reversed && !params.trumpsOnly) {
                        // For count 78, destination i takes source (i + 22) % 78: destinations 0
                        // to 55 get sources 22 to 77, and 56 to 77 get sources 0 to 21.
                        srcI = (i + gap) % params.count;
                    }

                    String fmt = params.numericNames ? "%d.jpg" : "%02d.jpg";
                    fname = String.format(Locale.US, fmt, srcI + params.startIndex);
                } else {
                    int suit = 4;
                    String rankName;
                    if (params.trumpsOnly) {
                        rankName = String.format(Locale.US, "%02d", i + 1);
                    } else {
                        // Indexes 0 to 55 give 14 ranks per suit in the order of suits, and ranks
                        // 10 to 13 use court names. Example: i 24 is suit 1 rank 10,
                        // cups_page.jpg, and i 60 is trumps_05.jpg.
                        suit = i < 56 ? i / 14 : 4;
                        int rank = i < 56 ? i % 14 : i - 56;
                        boolean isCourt = suit != 4 && rank >= 10;
                        rankName = isCourt ? DeckManager.ranks[rank - 10] : String.format(Locale.US, "%02d", rank + 1);
                    }

                    fname = String.format(Locale.US, "%s_%s.jpg", DeckManager.suits[suit], rankName);
                }

                // Remembers the file in progress so the error message can name it.
                cur = fname;
                // Destinations are named by stored index, padded to two digits.
                String destFname = String.format(Locale.US, "%02d.jpg", i);
                DeckManager.copyImages(act, src, fname, destImgDir, destThumbDir, destFname);
                // Progress moves only on odd indexes.
                if (progress != null && (i & 1) != 0) {
                    progress.setProgress(i);
                }
            }

            cur = params.backFileName;
            if (cur != null) {
                DeckManager.copyImages(act, src, cur, destImgDir, destThumbDir, "bk.jpg");
            }

            success = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            // With no current file name, the failure happened during setup, before any image.
            error = "Error while processing: " + cur;
            if (TextUtils.isEmpty(cur)) {
                error = "Init Error";
            }

            if (ex.getMessage() != null) {
                error = error + "\n" + ex.getMessage();
            }
        }

        if (success) {
            deck = new Deck();
            // The Deck is built only after every copy has succeeded; loading its images can still
            // fail the import.
            deck.init(deckId, dirName, params.count, params.trumpsOnly);
            deck.deckName = src.getName();

            try {
                deck.loadImages();
                deck.loaded = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                error = "Error: load image data";
                success = false;
            }
        }

        if (success) {
            // preview: three cards side by side with 1px gaps
            Bitmap preview = null;
            Canvas canvas = null;
            int x = 0;

            try {
                for (int i = 0; i < 3; ++i) {
                    // Cards at one sixth, one half and five sixths of the deck; 78 cards give
                    // indexes 13, 39 and 65.
                    int cardIndex = deck.cardCount() * (i * 2 + 1) / 6;
                    Bitmap cardImage = deck.getCardImage(cardIndex, 165, 240, false);
                    if (preview == null) {
                        int imgW = cardImage.getWidth();
                        // Sized from the first card: three widths plus two 1px gaps, at its
                        // height.
                        preview = Bitmap.createBitmap(imgW * 3 + 2, cardImage.getHeight(), Bitmap.Config.ARGB_8888);
                        canvas = new Canvas(preview);
                    }

                    canvas.drawBitmap(cardImage, x, 0.0F, null);
                    x += 1 + cardImage.getWidth();
                    cardImage.recycle();
                }

                File previewFile = new File(deckDir, "preview.jpg");
                FileOutputStream outStm = new FileOutputStream(previewFile);
                preview.compress(Bitmap.CompressFormat.JPEG, 90, outStm);
                outStm.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                error = "Error: create preview";
                success = false;
            }
        }

        if (!success) {
            if (deckDir != null) {
                Utils.deleteRecursive(deckDir);
            }

            UApp.instance.logEvent("import_deck", "failed");
        }

        // ImportFinish closes the dialog and either continues to the picker or reports the error.
        act.runOnUiThread(new ImportFinish(this, success, deck, error));
    }
}
