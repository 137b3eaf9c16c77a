/*
 * Models one card deck, a set of cards in suits with text attributes, optional word dictionaries
 * and images. A deck is built either by parsing an XML description in load, or as a user deck
 * through init and readState, which restores the state that writeState and save store. A deck may
 * have a parent. Card positions are mapped across the parent chain through each card's linkedIndex
 * and through fallback entries kept on root cards, and resolveCard uses both to find matching
 * cards in other decks. The rendering methods merge the attributes of the parent chain and of
 * related decks, plus user notes, into HTML through HtmlBuilder, either as views in a layout or as
 * one string. Installed and update state live as bits in long preferences, and notes live in
 * separate files.
 */
package com.mimeno.utarot;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.DrawableIds;
import app.ui.MenuIds;
import app.ui.StringIds;
import app.ui.StyleIds;
import util.AppLog;
import app.util.Html2;

import com.mimeno.util.ListPreferenceMultiSelect;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Deck {
    /**
     * Chosen by the deck tag's format attribute, with HTML as the default set by reset. With TEXT,
     * cleanText trims card text read from element content and turns its newlines into <br>. With
     * HTML, that text is kept exactly as written.
     */
    enum TextFormat {
        HTML,
        TEXT,
    }

    /**
     * Role of an attribute declaration, read from the attr tag's type value. An attr with no type,
     * or with an unrecognised one, stays COMMON. renderAttrs treats SEPARATOR, USER_ALT, HEADER,
     * HEADER_ANONYM and EMBED_CHILD as layout markers, and the other kinds as text to show.
     */
    enum AttrType {
        COMMON,
        INFO,
        NORMAL,
        REVERSED,
        HEADER,
        HEADER_ANONYM,
        SEPARATOR,
        USER_ALT,
        BLOCK,
        MAIN_BLOCK,
        EMBED_CHILD,
    }

    /**
     * Layout of the default 78-card deck. It has four regular suits of cardsPerSuit 14 cards,
     * indexes 0 to 55, then the special suit at index specialSuit 4 with the remaining 22.
     * extraCards is the count of cards before the special suit. A minimal init sets every field
     * here to 0, except suitTotal, which it sets to 1.
     */
    int suitSlots = 4;
    int specialSuit = 4;
    int suitTotal = 5;
    int cardsPerSuit = 14;
    int reserveCount = 10;
    int rankSlots = 4;
    int fullCount = 56;
    int extraCards = 56;

    /**
     * True for user decks built by init. It makes reset use "usr:" paths and makes setParent
     * recompute the card links.
     */
    public boolean custom = false;
    /**
     * Set only once loadImages has measured the card images, so a deck whose images are missing
     * stays unloaded.
     */
    public boolean loaded = false;
    public boolean flagR = false;
    public boolean hidden = false;
    public DownloadState download = null;

    public String dirName;
    public int deckId;
    public String deckName;
    public String info;
    public String[] mirrorUrls;
    /**
     * Cards in index order. A card's position in this list equals its cardIndex, which load checks
     * and init assigns in sequence.
     */
    private ArrayList cards = new ArrayList();
    /**
     * Suits by id. load requires the ids to arrive as 0, 1, 2 and so on, so a suit's id equals its
     * position in this list.
     */
    private ArrayList suits = new ArrayList();
    /**
     * Attribute declarations in document order. The order matters, because nextPartAttr, the
     * header skipping and the separators in renderAttrs all depend on neighbouring entries.
     */
    private ArrayList attributes = new ArrayList();

    public boolean printCardName = false;
    /**
     * Optional names indexed by card position within a suit. A null entry or a null list means no
     * name is set.
     */
    private ArrayList lowCardNames = null;
    /**
     * Dictionaries by their dict name. The map is created on the first dict tag, so it stays null
     * for decks without one.
     */
    private HashMap dictionaries;
    private TextFormat format;
    private Deck parent;
    private int cardWidth;
    private int cardHeight;
    private int thumbWidth;
    private int thumbHeight;
    /**
     * Both flags are set by loadImages and read by imagePath and scaledBitmap.
     */
    private boolean hasThumbs = false;
    private boolean hasBackground = false;

    /**
     * Shared image getter for the img tags that translateWord inserts into card HTML.
     */
    public static DrawableLoader drawableLoader = new DrawableLoader();

    /**
     * Normalises raw text from deck.xml. Only the spaces at the very start and at most one newline
     * at each end are removed. For example, with TEXT format and toBreaks, "  \nA\nB\n" becomes
     * "\nA\nB\n", then "A\nB", then "A<br>B".
     */
    private String cleanText(String text, boolean toBreaks) {
        // Card text in HTML format is returned untouched. Info text (toBreaks false) is always
        // trimmed, whatever the format.
        if (format != TextFormat.TEXT && toBreaks) return text;
        text = text.replace("\r", "");
        int indentCount = 0;
        while (indentCount < text.length() && text.charAt(indentCount) == ' ') indentCount++;
        if (indentCount != 0) text = text.substring(indentCount);
        if (text.startsWith("\n")) text = text.substring(1);
        if (text.endsWith("\n")) text = text.substring(0, text.length() - 1);
        if (toBreaks) text = text.replace("\n", "<br>");
        return text;
    }

    /**
     * Searches this deck before its parent chain, so a child attribute with the same name as a
     * parent's shadows it. Returns null when no deck in the chain declares the name.
     */
    private Attribute findAttr(String name) {
        for (int i = 0; i < attributes.size(); i++) {
            Attribute attr = (Attribute) attributes.get(i);
            if (name.equals(attr.name)) return attr;
        }

        if (parent != null) return parent.findAttr(name);
        return null;
    }

    /**
     * Returns the attribute declared right after attr, but only if that one has a part key. A
     * multi-part split therefore stops at the first following declaration without a key, or at the
     * end of the list. If attr belongs to an ancestor, the search is delegated to the deck that
     * owns it.
     */
    private Attribute nextPartAttr(Attribute attr) {
        int i = 0;
        for (; i < attributes.size(); i++) {
            if (attributes.get(i) == attr) break;
        }

        if (i < attributes.size()) {
            i++;
            if (i >= attributes.size()) return null;
            Attribute next = (Attribute) attributes.get(i);
            if (TextUtils.isEmpty(next.partKey)) return null;
            return next;
        }

        if (parent != null) return parent.nextPartAttr(attr);
        return null;
    }

    /**
     * Puts a deck back to its defaults before init or load fills it. It must run after custom and
     * dirName are set, because both paths are built from them.
     */
    private void reset() {
        cards.clear();
        suits.clear();
        attributes.clear();
        loaded = false;
        parent = null;
        printCardName = false;
        format = TextFormat.HTML;
        frameColor = 0;
        frameSize = 0;
        fadeSize = 0;
        showCardName = true;
        showSuitName = true;
        showFooter = true;
        showCredits = true;
        showBackground = true;
        // For a user deck both paths become "usr:<dir>/". For a downloaded deck, basePath is
        // "<dir>/" (deck.xml and preview.jpg) and dataPath is "dlc:<dir>/" (images).
        basePath = (this.custom ? "usr:" : "") + dirName + "/";
        dataPath = (this.custom ? "usr:" : "dlc:") + dirName + "/";
    }

    /**
     * Builds an empty user deck. cardTotal is the total card count, with 0 meaning 78, or 22 when
     * minimal. Regular suits get cardsPerSuit cards each, and the special suit gets the remainder.
     * In the default layout that is 4*14 = 56 plus 78-56 = 22, so card 60 is card 4 of suit 4.
     */
    public void init(int id, String dirName, int cardTotal, boolean minimal) {
        if (cardTotal == 0) cardTotal = minimal ? 22 : 78;

        this.custom = true;
        this.deckId = id;
        this.dirName = dirName;

        // reset clears the suits and cards lists, so the loop below starts from empty lists, and
        // it also drops any previous parent.
        reset();

        // A minimal deck has one suit, suit 0, which is also the special suit. Every card goes
        // into it, because count is cardTotal - 0.
        if (minimal) {
            suitSlots = 0;
            specialSuit = 0;
            suitTotal = 1;
            cardsPerSuit = 0;
            reserveCount = 0;
            rankSlots = 0;
            fullCount = 0;
            extraCards = 0;
        }

        int totalCount = 0;
        for (int i = 0; i < suitTotal; i++) {
            CardText suit = new CardText(this, i, null, null);
            suits.add(suit);
            // With the default layout and cardTotal 78, suits 0 to 3 each get 14 cards and suit 4
            // gets 78 - 56 = 22. With a minimal layout and cardTotal 22, suit 0 gets 22 - 0 = 22.
            int count = i == specialSuit ? cardTotal - extraCards : cardsPerSuit;
            for (int n = 0; n < count; n++) {
                // totalCount becomes the card's index in the whole deck and n its position in the
                // suit. The card has no name and no inherit link.
                ArcanaCard card = new ArcanaCard(this, suit, totalCount, n, null, -1);
                cards.add(card);
                totalCount++;
            }
        }
    }

    public static class DownloadState {
        DownloadTask task;
        ProgressBar progress;
        float fraction;
    }

    /**
     * One-based bit position in the "decks_updates" preference. A value of 0 or less means the
     * deck takes no part in update tracking.
     */
    public int updateBit = 0;

    private static class Dictionary {
        /**
         * Keys are stored lower-cased with Locale.US when parsed, and translateWord looks them up
         * the same way.
         */
        public HashMap entries = new HashMap();
    }

    private static class DictEntry {
        public String value;
        public String image;
    }

    /**
     * One attr declaration from deck.xml. ref and dict are resolved at parse time against
     * declarations that come earlier, and partKey marks the attributes that a multi-part value is
     * split into.
     */
    static class Attribute {
        String name;
        String title;
        AttrType kind;
        boolean inheritValue = false;
        boolean mailVisible = false;
        Attribute ref;
        Dictionary dict;
        boolean multi = false;
        String partKey;

        /**
         * Splits value into words made of ASCII letters, digits and underscores, and translates
         * each one. Every other character is copied as is. For example, "cups_2, Fire" becomes
         * translateWord("cups_2") + ", " + translateWord("Fire"). Without a dictionary, or with an
         * empty value, the input is returned unchanged.
         */
        public String translate(String value, boolean addPics, boolean checkExists) {
            if (dict == null || TextUtils.isEmpty(value)) return value;
            String result = "";
            String key = "";
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') ||
                        (ch >= '0' && ch <= '9') || ch == '_') {
                    key += ch;
                } else {
                    if (!TextUtils.isEmpty(key)) {
                        result += translateWord(key, addPics, checkExists);
                        key = "";
                    }
                    result += ch;
                }
            }

            // A word that runs up to the end of the string has no delimiter after it, so it is
            // translated here.
            if (!TextUtils.isEmpty(key)) {
                result += translateWord(key, addPics, checkExists);
            }

            return result;
        }

        /**
         * The lookup is case-insensitive. With checkExists, an unknown word is logged unless it is
         * all digits. With addPics, the entry's image becomes an img tag in front of the value.
         * When the result is empty, the original word is kept.
         */
        public String translateWord(String word, boolean addPics, boolean checkExists) {
            if (TextUtils.isEmpty(word)) return word;
            String result = null;
            DictEntry entry = (DictEntry) dict.entries.get(word.toLowerCase(Locale.US));
            if (entry != null) result = entry.value;
            if (checkExists && entry == null && !TextUtils.isDigitsOnly(word)) {
                AppLog.log("warning, word not found: " + word + " (" + name + ")");
            }

            if (addPics && entry != null && entry.image != null) {
                result = "<img src=\"" + entry.image + "\"/>" + result;
            }
            return !TextUtils.isEmpty(result) ? result : word;
        }
    }

    private String basePath;
    private String dataPath;

    public abstract static class ImageSource implements Html2.TagHandler {
    }

    /**
     * Resolves img sources to "pics/<lower-cased source>.png" and sizes them to the text. For
     * example, with scaledDensity 3.0 and altFontScale 1.0 the scale is 2, so a 24x24 picture gets
     * bounds of 48x48.
     */
    public static class DrawableLoader implements Html2.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            Bitmap bitmap = UApp.decodeBitmapOrDefault("pics/" + source.toLowerCase(Locale.US) + ".png", 1);
            Resources resources = UApp.instance.getResources();
            Drawable drawable = new BitmapDrawable(resources, bitmap);
            float scale = resources.getDisplayMetrics().scaledDensity * UApp.instance.altFontScale / 1.5f;
            drawable.setBounds(0, 0, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale));
            return drawable;
        }
    }

    /**
     * Returns false for null, for an empty string and for text made only of spaces, tabs, carriage
     * returns and newlines.
     */
    public static boolean isNotBlank(String text) {
        if (text == null) return false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch != ' ' && ch != '\n' && ch != '\r' && ch != '\t') return true;
        }

        return false;
    }

    /**
     * Applies the optional rounded-corner frame and the optional printed card name. When flip is
     * set, both are drawn rotated 180 degrees about the centre, so the image comes out upside
     * down. Returns the bitmap to use in place of the argument.
     */
    private Bitmap decorate(Bitmap bitmap, int index, boolean mask, boolean highEnd, boolean flip) {
        if (mask) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap decorated = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(decorated);
            if (flip) canvas.rotate(180.0f, width * 0.5f, height * 0.5f);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // The source image is painted through a clamped shader, so only the part inside the
            // rounded rectangle is kept and the corners stay transparent.
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            RectF fillRect = new RectF(0, 0, width, height);
            // Corner radius as a share of the width. A 200-pixel-wide image gets a radius of 12
            // when highEnd and 20 otherwise.
            float radius = width * (highEnd ? 0.06f : 0.10f);
            canvas.drawRoundRect(fillRect, radius, radius, paint);
            paint.setStrokeWidth(highEnd ? 2.8f : 0);
            paint.setStyle(Paint.Style.STROKE);
            paint.setShader(null);
            // High-end images get a 2.8-pixel translucent border. Otherwise the border is a
            // hairline, denser for the card back (index -1) than for faces.
            int color = highEnd ? 0xb0000000 : index == -1 ? DENSE_BLACK : FAINT_BLACK;
            paint.setColor(color);
            canvas.drawRoundRect(fillRect, radius, radius, paint);
            bitmap = decorated;
        }

        // Names are printed only on card faces, never on the back at index -1.
        if (printCardName && index >= 0) {
            // Drawing on a Canvas needs a mutable bitmap, so an immutable one is replaced by a
            // mutable copy and the original is recycled.
            if (!bitmap.isMutable()) {
                Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                bitmap.recycle();
                bitmap = copy;
            }

            ArcanaCard card = card(index);

            String name = card.getFullName().toUpperCase(Locale.getDefault());
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Canvas canvas = new Canvas(bitmap);
            if (flip) canvas.rotate(180.0f, width * 0.5f, height * 0.5f);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // Text size is 3.5 percent of the height, centred, with its baseline at 99 percent of
            // the height. A 400-pixel-high card gets 14-pixel text drawn at y 396.
            paint.setTextSize(bitmap.getHeight() * 0.035f);
            canvas.drawText(name, width * 0.5f, height * 0.99f, paint);
        }

        return bitmap;
    }

    /**
     * Without a thumb folder, the full image is decoded with sample step 4 to stand in for the
     * thumb.
     */
    private Bitmap loadThumb(int index) {
        if (!hasThumbs) return loadCardBitmap(index, 4);
        return loadBitmap(imagePath(index, true), 1);
    }

    private Bitmap loadCardBitmap(int index, int sampleStep) {
        return loadBitmap(imagePath(index, false), sampleStep);
    }

    /**
     * Index -1 is the card back. It is the deck's own bk.jpg only when loadImages found one,
     * otherwise a shared default path without the deck prefix. Faces use two-digit names, so index
     * 5 maps to "img/05.jpg" and index 60 to "img/60.jpg".
     */
    private String imagePath(int index, boolean thumb) {
        String path = dataPath + (thumb ? "thumb/" : "img/");
        if (index == -1)
            return hasBackground ? path + "bk.jpg" : thumb ? "default_bk_thumb.jpg" : "default_bk.jpg";
        return path + String.format(Locale.US, "%02d.jpg", index);
    }

    private Bitmap loadBitmap(String path, int sampleStep) {
        return UApp.decodeBitmapOrDefault(path, sampleStep);
    }

    /**
     * Writes udeck.dat into the deck's existing folder in the download directory. The layout is
     * two zero ints, the deck id, the writeState block and a closing zero int, and readDeckFile
     * skips the first three ints in the same order. Returns false when storage or the folder is
     * missing or writing fails.
     */
    public boolean save() {
        File sdCard = UApp.instance.getDownloadDir();
        if (sdCard == null) return false;
        File deckFolder = new File(sdCard, dirName);
        if (!deckFolder.exists() || !deckFolder.isDirectory()) return false;
        File file = new File(deckFolder, "udeck.dat");

        try (FileOutputStream fileStream = new FileOutputStream(file)) {
            DataOutputStream stream = new DataOutputStream(fileStream);
            stream.writeInt(0);
            stream.writeInt(0);

            stream.writeInt(deckId);
            writeState(stream);

            stream.writeInt(0);
            stream.flush();
            fileStream.close();
            return true;
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stores the user's card notes. Once the MIGRATE_STATE preference is 1 they go to a text file,
     * before that to a binary one. When no card has a note, the file is deleted.
     */
    public void saveNotes() {
        boolean asText = UApp.instance.getIntPref("MIGRATE_STATE", 0) == 1;
        String fileName = dirName + (asText ? "_notes.txt" : "_user.dat");
        boolean has = false;
        for (int n = 0; n < cards.size(); n++) {
            ArcanaCard card = (ArcanaCard) cards.get(n);
            if (card.hasDescription()) {
                has = true;
                break;
            }
        }

        File sdCard = UApp.instance.getMigratedDir();
        if (sdCard == null) return;
        File file = new File(sdCard, fileName);

        if (has) {
            try (FileOutputStream fileStream = new FileOutputStream(file)) {
                if (asText) {
                    String notes = "";
                    for (int n = 0; n < cards.size(); n++) {
                        ArcanaCard card = (ArcanaCard) cards.get(n);
                        if (card.hasDescription()) {
                            // Records start with "#" and a one-based card number. Every "#" in the
                            // note is doubled, so a note line "#5" is written as "##5".
                            // loadUserNotes only takes a line as a record header when its second
                            // character is a digit.
                            notes += "#" + (n + 1) + "\n";
                            notes += card.description.replace("#", "##");
                            notes += "\n";
                        }
                    }

                    OutputStreamWriter stream = new OutputStreamWriter(fileStream);
                    stream.write(notes);
                    stream.flush();
                    stream.close();
                } else {
                    DataOutputStream stream = new DataOutputStream(fileStream);
                    for (int n = 0; n < cards.size(); n++) {
                        ArcanaCard card = (ArcanaCard) cards.get(n);
                        if (card.hasDescription()) {
                            // Binary records are a one-based card number and the note. A number of
                            // 0 ends the file, so the numbers start at 1.
                            stream.writeInt(n + 1);
                            stream.writeUTF(card.description);
                        }
                    }

                    stream.writeInt(0);
                    stream.flush();
                    stream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            file.delete();
        }
    }

    /**
     * Writes the deck state that readState reads back. Both methods must keep the same field order
     * and flag bits. Bit 1 marks info, bit 2 a non-default layout, 256 custom card names, 512 own
     * suit texts, 1024 low card names and 2048 selected indices. Bits 65536 through 1048576 record
     * display switches that are turned off.
     */
    public void writeState(DataOutputStream stream) throws IOException {
        int flags = 0;
        if (!TextUtils.isEmpty(info)) flags |= 1;
        // The default layout is 78 cards with 22 in the special suit, 14 per suit, 5 suits and 4
        // rank slots. Any difference adds the layout block, so readState can rebuild the deck with
        // init.
        if (cards.size() != 78 || getRegularCount() != 22 || cardsPerSuit != 14
                || suitTotal != 5 || rankSlots != 4) {
            flags |= 2; // custom layout
        }

        for (int i = 0; i < cards.size(); i++) {
            ArcanaCard card = (ArcanaCard) cards.get(i);
            if (card.getCustomName() != null) {
                flags |= 256;
                break;
            }
        }

        for (int i = 0; i < suits.size(); i++) {
            CardText suit = (CardText) suits.get(i);
            if (suit.getOwnTitle() != null || suit.getOwnDescription() != null) {
                flags |= 512;
                break;
            }
        }

        if (lowCardNames != null) {
            for (int i = 0; i < lowCardNames.size(); i++) {
                String name = (String) lowCardNames.get(i);
                if (name != null) {
                    flags |= 1024;
                    break;
                }
            }
        }

        for (int i = 0; i < cards.size(); i++) {
            ArcanaCard card = (ArcanaCard) cards.get(i);
            if (card.selectedIndex != -1) {
                flags |= 2048;
                break;
            }
        }

        if (!showCardName) flags |= 65536;
        if (!showSuitName) flags |= 131072;
        if (!showCredits) flags |= 262144;
        if (!showBackground) flags |= 524288;
        if (!showFooter) flags |= 1048576;

        stream.writeInt(flags);
        // Two reserved ints that readState reads and ignores.
        stream.writeInt(0);
        stream.writeInt(0);
        if ((flags & 2) != 0) {
            stream.writeInt(cards.size());
            stream.writeInt(cardsPerSuit);
            stream.writeInt(rankSlots);
            stream.writeInt(suitSlots);
            stream.writeInt(suitTotal);
            stream.writeInt(getRegularCount());
            stream.writeInt(0);
        }

        // The parent is stored by deck id, with -1 for none. readState looks it up in the deck
        // store again.
        stream.writeInt(parent != null ? parent.deckId : -1);
        stream.writeUTF(dirName);

        if ((flags & 2048) != 0) {
            for (int i = 0; i < cards.size(); i++) {
                ArcanaCard card = (ArcanaCard) cards.get(i);
                stream.writeInt(card.selectedIndex);
            }
        }

        stream.writeUTF(deckName);

        if ((flags & 1) != 0) stream.writeUTF(info);

        stream.writeFloat(frameSize);

        if ((flags & 256) != 0) {
            for (int i = 0; i < cards.size(); i++) {
                ArcanaCard card = (ArcanaCard) cards.get(i);
                String name = card.getCustomName();
                // Every card gets an entry, with an empty string for no name, so the reader can
                // match entries to cards by position.
                if (name == null) name = "";
                stream.writeUTF(name);
            }
        }
        if ((flags & 512) != 0) {
            for (int i = 0; i < suits.size(); i++) {
                CardText suit = (CardText) suits.get(i);
                String title = suit.getOwnTitle();
                String description = suit.getOwnDescription();
                if (title == null) title = "";
                if (description == null) description = "";
                stream.writeUTF(title);
                stream.writeUTF(description);
            }
        }

        if ((flags & 1024) != 0) {
            stream.writeInt(lowCardNames.size());
            for (int i = 0; i < lowCardNames.size(); i++) {
                String name = (String) lowCardNames.get(i);
                if (name == null) name = "";
                stream.writeUTF(name);
            }
        }
    }

    /**
     * Built-in decks only. Reports an update when the deck's bit in "decks_updates" is clear. The
     * shift has lower precedence than the subtraction, so updateBit 3 tests bit 2, value 4.
     */
    public boolean hasUpdate() {
        if (custom) return false;
        if (updateBit <= 0) return false;
        long updates = UApp.instance.getLongPref("decks_updates", 0);
        return (updates & 1L << updateBit - 1) == 0;
    }

    /**
     * SneakyThrows lets the IOException below leave the method undeclared. load catches it as an
     * Exception, while readState passes it to its caller.
     */
    @SneakyThrows
    public void loadImages() {
        // Only the bounds of card 0 are read. Every card image is assumed to share its size, so
        // that size sets aspectRatio and the sample steps in scaledBitmap.
        BitmapFactory.Options options = UApp.readBitmapOptions(imagePath(0, false));
        cardWidth = options.outWidth;
        cardHeight = options.outHeight;
        if (cardWidth <= 0 || cardHeight <= 0) throw new IOException("invalid image sizes");
        // Height over width. A 300x525 card gives 1.75.
        aspectRatio = cardHeight / (float) cardWidth;
        AppLog.log("card_sz: " + cardWidth + "x" + cardHeight + " " + aspectRatio);

        String thumbPath = imagePath(0, true);
        // Thumbs are assumed to exist for every card when the thumb of card 0 exists.
        hasThumbs = UApp.resourceExists(thumbPath);
        if (hasThumbs) {
            options = UApp.readBitmapOptions(thumbPath);
            this.thumbWidth = options.outWidth;
            this.thumbHeight = options.outHeight;
        } else {
            AppLog.log("thumbs not found");
        }

        hasBackground = UApp.resourceExists(dataPath + "img/bk.jpg");
    }

    /**
     * Height-to-width ratio of the card images. It stays 0 until loadImages has run.
     */
    private float aspectRatio;

    public Bitmap loadPreview() {
        return UApp.decodeBitmapOrDefault(basePath + "preview.jpg", 1);
    }

    /**
     * Restores a user deck from "udeck<id>/udeck.dat" in the download directory. dirName is set
     * first, so later paths use it. The stored id is skipped and the id argument is used in its
     * place.
     */
    public void readDeckFile(int id) throws IOException {
        dirName = deckDirName(id);

        File sdCard = UApp.instance.getDownloadDir();
        if (sdCard == null) throw new IOException("no storage");
        File folder = new File(sdCard, dirName);
        if (!folder.exists() || !folder.isDirectory()) throw new IOException("no file");
        File file = new File(folder, "udeck.dat");

        try (FileInputStream fileStream = new FileInputStream(file)) {
            DataInputStream dataStream = new DataInputStream(fileStream);

            dataStream.readInt();
            dataStream.readInt();
            dataStream.readInt();           // id

            readState(dataStream, id);
        }
    }

    /**
     * Rebuilds a user deck from a writeState block, reading fields in exactly the order they were
     * written.
     */
    public void readState(DataInputStream stream, int id) throws IOException {
        int flags = stream.readInt();
        stream.readInt();
        stream.readInt();
        int totalCount;
        boolean minimal;

        // Only the total card count and the cards per suit are used. The other five ints are read
        // so the stream stays aligned. A stored perSuit of 0 marks a minimal deck, so a 22-card
        // minimal deck comes back as init(id, ..., 22, true).
        if ((flags & 2) != 0) {
            totalCount = stream.readInt();
            int cardsPerSuit = stream.readInt();
            stream.readInt();
            stream.readInt();
            stream.readInt();
            stream.readInt();
            stream.readInt();
            minimal = cardsPerSuit == 0;
        } else {
            totalCount = 0;
            minimal = false;
        }

        int inheritId = stream.readInt();
        stream.readUTF();               // dir name
        // init can only run after the layout and the inherit id have been read, and it resets the
        // deck, so every field below must be set after it.
        this.init(id, deckDirName(id), totalCount, minimal);

        // Selected indices are restored before setParent, because setParent derives each card's
        // linkedIndex from selectedIndex.
        if ((flags & 2048) != 0) { // selectedCards
            for (int i = 0; i < cards.size(); i++) {
                ArcanaCard card = (ArcanaCard) cards.get(i);
                card.selectedIndex = stream.readInt();
            }
        }

        if (inheritId != -1) setParent(UApp.instance.deckStore.findDeckById(inheritId));

        // A set bit means the switch is off, so a flags value of 0 turns all five switches on.
        showCardName = (flags & 65536) == 0;
        showSuitName = (flags & 131072) == 0;
        showCredits = (flags & 262144) == 0;
        showBackground = (flags & 524288) == 0;
        showFooter = (flags & 1048576) == 0;

        deckName = stream.readUTF();

        if ((flags & 1) != 0) info = stream.readUTF();

        frameSize = stream.readFloat();

        if ((flags & 256) != 0) {
            String name;
            for (int i = 0; i < cards.size(); i++) {
                ArcanaCard card = (ArcanaCard) cards.get(i);
                name = stream.readUTF();
                card.setCustomName(name);
            }
        }

        if ((flags & 512) != 0) {
            for (int i = 0; i < suits.size(); i++) {
                CardText suit = (CardText) suits.get(i);
                String title = stream.readUTF();
                String description = stream.readUTF();
                // Empty strings written for missing texts are passed to setTitle and
                // setDescription as they are.
                suit.setTitle(title);
                suit.setDescription(description);
            }
        }

        if ((flags & 1024) != 0) {
            lowCardNames = new ArrayList();
            int count = stream.readInt();
            for (int i = 0; i < count; i++) {
                String name = stream.readUTF();
                // Empty names are stored as null, matching the way writeState writes a null name
                // as "".
                lowCardNames.add(TextUtils.isEmpty(name) ? null : name);
            }
        }

        // loadImages may throw if card 0 has no readable image, so loaded is set only after it
        // returns.
        loadImages();
        loaded = true;
        loadUserNotes();
    }

    /**
     * The five show flags are reset to true by reset, copied by copyFrom, and stored inverted in
     * writeState flags. For a custom deck they control which attributes, credits, footers and
     * other-deck notes are shown.
     */
    public String approxSize;
    public boolean showCardName;
    public boolean showSuitName;
    public boolean showFooter;
    public boolean showCredits;
    public boolean showBackground;

    /**
     * Parsed as a hexadecimal integer from the deck's frame_color attribute.
     */
    public int frameColor;
    public float fadeSize;
    public float frameSize;

    /**
     * Reads the notes that saveNotes wrote, from the file that the MIGRATE_STATE preference
     * selects. Returns quietly when storage or the file is missing. Records whose card number lies
     * past the end of the deck are ignored.
     */
    private void loadUserNotes() throws IOException {
        boolean asText = UApp.instance.getIntPref("MIGRATE_STATE", 0) == 1;
        String fileName = dirName + (asText ? "_notes.txt" : "_user.dat");

        File sdCard = UApp.instance.getMigratedDir();
        if (sdCard == null) return;
        File file = new File(sdCard, fileName);
        if (!file.exists()) return;

        try (FileInputStream fileStream = new FileInputStream(file)) {
            if (asText) {
                InputStreamReader stream = new InputStreamReader(fileStream);
                BufferedReader reader = new BufferedReader(stream);

                int n = 0;
                String description = "";

                String line;
                while (true) {
                    line = reader.readLine();
                    if (line == null) break;
                    // A line counts as a record header only when "#" is followed by a digit.
                    // Everything else, including "##" lines, belongs to the current note.
                    if (line.startsWith("#") && line.length() > 1 && line.charAt(1) >= '0' && line.charAt(1) <= '9') {
                        // handle prev record
                        if (n != 0 && isNotBlank(description)) {
                            int index = n - 1;
                            if (index < cards.size()) {
                                ArcanaCard card = (ArcanaCard) cards.get(index);
                                card.description = description;
                            }
                        }
                        description = "";
                        line = line.trim();
                        try {
                            n = Integer.parseInt(line.substring(1));
                        } catch (NumberFormatException ignored) {
                            // bad record number: text up to the next record is dropped
                            n = 0;
                        }
                    } else {
                        if (!description.isEmpty()) description += "\n";
                        // Reverses the doubling done by saveNotes.
                        line = line.replace("##", "#");
                        description += line;
                    }
                }

                // handle last record
                if (n != 0 && isNotBlank(description)) {
                    int index = n - 1;
                    if (index < cards.size()) {
                        ArcanaCard card = (ArcanaCard) cards.get(index);
                        card.description = description;
                    }
                }
                reader.close();
            } else {
                DataInputStream stream = new DataInputStream(fileStream);

                while (true) {
                    // Records are read until the zero terminator. A file that ends before it makes
                    // readInt throw EOFException out of this method.
                    int n = stream.readInt();
                    if (n == 0) break;

                    String line = stream.readUTF();

                    int index = n - 1;
                    if (index < cards.size()) {
                        ArcanaCard card = (ArcanaCard) cards.get(index);
                        card.description = line;
                    }
                }

                stream.close();
            }
        }
    }

    /**
     * Loads a downloaded deck from its XML description. With check, it also verifies the installed
     * data, marks the deck installed and measures its images. Throws on malformed structure: wrong
     * suit or card ids, bad inherit ids, unnamed dictionaries or invalid attr declarations.
     */
    public void load(String dirName, boolean check) throws Exception {
        AppLog.log("load deck: " + dirName);

        // custom and dirName must be set before reset, because reset builds basePath from them.
        this.custom = false;
        this.dirName = dirName;

        reset();

        String lang = UApp.instance.getLanguage2();
        String fileName = basePath + "deck-" + lang + ".xml";
        InputStream rawStream;
        // A localised deck-<lang>.xml is used only for languages other than "en", and only when it
        // exists. Otherwise deck.xml is read.
        if (lang.equals("en") || !UApp.resourceExists(fileName)) {
            fileName = basePath + "deck.xml";
            rawStream = UApp.openStream(fileName);
        } else {
            rawStream = UApp.openStream(fileName);
        }

        AppLog.log("parse: " + fileName);

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setValidating(false);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(rawStream, null);

        int suitIndex = 0;
        int cardsTotal = 0;

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("deck")) {
                    int inherit = 0;
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        String attrName = parser.getAttributeName(i);
                        String value = parser.getAttributeValue(i);
                        if (attrName.equals("id")) {
                            // The id decides the deck's bit in the installed and update
                            // preferences, so isInstalled accepts only ids from 1 to 64.
                            deckId = Integer.parseInt(parser.getAttributeValue(i));
                        } else if (attrName.equals("name")) {
                            deckName = value;
                        } else if (attrName.equals("print_card_name")) {
                            printCardName = value != null && value.equals("true");
                        } else if (attrName.equals("format")) {
                            if (value.equals("text")) {
                                format = TextFormat.TEXT;
                            }
                        } else if (attrName.equals("frame_color")) {
                            frameColor = Integer.parseInt(parser.getAttributeValue(i), 16);
                        } else if (attrName.equals("frame_sz")) {
                            frameSize = Float.parseFloat(parser.getAttributeValue(i));
                        } else if (attrName.equals("fade_sz")) {
                            fadeSize = Float.parseFloat(parser.getAttributeValue(i));
                        } else if (attrName.equals("inherit")) {
                            inherit = Integer.parseInt(parser.getAttributeValue(i));
                        }
                    }

                    // The parent must already be in the deck store and must not be this deck, so
                    // decks have to be loaded parents first.
                    if (inherit != 0) {
                        parent = UApp.instance.deckStore.findDeckById(inherit);
                        if (parent == null || parent == this)
                            throw new Exception("invalid inherit id");
                    }

                    // Walks the direct children of the deck element. Each branch below consumes
                    // its child's end tag itself, so the END_TAG test here only stops at the
                    // deck's own end tag.
                    for (int token = parser.next(); token != XmlPullParser.END_DOCUMENT && token != XmlPullParser.END_TAG; token = parser.next()) {
                        if (token == XmlPullParser.START_TAG) {
                            name = parser.getName();
                            if (name.equals("info")) {
                                // The text inside info is optional. The second next() moves past
                                // the info end tag.
                                if (parser.next() == XmlPullParser.TEXT) {
                                    info = parser.getText();
                                    info = cleanText(info, false);
                                }
                                parser.next();
                            } else if (name.equals("low_card_names")) {
                                lowCardNames = new ArrayList();
                                for (int token2 = parser.next(); token2 != XmlPullParser.END_DOCUMENT && token2 != XmlPullParser.END_TAG; token2 = parser.next()) {
                                    if (token2 == XmlPullParser.START_TAG) {
                                        name = parser.getName();
                                        if (name.equals("item")) {
                                            String value = parser.getAttributeValue(null, "v");
                                            lowCardNames.add(TextUtils.isEmpty(value) ? null : value);
                                            parser.next();
                                        }
                                        parser.next();
                                    }
                                }
                            } else if (name.equals("dict")) {
                                name = parser.getAttributeValue(null, "name");
                                if (TextUtils.isEmpty(name)) throw new Exception("dict require name");
                                if (dictionaries == null) dictionaries = new HashMap();
                                Dictionary dict = new Dictionary();
                                dictionaries.put(name, dict);

                                // Entries are stored under the lower-cased key, so a key that
                                // appears twice keeps only its last entry.
                                for (int token2 = parser.next(); token2 != XmlPullParser.END_DOCUMENT &&
                                        token2 != XmlPullParser.END_TAG; token2 = parser.next()) {
                                    if (token2 == XmlPullParser.START_TAG) {
                                        name = parser.getName();
                                        if (name.equals("item")) {
                                            DictEntry entry = new DictEntry();
                                            String key = parser.getAttributeValue(null, "key");
                                            entry.value = parser.getAttributeValue(null, "v");
                                            entry.image = parser.getAttributeValue(null, "img");
                                            dict.entries.put(key.toLowerCase(Locale.US), entry);
                                            parser.next();
                                        }
                                        parser.next();
                                    }
                                } // dict loop
                            } else if (name.equals("attr")) {
                                Attribute attr = new Attribute();
                                attr.kind = AttrType.COMMON;

                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    String attrName = parser.getAttributeName(i);
                                    String value = parser.getAttributeValue(i);

                                    if (attrName.equals("name")) {
                                        attr.name = value;
                                    } else if (attrName.equals("title")) {
                                        attr.title = value;
                                    } else if (attrName.equals("type")) {
                                        // "normal" is checked outside the chain below. No later
                                        // branch matches it, so it keeps NORMAL.
                                        if (value.equals("normal")) {
                                            attr.kind = AttrType.NORMAL;
                                        }

                                        if (value.equals("info")) {
                                            attr.kind = AttrType.INFO;
                                        } else if (value.equals("reversed")) {
                                            attr.kind = AttrType.REVERSED;
                                        } else if (value.equals("block")) {
                                            attr.kind = AttrType.BLOCK;
                                        } else if (value.equals("main_block")) {
                                            attr.kind = AttrType.MAIN_BLOCK;
                                        } else if (value.equals("separator")) {
                                            attr.kind = AttrType.SEPARATOR;
                                        } else if (value.equals("user_alt")) {
                                            attr.kind = AttrType.USER_ALT;
                                        } else if (value.equals("header")) {
                                            attr.kind = AttrType.HEADER;
                                        } else if (value.equals("header_anonym")) {
                                            attr.kind = AttrType.HEADER_ANONYM;
                                        } else if (value.equals("embed_child")) {
                                            attr.kind = AttrType.EMBED_CHILD;
                                        }
                                    } else if (attrName.equals("inherit_val")) {
                                        attr.inheritValue = value.equals("true");
                                    } else if (attrName.equals("mail")) {
                                        attr.mailVisible = value.equals("true");
                                    } else if (attrName.equals("ref")) {
                                        // A ref can only name an attribute declared earlier in
                                        // this deck. Otherwise it stays null.
                                        for (int n = 0; n < attributes.size(); n++) {
                                            Attribute other = (Attribute) attributes.get(n);
                                            if (value.equals(other.name)) {
                                                attr.ref = other;
                                                break;
                                            }
                                        }
                                    } else if (attrName.equals("dict")) {
                                        // A dict can only name a dictionary declared earlier in
                                        // the file. An unknown name leaves it null.
                                        if (dictionaries != null) {
                                            attr.dict = (Dictionary) dictionaries.get(value);
                                        }
                                    } else if (attrName.equals("multi")) {
                                        attr.multi = value.equals("true");
                                    } else if (attrName.equals("part_key")) {
                                        attr.partKey = value;
                                    }
                                }

                                // Only separators, user-notes markers and embed markers may be
                                // unnamed. Every other attribute needs a name, because card
                                // elements refer to it by tag name.
                                if ((attr.kind == AttrType.SEPARATOR || attr.kind == AttrType.USER_ALT || attr.kind == AttrType.EMBED_CHILD || !TextUtils.isEmpty(attr.name))) {
                                    attributes.add(attr);
                                } else {
                                    throw new Exception("invalid attr declaration");
                                }
                                parser.next();
                            } else if (name.equals("suit")) {
                                String suitName = null;
                                String suitNameOf = null;
                                int suitId = -1;

                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    String attrName = parser.getAttributeName(i);
                                    if (attrName.equals("id")) {
                                        suitId = Integer.parseInt(parser.getAttributeValue(i));
                                    } else if (attrName.equals("name")) {
                                        suitName = parser.getAttributeValue(i);
                                    } else if (attrName.equals("name_of")) {
                                        suitNameOf = parser.getAttributeValue(i);
                                    }
                                }

                                // Suits must appear with ids 0, 1, 2 and so on, in that order. Any
                                // other id aborts the load.
                                if (suitId == suitIndex) {
                                    CardText suit = new CardText(this, suitId, suitName, suitNameOf);
                                    suits.add(suit);

                                    int cardIndex = 0;
                                    int token2 = parser.next();
                                    while (token2 != XmlPullParser.END_DOCUMENT && token2 != XmlPullParser.END_TAG) {
                                        if (token2 == XmlPullParser.START_TAG) {
                                            name = parser.getName();
                                            if (name.equals("card")) {
                                                String cardName = null;
                                                int cardId = -1;
                                                int cardInherit = -1;

                                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                                    String attrName = parser.getAttributeName(i);
                                                    String value = parser.getAttributeValue(i);
                                                    if (attrName.equals("id")) {
                                                        cardId = Integer.parseInt(value);
                                                    } else if (attrName.equals("name")) {
                                                        cardName = value;
                                                    } else if (attrName.equals("inherit")) {
                                                        cardInherit = Integer.parseInt(value);
                                                    }
                                                }

                                                // Card ids count across the whole deck. If suit 0
                                                // holds ids 0 to 13, the first card of suit 1 must
                                                // have id 14.
                                                if (cardId == -1 || cardId != cardsTotal)
                                                    throw new Exception("card id mismatch: " + cardName + " " + cardId + "/" + cardsTotal);
                                                // An inherit id must name an existing card of the
                                                // parent, so it needs a parent with more cards than
                                                // the id.
                                                if (cardInherit != -1) {
                                                    if (parent == null || cardInherit >= parent.cardCount())
                                                        throw new Exception("invalid card inherit id: " + cardId + " : " + cardInherit);
                                                }

                                                ArcanaCard card = new ArcanaCard(this, suit, cardId, cardIndex, cardName, cardInherit);
                                                cards.add(card);
                                                // Linking happens as soon as the card is added,
                                                // while the parent chain is already fixed by the
                                                // deck tag.
                                                linkInherited(card);

                                                // handle attributes
                                                for (int token3 = parser.next(); token3 != XmlPullParser.END_DOCUMENT && token3 != XmlPullParser.END_TAG; token3 = parser.next()) {
                                                    if (token3 == XmlPullParser.START_TAG) {
                                                        name = parser.getName();

                                                        // The tag name is the attribute name. Names declared
                                                        // by ancestors are found too. Unknown tags are only
                                                        // logged, and their content is skipped.
                                                        Attribute attr = findAttr(name);
                                                        boolean isAttr = attr != null;

                                                        if (!isAttr)
                                                            AppLog.log("warning: unknown tag: " + name);

                                                        // A v attribute takes precedence. The element's
                                                        // text, passed through cleanText with breaks, is
                                                        // used only when v is blank.
                                                        String value =
                                                                isAttr ? parser.getAttributeValue(null, "v") : null;

                                                        int token4 = parser.next();
                                                        if (token4 == XmlPullParser.TEXT && isAttr && !isNotBlank(value)) {
                                                            value = parser.getText();
                                                            value = cleanText(value, true);
                                                        }

                                                        if (isAttr) {
                                                            if (isNotBlank(value)) {
                                                                if (card.attributeValues == null)
                                                                    card.attributeValues = new HashMap();
                                                                card.attributeValues.put(name, value);
                                                                // In debug builds, translating once reports any word
                                                                // missing from the dictionary. The result itself is
                                                                // thrown away.
                                                                if (AppLog.isDebug() && attr.dict != null) {
                                                                    attr.translate(value, true, true);
                                                                }
                                                            }

                                                            // split a multi-part value at the part keys of the following attributes
                                                            if (attr.multi) {
                                                                Attribute prevPart = attr;
                                                                for (; ; ) {
                                                                    attr = nextPartAttr(attr);
                                                                    if (attr == null || TextUtils.isEmpty(attr.partKey)) break;

                                                                    // Example: the value "Love<br><br>Work: career" and
                                                                    // a following part key "Work:". part1 becomes "Love"
                                                                    // after up to two trailing <br> are cut. The
                                                                    // remainder, after the key and one space, becomes
                                                                    // "career". The loop keeps splitting the remainder
                                                                    // with the keys after it, and a key that is not
                                                                    // found is skipped.
                                                                    int index = value.indexOf(attr.partKey);
                                                                    if (index != -1) {
                                                                        String part1 = value.substring(0, index);
                                                                        if (part1.endsWith("<br>")) {
                                                                            part1 = part1.substring(0, part1.length() - "<br>".length());
                                                                            if (part1.endsWith("<br>")) {
                                                                                part1 = part1.substring(0, part1.length() - "<br>".length());
                                                                            }
                                                                        }

                                                                        index += attr.partKey.length();
                                                                        if (index < value.length() && value.charAt(index) == ' ') index++;
                                                                        value = value.substring(index);

                                                                        card.attributeValues.put(prevPart.name, part1);
                                                                        card.attributeValues.put(attr.name, value);
                                                                        prevPart = attr;
                                                                    }
                                                                }
                                                            }
                                                        }

                                                        parser.next();
                                                    }
                                                } // for card attrs

                                                // cardIndex counts positions within the suit and
                                                // cardsTotal counts positions across the deck.
                                                cardIndex++;
                                                cardsTotal++;
                                            } else {
                                                // suit-level attribute value
                                                for (int i = 0; i < attributes.size(); i++) {
                                                    Attribute attr = (Attribute) attributes.get(i);
                                                    if (!name.equals(attr.name)) continue;

                                                    String value = parser.getAttributeValue(null, "v");
                                                    if (!TextUtils.isEmpty(value)) {
                                                        if (suit.attributeValues == null)
                                                            suit.attributeValues = new HashMap();
                                                        suit.attributeValues.put(name, value);
                                                        if (AppLog.isDebug() && attr.dict != null) {
                                                            attr.translate(value, true, true);
                                                        }
                                                    }
                                                    break;
                                                }
                                                parser.next();
                                            }
                                        }

                                        token2 = parser.next();
                                    } // for cards

                                } else {
                                    throw new Exception("suit id mismatch: " + suitName + " " + suitId + "/" + suitIndex);
                                }
                                suitIndex++;
                            }
                        }
                    }
                }
            }

            eventType = parser.next();
        }

        rawStream.close();

        AppLog.log("cards: " + cards.size());
        AppLog.log("suits: " + suits.size());

        // A deck without cards is rejected before any notes or images are touched.
        if (cards.size() == 0)
            throw new Exception("no cards in deck");
        loadUserNotes();

        if (!check) return;
        // Installation is checked only when the deck's data file exists. A deck that is not yet
        // marked installed is accepted only when its data matches md5, and it is deleted
        // otherwise.
        if (!UApp.userFileExists(dirName)) return;
        if (!isInstalled()) {
            AppLog.log("not installed, check: " + dirName);
            if (UApp.verifyUserFile(dirName, md5)) {
                AppLog.log("good");
                markInstalled(true);
            } else {
                AppLog.log("md5 mismatch, delete: " + dirName);
                UApp.deleteUserFile(dirName);
                return;
            }
        }

        // A deck whose images cannot be measured is marked not installed again and stays unloaded.
        try {
            loadImages();
            loaded = true;
        } catch (Exception unused) {
            markInstalled(false);
        }
    }

    /**
     * Expected digest passed to verifyUserFile when load checks data that is not yet marked
     * installed.
     */
    public byte[] md5;

    public boolean isInstalled() throws Exception {
        // Each deck owns one bit of a 64-bit preference, so deck id 1 is bit 0 and deck id 64 is
        // bit 63.
        if (deckId < 1 || deckId > 64) throw new Exception("big deck id not implemented: " + deckId);
        long installedMask = UApp.instance.getLongPref("decks_installed", 0);
        return (installedMask & (1L << (deckId - 1))) != 0;
    }

    public boolean sameRoot(Deck other) {
        return root() == other.root();
    }

    /**
     * Follows parent links up to the deck that has no parent. It returns this deck when the deck
     * has none.
     */
    public Deck root() {
        return parent == null ? this : parent.root();
    }

    /**
     * Follows linkedIndex up through every ancestor to the root deck's index. If the chain ends on
     * a root card at a different position from this card's index, that root card remembers this
     * deck's card under this deck. resolveCard uses that entry to map the root card back here.
     */
    private void linkInherited(ArcanaCard card) {
        // check inheritance
        Deck topDeck = parent;
        if (topDeck == null) return;
        int index = card.linkedIndex;
        // A card that links to its own index, or whose linkedIndex is 1000000, needs no entry.
        // resolveCard also returns null for 1000000.
        if (index == card.cardIndex || index == 1000000) return;

        Deck prevDeck = null;
        // Each step replaces the index with the matching ancestor card's own linkedIndex. prevDeck
        // ends as the root deck and index as the root position.
        while (topDeck != null) {
            ArcanaCard ancestorCard = topDeck.card(index);
            index = ancestorCard.linkedIndex;
            prevDeck = topDeck;
            topDeck = topDeck.parent;
        }

        if (index == card.cardIndex) return;

        ArcanaCard rootCard = prevDeck.card(index);
        if (rootCard.fallbackCards == null) rootCard.fallbackCards = new HashMap();
        rootCard.fallbackCards.put(this, card);
    }

    /**
     * Sets or clears the deck's bit in "decks_installed" and, when updateBit is positive, its bit
     * in "decks_updates" too. deckId 3 uses mask 4.
     */
    public void markInstalled(boolean value) {
        long installedMask = UApp.instance.getLongPref("decks_installed", 0);
        long mask = 1L << (deckId - 1);
        if (value) installedMask |= mask;
        else installedMask &= ~mask;
        UApp.instance.putLongPref("decks_installed", installedMask);

        if (updateBit <= 0) return;
        long updatesMask = UApp.instance.getLongPref("decks_updates", 0);
        mask = 1L << (updateBit - 1);
        if (value) updatesMask |= mask;
        else updatesMask &= ~mask;
        UApp.instance.putLongPref("decks_updates", updatesMask);
    }

    /**
     * Deletes the notes file that the MIGRATE_STATE preference currently selects. The file of the
     * other format is left as it is.
     */
    public void deleteNotes() {
        boolean asText = UApp.instance.getIntPref("MIGRATE_STATE", 0) == 1;
        String fileName = dirName + (asText ? "_notes.txt" : "_user.dat");

        File sdCard = UApp.instance.getMigratedDir();
        if (sdCard != null) {
            File file = new File(sdCard, fileName);
            file.delete();
        }
    }

    public int cardCount() {
        return cards.size();
    }

    /**
     * Never returns null. Whatever resolveCard cannot match falls back to the same index, or to
     * card 0 when that index is out of range, or when this deck has no suit cards and the card is
     * not in the special suit.
     */
    public ArcanaCard resolveCardOrFirst(ArcanaCard sourceCard) {
        ArcanaCard card = resolveCard(sourceCard, false);
        if (card != null) return card;
        if (sourceCard.cardIndex >= cardCount() || (hasNoSuitCards() && !sourceCard.suit.isSpecialSuit()))
            return card(0);
        return card(sourceCard.cardIndex);
    }

    /**
     * Returns this deck's counterpart of a card from another deck, or null. Decks sharing a root
     * map through the linkedIndex chain and the fallback entries. Other decks map by index, unless
     * sameRootOnly is set.
     */
    public ArcanaCard resolveCard(ArcanaCard sourceCard, boolean sameRootOnly) {
        // Same-deck lookups return null, so hasCard and the credit loops handle the deck itself
        // separately.
        if (sourceCard.deck == this) return null;
        if (!canInherit(sourceCard.deck)) return null;

        Deck fromDeck = sourceCard.deck;
        Deck topDeck = fromDeck.parent;
        Deck curDeck = fromDeck;
        int index = sourceCard.linkedIndex;
        // Cards carrying the 1000000 marker map to nothing in any other deck.
        if (index == 1000000) return null;

        boolean sameRoot = sameRoot(sourceCard.deck);

        // The chain is only followed when the index fits in the source deck's parent. Otherwise
        // the code falls through to mapping by index.
        boolean crossDeck = sameRoot &&
                (topDeck == null || index < topDeck.cardCount());

        if (crossDeck) {
            // Walks up to the root. curDeck ends as the root deck and index as the root position.
            while (topDeck != null) {
                ArcanaCard card = topDeck.card(index);
                index = card.linkedIndex;
                curDeck = topDeck;
                topDeck = topDeck.parent;
            }

            ArcanaCard card = curDeck.card(index);
            // When this deck is the root, the root card itself is the answer.
            if (curDeck == this) return card;

            if (card.fallbackCards == null) {
                // Without fallback entries the card maps by position. A deck without suit cards
                // only accepts cards from the special suit.
                return index < cardCount() && (!hasNoSuitCards() || card.suit.isSpecialSuit()) ? card(index) : null;
            }

            Deck deck = this;
            // Checks this deck first, then each ancestor below the root, for an entry that
            // linkInherited left on the root card. The match is this deck's card at the stored
            // card's index.
            do {
                ArcanaCard fallbackCard = (ArcanaCard) card.fallbackCards.get(deck);
                if (fallbackCard != null) return card(fallbackCard.cardIndex);
                deck = deck.parent;
            } while (deck != curDeck && deck != null);

            return index < cardCount() && (!hasNoSuitCards() || card.suit.isSpecialSuit()) ? card(index) : null;
        }

        if (sameRootOnly) return null;

        index = sourceCard.cardIndex;
        if (sourceCard.suit.isSpecialSuit()) {
            // Reversed cards are shifted by the difference in suit-card counts. A source card with
            // index 60 in a deck with extraCards 56 maps to index 4 in a deck with extraCards 0.
            index = index - sourceCard.deck.extraCards + extraCards;
        } else if (hasNoSuitCards()) {
            return null;
        }

        return index < cardCount() ? card(index) : null;
    }

    /**
     * True when the deck at this index resolves to a card here by either rule, same root or by
     * index.
     */
    public boolean hasCard(Deck deck, int index) {
        if (deck == this) return true;
        return resolveCard(deck.card(index), false) != null;
    }

    /**
     * Every deck is accepted, so resolveCard never stops at this check.
     */
    public boolean canInherit(Deck fromDeck) {
        return true;
    }

    /**
     * An index at or past the end falls back to suit 0.
     */
    public CardText suit(int index) {
        return (CardText) suits.get(index >= suits.size() ? 0 : index);
    }

    public Deck getParent() {
        return parent;
    }

    /**
     * True for minimal user decks, which hold only special-suit cards.
     */
    public boolean hasNoSuitCards() {
        return cardsPerSuit == 0;
    }

    /**
     * Folder and file-name stem of user deck id. For example, id 7 gives "udeck7".
     */
    public static String deckDirName(int id) {
        return "udeck" + id;
    }

    /**
     * Accumulates card HTML during one render. With a layout, each flushBlock turns the HTML
     * gathered so far into its own TextView. Without one, everything stays in html for
     * getCardHtml.
     */
    private static class HtmlBuilder {
        /**
         * Child decks pushed by renderAttrs while it climbs to the root. An EMBED_CHILD attribute
         * pops the nearest one.
         */
        ArrayList nestedStack;
        /**
         * Decks whose attributes were already rendered for this card, so each deck renders at most
         * once.
         */
        ArrayList seenBlocks;
        String html;
        /**
         * Headers and separators held back until real text follows. renderAttrs drops whatever is
         * left, so a header with nothing under it never appears.
         */
        String pendingText;
        Context context;
        LinearLayout layout;
        boolean first;
        /**
         * When set, the HTML gathered until endCollapse becomes a collapsible view.
         */
        boolean collapseNext;
        boolean userCommentsFirst;
        /**
         * Set by the first renderExtras call that gets past its checks, so notes appear at most
         * once per card.
         */
        boolean finished;
        boolean showMail;
        /**
         * Comma-joined list from preferences. A header named in it hides the attributes that
         * follow it.
         */
        String showDescs;
        ArcanaCard card;

        public HtmlBuilder(Context context, LinearLayout layout) {
            seenBlocks = new ArrayList();
            nestedStack = new ArrayList();
            this.context = context;
            this.layout = layout;
            html = "";
            pendingText = "";
            first = true;
            collapseNext = false;
            userCommentsFirst = UApp.instance.getBoolPref("user_comments_first", false);
            finished = false;
            showMail = UApp.instance.getBoolPref("mail_full", false) && UApp.instance.isVip();
            showDescs = UApp.instance.getStringPref("show_descs_list", "");
        }

        /**
         * Without a layout, blank adds one <br> and the HTML keeps growing. With a layout, the
         * HTML so far becomes one view and html is emptied.
         */
        private void flushBlock(boolean last, boolean blank) {
            first = false;
            if (layout == null) {
                if (blank) html += "<br>";
                return;
            }

            CollapsibleTextView collapsible = null;
            TextView textView = null;
            if (collapseNext) {
                textView = collapsible = new CollapsibleTextView(context);
            } else {
                textView = new TextView(context);
            }

            UApp.applyTextStyle(textView, 16.0f, true);
            textView.setTextColor(Color.BLACK);
            textView.setText(fixSpacing(Html2.fromHtml(html, drawableLoader, null, null)));

            LinearLayout.LayoutParams lpars = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(lpars);

            layout.addView(textView);

            if (collapseNext) {
                collapsible.addToggle(context, layout);
            }

            html = "";
        }

        /**
         * Closes a collapsible section, writing its content into its own collapsible view.
         */
        private void endCollapse() {
            if (collapseNext) {
                flushBlock(false, true);
                collapseNext = false;
            }
        }

        private void flushPending() {
            endCollapse();
        }

        private void flushAll() {
            flushBlock(true, false);
        }

        /**
         * Adds a <br> only after the first block, and only while the current block has no HTML
         * yet.
         */
        public void breakLine() {
            if (first) return;
            if (!isBlockEmpty()) return;
            html += "<br>";
        }

        /**
         * Writes held-back headers and separators just before the text that follows them.
         */
        void flushExtra() {
            if (!TextUtils.isEmpty(pendingText)) {
                breakLine();

                html += pendingText;
                pendingText = "";
            }
        }

        private boolean isBlockEmpty() {
            return TextUtils.isEmpty(html);
        }

        private boolean isSpace(char ch) {
            return ch == ' ' || ch == '\t' || ch == '\n';
        }

        private void beginCollapse(boolean blank) {
            flushBlock(false, blank);
            collapseNext = true;
        }

        /**
         * Only on Android releases "4.1" and "4.1.1", a space is inserted before each span that
         * starts after a non-whitespace character, and after each span that ends before one. Other
         * releases get the text back as is.
         */
        private Spanned fixSpacing(Spanned spanned) {
            String ver = Build.VERSION.RELEASE;
            if (!ver.equals("4.1") && !ver.equals("4.1.1")) return spanned;

            SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);
            int len = ssb.length();

            Object[] spans = ssb.getSpans(0, len, Object.class);
            for (Object span : spans) {
                int start = ssb.getSpanStart(span);
                if (start >= 1 && !isSpace(ssb.charAt(start - 1))) {
                    ssb.insert(start, " ");
                }
                int end = ssb.getSpanEnd(span);
                if (end < ssb.length() && !isSpace(ssb.charAt(end))) {
                    ssb.insert(end, " ");
                }
            }

            return ssb;
        }

        private static class CollapsibleTextView extends TextView {
            public CollapseState collapseState = CollapseState.UNSET;
            public boolean expanded = true;
            View toggleView;

            enum CollapseState {
                UNSET,
                NOTCOLLAPSABLE,
                COLLAPSABLE,
            }

            public CollapsibleTextView(Context context) {
                super(context);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // Text longer than 9 lines can be collapsed. The state field keeps this method
                // from resetting the line limit on every measure pass.
                boolean collapsable = getLineCount() > 9;
                CollapseState newState = collapsable ? CollapseState.COLLAPSABLE : CollapseState.NOTCOLLAPSABLE;

                if (collapseState == newState) {
                    return;
                }

                collapseState = newState;
                // Changing maxLines alters the height, so the view is measured again below.
                // toggleView must already exist, which addToggle ensures before the view is laid
                // out.
                setMaxLines(collapsable && expanded ? 6 : Integer.MAX_VALUE);
                toggleView.setVisibility(collapsable ? View.VISIBLE : View.GONE);

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            /**
             * Starts at 6 lines with the toggle hidden. onMeasure shows the toggle only when the
             * full text is longer than 9 lines.
             */
            public void addToggle(final Context context, LinearLayout layout) {
                setMaxLines(6);

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                toggleView = inflater.inflate(MenuIds.collapseToggle, null);
                toggleView.setVisibility(View.GONE);
                layout.addView(toggleView);

                final ImageView button = (ImageView) toggleView.findViewById(StringIds.toggleButton);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While expanded is true the text is capped at 6 lines, and the more
                        // indicator stays visible.
                        expanded = !expanded;
                        setMaxLines(expanded ? 6 : Integer.MAX_VALUE);
                        button.setImageResource(expanded ? DrawableIds.expandIcon : DrawableIds.collapseIcon);
                        toggleView.findViewById(StringIds.moreIndicator).setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
                    }
                });
            }
        }
    }

    enum DisplayMode {
        STD,
        QUOTE,
        MAIL,
    }

    enum SideStyle {
        NORMAL,
        REVERSED,
        INFO,
    }

    /**
     * ARGB colours with alpha 0x40 and 0xF0. decorate uses the lighter one for card faces and the
     * denser one for the back.
     */
    private static final int FAINT_BLACK = 0x40000000;
    private static final int DENSE_BLACK = 0xf0000000;

    /**
     * Removes this deck's fallback entries from every root card. It must run before parent
     * changes, because root() follows the current parent.
     */
    private void unlinkParent() {
        Deck root = root();
        if (root == this) return;
        for (int i = 0; i < root.cards.size(); i++) {
            ArcanaCard rootCard = (ArcanaCard) root.cards.get(i);
            if (rootCard.fallbackCards != null) {
                rootCard.fallbackCards.remove(this);
            }
        }
    }

    /**
     * Replaces the parent and, for user decks, rebuilds every card's link. This keeps fallback
     * entries under one parent at a time.
     */
    public void setParent(Deck parent) {
        if (this.parent != null) {
            unlinkParent();
        }

        this.parent = parent;

        if (custom) {
            int effSpecialSuit = specialSuit;
            int delta = 0;

            if (parent != null && hasNoSuitCards()) {
                // A deck without suit cards maps onto the parent's special suit. With a default
                // parent, delta is 56, so card 4 links to parent card 60.
                delta = parent.extraCards;
                effSpecialSuit = parent.specialSuit;
            }

            for (int i = 0; i < cards.size(); i++) {
                ArcanaCard card = (ArcanaCard) cards.get(i);
                int index = card.selectedIndex;
                // Cards carrying the 1000000 marker keep it as their link, and no fallback entry
                // is made for them.
                if (index == 1000000) {
                    card.linkedIndex = 1000000;
                    continue;
                }

                // selectedIndex -1 means the card at the same position, shifted by delta.
                if (index == -1) index = i + delta;
                card.linkedIndex = index;
                linkInherited(card);
            }

            // Built-in decks only change parent here. Their links were made while load parsed
            // them.
            suit(specialSuit).originalPosition = effSpecialSuit;
        }
    }

    /**
     * Adds to result, in declaration order, the header attributes of this deck that have both a
     * name and a title. Parent headers are not included.
     */
    public void collectHeaders(List result) {
        for (int i = 0; i < attributes.size(); i++) {
            Attribute attr = (Attribute) attributes.get(i);
            boolean isHeader = attr.kind == AttrType.HEADER || attr.kind == AttrType.HEADER_ANONYM;
            if (!isHeader || TextUtils.isEmpty(attr.name) || TextUtils.isEmpty(attr.title)) continue;
            result.add(attr);
        }
    }

    /**
     * Renders this deck's attributes for one card into builder. With inheritable, the call first
     * climbs to the root, pushing each child onto nestedStack, so ancestors render first and a
     * child appears wherever an ancestor declares EMBED_CHILD.
     */
    private void renderAttrs(Context context, ArcanaCard card, DisplayMode mode, SideStyle side, HtmlBuilder builder, boolean inheritable) {
        if (inheritable && parent != null) {
            builder.nestedStack.add(this);
            parent.renderAttrs(context, card, mode, side, builder, true);
            return;
        }

        // Decks already rendered are skipped, so renderCard's later pass over the store does not
        // repeat them.
        if (builder.seenBlocks.contains(this)) return;
        builder.seenBlocks.add(this);

        builder.flushPending();

        boolean quote = mode == DisplayMode.QUOTE;
        boolean mail = mode == DisplayMode.MAIL;
        boolean full = !mail && !quote;
        // SideStyle.INFO shows both normal and reversed attributes.
        boolean showNormal = side == SideStyle.NORMAL || side == SideStyle.INFO;
        boolean showReversed = side == SideStyle.REVERSED || side == SideStyle.INFO;

        boolean skipChild = false;

        AttrType lastKind = AttrType.SEPARATOR;
        boolean currentFirst = true;

        for (int i = 0; i < attributes.size(); i++) {
            Attribute attr = (Attribute) attributes.get(i);

            // skipChild is set by a header listed in showDescs.
            if (skipChild) {
                // skip until the next header, embed or user notes attribute
                if (attr.kind == AttrType.HEADER || attr.kind == AttrType.HEADER_ANONYM ||
                        attr.kind == AttrType.EMBED_CHILD || attr.kind == AttrType.USER_ALT) {
                    skipChild = false;
                } else {
                    continue;
                }
            }

            if (attr.kind == AttrType.SEPARATOR) {
                if (!currentFirst) builder.pendingText += "<br>";
                currentFirst = true;
                lastKind = attr.kind;
                continue;
            }

            if (attr.kind == AttrType.USER_ALT) {
                // Notes go here only when the user_comments_first preference is on. Otherwise
                // renderExtras returns at once.
                builder.flushExtra();
                renderExtras(context, card, mode, side, builder, true, !currentFirst);
                currentFirst = true;
                lastKind = attr.kind;
                continue;
            }

            boolean isAnyHeader = attr.kind == AttrType.HEADER || attr.kind == AttrType.HEADER_ANONYM;
            if (isAnyHeader) {
                if (!TextUtils.isEmpty(attr.name) && ListPreferenceMultiSelect.contains(builder.showDescs, attr.name)) {
                    skipChild = true;
                    continue;
                }

                boolean isHeader = attr.kind == AttrType.HEADER;
                if (isHeader) {
                    builder.pendingText += "<h3>" + attr.title + ":</h3>";
                    currentFirst = true;
                } else {
                    currentFirst = false;
                }
                lastKind = attr.kind;
                continue;
            }

            if (attr.kind == AttrType.EMBED_CHILD) {
                // Renders the nearest child deck in place. Its own attributes are rendered without
                // climbing again.
                if (!builder.nestedStack.isEmpty()) {
                    builder.flushExtra();
                    Deck nested = (Deck) builder.nestedStack.get(builder.nestedStack.size() - 1);
                    builder.nestedStack.remove(builder.nestedStack.size() - 1);
                    nested.renderAttrs(context, card, mode, side, builder, false);
                }

                currentFirst = false;
                lastKind = attr.kind;
                continue;
            }

            // In mail mode, only attributes marked mail are sent, unless the user has the
            // full-mail option.
            if (mail && !attr.mailVisible && !builder.showMail) continue;
            if (attr.kind == AttrType.NORMAL && !showNormal) continue;
            if (attr.kind == AttrType.REVERSED && !showReversed) continue;

            boolean isBlockStyle = attr.kind == AttrType.BLOCK || attr.kind == AttrType.MAIN_BLOCK;
            boolean isInfo = attr.kind == AttrType.INFO;
            boolean reduceFont = isInfo && !mail && !quote;

            // When the card shown belongs to another, custom deck, that deck's switches hide this
            // deck's info attributes (showCardName) or its other attributes (showSuitName).
            Deck attrDeck = builder.card.deck;
            if (attrDeck != this && attrDeck.custom &&
                    (!attrDeck.showCardName && isInfo || !attrDeck.showSuitName && !isInfo))
                continue;

            String text = card.resolveText(attr, true, full);

            if (TextUtils.isEmpty(text)) continue;

            builder.flushExtra();

            // The "Reversed" label goes before the first of a run of reversed attributes only.
            if (attr.kind == AttrType.REVERSED && lastKind != AttrType.REVERSED) {
                if (!currentFirst) builder.html += "<br>";
                builder.html += "<b>" + context.getString(StyleIds.reversed) + ":</b> ";

                if (!TextUtils.isEmpty(attr.title)) builder.html += "<br>";
            }

            // Block attributes get their own collapsible section, opened with a blank line unless
            // they come first.
            if (isBlockStyle) builder.beginCollapse(!currentFirst);

            if (reduceFont) builder.html += "<font size=\"85%\">";

            if (!TextUtils.isEmpty(attr.title)) {
                builder.html += "<b>" + attr.title + ": </b>";
                if (isBlockStyle) builder.html += "<br>";
            }

            builder.html += text;

            if (reduceFont) builder.html += "</font>";

            if (isBlockStyle) {
                builder.endCollapse();
            } else {
                builder.html += "<br>";
            }

            currentFirst = false;
            lastKind = attr.kind;
        }

        // Headers and separators still waiting here have no text after them, so they are dropped.
        builder.pendingText = "";
    }

    /**
     * An index at or past the end falls back to card 0.
     */
    public ArcanaCard card(int index) {
        return (ArcanaCard) cards.get(index < cards.size() ? index : 0);
    }

    /**
     * Builds the full text of one card: a heading, the attributes of this deck and its ancestors,
     * matching attributes from other decks with the same root, then notes. It ends with one last
     * flush.
     */
    private void renderCard(Context context, int index, DisplayMode mode, SideStyle style, HtmlBuilder builder) {
        ArcanaCard card = card(index);
        builder.card = card;

        String title = card.getFullName();
        // The subtitle is shown only when the deck's footer switch is on.
        String subtitle = showFooter ? card.getSubtitle() : null;
        boolean reversed = style == SideStyle.REVERSED;
        boolean mail = mode == DisplayMode.MAIL;

        if (mail) {
            builder.html += "<h4>";
            builder.html += title;
            if (!TextUtils.isEmpty(subtitle)) builder.html += " (" + subtitle + ")";
            if (reversed) {
                String reversedTitle = context.getString(StyleIds.reversed);
                builder.html += ", " + reversedTitle;
            }
            builder.html += "</h4>";
        } else {
            builder.html += "<div align=\"center\"><font size=\"5\"><b>" + title + "</b></font></div>";
            if (subtitle != null) {
                builder.html += "<div align=\"center\"><font size=\"2\"><b>" + subtitle + "</b></font></div>";
            }

            if (reversed) {
                String reversedTitle = context.getString(StyleIds.reversed);
                builder.html += "<div align=\"center\"><font size=\"2\"><b>" + reversedTitle + "</b></font></div>";
            }

            builder.html += "<br>";
        }

        renderAttrs(context, card, mode, style, builder, true);

        Iterator deckIterator = UApp.instance.deckStore.getDecks().iterator();
        while (deckIterator.hasNext()) {
            Deck deck = (Deck) deckIterator.next();

            // skip hidden deck without data
            if (deck.hidden && !deck.loaded) continue;

            // Only decks with the same root contribute attributes here. Decks already rendered are
            // skipped through seenBlocks.
            ArcanaCard mergedCard = deck.resolveCard(card, true);
            if (mergedCard == null) continue;

            deck.renderAttrs(context, mergedCard, mode, style, builder, false);
        } // for decks

        renderExtras(context, card, mode, style, builder, false, true);

        // ensure everything is flushed
        builder.flushAll();
    }

    /**
     * Renders the user notes for the card: its own note, then notes from other decks labelled with
     * their names. It runs at most once per builder, and never in mail mode.
     */
    private void renderExtras(
            Context context,
            ArcanaCard sourceCard,
            DisplayMode mode,
            SideStyle side,
            HtmlBuilder builder,
            boolean userFirst,
            boolean blankLine) {
        if (builder.finished) return;
        if (userFirst && !builder.userCommentsFirst) return;
        builder.finished = true;

        boolean mail = mode == DisplayMode.MAIL;
        if (mail) return;

        Deck sourceDeck = builder.card.deck;
        boolean showCredits = true;
        boolean showUser = true;
        // For a custom source deck, showCredits on means notes from all decks mapped by index, and
        // off means only its own note. Other sources see notes from custom decks by any mapping
        // and from built-in decks with the same root only.
        if (sourceDeck.custom) {
            if (sourceDeck.showCredits) {
                showUser = false;
            } else {
                showCredits = false;
            }
        }

        boolean any = sourceCard.hasDescription();
        if (!any && showCredits) {
            for (int i = 0; i < UApp.instance.deckStore.getDecks().size(); i++) {
                Deck deck = (Deck) UApp.instance.deckStore.getDecks().get(i);
                if (deck.custom && !deck.showBackground) continue;
                ArcanaCard other = deck.resolveCard(sourceCard, showUser && !deck.custom);
                if (other != null && other.hasDescription()) {
                    any = true;
                    break;
                }
            }
        }

        if (!any) return;
        builder.beginCollapse(blankLine);

        // The Notes heading is left out when the source deck is a root, or a custom deck showing
        // neither names, and declares no attributes.
        boolean entireUserDeck = sourceDeck.custom && (!sourceDeck.showCardName && !sourceDeck.showSuitName);
        boolean rootOrEntireUserDeck = sourceDeck.parent == null || entireUserDeck;
        boolean isEmpty = sourceDeck.attributes.isEmpty();
        boolean omitHeading = rootOrEntireUserDeck && isEmpty;

        if (!omitHeading) {
            if (userFirst) {
                builder.html += "<b>";
            } else {
                builder.html += "<h4>";
            }

            builder.html += context.getString(StyleIds.notes);
            builder.html += ":";

            if (userFirst) {
                builder.html += "</b><br>";
            } else {
                builder.html += "</h4>";
            }
        }

        boolean currentFirst = true;
        if (sourceCard.hasDescription()) {
            String description = sourceCard.description;
            description = description.replace("\n", "<br>");

            builder.html += description;

            currentFirst = false;
        }

        if (showCredits) {
            for (int i = 0; i < UApp.instance.deckStore.getDecks().size(); i++) {
                Deck deck = (Deck) UApp.instance.deckStore.getDecks().get(i);
                if (deck.custom && !deck.showBackground) continue;

                // resolveCard returns null for the source deck itself, so its note is not repeated
                // in this list.
                ArcanaCard srcCard = deck.resolveCard(sourceCard, showUser && !deck.custom);
                if (srcCard == null) continue;

                if (srcCard.hasDescription()) {
                    String description = srcCard.description;
                    description = description.trim();
                    description = description.replace("\n", "<br>");

                    if (!currentFirst) builder.html += "<br>";

                    builder.html += "<b>" + deck.deckName + ":</b> ";
                    builder.html += description;
                    currentFirst = false;
                }
            }
        }

        builder.endCollapse();

        if (userFirst) {
            builder.html += "<br>";
        }
    }

    /**
     * Replaces the layout's content with the rendered views for the card.
     */
    public void display(Context context, LinearLayout layout, int index, DisplayMode mode, SideStyle side) {
        layout.removeAllViews();

        HtmlBuilder builder = new HtmlBuilder(context, layout);
        renderCard(context, index, mode, side, builder);
    }

    /**
     * With no layout, flushBlock never creates views, so the whole card ends up in builder.html.
     */
    public String getCardHtml(Context context, int index, DisplayMode mode, SideStyle style) {
        HtmlBuilder builder = new HtmlBuilder(context, null);
        renderCard(context, index, mode, style, builder);
        return builder.html;
    }

    /**
     * src receives the custom tags during HTML conversion, and drawableLoader supplies the images.
     */
    public Spanned getSpanned(Context context, int index, DisplayMode mode, SideStyle style, ImageSource src) {
        String html = getCardHtml(context, index, mode, style);
        return Html2.fromHtml(html, drawableLoader, null, src);
    }

    public Bitmap getCardImage(int index, int width, int height, boolean highEnd) {
        return scaledBitmap(index, width, height, true, highEnd, false, false);
    }

    public Bitmap getBitmap(int index, int width, int height, boolean mask, boolean highEnd) {
        return scaledBitmap(index, width, height, mask, highEnd, false, false);
    }

    /**
     * Fits the requested box to the card's aspect ratio. With aspectRatio 1.75 and a 300x400
     * request, the width shrinks to 229. With a 200x400 request, the height becomes 350. Thumbs
     * are used when the result fits inside them. Otherwise the card image is decoded with the
     * sample step computed below.
     */
    public Bitmap scaledBitmap(int index, int width, int height, boolean mask, boolean highEnd, boolean thin, boolean flip) {
        AppLog.log("desired size " + width + "x" + height);

        if (width < 1) width = 1;
        if (height < 1) height = 1;

        float aspectRequired = height / aspectRatio + 0.5f;
        if (width > (int) aspectRequired) {
            width = (int) aspectRequired;
        } else {
            height = (int) (width * aspectRatio);
        }

        if (width < 1) width = 1;
        if (height < 1) height = 1;

        Bitmap bitmap;
        if (!hasThumbs || width > thumbWidth || height > thumbHeight) {
            int sizeStep = 1;
            // Doubles the step while the target fits in half the image at the current step. For a
            // 600x1050 card and a 229x400 target the step becomes 2 and stops there, since 229 is
            // more than 150.
            while (width <= cardWidth / sizeStep / 2 && height <= cardHeight / sizeStep / 2) {
                sizeStep *= 2;
            }
            bitmap = loadCardBitmap(index, sizeStep);
        } else {
            bitmap = loadThumb(index);
        }

        int actWidth = bitmap.getWidth();
        int actHeight = bitmap.getHeight();

        // Images that get a printed name are scaled down whenever they are larger. Other images
        // are scaled only when the target is at least 5 percent smaller. A 300x525 image with a
        // 290-pixel target is kept, because 290 is above 285.
        boolean needScale = mask && printCardName && index >= 0 && !highEnd;

        needScale = needScale ? width < actWidth || height < actHeight :
                width < actWidth * 0.95f || height < actHeight * 0.95f;

        if (needScale) {
            AppLog.log("scale image from " + actWidth + "x" + actHeight + " to " + width + "x" + height);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            bitmap.recycle();
            bitmap = scaled;
        }

        if (mask) {
            bitmap = decorate(bitmap, index, mask, highEnd, flip);
        }

        return bitmap;
    }

    /**
     * The backside flag decides whether the thumb gets the rounded frame.
     */
    public Bitmap getDecoratedImage(int index, boolean backside) {
        return decorate(loadThumb(index), index, backside, false, false);
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    /**
     * The special suit holds getRegularCount cards, and the others cardsPerSuit. In the default
     * layout that is 22 and 14.
     */
    public int getSuitLimit(int suitIndex) {
        return suitIndex == specialSuit ? this.getRegularCount() : this.cardsPerSuit;
    }

    /**
     * Number of special-suit cards, for example 78 - 56 = 22.
     */
    public int getRegularCount() {
        return cardCount() - extraCards;
    }

    /**
     * Returns null when no names are set or the suit index lies past the list.
     */
    public String getLowCardName(int suitIndex) {
        return lowCardNames != null && suitIndex < lowCardNames.size() ? (String) lowCardNames.get(suitIndex) : null;
    }

    /**
     * Copies user settings from deck into this one. Card names and selections are matched through
     * resolveCardOrFirst, so decks of different layouts map card by card. Suit texts are copied
     * only for the regular suits both decks share.
     */
    public void copyFrom(Deck deck) {
        showCardName = deck.showCardName;
        showSuitName = deck.showSuitName;
        showCredits = deck.showCredits;
        showBackground = deck.showBackground;
        showFooter = deck.showFooter;

        frameSize = deck.frameSize;

        if (deck.parent != null) setParent(deck.parent);

        int count = Math.min(suitSlots, deck.suitSlots);
        for (int i = 0; i < count; i++) {
            ((CardText) suits.get(i)).setTitle(((CardText) deck.suits.get(i)).getOwnTitle());
            ((CardText) suits.get(i)).setDescription(((CardText) deck.suits.get(i)).getOwnDescription());
        }

        if (deck.lowCardNames != null && !deck.lowCardNames.isEmpty()) {
            lowCardNames = new ArrayList();
            for (int i = 0; i < deck.lowCardNames.size(); i++) {
                String name = (String) deck.lowCardNames.get(i);
                lowCardNames.add(TextUtils.isEmpty(name) ? null : name);
            }
        } else {
            lowCardNames = null;
        }

        for (int i = 0; i < cards.size(); i++) {
            ArcanaCard card = (ArcanaCard) cards.get(i);
            ArcanaCard otherCard = deck.resolveCardOrFirst(card);
            card.setCustomName(otherCard.getCustomName());
            card.selectedIndex = otherCard.selectedIndex;
        }
        // The links are rebuilt here because the selected indices above replaced those used by any
        // earlier setParent call.
        setParent(parent);
    }

    public void setLowCardName(int index, String name) {
        if (lowCardNames == null) lowCardNames = new ArrayList();

        // Positions beyond a suit's card count are ignored, so a minimal deck stores no names.
        // Calling it still creates an empty list.
        if (index >= cardsPerSuit) return;

        while (index >= lowCardNames.size()) lowCardNames.add(null);
        lowCardNames.set(index, name);
    }

    /**
     * Compares full names without regard to case, using the default locale, and returns the first
     * match or -1.
     */
    public int indexOfCard(String name) {
        name = name.toLowerCase(Locale.getDefault());
        for (int i = 0; i < cards.size(); i++) {
            ArcanaCard card = (ArcanaCard) cards.get(i);
            String fullName = card.getFullName().toLowerCase(Locale.getDefault());
            if (fullName.equals(name)) return i;
        }

        return -1;
    }
}
