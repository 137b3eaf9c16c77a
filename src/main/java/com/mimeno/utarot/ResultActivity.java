/*
 * Shows the cards of the shared current spread as full-height list rows, either every card or,
 * when the intent carries a card index, just that one card with a strip for switching it to
 * another deck. Sizes are measured after layout in a posted runnable, and only then is the adapter
 * attached, so rows are never bound at zero size. Each row renders its card into a bitmap that is
 * tracked in a list, recycled when the row is rebound and recycled in bulk on destroy. Menu
 * actions open decks, notes, saving and sharing, and results coming back trigger a rebind of the
 * rows.
 */
package com.mimeno.utarot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimeno.utarot.CardActivity.DeckListAdapter;
import com.mimeno.utarot.views.CardView;
import com.mimeno.utarot.views.HorizontalListView;

import java.util.ArrayList;

import ui.Colors;
import ui.Drawables;
import ui.Ids;
import ui.Layouts;
import ui.Menus;
import ui.Strings;
import util.AppLog;

@SuppressLint("InflateParams")
public class ResultActivity extends BaseActivity implements Spread.DoneCallback
{
    /**
     * Intent extra holding the index of the one card to show; when it is absent, the default of -1
     * selects full-spread mode.
     */
    static String EXTRA_INDEX = "com.mimeno.utarot.result_ind";

    private Colors colors;
    private Spread spread;
    /**
     * Card image size in pixels, set in the posted runnable in onCreate and zero until then.
     */
    private int itemWidth, itemHeight;
    private ListView list;
    private ResultAdapter adapter;
    private LayoutInflater inflater;

    /**
     * Bitmaps rendered into rows and registered with logger. A row's old bitmap is recycled
     * when the row is rebound, and the rest are recycled in onDestroy.
     */
    private ArrayList bitmaps = new ArrayList();
    /**
     * Bitmap of the tiled background, captured once from the first row that has one; it is only
     * released from the logger, never recycled here.
     */
    private Bitmap cachedBitmap = null;
    /**
     * Set in onDestroy so that renders finishing afterwards are not added to the bitmap list.
     */
    private boolean destroyed = false;
    /**
     * False only until the first card is bound; it is passed to CardView.bind and set to true
     * after each bind.
     */
    private boolean bound = false;

    /**
     * In single mode this index picks the spread slot, while selectedCard supplies the card face,
     * so a deck switch changes the face but keeps the slot's marker and orientation.
     */
    private int singleIndex;
    private boolean singleMode;
    private CardGestureDetector zoomPreview;
    private ArcanaCard selectedCard;
    private MenuItem saveItem;
    /**
     * Set when notes are opened, so onResume rebinds the rows on return.
     */
    private boolean needsRefresh = false;
    private DeckListAdapter deckAdapter;
    private HorizontalListView deckStrip;

    /**
     * Static so the scroll state written in onSaveInstanceState outlives the activity instance; it
     * is not stored in the Bundle.
     */
    private static int scrollPosition;
    /**
     * Top of the first visible row divided by its height, usually zero or negative, since that row
     * can only be scrolled partly off the top.
     */
    private static float scrollFraction;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // When the zoom preview takes the event, it is consumed here before any view, including
        // the list, receives it.
        if (zoomPreview.handleTouch(ev))
            return true;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onDone()
    {
        // Runs after the save dialog started in onOptionsItemSelected finishes; the save icon
        // follows the new saved flag and the rows rebind.
        SpreadActivity.setMenuIcon(saveItem, spread.saved);

        adapter.notifyDataSetChanged();
    }

    protected void recycleBitmaps()
    {
        for (Object o : bitmaps)
        {
            // Each bitmap is recycled and released from the logger, and then the list is cleared
            // so a later call cannot recycle it twice.
            Bitmap bitmap = (Bitmap) o;
            bitmap.recycle();
            UApp.instance.logger.release(bitmap);
        }
        bitmaps.clear();
        if (cachedBitmap != null) {
            UApp.instance.logger.release(cachedBitmap);
            cachedBitmap = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A result without data, such as a cancelled decks screen, changes nothing.
        if (data == null) return;

        // Request code 2 matches the decks screen started from the menu. A missing deck_changed
        // extra defaults to true, so only an explicit false skips the check.
        if (requestCode == 2 && data.getBooleanExtra("com.mimeno.utarot.deck_changed", true))
        {
            Deck deck = UApp.instance.deckStore.getSelectedDeck();
            // The deck is compared by reference, so the rows rebind only when a different Deck
            // object is now selected.
            if (spread.deck != deck)
            {
                spread.setDeck(deck);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void onClickCard(View v)
    {
        // Ignored until the posted runnable has measured the rows; otherwise the list scrolls down
        // half a card over 500 ms.
        if (itemHeight == 0 || list == null)
            return;

        list.smoothScrollBy(itemHeight/2, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.applyDefaultLocale();

        // While the blocking dialog is shown, setup stops here and the list, adapter and zoom
        // detector stay null.
        if (showBlockingDialog())
            return;

        CardView.cardFrame = UApp.instance.getBoolPref("card_frame", true);

        setContentLayout(Layouts.activity_result, true);
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        spread = UApp.instance.currentSpread;
        // A spread without a layout has nothing to show, so the activity closes itself.
        if (spread.layout == null) {
            finish();
            return;
        }

        colors = UApp.instance.getColors();

        singleIndex = getIntent().getIntExtra(EXTRA_INDEX, -1);
        singleMode = singleIndex != -1;
        if (singleMode)
            selectedCard = spread.getMeaning(singleIndex);

        zoomPreview = new CardGestureDetector(this, new CardGestureDetector.ZoomCallback()
        {
            @Override public void onShow() { }
            @Override public void onDismiss() { }
        });

        // Only a recreated activity restores the scroll, so a fresh launch starts at the top even
        // if the static fields still hold old values.
        final boolean restoring = savedInstanceState != null;

        list = (ListView) findViewById(Ids.list_results);
        list.setScrollingCacheEnabled(false);
        list.setDrawingCacheEnabled(false);

        adapter = new ResultAdapter();

        if (singleMode)
        {
            deckAdapter = new DeckListAdapter(this);
            deckStrip = (HorizontalListView) findViewById(Ids.deck_strip);
            deckAdapter.setListView(deckStrip);
        }

        list.post(new Runnable()
        {
            @Override
            public void run() {
                // Runs after the list's first layout pass, when getWidth and getHeight are real; 4
                // and 6 pixels are taken off for margins.
                itemWidth = list.getWidth() - 4;
                itemHeight = list.getHeight() - 6;

                // Caps the card height at 1200 density-independent pixels; at density 2.0 a
                // 2600-pixel list gives 2594, which is cut to 2400.
                int maxHeight = (int) (1200 * getResources().getDisplayMetrics().density);
                if (itemHeight > maxHeight)
                    itemHeight = maxHeight;

                list.setAdapter(adapter);

                if (restoring && (scrollPosition != 0 || scrollFraction != 0f))
                {
                    AppLog.log("scroll " + scrollPosition + " " + scrollFraction);
                    // Restoring takes two delayed steps: after 500 ms the row is selected, and 100
                    // ms later the partial offset is applied using the height of the row now laid
                    // out. Example: a fraction of -0.25 with a 1000-pixel row gives an offset of
                    // -250.
                    list.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            list.setSelection(scrollPosition);
                            list.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    View first = list.getChildAt(0);
                                    int h = first != null ? first.getHeight() : 0;
                                    int offset = (int) (scrollFraction * h);
                                    list.setSelectionFromTop(scrollPosition, offset);
                                }
                            }, 100);
                        }
                    }, 500);
                }

                if (singleMode)
                {
                    // The strip opens on the selected card's own deck and card index.
                    deckAdapter.refreshDecks(selectedCard.deck, selectedCard.cardIndex, true);
                    deckStrip.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Deck newDeck = deckAdapter.deckAt(position);
                            // Tapping the deck already shown only collapses the strip. Another
                            // deck replaces selectedCard when it has that card, and the single row
                            // is rebound with the new face.
                            if (newDeck != selectedCard.deck)
                            {
                                ArcanaCard card = deckAdapter.entryAt(position);
                                if (card != null)
                                {
                                    selectedCard = card;
                                    adapter.notifyDataSetChanged();
                                    deckAdapter.selectDeck(view, newDeck);
                                }
                            }
                            deckAdapter.setExpanded(false);
                        }
                    });
                }
            }
        });

        // one-time hint image
        if (!UApp.instance.hintShown)
        {
            // The flag is set before the toast is shown, so the hint appears only once while
            // UApp.instance keeps it set.
            UApp.instance.hintShown = true;

            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            ImageView image = new ImageView(this);
            image.setImageDrawable(getResources().getDrawable(Drawables.result_hint));
            toast.setView(image);
            toast.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        inflateMenu(Menus.menu_result, menu);
        // The decks screen applies only to the whole spread, and the deck strip only to single
        // mode, so exactly one of these two items is visible.
        menu.findItem(Ids.menu_decks).setVisible(!singleMode);
        menu.findItem(Ids.menu_deck_strip).setVisible(singleMode);
        saveItem = menu.findItem(Ids.menu_save);
        // The null check covers a menu created after onCreate returned before the spread was read.
        SpreadActivity.setMenuIcon(saveItem, spread != null && spread.saved);

        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Bitmaps are recycled before destroyed is set, and render callbacks check that flag
        // before adding to the list.
        recycleBitmaps();

        destroyed = true;
        AppLog.log("--- destroy results");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == Ids.menu_help)
        {
            UApp.instance.logCommonEvent("click_results_help");
            UApp.showAlertRes(this, Strings.help_results);
            return true;
        }
        else if (id == Ids.menu_decks)
        {
            // Opened for a result with request code 2, which onActivityResult handles.
            if (!singleMode) {
                UApp.instance.logCommonEvent("click_results_decks");
                Intent decksAct = new Intent(this, DecksActivity.class);
                decksAct.putExtra("com.mimeno.utarot.choose_deck", true);
                this.startActivityForResult(decksAct, 2);
            }
            return true;
        }
        else if (id == Ids.menu_deck_strip)
        {
            if (singleMode) {
                UApp.instance.logCommonEvent("click_results_decks");
                deckAdapter.setExpanded(!deckAdapter.expanded);
            }
            return true;
        }
        else if (id == Ids.menu_comment)
        {
            ArcanaCard card;
            // In full mode the note is for the card at the top of the list; if getMeaning throws
            // for that position, the item is consumed and nothing opens.
            if (singleMode) {
                card = selectedCard;
            } else {
                try {
                    int position = list.getFirstVisiblePosition();
                    card = spread.getMeaning(position);
                } catch (Exception e) {
                    return true;
                }
            }
            UApp.instance.logCommonEvent("click_card_comment");
            Intent act = new Intent(this, NotesActivity.class);
            act.putExtra(CardActivity.EXTRA_CARD, card.cardIndex);
            act.putExtra(CardActivity.EXTRA_DECK, card.deck.deckId);
            // Set before leaving, so on return onResume rebinds the rows and shows the edited
            // note.
            needsRefresh = true;
            startActivity(act);
            return true;
        }
        else if (id == Ids.menu_save)
        {
            UApp.instance.logCommonEvent("click_results_save");
            spread.showSaveDialog(this, this);
            return true;
        }
        else if (id == Ids.menu_email)
        {
            UApp.instance.logCommonEvent("click_results_email");
            spread.createShareDialog(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (needsRefresh)
        {
            adapter.notifyDataSetChanged();
            needsRefresh = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (list != null)
        {
            scrollPosition = list.getFirstVisiblePosition();
            View first = list.getChildAt(0);
            int h = first != null ? first.getHeight() : 0;
            // Stores the partial scroll as a fraction of the row height. Example: a first row at
            // top -300 with height 1200 stores -0.25. A zero height, such as no child, stores 0
            // and avoids dividing by zero.
            scrollFraction = (h == 0) ? 0f : ((float) first.getTop() / h);
        }

        super.onSaveInstanceState(outState);
    }

    public class ResultAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // Single mode shows exactly one row, whatever the spread's card count.
            return singleMode ? 1 : spread.getCardCount();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            // Row 0 in single mode maps to singleIndex, so the marker and reversed flag come from
            // that slot.
            int index = singleMode ? singleIndex : position;
            Spread.Card card = spread.getCardAt(index);
            SpreadTemplate.Marker marker = card.position;
            // In single mode the face comes from selectedCard, which the deck strip can change;
            // otherwise it comes from the spread's current deck.
            ArcanaCard arcana = singleMode ? selectedCard : spread.deck.card(card.cardId);
            if (v == null)
            {
                v = inflater.inflate(Layouts.item_result, null);

                TextView name = (TextView) v.findViewById(Ids.position_title);
                // The title style is applied only when a row is inflated, since recycled rows keep
                // it.
                UApp.applyTextStyle(name, 22f, false);
            }

            // Only the first row shows the header, and in single mode its spread name and comment
            // are hidden as well.
            v.findViewById(Ids.header).setVisibility(position == 0 ? View.VISIBLE : View.GONE);

            if (position == 0)
            {
                TextView nameView = (TextView) v.findViewById(Ids.spread_name);
                TextView commentView = (TextView) v.findViewById(Ids.spread_comment);

                if (singleMode || TextUtils.isEmpty(spread.name))
                    nameView.setVisibility(View.GONE);
                else {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(spread.name);
                }

                if (singleMode || TextUtils.isEmpty(spread.comment))
                    commentView.setVisibility(View.GONE);
                else {
                    commentView.setVisibility(View.VISIBLE);
                    commentView.setText(spread.comment);
                }
            }

            TextView positionTitle = (TextView) v.findViewById(Ids.position_title);
            TextView positionText = (TextView) v.findViewById(Ids.position_text);
            CardView image = (CardView) v.findViewById(Ids.card_image);

            if (TextUtils.isEmpty(marker.label)) {
                positionTitle.setVisibility(View.GONE);
            } else {
                positionTitle.setVisibility(View.VISIBLE);
                positionTitle.setText(marker.label);
            }
            if (TextUtils.isEmpty(marker.comment)) {
                positionText.setVisibility(View.GONE);
            } else {
                positionText.setVisibility(View.VISIBLE);
                positionText.setText(marker.comment);
            }

            // A recycled row still holds the previous card's bitmap. It is taken out of the
            // tracked list first, so onDestroy will not recycle it again. It is detached before it
            // is recycled, so the view never draws a recycled bitmap.
            Bitmap bitmap = image.getBitmap();
            if (bitmap != null)
            {
                bitmaps.remove(bitmap);

                image.clearImage(); // detach
                bitmap.recycle();
                UApp.instance.logger.release(bitmap);
            }

            image.bind(ResultActivity.this, arcana, card.reversed, itemWidth, itemHeight, bound, colors, new CardView.RenderListener()
            {
                @Override
                public void onRender(CardView view, Bitmap bitmap) {
                    // A render arriving after onDestroy is neither tracked nor listed, since the
                    // bulk recycle has already run.
                    if (!destroyed && bitmap != null)
                    {
                        UApp.instance.logger.track(bitmap);
                        bitmaps.add(bitmap);
                        AppLog.log("recycle_size: " + bitmaps.size());
                    }
                }

                @Override
                public void onDiscard(CardView view, Bitmap bitmap) {
                    // Bitmaps the view throws away without using are recycled directly and were
                    // never tracked.
                    if (bitmap != null)
                        bitmap.recycle();
                }
            });
            bound = true;

            // The image is fixed to the measured card size, so each row fills about one screen of
            // the list.
            image.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight));

            zoomPreview.bindZoomTrigger(image, arcana.deck, arcana.cardIndex, card.reversed);

            LinearLayout container = (LinearLayout) v.findViewById(Ids.card_info);
            BitmapDrawable bg = UApp.getTiledBackground(container);
            // Only the first background bitmap found is tracked; later rows leave cachedBitmap
            // unchanged.
            if (bg != null && cachedBitmap == null)
            {
                cachedBitmap = bg.getBitmap();
                if (cachedBitmap != null)
                    UApp.instance.logger.track(cachedBitmap);
            }

            // The reversed flag of the spread slot chooses which side text the deck shows under
            // the card.
            Deck.SideStyle style = card.reversed ? Deck.SideStyle.REVERSED : Deck.SideStyle.NORMAL;
            arcana.deck.display(ResultActivity.this, container, arcana.cardIndex, Deck.DisplayMode.STD, style);

            return v;
        }
    }
}
