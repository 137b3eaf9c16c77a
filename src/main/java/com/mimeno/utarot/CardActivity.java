/*
 * Shows one card of a deck at a time in a three-screen swiper. It keeps rendered bitmaps for the
 * previous, current and next card, with the card's info panel below and a collapsible horizontal
 * strip of the other loaded decks that contain the same card. The intent picks the deck and card,
 * either as an index extra or as a search string. setupCards rebuilds the switcher views, and
 * refreshCards renders the bitmaps once the switcher reports its first measured size. Swipes, menu
 * prev/next and strip clicks change cardIndex or deck and then call setupCards again, while the
 * zoom gesture detector frees the bitmaps on show and re-renders them on dismiss.
 */
package com.mimeno.utarot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import res.Dimens;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Menus;
import res.Strings;
import app.ui.TaskRunner;

import com.mimeno.utarot.views.CardView;
import com.mimeno.utarot.views.HorizontalListView;
import com.mimeno.utarot.views.RealViewSwitcher;

import java.util.ArrayList;

import util.AppLog;

@SuppressLint("InflateParams")
public class CardActivity extends BaseActivity {
    /**
     * Int extra holding the card index; handleIntent uses 0 when it is absent.
     */
    static String EXTRA_CARD = "com.mimeno.utarot.card";
    /**
     * Int extra holding a deck id; onCreate treats a missing value (-1) as "use the store's
     * selected deck".
     */
    static String EXTRA_DECK = "com.mimeno.utarot.deck";

    /**
     * Prefix of search extra data in the form "deck:<id>.<card name>", built by
     * CardSuggestionProvider and parsed in handleIntent.
     */
    static String DECK_PREFIX = "deck:";

    /**
     * Backs the deck strip: one row per loaded deck that has the current card, each showing that
     * deck's version of the card as a thumbnail rendered on the task runner.
     */
    public static class DeckListAdapter extends BaseAdapter {

        /**
         * Per-row state kept as the row view's tag; bitmap is the thumbnail currently shown, and
         * the holder recycles it whenever it is replaced.
         */
        static class ThumbHolder {
            ImageView thumb;

            Bitmap bitmap;

            // written by the list on the UI thread, read by the loader thread
            volatile Deck deck;
            volatile int cardIndex;
        }

        public DeckListAdapter(Activity activity) {
            this.activity = activity;
            threadProcessor = UApp.instance.getTaskRunner();
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Used as both width and height of every thumbnail.
            thumbSize = (int)activity.getResources().getDimension(Dimens.deckThumbSize);
        }

        Activity activity;
        HorizontalListView listView;
        public Deck deck;
        int cardIndex;
        TaskRunner threadProcessor;
        LayoutInflater inflater;
        int thumbSize;
        /**
         * The adapter is set on the list only once the strip is first expanded, so no thumbnails
         * load while the strip is hidden; attached records that this happened for the current
         * listView.
         */
        boolean expanded = false;
        boolean attached = false;
        /**
         * Row of the current deck in decks, or -1 when it is not listed, in which case no scroll
         * is done.
         */
        int scrollPosition = -1;
        public Deck selectedDeck;
        /**
         * Posting the scroll lets it run after the list has laid out its new adapter.
         */
        private void attachList() {
            if (expanded && !attached) {
                listView.setAdapter(this);
                attached = true;
                if (scrollPosition != -1) {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.scrollToPosition(scrollPosition);
                        }
                    });
                }
            }
        }

        /**
         * Called whenever the content layout is rebuilt; clearing attached makes an expanded strip
         * get this adapter set on the new list view.
         */
        public void setListView(HorizontalListView list) {
            attached = false;
            listView = list;
            listView.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
            attachList();
        }

        final void recycleThumb(ThumbHolder holder) {
            if (holder.bitmap != null) {
                holder.bitmap.recycle();
                holder.bitmap = null;
            }
        }

        /**
         * Starts from the current card of this.deck and, for another deck, maps it through
         * resolveCard, so every row shows the same card in its own deck.
         */
        public ArcanaCard entryAt(int position) {
            Deck deck = deckAt(position);

            ArcanaCard card = this.deck.card(cardIndex);
            if (deck != this.deck) {
                card = deck.resolveCard(card, false);
            }
            return card;
        }

        public Deck deckAt(int position) {
            return (Deck) decks.get(position);
        }

        ArrayList decks = new ArrayList();
        private boolean useThumbnails = true;
        /**
         * True only during the non-animated relayout in refreshDecks, so reused rows keep their
         * old thumbnail until the new one arrives instead of flashing empty.
         */
        private boolean suppressRefresh = false;
        View selectedView;

        @Override
        public int getCount() {
            return decks.size();
        }

        /**
         * Rows are identified by position alone; callers go through deckAt and entryAt for the
         * data.
         */
        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * On reuse, holder.deck and holder.cardIndex are rewritten before any new task is queued,
         * so a loader task still pending for the row's previous binding sees the mismatch and
         * drops its work.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final Deck d = deckAt(position);
            final ArcanaCard entry = entryAt(position);

            final ThumbHolder holder;
            if (view == null) {
                view = inflater.inflate(Layouts.deckListItem, null);
                ImageView thumb = (ImageView)view.findViewById(Ids.deckThumb);
                holder = new ThumbHolder();
                holder.thumb = thumb;
                holder.deck = d;
                holder.cardIndex = entry.cardIndex;
                view.setTag(holder);
            } else {
                holder = ((ThumbHolder) view.getTag());
                holder.deck = d;
                holder.cardIndex = entry.cardIndex;
                if (!suppressRefresh) {
                    holder.thumb.setImageBitmap(null);
                    recycleThumb(holder);
                }
            }
            highlight(view, d);

            if (useThumbnails) {
                final int index = entry.cardIndex;
                // The binding is checked twice: on the runner thread before rendering, and again
                // on the UI thread before installing, since the row can be rebound while the
                // bitmap renders. A thumbnail that lost that race is recycled rather than shown.
                threadProcessor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // skip the work if the row was reused in the meantime
                        if (d == holder.deck && index == holder.cardIndex) {
                            final Bitmap thumb = d.getBitmap(index, thumbSize, thumbSize, true, true);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (d == holder.deck && index == holder.cardIndex) {
                                        // Frees the thumbnail being replaced so each holder owns
                                        // at most one bitmap.
                                        recycleThumb(holder);
                                        holder.thumb.setImageBitmap(thumb);
                                        holder.bitmap = thumb;
                                    } else {
                                        if (thumb != null) {
                                            thumb.recycle();
                                        }
                                        AppLog.log("post discard: " + position);
                                    }
                                }
                            });
                        } else {
                            AppLog.log("discard: " + position);
                        }
                    }
                });
            } else {
                Bitmap thumb = d.getBitmap(cardIndex, thumbSize, thumbSize, true, true);
                holder.thumb.setImageBitmap(thumb);
            }
            return view;
        }

        /**
         * Does nothing when the state is unchanged. Attaching first means an expanding strip
         * already has its rows when the slide starts.
         */
        public void setExpanded(boolean expanded) {
            if (expanded == this.expanded) {
                return;
            }
            this.expanded = expanded;

            attachList();

            Animation anim;
            if (expanded) {
                // Slides from one strip height above its place down into view, or back up when
                // collapsing.
                anim = new TranslateAnimation(0, 0, -listView.getHeight(), 0);
            } else {
                anim = new TranslateAnimation(0, 0, 0, -listView.getHeight());
            }
            anim.setDuration(ANIMATION_DURATION);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());

            listView.startAnimation(anim);
            if (expanded) {
                listView.setVisibility(View.VISIBLE);
            } else {
                // On collapse the strip stays visible until the slide ends, otherwise it would
                // vanish before animating out.
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        listView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
            }
        }

        /**
         * Rebuilds the list from the deck store, keeping only loaded decks that have the card, and
         * records where the current deck landed. Example: store decks A (not loaded), B, C with C
         * current and both B and C having the card gives decks [B, C] and scrollPosition 1.
         */
        public void refreshDecks(Deck deck, int cardIndex, boolean animate) {
            this.deck = deck;
            this.selectedDeck = deck;
            this.cardIndex = cardIndex;
            decks.clear();
            this.scrollPosition = -1;
            int pos = 0;
            for (int i = 0; i < UApp.instance.deckStore.getDeckCount(); i++) {
                Deck d = UApp.instance.deckStore.getDeckAt(i);
                if (d.loaded && d.hasCard(this.deck, cardIndex)) {
                    decks.add(d);
                    if (deck == d) {
                        this.scrollPosition = pos;
                    }
                    pos++;
                }
            }
            // Only an attached list needs updating; an unattached one picks up the new data and
            // scroll position when attachList runs.
            if (attached) {
                if (animate) {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.scrollToPosition(scrollPosition);
                        }
                    });
                } else {
                    suppressRefresh = true;
                    listView.relayout();
                    suppressRefresh = false;
                }
            }
        }

        /**
         * selectedView tracks the one row view that shows the highlight; when a recycled view is
         * rebound to another deck, the reference is dropped.
         */
        void highlight(View view, Deck deck) {
            if (deck == selectedDeck) {
                view.setBackgroundResource(Drawables.selectedBackground);
                selectedView = view;
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
                if (selectedView == view) {
                    selectedView = null;
                }
            }
        }

        /**
         * The old row is unhighlighted by passing a null deck, which does not match the newly set
         * selectedDeck unless that deck is null too.
         */
        void selectDeck(View view, Deck deck) {
            selectedDeck = deck;
            if (selectedView != null) {
                highlight(selectedView, null);
            }
            highlight(view, deck);
        }
    }

    CardGestureDetector gestures;
    DeckListAdapter deckAdapter;

    /**
     * Nothing needs rebuilding when onCreate returned early without creating deckAdapter.
     * Otherwise the layout is rebuilt after 500 ms with setupCards(true, true) and any open zoom
     * view is closed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.log("config changed");
        applyDefaultLocale();
        // onCreate sets nothing up under the blocking dialog or without a deck: nothing to rebuild.
        if (deckAdapter == null) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupCards(true, true);
                if (gestures.isShowing()) {
                    gestures.onClose();
                }
            }
        }, 500);
    }

    RealViewSwitcher viewSwitcher;
    HorizontalListView deckList;

    int cardIndex;

    /**
     * Slots 0, 1 and 2 hold the previous, current and next card, matching switcher screens 0, 1
     * and 2; bitmaps uses the same slots.
     */
    CardView[] cardViews = new CardView[3];
    /**
     * Zero until the switcher's first measure; refreshCards does nothing while cardWidth is zero.
     */
    int cardWidth = 0;
    int cardHeight = 0;

    /**
     * Scrolls down by half a card to bring the info panel below the card into view.
     */
    public void onClickCard(View view) {
        if (cardHeight != 0) {
            ScrollView sv = (ScrollView) findViewById(Ids.scrollView);
            if (sv != null) {
                sv.smoothScrollBy(0, cardHeight / 2);
            }
        }
    }

    /**
     * Target card of a menu prev/next snap that has not yet produced a screen switch; -1 when none
     * is pending.
     */
    int pendingIndex = -1;

    Deck deck;

    Bitmap[] bitmaps = new Bitmap[3];
    /**
     * Card index the three bitmaps were rendered around; -1 forces all three to be rendered again.
     */
    int loadedIndex = -1;

    void showCardInfo() {
        LinearLayout ll = (LinearLayout)findViewById(Ids.infoLayout);
        UApp.getTiledBackground(ll);
        deck.display(this, ll, cardIndex, Deck.DisplayMode.STD, Deck.SideStyle.INFO);
    }

    /**
     * Each release pairs with a logger.track made when the bitmap was rendered.
     */
    protected void recycleBitmaps() {
        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] != null) {
                bitmaps[i].recycle();
                UApp.instance.logger.release(bitmaps[i]);
                bitmaps[i] = null;
            }
        }
    }

    /**
     * Skips work when bitmaps are already rendered around cardIndex or size is unknown. Neighbours
     * wrap around: with 78 cards and cardIndex 0, prevIndex is (0 + 78 - 1) % 78 = 77 and
     * nextIndex is 1.
     */
    void refreshCards() {
        if (loadedIndex == cardIndex || cardWidth == 0) {
            return;
        }

        // While the zoom view shows, its callback has freed the bitmaps, so only the layout size
        // is applied here; onDismiss calls back in to render.
        if (!gestures.isShowing()) {
            int prevIndex = (cardIndex + deck.cardCount() - 1) % deck.cardCount();
            int nextIndex = (cardIndex + 1) % deck.cardCount();

            // The old centre is now the next card, so the user moved back one: slots shift right,
            // and only the new previous card is rendered. Example: loadedIndex 5, cardIndex 4
            // gives nextIndex 5.
            if (loadedIndex == nextIndex) {
                //move bitmaps down and render new bitmap
                bitmaps[2].recycle();
                UApp.instance.logger.release(bitmaps[2]);

                bitmaps[2] = bitmaps[1];
                bitmaps[1] = bitmaps[0];
                bitmaps[0] = CardView.render(deck, prevIndex, cardWidth, cardHeight);
                UApp.instance.logger.track(bitmaps[0]);
            } else if (loadedIndex == prevIndex) {
                bitmaps[0].recycle();
                UApp.instance.logger.release(bitmaps[0]);
                bitmaps[0] = bitmaps[1];
                bitmaps[1] = bitmaps[2];
                bitmaps[2] = CardView.render(deck, nextIndex, cardWidth, cardHeight);
                UApp.instance.logger.track(bitmaps[2]);
            } else {
                recycleBitmaps();
                bitmaps[1] = CardView.render(deck, cardIndex, cardWidth, cardHeight);
                UApp.instance.logger.track(bitmaps[1]);
                bitmaps[0] = CardView.render(deck, prevIndex, cardWidth, cardHeight);
                UApp.instance.logger.track(bitmaps[0]);
                bitmaps[2] = CardView.render(deck, nextIndex, cardWidth, cardHeight);
                UApp.instance.logger.track(bitmaps[2]);
            }
            loadedIndex = cardIndex;
            cardViews[1].bind(deck, loadedIndex, false, bitmaps[1], cardWidth, cardHeight);
            cardViews[0].bind(deck, prevIndex, false, bitmaps[0], cardWidth, cardHeight);
            cardViews[2].bind(deck, nextIndex, false, bitmaps[2], cardWidth, cardHeight);
        }
        // Applied on every call, including while zoom is showing, so the views take the measured
        // size.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cardWidth, cardHeight);
        cardViews[0].setLayoutParams(params);
        cardViews[1].setLayoutParams(params);
        cardViews[2].setLayoutParams(params);
    }

    /**
     * The gesture detector sees every touch first; an event it consumes never reaches the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (gestures.handleTouch(event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    boolean firstResume = true;
    /**
     * Only the first strip refresh animates (scrolls to the current deck); later ones relayout in
     * place.
     */
    boolean firstLoad = true;

    /**
     * Making this deck active lets CardSuggestionProvider search its cards; onPause clears it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        UApp.instance.deckStore.setActiveDeck(deck);

        // onCreate has already built everything for the first resume. Later resumes refresh the
        // info and the strip without animation. Under the blocking dialog nothing was built.
        if (firstResume) {
            firstResume = false;
        } else if (deckAdapter != null) {
            showCardInfo();
            deckAdapter.refreshDecks(deck, cardIndex, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        UApp.instance.deckStore.setActiveDeck(null);
    }

    /**
     * For a search, data is either a card name or "deck:<id>.<name>"; e.g. "deck:3.The Fool"
     * selects deck 3 if it is loaded and looks up "The Fool" there, while a non-numeric id or
     * unloaded deck keeps the current one. When no card is found, the first launch (hideDialog
     * false) finishes the activity; either way it returns false without touching the views.
     */
    public boolean handleIntent(Intent intent, boolean hideDialog) {
        String action = intent.getAction();
        if (action != null && action.equals(Intent.ACTION_SEARCH)) {
            String data = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);

            int idx = -1;
            Deck targetDeck = deck;
            if (!TextUtils.isEmpty(data)) {
                if (data.startsWith(DECK_PREFIX)) {
                    data = data.substring(DECK_PREFIX.length());
                    int pos = data.indexOf('.');
                    if (pos != -1) {
                        String idStr = data.substring(0, pos);
                        data = data.substring(pos + 1);

                        try {
                            int id = Integer.parseInt(idStr);
                            Deck deck = UApp.instance.deckStore.findDeckById(id);
                            if (deck != null && deck.loaded) {
                                targetDeck = deck;
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }

                if (!TextUtils.isEmpty(data)) {
                    idx = targetDeck.indexOfCard(data);
                }
            }

            if (idx == -1) {
                //not found
                if (!hideDialog) {
                    AppLog.log("card not found - finish");
                    this.finish();
                }
                return false;
            } else {
                if (deck != targetDeck) {
                    deck = targetDeck;
                    UApp.instance.deckStore.setActiveDeck(targetDeck);
                }
                cardIndex = idx;
                AppLog.log("card found: " + data + " " + cardIndex);
            }
        } else {
            // Non-search intents give the index directly, defaulting to the first card.
            cardIndex = intent.getIntExtra(EXTRA_CARD, 0);
        }

        setupCards(true, true);
        return true;
    }

    /**
     * hideDialog is true here, so a failed search leaves the activity showing its current card.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent, true);
    }

    /**
     * Order matters: returning under the blocking dialog leaves deckAdapter and gestures null,
     * which onResume and onConfigurationChanged check for, and both must exist before handleIntent
     * because it calls setupCards. The swipe hint shows only when a card resolved and the flag on
     * UApp.instance is still unset.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyDefaultLocale();
        if (showBlockingDialog()) {
            return;
        }

        int deckId = getIntent().getIntExtra(EXTRA_DECK, -1);
        if (deckId == -1) {
            deck = UApp.instance.deckStore.getSelectedDeck();
        } else {
            deck = UApp.instance.deckStore.findDeckById(deckId);
        }

        if (deck == null || !deck.loaded) {
            this.finish();
            return;
        }

        CardView.cardFrame = UApp.instance.getBoolPref("card_frame", true);

        deckAdapter = new DeckListAdapter(this);
        gestures = new CardGestureDetector(this, new CardGestureDetector.ZoomCallback() {
            @Override
            public void onShow() {
                // Clearing the views before recycling keeps them from drawing freed bitmaps;
                // loadedIndex -1 makes refreshCards in onDismiss render all three again.
                for (CardView cv : cardViews) {
                    cv.clearImage();
                }
                recycleBitmaps();
                loadedIndex = -1;
            }

            @Override
            public void onDismiss() {
                refreshCards();
            }
        });

        if (handleIntent(getIntent(), false) && !UApp.instance.swipeHintShown) {
            UApp.instance.swipeHintShown = true;
            Toast toast = new Toast(this);
            toast.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            ImageView img = new ImageView(this);
            img.setImageDrawable(getResources().getDrawable(Drawables.swipeHint));
            toast.setView(img);
            toast.show();
        }
    }

    /**
     * With setContent (or no switcher yet) the whole layout is rebuilt and the measured size
     * reset, so the first-measure listener recomputes it; otherwise only the three card views
     * inside the switcher are replaced. applyCards controls whether the deck strip is rebuilt.
     * pendingIndex is cleared because any snap in progress ends here.
     */
    void setupCards(boolean setContent, boolean applyCards) {
        pendingIndex = -1;

        if (viewSwitcher == null || setContent) {
            cardWidth = 0;
            cardHeight = 0;
            loadedIndex = -1;
            setContentLayout(Layouts.activityCard, true);

            // viewSwitcher
            viewSwitcher = (RealViewSwitcher) findViewById(Ids.viewSwitcher);
            viewSwitcher.setOnFirstMeasureListener(new RealViewSwitcher.OnFirstMeasureListener() {
                @Override
                public void onFirstMeasure(int availableWidth, int availableHeight) {
                    AppLog.log("height: " + availableHeight);

                    cardWidth = availableWidth - 4;
                    cardHeight = availableHeight - 6;
                    // Height is capped at 1200 dp converted to pixels; at density 2 the cap is
                    // 2400 px.
                    int maxHeight = (int)(1200 * getResources().getDisplayMetrics().density);
                    if (cardHeight > maxHeight) {
                        cardHeight = maxHeight;
                    }

                    refreshCards();
                }
            });

            viewSwitcher.setOnScreenSwitchListener(new RealViewSwitcher.OnScreenSwitchListener() {
                @Override
                public void onScreenSwitch(int screen) {
                    // Screen 1 is the centre, so landing there changes nothing. Screens 0 and 2
                    // step back or forward with wrap-around, then setupCards re-centres on screen
                    // 1 and refreshCards reuses two of the three bitmaps.
                    if (screen == 1) {
                        return;
                    }
                    if (screen == 0) {
                        //--card
                        cardIndex--;
                        if (cardIndex < 0) {
                            cardIndex = deck.cardCount() - 1;
                        }
                    } else {
                        //++card
                        cardIndex++;
                        if (cardIndex >= deck.cardCount()) {
                            cardIndex = 0;
                        }
                    }
                    setupCards(false, true);
                }
            });

            deckList = (HorizontalListView)findViewById(Ids.deckList);
            deckAdapter.setListView(deckList);
            deckList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    Deck target = deckAdapter.deckAt(position);

                    // Choosing another deck keeps the same card through entryAt and forces a full
                    // render with loadedIndex -1. applyCards is false, so the strip list is kept
                    // and only the highlight moves. The strip collapses on every click.
                    if (target != deck) {
                        ArcanaCard entry = deckAdapter.entryAt(position);
                        if (entry != null) {
                            cardIndex = entry.cardIndex;
                            deck = target;
                            UApp.instance.deckStore.setActiveDeck(target);
                            loadedIndex = -1;
                            deckAdapter.selectDeck(view, target);
                            setupCards(false, false);
                        }
                    }

                    deckAdapter.setExpanded(false);
                }
            });
        }

        if (applyCards) {
            deckAdapter.refreshDecks(deck, cardIndex, firstLoad);
            firstLoad = false;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup cards = (ViewGroup) inflater.inflate(Layouts.cardSwitcher, null);
        viewSwitcher.removeAllViews();
        // Each child is detached from the inflated parent before being added, since a view can
        // have only one parent.
        while (cards.getChildCount() != 0) {
            View view = cards.getChildAt(0);
            cards.removeView(view);
            viewSwitcher.addView(view);
        }

        // cards
        cardViews[0] = (CardView)findViewById(Ids.cardPrev);
        cardViews[1] = (CardView)findViewById(Ids.cardCurrent);
        cardViews[2] = (CardView)findViewById(Ids.cardNext);
        // Zoom is bound to the freshly inflated current-card view each time.
        gestures.bindZoomTrigger(cardViews[1], deck, cardIndex, false);

        viewSwitcher.setCurrentScreen(1);

        showCardInfo();

        if (cardWidth != 0 && cardHeight != 0) {
            refreshCards();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        inflateSearchMenu(Menus.cardMenu, menu);

        int[] VIS = {Ids.menuHelp, Ids.menuPrev, Ids.menuNext, Ids.menuComment, Ids.menuDecks};
        for (int v : VIS) {
            menu.findItem(v).setVisible(true);
        }
        setHiddenMenuIds(VIS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == Ids.menuComment) {
            UApp.instance.logCommonEvent("click_card_comment");
            Intent intent = new Intent(this, NotesActivity.class);
            intent.putExtra(EXTRA_CARD, cardIndex);
            intent.putExtra(EXTRA_DECK, deck.deckId);
            startActivity(intent);
            return true;
        }
        // A second tap before the first snap finishes applies the pending card at once and stops
        // the scroll, so repeated taps step one card each. Example: cardIndex 0 in a 78-card deck
        // snaps to screen 0 with pendingIndex 77.
        if (id == Ids.menuPrev) {
            if (pendingIndex != -1) {
                cardIndex = pendingIndex;
                viewSwitcher.stopScroll();
                setupCards(false,true);
            }
            viewSwitcher.snapTo(0);
            pendingIndex = cardIndex - 1;
            if (pendingIndex < 0) {
                pendingIndex = deck.cardCount() - 1;
            }
            return true;
        }
        if (id == Ids.menuNext) {
            if (pendingIndex != -1) {
                cardIndex = pendingIndex;
                viewSwitcher.stopScroll();
                setupCards(false, true);
            }
            viewSwitcher.snapTo(2);

            pendingIndex = cardIndex + 1;
            if (pendingIndex >= deck.cardCount()) {
                pendingIndex = 0;
            }
            return true;
        }
        if (id == Ids.menuHelp) {
            UApp.instance.logCommonEvent("click_card_help");
            UApp.showAlertRes(this, Strings.cardHelp);
            return true;
        }
        // Toggles the strip; setExpanded animates it in or out.
        if (id == Ids.menuDecks) {
            deckAdapter.setExpanded(!deckAdapter.expanded);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The three card bitmaps are held by the activity, not by their views, so they are freed
        // here.
        recycleBitmaps();
    }

    // ***********************************************************
    // * UTILS
    // ***********************************************************

    private static final int ANIMATION_DURATION = 200;
}
