/*
 * Shows the cards of one deck as a grid or a list, either all of them, one suit, or a reserve
 * block, and on a tap either opens the card's detail screen or, when started with the pick extra,
 * returns the card's index as the result. onCreate resolves the deck, setSuitFilter fixes how many
 * positions there are, and refreshGrid builds a fresh CardAdapter whose positions toCardIndex maps
 * to deck card indices. The adapter decodes card images on a TaskRunner and posts them back to the
 * UI thread. Each bitmap it keeps is recorded in loadedBitmaps, so refreshGrid and onDestroy can
 * recycle them. The view mode and the suit filter are changed through the options menu and a
 * category dialog, whose choice onClickCat applies.
 */
package com.mimeno.utarot;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.TaskRunner;
import util.AppLog;

import java.util.ArrayList;

public class CardsActivity extends BaseActivity {

    /**
     * Intent extra holding the initial suit filter; onCreate reads it only when there is no saved
     * state.
     */
    static String EXTRA_SUIT = "com.mimeno.utarot.suit";
    /**
     * Boolean extra; when true, a tap ends the activity with the card index instead of opening
     * CardActivity.
     */
    static String EXTRA_PICK = "com.mimeno.utarot.pick";
    /**
     * Key under which the picked card index is put in the result Intent.
     */
    static String EXTRA_RESULT = "com.mimeno.utarot.result";
    // -1: all cards, -2: reserve cards, otherwise a suit index
    static int suitFilter = -1;

    Deck deck;
    /**
     * When true, the list layout with name and subtitle is used; it is stored in the "view_mode"
     * preference as 1, and the grid as 0.
     */
    boolean listMode = false;
    /**
     * Category dialog currently open, kept so onClickCat can dismiss it.
     */
    Dialog filterDialog = null;
    /**
     * Number of adapter positions for the current filter, set by setSuitFilter before each
     * refreshGrid.
     */
    int cardCount;
    /**
     * Bitmaps handed to image views by the adapter; the shared first-card bitmap is never added,
     * so it is not recycled through this list.
     */
    ArrayList loadedBitmaps = new ArrayList();

    void saveViewMode() {
        UApp.instance.putIntPref("view_mode", listMode ? 1 : 0);
    }

    /**
     * Recycles every tracked bitmap and releases it from the logger, leaving the list empty; runs
     * before a new adapter replaces the views and on destroy.
     */
    protected void recycleBitmaps() {
        for (Bitmap bitmap : (ArrayList<Bitmap>)loadedBitmaps) {
            bitmap.recycle();
            UApp.instance.logger.release(bitmap);
        }
        loadedBitmaps.clear();
    }

    /**
     * Adapter whose positions are turned into card indices through the activity's toCardIndex;
     * getItem gives null, so clicks work from the position alone.
     */
    public static class CardAdapter extends BaseAdapter {
        private final int cardCount;
        private final boolean listMode;
        CardsActivity activity;
        Deck deck;
        TaskRunner imageCache;
        /**
         * Image decoded for position 0; it is set once and then reused for that position without a
         * new decode.
         */
        Bitmap firstBitmap = null;

        public CardAdapter(CardsActivity activity, Deck deck, int cardCount, boolean listMode) {
            this.activity = activity;
            this.cardCount = cardCount;
            this.listMode = listMode;
            this.deck = deck;
            imageCache = UApp.instance.getTaskRunner();
        }

        @Override
        public int getCount() {
            return cardCount;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        static class ViewHolder {
            /**
             * Written on each bind and read by background tasks, so a task can tell whether its
             * view now shows another position; volatile makes the UI thread's write visible to
             * them.
             */
            volatile int position;
            ImageView image;
            TextView nameView;
            TextView descView;
            /**
             * Bitmap this view owns and must recycle when it is rebound; never the first-card
             * bitmap.
             */
            Bitmap bitmap;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewgroup) {
            final ViewHolder holder;
            final int cardIndex = activity.toCardIndex(position);
            final ArcanaCard card = deck.card(cardIndex);
            // New views get a holder; the name and description views exist only in the list
            // layout.
            if (convertView == null) {
                final LayoutInflater inflater;
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(listMode ? R.layout.card_entry : R.layout.card_cover, null);
                holder = new ViewHolder();
                holder.position = position;
                holder.image = (ImageView)convertView.findViewById(R.id.cardface);
                if (listMode) {
                    holder.nameView = (TextView) convertView.findViewById(R.id.cardname);
                    holder.descView = (TextView) convertView.findViewById(R.id.carddesc);
                }
                convertView.setTag(holder);
            }
            else {
                // For a reused view, the old image is cleared before its bitmap is recycled, so
                // the ImageView never draws a recycled bitmap, and the bitmap is dropped from
                // loadedBitmaps so it is not recycled twice.
                holder = (ViewHolder) convertView.getTag();
                holder.position = position;
                holder.image.setImageBitmap(null);
                if (holder.bitmap != null) {
                    activity.loadedBitmaps.remove(holder.bitmap);
                    AppLog.log("remove sz: " + activity.loadedBitmaps.size());
                    holder.bitmap.recycle();
                    UApp.instance.logger.release(holder.bitmap);
                    holder.bitmap = null;
                }
            }
            if (listMode) {
                holder.nameView.setText(card.getFullName());
                holder.descView.setText(card.getSubtitle());
            }
            // Position 0 with a cached image is shown at once and schedules no task.
            if (position == 0 && firstBitmap != null) {
                holder.image.setImageBitmap(firstBitmap);
                return convertView;
            }
            imageCache.execute(new Runnable() {
                @Override
                public void run() {
                    // Skips the decode if the view has already been rebound to another position.
                    if (position != holder.position) return;
                    final Bitmap bitmap = deck.getDecoratedImage(cardIndex, true);
                    if (position == 0) {
                        // Only the first decode of position 0 is cached; later ones are handled as
                        // ordinary owned bitmaps.
                        if (firstBitmap == null) {
                            firstBitmap = bitmap;
                        }
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread; if the view was rebound meanwhile, the result
                            // is discarded and recycled, unless it is the shared first bitmap.
                            if (position != holder.position) {
                                if (bitmap != null && bitmap != firstBitmap) bitmap.recycle();
                                return;
                            }
                            holder.image.setImageBitmap(bitmap);
                            // Owned bitmaps are recorded in both the holder and the activity's
                            // list, so either a rebind or recycleBitmaps frees them.
                            if (bitmap != firstBitmap) {
                                holder.bitmap = bitmap;
                                activity.loadedBitmaps.add(bitmap);
                                UApp.instance.logger.track(bitmap);
                                AppLog.log("sz: " + activity.loadedBitmaps.size());
                            }
                        }
                    });
                }
            });
            return convertView;
        }
    }

    /**
     * Maps an adapter position to a deck card index under the current suitFilter. With all cards,
     * positions below the regular count move up by extraCards and the rest wrap to the start:
     * regularCount 78 and extraCards 2 give position 0 → 2 and position 78 → 0. A suit filter adds
     * suit times cardsPerSuit, so suit 2 with 14 cards per suit maps position 3 → 31.
     */
    public int toCardIndex(int index) {
        int skipCount;
        if (suitFilter == -1) {
            int regularCount = deck.getRegularCount();
            if (index >= regularCount) {
                return index - regularCount;
            } else {
                skipCount = deck.extraCards;
            }
        }
        else if (suitFilter == -2) {
            // Guard before dividing by rankSlots; with no rank slots, every position maps to card
            // 0.
            if (deck.rankSlots == 0) {
                return 0;
            }
            // Reserve positions run row by row, one row per suit: with rankSlots 4, cardsPerSuit
            // 14 and reserveCount 22, position 5 is suit 1, rank 1, card 22 + 14 + 1 = 37.
            int suit = index / deck.rankSlots;
            int rank = index % deck.rankSlots;
            return deck.reserveCount + suit * deck.cardsPerSuit + rank;
        }
        else {
            skipCount = suitFilter * deck.cardsPerSuit;
        }
        return index + skipCount;
    }

    /**
     * Sets the position count to match the filter: the whole deck, suitSlots × rankSlots for the
     * reserve, or the suit's limit. It then stores the filter in the static field that toCardIndex
     * reads.
     */
    void setSuitFilter(int suit) {
        if (suit == -1) {
            cardCount = deck.cardCount();
        }
        else if (suit == -2) {
            cardCount = deck.suitSlots * deck.rankSlots;
        }
        else {
            cardCount = deck.getSuitLimit(suit);
        }
        suitFilter = suit;
    }

    /**
     * Rebuilds the content layout and a fresh adapter for the current mode and filter; the old
     * bitmaps are recycled first because their views are thrown away.
     */
    void refreshGrid() {
        recycleBitmaps();
        setContentLayout(listMode ? R.layout.growlist : R.layout.grid, true);
        AbsListView grid = (AbsListView) findViewById(R.id.cardgrid);
        if(listMode) {
            final ListView lv = (ListView) grid;
            lv.setAdapter(new CardAdapter(this, deck, cardCount, listMode));
        }
        else {
            final GridView gv = (GridView) grid;
            gv.setAdapter(new CardAdapter(this, deck, cardCount, listMode));
        }
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                int cardIndex = toCardIndex(position);
                // In pick mode, the card index goes back to the caller and the activity ends.
                if (getIntent().getBooleanExtra(EXTRA_PICK, false)) {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_RESULT, cardIndex);
                    setResult(RESULT_OK, data);
                    finish();
                }
                else {
                    Intent intent = new Intent(CardsActivity.this, CardActivity.class);
                    intent.putExtra(CardActivity.EXTRA_CARD, cardIndex);
                    intent.putExtra(CardActivity.EXTRA_DECK, deck.deckId);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Any view id not listed selects all cards. The dialog is dismissed first, so picking the
     * current filter again still closes it, and an unchanged filter then returns without a
     * rebuild.
     */
    public void onClickCat(View v) {
        int id = v.getId();
        int suit;
        if (id == R.id.c_special) {
            suit = deck.specialSuit;
        }
        else if (id == R.id.c_swords) {
            suit = 0;
        }
        else if (id == R.id.c_wands) {
            suit = 1;
        }
        else if (id == R.id.c_coins) {
            suit = 2;
        }
        else if (id == R.id.c_cups) {
            suit = 3;
        }
        else if (id == R.id.c_reserve) {
            suit = -2;
        }
        else {
            suit = -1;
        }
        if (filterDialog != null && filterDialog.isShowing()) {
            filterDialog.dismiss();
            filterDialog = null;
        }
        if (suit == suitFilter) {
            return;
        }
        setSuitFilter(suit);
        refreshGrid();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyDefaultLocale();
        // When showBlockingDialog returns true, setup stops here and no deck is loaded.
        if (showBlockingDialog()) return;
        // A deck id of -1 falls back to the deck store's selected deck.
        int deckId = getIntent().getIntExtra(CardActivity.EXTRA_DECK, -1);
        if (deckId == -1) {
            deck = UApp.instance.deckStore.getSelectedDeck();
        }
        else {
            deck = UApp.instance.deckStore.findDeckById(deckId);
        }
        // Without a loaded deck there is nothing to show, so the activity closes.
        if (deck == null || !deck.loaded) {
            finish();
            return;
        }
        // On recreation, the static suitFilter still holds the last filter in the process and is
        // applied again; otherwise the intent extra decides, defaulting to all cards.
        setSuitFilter(savedInstanceState != null ? suitFilter : getIntent().getIntExtra(EXTRA_SUIT, -1));
        listMode = UApp.instance.getIntPref("view_mode", 0) == 1;
        refreshGrid();
    }

    //========================================================= Menu handling
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        inflateSearchMenu(R.menu.cardal, menu);
        // Only the item that switches to the other mode is made visible, matching listMode.
        menu.findItem(listMode ? R.id.cardal_list : R.id.cardal_masonry).setVisible(true);
        menu.findItem(R.id.cardal_category).setVisible(true);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The views are gone after destroy, so every tracked bitmap is recycled.
        recycleBitmaps();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // This item switches to list mode, saves it, rebuilds the views and swaps which toggle
        // item is visible.
        if (id == R.id.cardal_masonry) {
            listMode = true;
            saveViewMode();
            refreshGrid();
            menu.findItem(R.id.cardal_masonry).setVisible(false);
            menu.findItem(R.id.cardal_list).setVisible(true);
            return true;
        }
        else
        if (id == R.id.cardal_list) {
            listMode = false;
            saveViewMode();
            refreshGrid();
            menu.findItem(R.id.cardal_masonry).setVisible(true);
            menu.findItem(R.id.cardal_list).setVisible(false);
            return true;
        }
        else if (id == R.id.cardal_category) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View dialogcontent = inflater.inflate(R.layout.graveyardinfo, null);
            Button specialButton = (Button) dialogcontent.findViewById(R.id.c_special);

            // The special-suit button is hidden when the deck has no regular cards; the four suit
            // buttons and the reserve button are hidden when it has no suit slots.
            if (deck.getRegularCount() == 0) {
                specialButton.setVisibility(View.GONE);
            }
            else {
                specialButton.setText(deck.suit(deck.specialSuit).getBaseName());
            }
            if (deck.suitSlots == 0) {
                dialogcontent.findViewById(R.id.c_swords).setVisibility(View.GONE);
                dialogcontent.findViewById(R.id.c_wands).setVisibility(View.GONE);
                dialogcontent.findViewById(R.id.c_coins).setVisibility(View.GONE);
                dialogcontent.findViewById(R.id.c_cups).setVisibility(View.GONE);
                dialogcontent.findViewById(R.id.c_reserve).setVisibility(View.GONE);
            }
            else {
                ((Button)dialogcontent.findViewById(R.id.c_swords)).setText(deck.suit(0).getBaseName());
                ((Button)dialogcontent.findViewById(R.id.c_wands)).setText(deck.suit(1).getBaseName());
                ((Button)dialogcontent.findViewById(R.id.c_coins)).setText(deck.suit(2).getBaseName());
                ((Button)dialogcontent.findViewById(R.id.c_cups)).setText(deck.suit(3).getBaseName());
            }

            // An untitled dialog with a transparent background that a back press or an outside
            // touch closes; it is kept in filterDialog so onClickCat can dismiss it.
            filterDialog = new Dialog(this);
            filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            filterDialog.setContentView(dialogcontent);
            filterDialog.setCancelable(true);
            filterDialog.setCanceledOnTouchOutside(true);
            filterDialog.show();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The deck counts as active in the deck store only while this screen is in the foreground;
        // onResume sets it again.
        UApp.instance.deckStore.setActiveDeck(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UApp.instance.deckStore.setActiveDeck(deck);
    }
}
