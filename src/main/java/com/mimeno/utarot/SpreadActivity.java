/*
 * Runs one tarot spread session on a single board: it sets up the shared current spread from an
 * import, a saved spread or a template, shuffles the deck as bouncing mini cards, lets the player
 * pick or auto-deal cards into the template's slots, and then shows the result. The state field
 * gates nearly every handler, so each step only runs in its phase. layoutCards computes every size
 * and grid origin, and layoutPlacedView and positionFlyingCard read them, so layout must run
 * before any placement. The same board also serves for editing a template (ED_USER), entering
 * known cards by hand (ENTERCARD), reading position notes (INFO) and choosing a background theme.
 */
package com.mimeno.utarot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ui.Drawables;
import ui.Ids;
import app.ui.LayoutIds;
import ui.Layouts;
import ui.Menus;
import app.ui.ScaledBitmapDrawable;
import ui.Strings;

import com.mimeno.utarot.views.FlipImageView;
import com.mimeno.utarot.views.MarkBoxView;
import com.mimeno.utarot.views.RotatableView;
import com.mimeno.utarot.views.SnapGridView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;

import util.AppLog;

@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class SpreadActivity extends BaseActivity implements Spread.DoneCallback, SpreadTemplate.SaveCallback {
	
	// One background theme. Kind 0 is a plain drawable tinted by multiply, kind 1 a texture tiled
	// inside the theme layer list, and kind 2 the user's own picture; buildThemeDrawable branches
	// on kind.
	private static class ThemeSpec {
		ThemeSpec(int kind, int drawableId, int tint, int mainColor, int numberColor, int labelColor, int alpha) {
			// Defaults premium to false, so only entries built with the eight-argument form can be
			// locked.
			this(kind, drawableId, tint, mainColor, numberColor, labelColor, alpha, false);
		}
		
		ThemeSpec(int kind, int drawableId, int tint, int mainColor, int numberColor, int labelColor, int alpha, boolean premium) {
			this.kind = kind;
			this.drawableId = drawableId;
			this.tint = tint;
			this.mainColor = mainColor;
			this.numberColor = numberColor;
			this.labelColor = labelColor;
			this.alpha = alpha;
			this.premium = premium;
		}
		
		int kind;
		int drawableId;
		int tint;
		/**
		 * Zero means use tint instead. If the value has no alpha byte, applyTheme adds 0xA0.
		 */
		int mainColor;
		/**
		 * Zero means use tint instead. If the value has no alpha byte, applyTheme adds 0x78.
		 */
		int numberColor;
		/**
		 * RGB of the description text. It also picks the fallback color when building the drawable
		 * fails.
		 */
		int labelColor;
		/**
		 * Passed to the snap grid with the main color.
		 */
		int alpha;
		/**
		 * Shown with a lock in the picker, and not applied, unless the user is VIP.
		 */
		boolean premium;
	}
	
	// The array index is what the "theme_color" preference stores, so the order of the entries
	// decides which theme a saved value means. There are 33 entries, and only the last one is kind
	// 2.
	private static final ThemeSpec[] THEMES = {
			new ThemeSpec(0, Drawables.theme_plain, 0x6020FF, 0, 0, 0xFFFFFF, 255),
			new ThemeSpec(0, Drawables.theme_plain, 0x8000FF, 0, 0, 0xFFFFFF, 255),
			new ThemeSpec(0, Drawables.theme_plain, 0xFF00FF, 0, 0, 0xFFFFFF, 255),
			new ThemeSpec(0, Drawables.theme_plain, 0xFF0080, 0, 0, 0xFFFFFF, 255),
			new ThemeSpec(0, Drawables.theme_plain, 0xFF0000, 0, 0, 0xFFFFFF, 255),
			new ThemeSpec(0, Drawables.theme_plain, 0xFF00, 0, 0, 0xFFFFFF, 255),
			new ThemeSpec(0, Drawables.theme_plain, 0xFF, 0x4040FF, 0x4040FF, 0xFFFFFF, 255),
			new ThemeSpec(0, Drawables.theme_plain, 0xFFFF, 0, 0, 0xFFFFFF, 255),
			new ThemeSpec(0, Drawables.theme_plain, 0x20A020, 0, 0, 0xFFFFFF, 255),
			new ThemeSpec(0, Drawables.theme_plain, 0x3030FF, 0, 0, 0xFFFFFF, 255),
			new ThemeSpec(0, Drawables.theme_plain, 0xFFFF00, 0, 0, 0xFFFFFF, 255),
			new ThemeSpec(0, Drawables.theme_plain, 0xFF6000, 0, 0, 0xFFFFFF, 255),
			new ThemeSpec(0, Drawables.theme_plain, 0x803000, 0, 0, 0xFFFFFF, 255),
			new ThemeSpec(0, Drawables.theme_plain, 0xFFC080, 0, 0, 0xFFFFFF, 255),
			new ThemeSpec(0, Drawables.theme_plain, 0x282828, 0x606060, 0x606060, 0xFFFFFF, 255),
				
			new ThemeSpec(1, Drawables.theme_texture1, 0x000000, 0x202020, 0x202020, 0x000000, 32),
			new ThemeSpec(1, Drawables.theme_texture1, 0x408040, 0x206020, 0x40FF40, 0xFFFFFF, 32),
			new ThemeSpec(1, Drawables.theme_texture1, 0x909048, 0x606020, 0xFFFF40, 0xFFFFFF, 32),
			new ThemeSpec(1, Drawables.theme_texture1, 0x404080, 0x202060, 0xA0A0FF, 0xFFFFFF, 32),
			new ThemeSpec(1, Drawables.theme_texture1, 0x701010, 0x600000, 0xFF4040, 0xFFFFFF, 32),
			
			new ThemeSpec(1, Drawables.theme_texture2, 0x808080, 0xE0C0A0FF, 0xE0C0A0FF, 0xFFFFFF, 255),
			new ThemeSpec(1, Drawables.theme_texture2, 0xFFFF20, 0xE0FFE080, 0xE0FFE080, 0xFFFFFF, 255),
			
			new ThemeSpec(1, Drawables.theme_texture3, 0x000000, 0x202020, 0x202020, 0x000000, 32),
			new ThemeSpec(1, Drawables.theme_texture3, 0x202060, 0xFFA0A0FF, 0xFFA0A0FF, 0xFFFFFF, 32),
			
			new ThemeSpec(1, Drawables.theme_texture4, 0x000000, 0x202020, 0x010101, 0x000000, 32),
			new ThemeSpec(1, Drawables.theme_texture4, 0xFFFF80, 0x202020, 0x010101, 0x000000, 32),
			
			new ThemeSpec(1, Drawables.theme_texture5, 0x000000, 0x202020, 0x010101, 0x000000, 32, true),
			new ThemeSpec(1, Drawables.theme_texture6, 0x000000, 0xE0202020, 0xC0FFD0A0, 0xFFD0A0, 32, true),
			
			new ThemeSpec(1, Drawables.theme_texture7, 0x000000, 0xFFD0FFD0, 0xC0B0FFB0, 0xFFFFFF, 32),
			new ThemeSpec(1, Drawables.theme_texture8, 0xB0B0B0, 0xFFF0F0FF, 0xFFF0F0FF, 0xFFFFFF, 32),
			new ThemeSpec(1, Drawables.theme_texture9, 0xA0A0A0, 0xFFFFE080, 0xE0FFE080, 0xFFFFFF, 255, true),
			new ThemeSpec(1, Drawables.theme_texture10, 0xA0A0A0, 0xFFA0A0FF, 0xFFA0A0FF, 0xFFFFFF, 32, true),
			
			// user picked image as background
			new ThemeSpec(2, Drawables.theme_plain, 0x6020FF, 0xFFF0F0FF, 0xFFF0F0FF, 0xFFFFFF, 64, true),
	};
	
	// Builds the full background for the stored theme, not the preview, so a kind 2 entry reads
	// the user picture from disk here.
	public static Drawable getThemeDrawable(Context context) {
		int theme = selectedThemeIndex();
		return buildThemeDrawable(context, THEMES[theme], false);
	}
	
	// A stored index at or past THEMES.length falls back to 0. For example, 40 with 33 entries
	// gives theme 0.
	static int selectedThemeIndex() {
		int theme = UApp.instance.getIntPref("theme_color", 0);
		if (theme >= THEMES.length)
			theme = 0;
		return theme;
	}
	
	// previewOnly skips the disk read for kind 2, so the picker shows that cell as its tinted
	// plain drawable. When the user picture loads, it is scaled per USER_BK_MODE, put in the layer
	// list and returned untinted. Otherwise kind 1 textures are tiled and wrapped in the layer
	// list, and a nonzero tint is applied. Any exception gives a solid color instead.
	private static Drawable buildThemeDrawable(Context context, ThemeSpec spec, boolean previewOnly) {
		try {
			if (spec.kind == 2 && !previewOnly) {
				Bitmap bitmap = loadUserBackground();
				if (bitmap != null) {
					int mode = UApp.instance.getIntPref("USER_BK_MODE", 0);
					Drawable drawable = new ScaledBitmapDrawable(context, bitmap, mode);
					LayerDrawable multiDrawable = (LayerDrawable) context.getResources().getDrawable(Drawables.theme_layers);
					// mutate keeps the layer swap from reaching other drawables loaded from the
					// same resource.
					multiDrawable.mutate();
					multiDrawable.setDrawableByLayerId(Ids.theme_layer, drawable);
					return multiDrawable;
				}
			}
			Drawable drawable = context.getResources().getDrawable(spec.drawableId);
			// A null drawable is only logged here; the mutate call below then throws, and the
			// catch returns the fallback color.
			if (drawable == null) {
				UApp.instance.logBoolEvent("theme_bk_is_null", false);
			}
			if (spec.kind == 1) {
				if (drawable instanceof BitmapDrawable) {
					BitmapDrawable bmDrawable = (BitmapDrawable)drawable;
					bmDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				}
				LayerDrawable multiDrawable = (LayerDrawable) context.getResources().getDrawable(Drawables.theme_layers);
				multiDrawable.setDrawableByLayerId(Ids.theme_layer, drawable);
				drawable = multiDrawable;
			}
			// Mutated before filtering so the tint stays on this drawable and not on the shared
			// resource state.
			drawable.mutate();
			// Tints hold RGB only, so OR-ing 0xFF000000 makes them opaque; for example 0x6020FF
			// becomes 0xFF6020FF. A zero tint clears any filter left from before.
			if (spec.tint != 0)
				drawable.setColorFilter(0xFF000000 | spec.tint, PorterDuff.Mode.MULTIPLY);
			else
				drawable.setColorFilter(null);
			return drawable;
		} catch (Exception e) {
			UApp.instance.logBoolEvent("err_in_get_theme", false);
		}
		// Gray 0xFF404040 when labelColor is 0, otherwise black.
		return new ColorDrawable(spec.labelColor == 0 ? 0xFF404040 : 0xFF000000);
	}
	
	// File that holds the scaled user background. It is null when the download directory is not
	// available.
	private static File userTableFile() {
		File dir = UApp.instance.getDownloadDir();
		if (dir == null)
			return null;
		return new File(dir, "user_table.jpg");
	}
	
	// File the crop app is asked to write through EXTRA_OUTPUT. handleCropResult scales it into
	// userTableFile and then deletes it.
	private static File tempTableFile() {
		File dir = UApp.instance.getExternalFilesDir(null);
		if (dir == null)
			return null;
		return new File(dir, "user_table_tmp.jpg");
	}
	
	// Returns null when the file is absent or reading it fails. buildThemeDrawable then uses the
	// spec's plain drawable.
	private static Bitmap loadUserBackground() {
		File file = userTableFile();
		if (file != null && file.exists()) {
			try {
				InputStream st = new FileInputStream(file);
				try {
					return BitmapFactory.decodeStream(st, null, UApp.bitmapOptions());
				} finally {
					st.close();
				}
			} catch (IOException e) {
			}
		}
		return null;
	}
	
	// Request codes that onActivityResult dispatches on; each must differ from the others.
	static int REQUEST_CARD_PICK = 1;
	private static int REQUEST_DECK_PICK = 2;
	private static int REQUEST_DECKS = 3;
	private static int REQUEST_PICK_IMAGE = 7;
	
	// Phase of the session. Handlers check it first and return early when it does not match, so a
	// transition must set it before it enables the controls that depend on it.
	enum SpreadState {
		INIT,
		READY,
		SHUFFLING,
		PLAYERCHOOSE,
		AUTODEAL,
		DECKAWAY,
		RESULT,
		LOCKED,
		SHOWDESC,
		ENTERCARD,
		INFO,
		ED_USER,
	}
	
	// INDECK marks a placeholder or a card not yet shown, CLOSED a card lying face down, and
	// OPENED one face up. onBtnResult flips every card that is not OPENED.
	enum CardState {
		INDECK,
		DEALING,
		CLOSED,
		OPENED
	}
	
	// Pairs a spread entry with its board view once placeCard has made one. label may be null;
	// revealCard hides it when it is set.
	static class SpreadCard {
		CardState state;
		Spread.Card entry;
		FlipImageView view;
		TextView label;
		
		private SpreadCard() {
		}
	}
	
	RelativeLayout board;
	RelativeLayout background;
	SnapGridView cardGrid;
	
	SpreadState state;
	Spread spread;
	SpreadTemplate template;
	Deck deck;
	// Board size at the last layoutCards. The global layout listener refits whenever the board's
	// size differs from these.
	int boardWidth;
	int boardHeight;
	int savedWidth;
	int savedHeight;
	// Part of the board used for slots. When a deck area is reserved, the rest of the board,
	// starting at cardAreaX and cardAreaY, holds the mini cards.
	int slotAreaWidth;
	int slotAreaHeight;
	int cardAreaWidth;
	int cardAreaHeight;
	int cardAreaX;
	int cardAreaY;
	// Size of a full card in its slot.
	int cardWidth;
	int cardHeight;
	// Pixel step for one marker unit: the card plus cellGap on both sides.
	int cellWidth;
	int cellHeight;
	// Pixel position of marker coordinate 0,0.
	int gridX;
	int gridY;
	// Size of one mini card in the deck area.
	int miniWidth;
	int miniHeight;
	
	private ProgressDialog progressDialog;
	// Card waiting for the CardsActivity result; it is null when the significator is being picked.
	SpreadCard pendingCard = null;
	
	// Set only through updateAddCardMenu. It gates both the add-card dialog and drawNextCard.
	boolean canAddCard;
	// In ED_USER, makes a slot drag rotate the slot instead of moving it.
	boolean rotateMode;
	// Set for card of day, so that changing the deck also stores it as the card-of-day deck.
	boolean editing;
	// Makes onSaved call finishSpread once the template save completes.
	boolean saveAfterDone;
	// First template point that dealAll schedules.
	int firstDealIndex;
	// Limits the no-more-cards toast to once per deal; beginShuffle resets it.
	boolean autoDealt = false;
	// Set while another activity is being started, so a second tap cannot start it again. onResume
	// clears it.
	boolean leaving = false;
	// A card of day still to be saved: showResult saves card 0 and then clears this. While it is
	// set, significator picking is off.
	boolean edited;
	
	// The significator's number label and slot box. removeSelectionMarkers takes both off the
	// board.
	TextView selectedLabel; 
	MarkBoxView selectedSlot;
	// Full-size card back. It is loaded when the player starts choosing, and a non-null value
	// makes refitParts reload it at the new size.
	Bitmap reverseBitmap;
	private String savedTitle;
	// With tapUntil, a shuffle timing pair. tapUntil starts 4 s after the shuffle begins; the
	// first touch sets tapDown and moves it to 500 ms after that touch.
	protected boolean tapDown;
	protected long tapUntil;
	// True while the significator can still be chosen. setPickMode keeps the significator menu
	// item in step with it.
	boolean pickMode;
	
	// One mini card in the shuffle. x and y are normalized 0..1 positions and vx and vy their
	// velocities. pixelX and pixelY give the card's corner, and left, top, width and height give
	// the view bounds after rotation padding. index is the deck card index.
	static class FlyingCard {
		int index;
		FlipImageView view;
		float x;
		float y;
		float vx;
		float vy;
		int pixelX;
		int pixelY;
		int left;
		int top;
		int width;
		int height;
		float rotation;
		float spin;
		
		private FlyingCard() {
		}
	}
	
	// IMGFLIP is a placed card, SLOT an empty slot box and NUM a position number. layoutPlacedView
	// sizes each kind differently.
	enum ViewKind { 
		IMGFLIP, 
		SLOT,
		NUM,
	}
	
	// A view tied to a template marker, kept so that refitParts can place it again after any size
	// change.
	static class PlacedView {
		PlacedView(ViewKind kind, View view, SpreadTemplate.Marker marker) {
			this.kind = kind;
			this.view = view;
			this.marker = marker;
		}
		
		ViewKind kind;
		View view;
		SpreadTemplate.Marker marker;
	}
	
	final int slotBorder = 0xA0000000;
	final int slotColor = 0x78000000;
	// With cardInset, maps a normalized x into the deck area: x 0 lands 7.5% in and x 1 at 92.5%
	// of the free width.
	final float cardScale = 0.075f;
	final float cardInset = 0.85f;
	// Theme colors with an alpha already applied; see applyTheme.
	int mainColor;
	int numberColor;
	
	// Only registers the card in spreadCards. Its view is made later, by placeCard.
	final SpreadCard addCard(Spread.Card entry, CardState state) {
		SpreadCard card = new SpreadCard();
		card.entry = entry;
		card.state = state;
		spreadCards.add(card);
		return card;
	}
	
	// Loads the face at slot size, lays the view out at the entry's marker and adds it to the
	// board. Without animation the state becomes OPENED or CLOSED at once; with animation the card
	// keeps its prior state until the slide-in ends. back is the face-down image.
	final void placeCard(final SpreadCard card, final boolean revealed, boolean animated, Bitmap back) {
		Bitmap image = deck.getCardImage(card.entry.cardId, cardWidth, cardHeight, true);
		// Tracked here; setCardFace and recycleFaceBitmaps release it when they recycle it.
		UApp.instance.logger.track(image);
		final FlipImageView cardView = new FlipImageView(this, image, back, revealed);
		cardView.setReversed(card.entry.reversed);
		cardView.setAnimationDuration(500);
		// Laid out from the sizes of the last layoutCards before it joins the board.
		addPlacedView(ViewKind.IMGFLIP, cardView, card.entry.position);
		card.view = cardView;
		board.addView(cardView);
		if (!animated) {
			card.state = revealed ?  CardState.OPENED : CardState.CLOSED;
		} else {
			// slide in from the top left corner of the board
			Animation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, -1.0f,  
					Animation.RELATIVE_TO_SELF, 0.0f, 
					Animation.RELATIVE_TO_PARENT, -1.0f,  
					Animation.RELATIVE_TO_SELF, 0.0f); 
			animation.setDuration(500);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					card.state = revealed ? CardState.OPENED : CardState.CLOSED;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			cardView.startAnimation(animation);
		}
		cardView.setClickable(true);
		cardView.setOnClickListener(new CardClickListener(this, card, cardView));
	}
	
	// A zero mainColor or numberColor falls back to the tint, and a color with no alpha byte gets
	// a default alpha. For example, tint 0xFF0000 gives mainColor 0xA0FF0000 and numberColor
	// 0x78FF0000, while 0xE0C0A0FF keeps its own alpha. The grid always gets the main color fully
	// opaque.
	private void applyTheme() {
		int theme = selectedThemeIndex();
		ThemeSpec spec = THEMES[theme];
		mainColor = spec.mainColor == 0 ? spec.tint : spec.mainColor;
		numberColor = spec.numberColor == 0 ? spec.tint : spec.numberColor;
		if ((mainColor & 0xFF000000) == 0)
			mainColor = mainColor | 0xA0000000;
		if ((numberColor & 0xFF000000) == 0)
			numberColor = numberColor | 0x78000000;
		
		Drawable drawable = getThemeDrawable(this);
		background.setBackgroundDrawable(drawable);
		
		cardGrid.setColors(0xFF000000 | mainColor, spec.alpha);
		
		TextView descView = (TextView) findViewById(Ids.txt_desc);
		descView.setTextColor(0xFF000000 | spec.labelColor);
		descView = (TextView) findViewById(Ids.txt_date);
		// The date text uses the label RGB at alpha 0xC0.
		descView.setTextColor(0xC0000000 | (spec.labelColor & 0xFFFFFF));
	}

    // Cannot be cancelled, so a mode is always chosen. The choice is stored and then the
    // user-image theme is selected, which loads the new file.
    private void showBackgroundModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(LayoutIds.bk_modes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
				UApp.instance.putIntPref("USER_BK_MODE", which);
                selectTheme(userImageTheme);
            }
        });
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.show();
	}

	// Returns false only for other request codes; a cancelled pick returns true and changes
	// nothing. It prefers the file the crop app wrote and otherwise decodes the returned content
	// Uri. Either source is written to userTableFile through the DeckManager scaler with 1200,
	// 1200 and 90, and the mode dialog opens only on success.
	private boolean handleCropResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PICK_IMAGE)
			return false;
		if (resultCode == Activity.RESULT_OK) {
			File userFile = userTableFile();
			if (userFile != null) {
				File file = tempTableFile();
				boolean success = false;
				if (file != null && file.exists()) {
					try {
						DeckManager.decodeScaledFile(file, userFile, 1200, 1200, 90);
						success = true;
					} catch (IOException e) {
					}
					// The temp file is deleted whether or not scaling worked.
					file.delete();
				} else {
					Uri imageUri = data != null ? data.getData() : null;
					if (imageUri != null) {
						try {
							DeckManager.decodeScaled(null, this, imageUri, userFile, 1200, 1200, 90);
							success = true;
						} catch (IOException e) {
						}
					}
				}
				if (success) {
					showBackgroundModeDialog();
				} else {
					UApp.showToast(this, "Please try other app to select and crop image", true);
				}
			} else {
				UApp.showToast(this, "Please try other app to select and crop image", true);
			}
		}
		return true;
	}

	// Does nothing while cards are moving or locked. The unlock flag is read once, when the dialog
	// opens.
	private void showThemePicker() {
		if (state != SpreadState.LOCKED 
				&& state != SpreadState.AUTODEAL
				&& state != SpreadState.DECKAWAY
				&& state != SpreadState.SHUFFLING) {
			
			final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = inflater.inflate(Layouts.dialog_themes, null);
            GridView grid = (GridView) contentView.findViewById(Ids.theme_grid);
            grid.setAdapter(new ThemeAdapter(this, dialog, UApp.instance.isVip()));
            dialog.setContentView(contentView);
            dialog.show();
		}
	}

    // Index of the user-image entry, set when its cell is tapped. showBackgroundModeDialog applies
    // it after the picture has been picked.
    private static int userImageTheme;
	// Grid adapter over THEMES. Each cell shows a preview plus lock and user-image badges, and a
	// tap closes the dialog.
	private static class ThemeAdapter extends BaseAdapter {
		SpreadActivity activity;
    	Dialog dialog;
    	boolean unlocked;
		LayoutInflater inflater;
		
		ThemeAdapter(SpreadActivity activity, Dialog dialog, boolean unlocked) {
			this.activity = activity;
			this.dialog = dialog;
			this.unlocked = unlocked;
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return THEMES.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(Layouts.item_theme, null);
			}
			ThemeSpec spec = THEMES[position];
			ImageView imageView = (ImageView) convertView.findViewById(Ids.theme_image); 
			// Preview mode keeps the grid from decoding the user picture for every cell.
			imageView.setBackgroundDrawable(buildThemeDrawable(activity, spec, true));
			final boolean lockShown = spec.premium && !unlocked;
			convertView.findViewById(Ids.theme_lock).setVisibility(lockShown ? View.VISIBLE : View.GONE);
			final boolean userSlot = spec.kind == 2;
	        convertView.findViewById(Ids.theme_user).setVisibility(userSlot ? View.VISIBLE : View.GONE);
			
	        convertView.setOnClickListener(new View.OnClickListener() {
                @Override
	            public void onClick(View v) {
					// The dialog field is shared by all cells. Nulling it after the first dismiss
					// makes any later tap do nothing.
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						dialog = null;
						// Locked themes open the VIP offer instead of applying.
						if (lockShown) {
							UApp.instance.logEvent("show_vip", "click_theme");
							UApp.showVipDialog(activity);
						} else {
							if (userSlot) {
								// Not applied yet; it is applied after the picture is picked and a
								// mode chosen.
								SpreadActivity.userImageTheme = position;
								activity.pickImage();
							} else {
								activity.selectTheme(position);
							}
							UApp.instance.logEvent("sel_theme", String.valueOf(position));
						}
					}
	            }
	        });
			
			return convertView;
		}
		
	}
	
	// Asks a picker app to crop into tempTableFile as JPEG. The result arrives in
	// handleCropResult; without external storage only a toast is shown.
	private void pickImage(){
		File file = tempTableFile();
		if (file == null) {
			UApp.showToast(this, "External storage not accessible", false);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

		startActivityForResult(intent, REQUEST_PICK_IMAGE);
	}
	
	final void showNoCardsMessage() {
		UApp.showToastRes(this, Strings.no_more_cards, false);
	}

	// Stores the index, recolors the background and the slot boxes, and recolors number labels
	// only in phases where they use numberColor. In RESULT, clearSpread has already given them
	// fixed white text.
	private void selectTheme(int theme) {
		if (theme >= THEMES.length)
			theme = 0;
		UApp.instance.putIntPref("theme_color", theme);
		applyTheme();
		for (MarkBoxView view : slotViews) {
			view.setColor(mainColor);
		}
		if (state == SpreadState.SHUFFLING 
	         || state == SpreadState.PLAYERCHOOSE
			 || state == SpreadState.AUTODEAL
			 || state == SpreadState.DECKAWAY
			 || state == SpreadState.ED_USER
			 || state == SpreadState.ENTERCARD
			 || state == SpreadState.INFO
			 ) {
			for (TextView view : numberLabels)
				view.setTextColor(numberColor);
		}
		background.invalidate();
	}

	// Needs both the menu and the spread. It runs from onCreateOptionsMenu and after init, so
	// whichever happens last does the work.
	private void updateMenu() {
		if (menu == null || spread == null)
			return;
		setMenuIcon(saveMenuItem, spread.saved);
		// The editor shows grid, rotate, significator and help, and its save-template icon follows
		// template.changed.
		if (state == SpreadState.ED_USER) {
			menu.findItem(Ids.menu_set_cards).setVisible(false);
			menu.findItem(Ids.menu_info).setVisible(false);
			menu.findItem(Ids.menu_grid).setVisible(true);
			menu.findItem(Ids.menu_rotate).setVisible(true);
			menu.findItem(Ids.menu_significator).setVisible(true);
			menu.findItem(Ids.menu_help).setVisible(true);			
			saveTemplateMenuItem.setVisible(true);
			setMenuIcon(saveTemplateMenuItem, template.changed);
		} else if (state == SpreadState.RESULT) {
			updateResultMenu();
		} else {
			if (!hasSpreadContent())
				menu.findItem(Ids.menu_info).setVisible(false);
		}
	}
	
	// true shows the saved icon and false the save icon. A null item is ignored.
	public static void setMenuIcon(MenuItem item, boolean disk) {
		if (item != null)
			item.setIcon(disk ? Drawables.ic_saved : Drawables.ic_save);
	}
	
	// Runs from onCreate and again from onNewIntent. An import Uri or the open extra reuses
	// UApp.currentSpread. Otherwise the template at the requested index, or the first card-of-day
	// one, is set up on it. Any failed precondition finishes the activity. Work that needs the
	// board's size is posted to run after the board's first layout.
	private void initSpread() {
		applyDefaultLocale();
		// Returns without setting anything up when a blocking dialog is shown.
		if (showBlockingDialog())
			return;
		Deck selectedDeck = UApp.instance.deckStore.getSelectedDeck();
		// With no selected deck nothing can be dealt, so the activity closes.
		if (selectedDeck == null) {
			finish();
			return;
		}
		AppLog.log("density: " + getResources().getDisplayMetrics().density);
		state = SpreadState.INIT;
		pendingCard = null;
		savedWidth = 0;
		savedHeight = 0;
		progressDialog = null;
		savedTitle = null;
		rotateMode = false;
		saveAfterDone = false;
		reverseBitmap = null;
		
		boolean open = false;
		int spreadId = 0;
		
		boolean openUri = false;
		// An import Uri replaces the shared currentSpread before it is read below. A failed import
		// closes the activity.
		Uri uri = getIntent().getData();
		if (uri != null && Spread.isImportUri(uri)) { 
			try {
				Spread newSpread = new Spread();
				newSpread.importFromUri(uri);
				UApp.instance.currentSpread = newSpread;
				UApp.instance.logCommonEvent("import_spread");
				openUri = true;
			} catch (Exception e) {
				e.printStackTrace();
				UApp.showToastRes(this, Strings.import_error, true);
				finish();
				return;
			}
		}
		open = openUri || getIntent().getBooleanExtra("com.mimeno.utarot.spread_open", false);
		final boolean edit = getIntent().getBooleanExtra("com.mimeno.utarot.spread_edit", false);
		spread = UApp.instance.currentSpread;
		boolean dirty = false;
		boolean oneCard = false;
		
		if (open) {
			// An opened spread without a layout cannot be drawn.
			if (spread.layout == null) {
				finish();
				return;
			}
			// A missing or unloaded deck is replaced by the selected deck after a toast naming it
			// by deck name, or by id when there is no deck object.
			if (spread.deck == null || !spread.deck.loaded) {
				UApp.showToast(this, getString(Strings.deck_not_found) + ": " + (spread.deck == null ? spread.deckId : spread.deck.deckName), true);
				spread.setDeck(selectedDeck);
			}
		} else {
			// Card of day uses the first card-of-day template. If there is none, index 0 is used.
			if (getIntent().getBooleanExtra("com.mimeno.utarot.spread_cardofday", false)) {
				for (int i = 0; i < UApp.instance.spreadManager.getSpreadCount(); i++) {
					SpreadTemplate tpl = UApp.instance.spreadManager.getSpreadAt(i);
					if (tpl.cardOfDay) {
						spreadId = i;
						break;
					}
				}
			} else {
				spreadId = getIntent().getIntExtra("com.mimeno.utarot.spread", 0);
			}
			SpreadTemplate tmpl = UApp.instance.spreadManager.getSpreadAt(spreadId);
			// Here changed marks a template as the user's own. Only such templates may be edited,
			// and playing one requires VIP.
			boolean isMine = tmpl.changed;
			boolean isCardOfDay = tmpl.cardOfDay;
			if (edit) {
				if (!isMine) {
					finish();
					return;
				}
				// Edit mode always opens the editor on the existing positions.
				spread.setup(tmpl, selectedDeck.deckId, true);
				oneCard = true;
			} else {
				if (isMine && !UApp.instance.isVip()) {
					finish();
					return;
				}

				// A user-composed template that is not the user's own opens the editor with one
				// new position added.
				oneCard = tmpl.userComposed && !isMine;
				
				spread.setup(tmpl, selectedDeck.deckId, true);
				if (isMine) {
					// Gives the user's own template labels a position prefix such as "1. ".
					numberSlots(spread.layout);
				} else if (isCardOfDay) {
					editing = true;
					// Without the auto option, a card is picked now and the spread is restored
					// showing it. Otherwise edited makes showResult save card 0 once the deal
					// ends.
					if (!UApp.instance.shouldAutoCardOfDay()) {
						ArcanaCard card = UApp.instance.pickCardOfDay(true);
						if (card == null) {
							finish();
							return;
						}
						boolean reversed = UApp.instance.isCardReversed();
						// The picked card may come from another deck, so the spread switches to
						// that deck before the card is added.
						spread.deckId = card.deck.deckId;
						spread.deck = card.deck;
						spread.addCard(card.cardIndex, reversed);
						updateTitle();
						dirty = true;
					} else {
						edited = true;
					}
				}
			}
		}
		template = spread.layout;
		deck = spread.deck;
		
		setContentLayout(Layouts.activity_spread, true);
		
		UApp.applyTextStyleById(this, Ids.txt_desc, 18f, true);
		UApp.applyTextStyleById(this, Ids.txt_title, 22f, false);
		updateHeader();
		
		board = (RelativeLayout)findViewById(Ids.board);
		board.setClipChildren(false);
		background = (RelativeLayout)findViewById(Ids.background);
		cardGrid = (SnapGridView)findViewById(Ids.snap_grid);
		
		applyTheme();
		
		// The date line shows for a card of day but not when the editor opens.
		if ((dirty || edited) && !oneCard) {
			TextView textView = (TextView) findViewById(Ids.txt_date);
			textView.setText(UApp.instance.formatCardDate(false, true));
			textView.setVisibility(View.VISIBLE);
		}

		final boolean openedFlag = open;
		final boolean dirtyFlag = dirty;
		final boolean oneCardFlag = oneCard;
		// Posted so that board.getWidth and getHeight are real when layoutCards runs.
		board.post(new Runnable() {
			@Override
			public void run() {
				state = SpreadState.READY;
				if (openedFlag || dirtyFlag) {
					// Opened spreads and an already picked card of day skip dealing and go
					// straight to RESULT.
					restoreCards();
				} else if (oneCardFlag) {
					state = SpreadState.ED_USER;
					rotateMode = false;
					findViewById(Ids.desc_panel).setVisibility(View.INVISIBLE);
					findViewById(Ids.btn_begin).setVisibility(View.INVISIBLE);
					findViewById(Ids.btn_more).setVisibility(View.VISIBLE);
					findViewById(Ids.btn_done).setVisibility(View.VISIBLE);
					findViewById(Ids.btn_more).setEnabled(true);
					if (!UApp.instance.isVip()) {
						findViewById(Ids.txt_date).setVisibility(View.VISIBLE);
					}
					// Edit shows the existing positions; otherwise addPosition adds one and opens
					// its dialog.
					if (edit)
						refreshSlots(SpreadState.ED_USER, false);
					else
						addPosition();
				}

				updateMenu();
				
				// Any later layout pass that changes the board size, such as a rotation, triggers
				// a full refit.
				board.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						int width = board.getWidth();
						int height = board.getHeight();
						if (width != boardWidth || height != boardHeight) {
							refit();
						}
					}
				});
			}
		});

	}
	
	// Places every stored card face up without animation, then enters RESULT without enabling
	// add-card.
	private void restoreCards() {
		hideMenuItems(true);
		relayout();
		int count = spread.getCardCount();
		for (int i = 0; i < count; i++) {
			placeCard(addCard(spread.getCardAt(i), CardState.OPENED), true, false, null);
		}
		showResult(false);
	}
	
	// Finds a mini card still in the shuffle by its deck card index. It returns null when that
	// card was dealt or was never in the shuffle.
	public FlyingCard findIndexedCard(int index) {
		for (FlyingCard card : flyingCards) {
			if (card.index == index) {
				return card;
			}
		}
		return null;
	}

	// Raised above other cards before it flips. A label is hidden because the face now shows.
	void revealCard(SpreadCard c) {
		bringToFrontAndLayout(c.view);
		c.view.flip();
		if (c.label != null)
			c.label.setVisibility(View.INVISIBLE);
		c.state = CardState.OPENED;
	}

	// Manual entry adds one INDECK placeholder with card 0 for each point, plus a significator
	// when a user-composed template has an origin. Placeholders follow slot order, which the
	// ENTERCARD slot taps rely on, and the significator comes last. Non-VIP users get the VIP
	// offer instead.
	void startUserSetup() {
		if (state != SpreadState.READY)
			return;
		UApp.instance.logCommonEvent("click_user_set_cards");

		if (!UApp.instance.isVip()) {
			UApp.instance.logEvent("show_vip", "click_user_set_cards");
			UApp.showVipDialog(this);
			return;
		}

		final int pointCount = template.getPointCount();
		
		for (int i = 0; i < pointCount; i++) {
			addCard(spread.addCard(0, false), CardState.INDECK);
		}
		if (template.userComposed && template.origin != null)
			addCard(spread.addSignificator(0), CardState.INDECK);
		
		hideMenuItems(true);
		state = SpreadState.ENTERCARD;
		refreshSlots(state, true);
		menu.findItem(Ids.menu_flip).setVisible(true);
		menu.findItem(Ids.menu_help).setVisible(true);
		UApp.showToastRes(this, Strings.hint_enter_cards, true);
	}

	// Shows slots whose taps open each position's note. beginShuffle clears them and returns to
	// READY.
	void startInfoMode() {
		if (state != SpreadState.READY)
			return;
		UApp.instance.logCommonEvent("click_info_mode");
		hideMenuItems(false);
		state = SpreadState.INFO;
		refreshSlots(state, true);
		UApp.showToastRes(this, Strings.hint_info_mode, true);
	}
	
	void refit() {
		refitParts(true, true, true, true);
	}
	
	// Each flag reruns one part: layoutCards, reloading faces (and the full-size back if one is
	// loaded), reloading mini backs, and placing every view again. Image reloads read the current
	// card sizes, so a layout must have run before them.
	void refitParts(boolean layout, boolean reloadImages, boolean reloadBacks, boolean reposition) {
		AppLog.log("Refit");
		if (layout)
			relayout();
		if (reloadImages) {
			recycleFaceBitmaps();
			if (reverseBitmap != null)
				reverseBitmap = deck.getCardImage(-1, cardWidth, cardHeight, true);
			for (SpreadCard c : spreadCards) {
				setCardFace(c, reverseBitmap);
			}
		}
		if (reloadBacks) {
			// Loaded only when mini cards exist, and one bitmap is shared by all of them.
			Bitmap bkImage = flyingCards.isEmpty() ? null : deck.getCardImage(-1, miniWidth, miniHeight, true);
			if (bkImage != null) {
				for (FlyingCard c : flyingCards) {
					c.view.setBackFace(bkImage);
				}
			}
		}
		if (reposition) {
			for (PlacedView view : placedViews) { 
				layoutPlacedView(view);
			}
			
			for (FlyingCard card : flyingCards) {
				// Gap 0 lets cards reach the edges; the first placement in beginShuffle uses 0.1.
				positionFlyingCard(card, 0f);
			}
		}
	}
	
	protected void positionFlyingCard(FlyingCard card, float gap) {
		// keep the card inside [gap, 1 - gap] and bounce its velocity off the edges
		float bound = 1.0f-gap;
		if (card.x < gap) {
			card.x = gap;
			card.vx = -card.vx;
		} 
		if (card.x > bound) {
			card.x = bound;
			card.vx = -card.vx;
		}
		if (card.y < gap) {
			card.y = gap;
			card.vy = -card.vy;
		} 
		if (card.y > bound) {
			card.y = bound;
			card.vy = -card.vy;
		}

		// Example: a 500 px deck area with 100 px mini cards and x 0.5 gives (0.5*0.85 +
		// 0.075)*400 = 200 px right of cardAreaX.
		card.pixelX = cardAreaX + (int)((card.x*cardInset + cardScale)*(cardAreaWidth - miniWidth)); 
		card.pixelY = cardAreaY + (int)((card.y*cardInset + cardScale)*(cardAreaHeight - miniHeight));
		
		int rotationPad = 0;
		// Rotations within ±0.1 degrees count as none and get no padding. A rotated card's view
		// grows by rotationPad on every side and shifts back by the same amount, so the card
		// rectangle itself stays at pixelX, pixelY.
		if (card.rotation > 0.1f || card.rotation < -0.1f) {
			rotationPad = RotatableView.maxHalf(miniWidth, miniHeight);
		}
		card.left = card.pixelX - rotationPad;
		card.top = card.pixelY - rotationPad;
		card.width = miniWidth + 2*rotationPad;
		card.height = miniHeight + 2*rotationPad;
		card.view.setRotate(card.rotation);
		card.view.setPadding(rotationPad, rotationPad, rotationPad, rotationPad);
		setViewBounds(card.view, card.left, card.top, card.width, card.height);
	}

	// Removes any mini cards still in the deck and the views in landingViews, places the slots
	// again and enters RESULT with add-card enabled. relayout reserves a deck area only in
	// PLAYERCHOOSE or AUTODEAL. Number labels turn white with a shadow and move above the cards.
	void clearSpread() {
		for (FlyingCard card : flyingCards) {
			board.removeView(card.view);
		}
		flyingCards.clear();
		for (View view : landingViews) {
			view.clearAnimation();
			board.removeView(view);
		}
		landingViews.clear();
		
		refitParts(true, false, false, true);
		
		findViewById(Ids.btn_deal).setVisibility(View.INVISIBLE);
		showResult(true);
		
		for (TextView view : numberLabels) {
			view.setTextColor(0xC0FFFFFF);
			view.setShadowLayer(2, 2, 2, 0xF0000000);
			view.bringToFront();
		}
		
		board.requestLayout();
		board.invalidate();
	}
	
	// Index -1 means no particular card. leaving blocks a second launch until onResume.
	void openResult(SpreadCard target) {
		if (leaving)
			return;
		if (state != SpreadState.RESULT)
			return;
		int index = target == null ? -1 : spread.indexOfCard(target.entry);
		Intent intent = new Intent(this, ResultActivity.class);
		intent.putExtra(ResultActivity.EXTRA_INDEX, index);
		startActivity(intent);
		leaving = true;
	}
	
	protected void hideMenuItems(boolean hideBegin) {
		if (menu != null) {
			menu.findItem(Ids.menu_set_cards).setVisible(false);
			menu.findItem(Ids.menu_info).setVisible(false);
		}
		findViewById(Ids.desc_panel).setVisibility(View.INVISIBLE);
		// false keeps the begin button visible, as info mode does.
		if (hideBegin)
			findViewById(Ids.btn_begin).setVisibility(View.INVISIBLE);
	}

	// Takes the significator's slot and label off the board and out of every tracking list, so
	// later refits do not place them again. The loops run backwards so removals do not skip
	// entries.
	void removeSelectionMarkers() {
		if (selectedSlot != null) {
			board.removeView(selectedSlot);
			for (int i = placedViews.size() - 1; i >= 0; i--)
				if (placedViews.get(i).view == selectedSlot)
					placedViews.remove(i);
			slotViews.remove(selectedSlot);
			selectedSlot = null;
		}
		if (selectedLabel != null) {
			board.removeView(selectedLabel);
			for (int i = placedViews.size() - 1; i >= 0; i--)
				if (placedViews.get(i).view == selectedLabel)
					placedViews.remove(i);
			numberLabels.remove(selectedLabel);
			selectedLabel = null;
		}
	}

	// Clears template.changed; the save-template icon and the Done button read that as unsaved.
	void markTemplateDirty() {
		template.changed = false;
		setMenuIcon(saveTemplateMenuItem, false);
	}

	// True for more than one point, or for a single point that has a label. For example, one
	// unlabeled point gives false and hides the info menu.
	boolean hasSpreadContent() {
		return template != null 
				&& template.getPoints() != null 
				&& !template.getPoints().isEmpty()
				&& (template.getPointCount() > 1 || !TextUtils.isEmpty(template.getPoint(0).label));
	}

	// At most 3 extra cards; drawNextCard checks the same limit again.
	void showAddCardDialog() {
		if (!canAddCard || state != SpreadState.RESULT)
			return;
		if (spread.getExtraCount() >= 3)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(Strings.add_card_question));
		builder.setPositiveButton(Strings.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				drawNextCard();
			}
		});
		builder.setNegativeButton(Strings.cancel, null);
		UApp.showDialog(builder);
	}

	// Reloads every image for the new deck. In card-of-day mode the new deck is also stored for
	// the card of day.
	void onDeckChanged() {
		refit();
		savedTitle = null;
		updateAddCardMenu(false);
		if (editing)
			UApp.instance.setCardOfDayDeck(deck.deckId, true);
	}

	// Offers choose, random or cancel for the significator. A random index is drawn from the
	// dealer mode's whole range, not from the remaining order.
	void showDrawDialog() {
		if (pickMode && dealer != null && state == SpreadState.PLAYERCHOOSE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(Strings.significator));
			builder.setItems(new String[] { getString(Strings.choose_card), getString(Strings.random_card), getString(Strings.cancel)}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						openCardPicker(null, REQUEST_DECK_PICK);
					} else if (which == 1) {
						int index = dealer.randomIndex();
						drawCardAt(index);
					}
				}
			});
			AlertDialog dlg = builder.create();
			dlg.setCancelable(true);
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
		}
	}
	
	// pendingCard is null for the significator pick; onActivityResult tells the two picks apart by
	// request code.
	public void openCardPicker(SpreadCard card, int requestCode) {
		if (leaving)
			return;
		this.pendingCard = card;
		Intent chooseIntent = new Intent(this, CardsActivity.class);
		chooseIntent.putExtra(CardsActivity.EXTRA_PICK, true);
		startActivityForResult(chooseIntent, requestCode);
		leaving = true;
	}
	
	// Recycles front faces only; backs are shared and left alone.
	protected void recycleFaceBitmaps() {
		if (spreadCards == null)
			return;
		for (SpreadCard c : spreadCards) {
			if (c.view != null) {
				Bitmap bitmap = c.view.getFrontFace();
				if (bitmap != null) {
					bitmap.recycle();
					UApp.instance.logger.release(bitmap);
					c.view.setFrontFace(null);
				}
			}
		}
	}
	
	// Replaces the front with a new bitmap at the current card size and recycles the old one
	// first. A null bkImage keeps the current back.
	protected void setCardFace(SpreadCard c, final Bitmap bkImage) {
		if (c.view != null) {
			Bitmap bitmap = c.view.getFrontFace();
			if (bitmap != null) {
				bitmap.recycle();
				UApp.instance.logger.release(bitmap);
			}
			bitmap = deck.getCardImage(c.entry.cardId, cardWidth, cardHeight, true);
			UApp.instance.logger.track(bitmap);
			c.view.setFrontFace(bitmap);
			c.view.setReversed(c.entry.reversed);
			if (bkImage != null) {
				c.view.setBackFace(bkImage);
			}
		}
	}

	// Only the card picked last in card entry can be turned, and only once it is face up.
	void toggleReversed() {
		if (state != SpreadState.ENTERCARD || pendingCard == null || pendingCard.entry == null || pendingCard.state != CardState.OPENED)
			return;
		pendingCard.entry.reversed = !pendingCard.entry.reversed;
		pendingCard.view.setReversed(pendingCard.entry.reversed);
	}

	void updateTitle() {
		spread.name = spread.layout.title + " " + UApp.instance.formatCardDate(true, false);
	}
	
	// Cards in the order they were added here.
	ArrayList<SpreadCard> spreadCards = new ArrayList<>();
	// Every view that refitParts places again.
	ArrayList<PlacedView> placedViews = new ArrayList<>();
	// Slot boxes and number labels; selectTheme recolors them.
	ArrayList<MarkBoxView> slotViews = new ArrayList<>();
	ArrayList<TextView> numberLabels = new ArrayList<>();
	// Mini cards still in the deck. The last entry is the one on top, because a touch moves a card
	// to the end.
	ArrayList<FlyingCard> flyingCards = new ArrayList<>();
	// Views of cards flown to slots. clearSpread removes them.
	ArrayList<View> landingViews = new ArrayList<>();
	
	// Registers the view and lays it out at once; the caller still adds it to the board.
	PlacedView addPlacedView(ViewKind kind, View view, SpreadTemplate.Marker marker) {
		PlacedView placedView = new PlacedView(kind, view, marker);
		placedViews.add(placedView);
		layoutPlacedView(placedView);
		return placedView;
	}
	

	// Cards and slots sit at the marker's cell; slots use gap -2, which makes them 2 px smaller
	// and 2 px further in on each side. Rotated ones get rotationPad around them and shift back by
	// it. Example: marker x 1.5, cellWidth 80 and gridX 10 give left 130 for a card and 132 for a
	// slot.
	void layoutPlacedView(PlacedView placedView) {
		int gap = 0;
		if (placedView.kind == ViewKind.SLOT)
			gap = -2;
		if (placedView.kind == ViewKind.IMGFLIP || placedView.kind == ViewKind.SLOT) {
			int rotationPad = 0;
			if (placedView.marker.rotation > 0.1f || placedView.marker.rotation < -0.1f) {
				rotationPad = RotatableView.maxHalf(cardWidth, cardHeight);	
				gap += rotationPad;
			}
			((RotatableView)placedView.view).setRotate(placedView.marker.rotation);
			placedView.view.setPadding(rotationPad, rotationPad, rotationPad, rotationPad);
		}
		int viewWidth = cardWidth + 2*gap;
		int viewHeight = cardHeight + 2*gap;
		float x = placedView.marker.x;
		float y = placedView.marker.y;
		if (placedView.kind == ViewKind.NUM) {
			// A number label is offset by the marker's number offset and sized to 30% of the view
			// height. Example: a card height of 100 gives 30 px text.
			x += placedView.marker.numberOffsetX;
			y += placedView.marker.numberOffsetY;
			((TextView)placedView.view).setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHeight*0.30f);
		}
		
		int left = (int)(gridX + x*cellWidth);
		int top = (int)(gridY + y*cellHeight);
		left -= gap;
		top -= gap;
		setViewBounds(placedView.view, left, top, viewWidth, viewHeight);
		if (placedView.view instanceof FlipImageView) {
			((FlipImageView)placedView.view).setZoom(cellWidth*0.25f);
		}
	}
	
	// Places the chosen significator. If it is still a mini card in the shuffle, that card flies
	// to the origin slot. Otherwise a new face-up card slides in, and the index is taken out of
	// the dealer order unless significators use a separate deck.
	void drawCardAt(int cardIndex) {
		if (!pickMode || state != SpreadState.PLAYERCHOOSE)
			return;
		setPickMode(false);
		Spread.Card card = spread.addSignificator(cardIndex);
		refitParts(true, false, true, true);				
		boolean manualDeck = UApp.instance.getBoolPref("significator_sep_deck", false);
		FlyingCard target = manualDeck ? null : findIndexedCard(cardIndex);
		if (target != null)
	        flyCardTo(target, card);
	    else {
	    	if (!manualDeck)
	    		dealer.remove(cardIndex);
	       	placeCard(addCard(card, CardState.INDECK), true, true, null);
	    } 
	}

	// Called once the template has been saved.
	@Override
	public void onSaved() {
		setMenuIcon(saveTemplateMenuItem, template.changed);
		updateHeader();
		if (saveAfterDone)
			finishSpread();
	}
	
	void setPickMode(boolean on) {
		pickMode = on;
		menu.findItem(Ids.menu_significator).setVisible(on);
	}

	public void onBtnDeal(View view) {
		dealAll();
	}

	// Non-VIP users get the VIP offer. An unsaved template with more than one position asks to
	// save first; saving finishes through onSaved, while cancel or dismiss finishes without
	// saving.
	public void onBtnDone(View view) {
		if (state == SpreadState.ED_USER) {
			if (!UApp.instance.isVip()) {
				UApp.instance.logEvent("show_vip", "click_eduser_done");
				UApp.showVipDialog(this);
				return;
			} 
			if (!template.changed && template.getPointCount() > 1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(Strings.save_template_question);
				builder.setPositiveButton(Strings.save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveAfterDone = true;
						saveTemplate();
					}
				});
				builder.setNegativeButton(Strings.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finishSpread();
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finishSpread();
					}
				});
				UApp.showDialog(builder);
			} else {
				finishSpread();
			}
		}
	}
	
	public void onBtnMore(View view) {
		if (state == SpreadState.ED_USER) {
			addPosition();
		} 
	}

	public void onBtnOk(View view) {
		if (state != SpreadState.SHOWDESC)
			return;
		findViewById(Ids.desc_panel).setVisibility(View.INVISIBLE);
		board.setVisibility(View.VISIBLE);
		findViewById(Ids.btn_ok).setVisibility(View.INVISIBLE);
		findViewById(Ids.btn_result).setVisibility(View.VISIBLE);
		state = SpreadState.RESULT;
	}

	// Flips closed cards 150 ms apart under LOCKED, then opens the result. For example, three
	// closed cards flip at 0, 150 and 300 ms and the result opens at 950 ms. With none closed the
	// result opens at once.
	public void onBtnResult(View view) {
		if (state != SpreadState.RESULT)
			return;
		int closed = 0;
		for (final SpreadCard card : spreadCards) {
			if (card.state != CardState.OPENED) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						revealCard(card);
					}
				}, closed*150);
				closed++;
			}
		}
		if (closed == 0) {
			openResult(null);
		} else {
			// wait until all cards are flipped before showing the result
			state = SpreadState.LOCKED;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					state = SpreadState.RESULT;
					openResult(null);
				}
			}, closed*150 + 500);
		}
	}

	public void onClickDesc(View view) {
		if (state == SpreadState.READY) {
			onBtnBegin(view);
		} else if (state == SpreadState.SHOWDESC) {
			onBtnOk(view);
		}
	}

	// From RESULT it swaps the board for the description view; in SHOWDESC it goes back.
	public void onClickName(View view) {
		if (state == SpreadState.SHOWDESC) {
			onBtnOk(view);
			return;
		}
		if (state != SpreadState.RESULT)
			return;
		board.setVisibility(View.INVISIBLE);
		findViewById(Ids.desc_panel).setVisibility(View.VISIBLE);
		findViewById(Ids.btn_ok).setVisibility(View.VISIBLE);
		findViewById(Ids.btn_result).setVisibility(View.INVISIBLE);
		state = SpreadState.SHOWDESC;
	}

	// An empty note falls back to the note of the stored template with the same id.
	void updateHeader() {
		((TextView)findViewById(Ids.txt_title)).setText(template.title);
		String descText = TextUtils.isEmpty(template.note) ? UApp.instance.spreadManager.findSpreadById(template.id).note : template.note;
		((TextView)findViewById(Ids.txt_desc)).setText(descText);
	}

	// autoSave true also enables add-card; restored and hand-entered spreads pass false. A pending
	// card of day saves card 0 with its deck and orientation, then renames the spread.
	protected void showResult(boolean autoSave) {
		state = SpreadState.RESULT;
		findViewById(Ids.btn_result).setVisibility(View.VISIBLE);
		updateResultMenu();
		if (autoSave)
			updateAddCardMenu(true);
		if (edited) {
			Spread.Card card0 = spread.getCard(0);
			UApp.instance.saveCardOfDay(card0.cardId, deck.deckId, card0.reversed, false, true);
			updateTitle();
			edited = false;
		}
	}
	
	public void saveTemplate() {
		if (state != SpreadState.ED_USER)
			return;
		UApp.instance.logCommonEvent("click_spread_save_templ");
		template.save(this, this);
	}

	public void onBtnUserCardDone(View view) {
		if (state != SpreadState.ENTERCARD)
			return;
		menu.findItem(Ids.menu_flip).setVisible(false);
		findViewById(Ids.btn_cards_done).setVisibility(View.INVISIBLE);
		showResult(false);
	}

	// onLayoutChange first removes every board view, cards included. Points are numbered in
	// template order, and the origin gets index -1.
	void refreshSlots(SpreadState fromState, boolean onLayoutChange) {
		if (onLayoutChange)
			clearSlots();
		relayout();
		int index = 0;
		for (SpreadTemplate.Marker marker : template.getPoints()) {
			addSlotViews(fromState, marker, index);
			index++;
		}
		if (template.userComposed && template.origin != null) {
			addSlotViews(fromState, template.origin, -1);
		}
	}

	// Called when the spread's save finishes.
	@Override
	public void onDone() {
		setMenuIcon(saveMenuItem, spread.saved);
	}

	// Draws the slots without tap handlers (READY mode), lays out again with the deck area
	// reserved and makes each mini card draggable. A tap that stays within 10 px flies that card
	// to the next slot; a drag moves it and pulls nearby cards along.
	void startPlayerChoose() {
		state = SpreadState.PLAYERCHOOSE;
		refreshSlots(SpreadState.READY, false);
		refit();
		
		dealIndex = 0;
		firstDealIndex = 0;
		
		findViewById(Ids.shuffle_hint).setVisibility(View.INVISIBLE);
		findViewById(Ids.btn_deal).setVisibility(View.VISIBLE);
		menu.findItem(Ids.menu_help).setVisible(true);
		updatePickMenu();

		reverseBitmap = deck.getCardImage(-1, cardWidth, cardHeight, true);

		for (final FlyingCard card : flyingCards) {
			card.view.setOnTouchListener(new View.OnTouchListener() {
				float startX;
				float startY;
				float touchX;
				float touchY;
				boolean down = false;
				boolean moved = false;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (state != SpreadState.PLAYERCHOOSE)
						return false;
					float x = event.getRawX();
					// Raw pixels scaled to the same normalized units as card.x, so startX + nx
					// follows the finger.
					float nx = x/((cardAreaWidth-miniWidth)*cardInset);
					float y = event.getRawY();
					float ny = y/((cardAreaHeight-miniHeight)*cardInset);
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						bringToFrontAndLayout(card.view);
						// Moved to the end so the list order matches the view's new top position.
						flyingCards.remove(card);
						flyingCards.add(card);
						down = true;
						moved = false;
						touchX = event.getRawX();
						touchY = event.getRawY();
						startX = card.x - nx;
						startY = card.y - ny;
						return true;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						down = false;
						// Tapping a card also ends significator picking.
						if (!moved) {
							card.view.setSoundEffectsEnabled(true);
							card.view.playSoundEffect(SoundEffectConstants.CLICK);
							removeSelectionMarkers();
							setPickMode(false);
							flyCardTo(card, null);
						}
						return true;
					case MotionEvent.ACTION_MOVE:
						if (down) {
							// A 10 px dead zone around the touch point tells taps apart from
							// drags.
							if (moved || !new RectF(touchX -10, touchY -10, touchX +10, touchY +10).contains(event.getRawX(), event.getRawY())) {
								float oldX = card.x, oldY = card.y; 
								card.x = startX + nx;
								card.y = startY + ny;
								positionFlyingCard(card, 0.0f);
								float dx = card.x - oldX;
								float dy = card.y - oldY;
								// nearby cards are dragged along with the touched one
								float maxPullDist = miniWidth*0.75f*miniHeight*0.75f;
								float pull = 1.0f;
								for (int i = flyingCards.size() - 1; i >= 0; i--) {
									FlyingCard c = flyingCards.get(i);
									if (card == c)
										continue;
									float dx2 = card.pixelX - c.pixelX;
									float dy2 = card.pixelY - c.pixelY;
									float dist = dx2*dx2 + dy2*dy2;
									if (Math.abs(dx2) < miniWidth*0.8f 
										&& Math.abs(dy2) < miniHeight*0.8f
										&& dist < maxPullDist) {
										float cardPull = (1.0f - dist/maxPullDist)*0.56f; 
										if (cardPull <= pull)
											pull = cardPull;
										c.x += dx*pull;
										c.y += dy*pull;
										positionFlyingCard(c, 0.0f);
									}
								}
								moved = true;
							}
						}
						return true;
					default:
						return false;
					}
				}
			});
		}
	}

	// Schedules one flight per point from firstDealIndex, 300 ms apart, each taking a random
	// remaining mini card. Cards the player already placed advance dealIndex, so the extra runs
	// return in flyCardTo. If the deck runs out, the first empty run shows the toast once.
	protected void dealAll() {
		if (state != SpreadState.PLAYERCHOOSE)
			return;
		state = SpreadState.AUTODEAL;
		removeSelectionMarkers();
		setPickMode(false);
		final Random random = UApp.instance.random;
		Handler handler = new Handler();
		for (int i = firstDealIndex, gap = 0; i < template.getPointCount(); i++, gap++) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (flyingCards.isEmpty()) { 
						if (!autoDealt) {
							showNoCardsMessage();
							autoDealt = true;
						}
					} else {
						int index = random.nextInt(flyingCards.size());
						FlyingCard card = flyingCards.get(index);
						flyCardTo(card, null);
					}
				}
			}, gap*300);
		}
	}

	// Gives the view a fixed size at margins x and y inside the board.
	void setViewBounds(View view, int x, int y, int width, int height) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = x;
		params.topMargin = y;
		params.bottomMargin = Integer.MIN_VALUE;
		params.rightMargin = Integer.MIN_VALUE;
		view.setLayoutParams(params);
	}

	// Coming from INFO, it clears the info slots first. It builds a new dealer and one face-down
	// mini card for each card in its order, then starts a 40 ms timer task. The board listener
	// takes every touch, and only the first one changes tapUntil.
	protected void beginShuffle() {
		if (state == SpreadState.INFO) {
			clearSlots();
			state = SpreadState.READY;
		}
		if (state != SpreadState.READY) 
			return;
		state = SpreadState.SHUFFLING;

		tapDown = false;

		dealer = new DeckDealer(deck, template);
		
		hideMenuItems(true);
		findViewById(Ids.shuffle_hint).setVisibility(View.VISIBLE);
 
		if (UApp.instance.getBoolPref("vibrate", true)) { 
			Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			if (vib != null) 
				vib.vibrate(new long[] {800, 50, 800, 50, 800, 50}, -1);
		}
		
		Timer tmr = new Timer();
		Random random = new Random();
		
		final Bitmap back = deck.getCardImage(-1, miniWidth, miniHeight, true);
		ArrayList<Integer> order = dealer.getOrder();
		int len = order.size();
		// Fewer cards than points: warn now; dealAll warns again when it runs out.
		if (len < template.getPointCount())
			showNoCardsMessage();
		autoDealt = false;
		for (int i = 0; i < len; i++) {
			FlyingCard card = new FlyingCard();
			card.index = order.get(i);
			card.view = new FlipImageView(this, null, back, false);
			// Starts in 0.4..0.6 on each axis, with a velocity in -0.5..0.5 and a tilt in -15..15
			// degrees.
			card.x = random.nextFloat()*0.2f + 0.4f; 
			card.y = random.nextFloat()*0.2f + 0.4f;
			card.vx = (random.nextFloat() - 0.5f);
			card.vy = (random.nextFloat() - 0.5f);
			card.rotation = random.nextFloat()*30.0f- 15.0f; 
			flyingCards.add(card);
			board.addView(card.view);
			positionFlyingCard(card, 0.1f);
		}

		tapUntil = System.currentTimeMillis() + 4000;

		board.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!tapDown) {
					tapDown = true;
					tapUntil = System.currentTimeMillis() + 500;
				}
				return true;
			}
		});

		tmr.scheduleAtFixedRate(new ShuffleTimerTask(this, tmr, random), 0, 40);
	}

	// Adds the slot box and, when there are several points, in the editor or for the significator,
	// a number label ("S" for the significator). Taps are wired by mode: ENTERCARD opens the
	// picker for that position's placeholder, INFO shows its note and ED_USER drags or rotates it.
	// Other modes leave it inert.
	void addSlotViews(SpreadState mode, SpreadTemplate.Marker marker, final int index) {
		final boolean isSignificator = index == -1; 
		final boolean edMode = mode == SpreadState.ED_USER;
		final boolean enterMode = mode == SpreadState.ENTERCARD;
		final boolean infoMode = mode == SpreadState.INFO;
		
		MarkBoxView slotView = new MarkBoxView(this);
		slotView.setMarked(mode == SpreadState.ED_USER);
		slotView.setColor(mainColor);
		final PlacedView slotPlaced = addPlacedView(ViewKind.SLOT, slotView, marker);
		board.addView(slotView);
		slotViews.add(slotView);
		if (isSignificator)
			selectedSlot = slotView;
		final PlacedView numberPlaced;
		if (template.getPointCount() > 1 || edMode || isSignificator) {
			TextView numberView = new TextView(this);
			numberView.setText(isSignificator ? "S" : Integer.valueOf(index + 1).toString());
			numberView.setTextColor(numberColor);
			numberView.setGravity(Gravity.CENTER);
			numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cardHeight*0.30f);
			numberPlaced = addPlacedView(ViewKind.NUM, numberView, marker);
			board.addView(numberView);
			numberLabels.add(numberView);
			if (isSignificator)
				selectedLabel = numberView;
		} else {
			numberPlaced = null;
		}
		
		if (enterMode) {
			slotView.setClickable(true);
			slotView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The significator's placeholder is the last card that startUserSetup added.
					int curIndex = isSignificator ? spreadCards.size() - 1 : index;
					if (state == SpreadState.ENTERCARD 
							&& curIndex < spreadCards.size() 
							&& spreadCards.get(curIndex).state == CardState.INDECK) {
						openCardPicker(spreadCards.get(curIndex), REQUEST_CARD_PICK);
					}
				}
			});
		} else if (infoMode) {
			slotView.setClickable(true);
			slotView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (state == SpreadState.INFO)
						showInfo(index);
				}
			});
		} else if (edMode) {
			View.OnTouchListener touch = new View.OnTouchListener() {
				float startX;
				float startY;
				float startAngle;
				float touchX;
				float touchY;
				float dragSide;
				boolean down = false;
				boolean moved = false;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (state != SpreadState.ED_USER)
						return false;
					float x = event.getRawX();
					float y = event.getRawY();
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						down = true;
						moved = false;
						touchX = x;
						touchY = y;
						// Holds the offset between marker and finger in cell units, so the marker
						// follows the finger.
						startX = slotPlaced.marker.x - x/cellWidth;
						startY = slotPlaced.marker.y - y/cellHeight;
						startAngle = slotPlaced.marker.rotation;
						// dragging below the middle turns the slot the other way
						dragSide = event.getY() > slotPlaced.view.getHeight()*0.5f 
								? -1.0f : 1.0f;
						return true;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						if (moved) {
							if (rotateMode) {
								// Brings the angle into -180..180; for example 270 becomes -90 and
								// -30 stays -30.
								slotPlaced.marker.rotation = (slotPlaced.marker.rotation + 360.0f) % 360.0f;
								if (slotPlaced.marker.rotation > 180) {
									slotPlaced.marker.rotation = slotPlaced.marker.rotation - 360;
								}
							}
							// After a move, the template is normalized, everything is refit and
							// the template is marked unsaved. A tap without movement opens the
							// edit dialog instead.
							template.normalize();
							refit();
							markTemplateDirty();
						} else {
							editCardDialog(index);
						}
						down = false;
						return true;
					case MotionEvent.ACTION_MOVE:
						if (down) {
							if (moved || !new RectF(touchX -10, touchY -10, touchX +10, touchY +10).contains(event.getRawX(), event.getRawY())) {
								if (rotateMode) {
									if (!isSignificator) {
										// Dragging across the full slot-area width turns 360
										// degrees, snapped down to 7.5 degree steps. For example,
										// 100 px on an 800 px area gives 45 degrees. The
										// significator never rotates.
										slotPlaced.marker.rotation = startAngle 
												+ (x - touchX)*360.0f/slotAreaWidth*dragSide;
										slotPlaced.marker.rotation = (float) Math.floor(slotPlaced.marker.rotation/7.5f)*7.5f;
									}
								} else {
									slotPlaced.marker.x = startX + x/cellWidth;
									slotPlaced.marker.y = startY + y/cellHeight;
									// Snapped down to 0.1 cell and capped at 20. Negatives are
									// clamped to 0 only when the template already reaches 20 on
									// that axis.
									slotPlaced.marker.x = (float) Math.floor(slotPlaced.marker.x/0.1f)*0.1f;
									slotPlaced.marker.y = (float) Math.floor(slotPlaced.marker.y/0.1f)*0.1f;
									if (slotPlaced.marker.x > 20)
										slotPlaced.marker.x = 20;
									if (slotPlaced.marker.y > 20)
										slotPlaced.marker.y = 20;
									if (template.maxX >= 20 && slotPlaced.marker.x < 0)
										slotPlaced.marker.x = 0;
									if (template.maxY >= 20 && slotPlaced.marker.y < 0)
										slotPlaced.marker.y = 0;
								}
								layoutPlacedView(slotPlaced);
								if (numberPlaced != null)
									layoutPlacedView(numberPlaced);
								moved = true;
							}
						}
						return true;
					default:
						return false;
					}
				}
			};
			slotView.setOnTouchListener(touch);
		}
	}
	
	// bringToFront changes the child order, so the board is laid out and redrawn again.
	void bringToFrontAndLayout(View view) {
		view.bringToFront();
		board.requestLayout();
		board.invalidate();
	}

	// Index -1 is the significator's origin; out-of-range indexes do nothing.
	void showInfo(int index) {
		SpreadTemplate.Marker marker = null;
		if (index == -1)
			marker = template.origin;
		else if (index < template.getPointCount())
			marker = template.getPoint(index);
		if (marker == null)
			return;
		UApp.showInfoDialog(this, marker.comment, marker.label);
	}

	// A deck area is reserved only while cards are being chosen or dealt.
	void relayout() {
		boolean reserveDeckArea = state == SpreadState.PLAYERCHOOSE || state == SpreadState.AUTODEAL; 
		layoutCards(reserveDeckArea, true, 1.0f);
	}

	protected void updateResultMenu() {
		if (menu == null)
			return;
		menu.findItem(Ids.menu_set_cards).setVisible(false);
		menu.findItem(Ids.menu_info).setVisible(false);
		menu.findItem(Ids.menu_help).setVisible(true);
		menu.findItem(Ids.menu_decks).setVisible(true);
		menu.findItem(Ids.menu_share).setVisible(true);
		menu.findItem(Ids.menu_save).setVisible(true);
	}

	// Sizes every slot and mini card from the board size and the spread bounds. With reserveDeckArea
	// the longer board side is split: the slots get the share and the deck area gets the rest, on
	// the right in landscape and at the bottom in portrait. The results feed every later
	// placement, so call it before layoutPlacedView or positionFlyingCard.
	void layoutCards(boolean reserveDeckArea, boolean alignRight, float k) {
		
		spread.relayout();
		
		boardWidth = board.getWidth();
		boardHeight = board.getHeight();
		cardAreaWidth = boardWidth;
		slotAreaWidth = boardWidth;
		cardAreaHeight = boardHeight;
		slotAreaHeight = boardHeight;
		cardAreaY = 0;
		cardAreaX = 0;
		
		// the slot area takes a share of the longer side, the rest is left for the deck
		if (reserveDeckArea) {
			// alignRight gives a third of the side times k; otherwise two thirds times k plus a
			// third. relayout passes true and 1, and startDeckAway false and 0, so both give the
			// slots a third.
			float share = alignRight ? 0.3333333f*k : 0.6666667f*k + 0.3333333f;
			if (boardWidth > boardHeight) {
				slotAreaWidth = (int)(share*boardWidth);
				cardAreaWidth = boardWidth - slotAreaWidth;
				cardAreaX = slotAreaWidth; 
			} else {
				slotAreaHeight = (int)(share*boardHeight);
				cardAreaHeight = boardHeight - slotAreaHeight;
				cardAreaY = slotAreaHeight; 
			}
		}
		
		// Outer margin: 3% of the smaller slot side, at least 4 px. For example, a 900x600 slot
		// area gives 18.
		int gapX = Math.min((int)(0.03f*slotAreaWidth), (int)(0.03f*slotAreaHeight));
		if (gapX < 4)
			gapX = 4;

		// The editor leaves one spare cell; other modes use the template's margins.
		float extraMinX = state == SpreadState.ED_USER ? 1 : template.marginX;
		float extraMinY = state == SpreadState.ED_USER ? 1 : template.marginY;
		
		// Span in cells; for example, points from x 0 to 4 with margin 1 give 6.
		float dx = spread.maxX - spread.minX + 1 + extraMinX;  
		float dy = spread.maxY - spread.minY + 1 + extraMinY; 
		
		float sz_x = (slotAreaWidth - 2*gapX)/dx;
		float sz_y = (slotAreaHeight - 2*gapX)/dy;
		float gap = Math.max(Math.min((int)(0.02f*sz_x), (int)(0.02f*sz_y)), 1)*2.0f;
		
		// Cell height is the smaller of the vertical fit and the width fit converted through the
		// aspect ratio, capped at half the slot height.
		float sz = Math.min(Math.min(sz_y, (sz_x - gap)*deck.getAspectRatio() + gap), slotAreaHeight/2);
		AppLog.log(" dx " + dx + " dy " + dy + " sz_x " + sz_x + " sz_y " + sz_y + " sz " + sz); 

		int cellGap = (int)(0.02f*sz);
		if (cellGap < 1)
			cellGap = 1;
		
		cellHeight = (int)sz;
		// Example: sz 150 with aspect 1.5 gives cellGap 3, cellHeight 150, cellWidth 102,
		// cardWidth 96 and cardHeight 144.
		cellWidth = (int)((sz - cellGap*2)/deck.getAspectRatio() + cellGap*2);
		cardWidth = cellWidth - 2*cellGap;
		cardHeight = (int)(cardWidth*deck.getAspectRatio());
		
		if (cardWidth < 1)
			cardWidth = 1;
 		if (cardHeight < 1)
			cardHeight = 1;
		
		// Centers the span between minX and maxX, and between minY and maxY, in the slot area.
		gridX = slotAreaWidth/2 - cellWidth/2 + cellGap - (int)(0.5f*(spread.maxX + spread.minX)*cellWidth);
		gridY = slotAreaHeight/2 - cellHeight/2 + cellGap - (int)(0.5f*(spread.maxY + spread.minY)*cellHeight);
		
		// A mini card is at most a fifth of the deck area's width, and its width at most a third
		// of the area's height.
		miniWidth = Math.min(cardAreaWidth/5, cardAreaHeight/3);
		miniHeight = (int)(miniWidth*deck.getAspectRatio());
		if (miniWidth < 1)
			miniWidth = 1;
 		if (miniHeight < 1)
			miniHeight = 1;

		cardGrid.setGrid(gridX - (cellWidth - cardWidth)*0.5f, gridY - (cellHeight - cardHeight)*0.5f, cellWidth, cellHeight, 5);

	}

	// Prefixes each label with its 1-based position; for example "Past" at the first point becomes
	// "1. Past", and a null label becomes "1. ".
	public void numberSlots(SpreadTemplate layout) {
		int number = 0;
		for (SpreadTemplate.Marker marker : layout.getPoints()) {
			if (marker.label == null)
				marker.label = "";
			number++;
			marker.label = number + ". " + marker.label;
		}
	}

	// Stays off after 3 extras, without a dealer, or when the dealer order is empty.
	protected void updateAddCardMenu(boolean enable) {
		if (enable && ((spread.getExtraCount() >= 3) || dealer == null || dealer.remaining() <= 0))
			enable = false;
		canAddCard = enable;
		menu.findItem(Ids.menu_add_card).setVisible(enable);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The image request is handled even without result data, since the crop app may only write
		// the file.
		if (requestCode == REQUEST_PICK_IMAGE) {
			handleCropResult(requestCode, resultCode, intent);
		} else if (intent == null) {
			// NO OP
		} else if (requestCode == REQUEST_DECKS) {
			if (state != SpreadState.RESULT)
				return;
			if (intent.getBooleanExtra("com.mimeno.utarot.deck_changed", false)) {
				Deck d = UApp.instance.deckStore.getSelectedDeck();
				if (deck != d) {
					deck = d;
					spread.setDeck(deck);
					onDeckChanged();
				}
			}
		} else if (requestCode == REQUEST_CARD_PICK) {
			if (state != SpreadState.ENTERCARD || pendingCard == null)
				return;
			int index = intent.getIntExtra(CardsActivity.EXTRA_RESULT, -1);
			// Indexes outside the deck are ignored.
			if (index >= 0 && index < deck.cardCount()) {
				pendingCard.entry.cardId = index;
				pendingCard.entry.reversed = false;
				// A placeholder is placed face up, and the done button appears once every card is
				// OPENED. A card already placed just gets the new face, upright.
				if (pendingCard.state == CardState.INDECK) {
					placeCard(pendingCard, true, true, null);
					pendingCard.state = CardState.OPENED;
					
					boolean allOpen = true;
					for (SpreadCard card : spreadCards) {
						if (card.state != CardState.OPENED) {
							allOpen = false;
							break;
						}
					}
					if (allOpen)
						findViewById(Ids.btn_cards_done).setVisibility(View.VISIBLE);
				} else {
					setCardFace(pendingCard, null);
				}
			}
		} else if (requestCode == REQUEST_DECK_PICK) {
			if (!pickMode || state != SpreadState.PLAYERCHOOSE)
				return;
			int index = intent.getIntExtra(CardsActivity.EXTRA_RESULT, -1);
			if (index >= 0 && index < deck.cardCount()) {
				drawCardAt(index);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyDefaultLocale();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initSpread();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		leaving = true;
		recycleFaceBitmaps();
		AppLog.log("--- destroy spread");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AppLog.log("new intent");
		// initSpread reads getIntent, so the new intent must be set before it runs.
		setIntent(intent);
		recycleFaceBitmaps();
		clearSlots();
		spreadCards.clear();
		flyingCards.clear();
		landingViews.clear();
		initSpread();
	}

	// Cached so save icons can change without looking the items up again.
	MenuItem saveMenuItem;
	MenuItem saveTemplateMenuItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		inflateMenu(Menus.spread, menu);
		saveMenuItem = this.menu.findItem(Ids.menu_save);
		saveTemplateMenuItem = this.menu.findItem(Ids.menu_save_template);
		updateMenu();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == Ids.menu_help) {
			UApp.instance.logCommonEvent("click_spread_help");
			UApp.showAlertRes(this, state == SpreadState.PLAYERCHOOSE ? Strings.help_choose 
					: state == SpreadState.ED_USER ? Strings.help_edit 
					: state == SpreadState.ENTERCARD ? Strings.help_enter_cards 
					: Strings.help_spread
			);
		} else if (id == Ids.menu_theme) {
			showThemePicker();
		} else if (id == Ids.menu_set_cards) {
			startUserSetup();
		} else if (id == Ids.menu_info) {
			startInfoMode();
		} else if (id == Ids.menu_flip) {
			toggleReversed();
		} else if (id == Ids.menu_significator) {
			if (state == SpreadState.ED_USER)
				addSignificatorSlot();
			else
				showDrawDialog();
		} else if (id == Ids.menu_add_card) {
			showAddCardDialog();
		} else if (id == Ids.menu_save) {
			if (state != SpreadState.RESULT)
				return true;
			UApp.instance.logCommonEvent("click_spread_save");
			spread.showSaveDialog(this, this);
		} else if (id == Ids.menu_save_template) {
			saveTemplate();
		} else if (id == Ids.menu_share) {
			if (state != SpreadState.RESULT)
				return true;
			UApp.instance.logCommonEvent("click_spread_email");
			spread.createShareDialog(this);
		} else if (id == Ids.menu_decks) {
			if (leaving)
				return true;
			if (state != SpreadState.RESULT)
				return true;
			UApp.instance.logCommonEvent("click_spread_decks");
			Intent intent = new Intent(this, DecksActivity.class);
			intent.putExtra("com.mimeno.utarot.choose_deck", true);
			startActivityForResult(intent, REQUEST_DECKS);
			leaving = true;
		} else if (id == Ids.menu_rotate || id == Ids.menu_move) {
			// The rotate and move items swap, so the one shown switches to the other mode.
			rotateMode = !rotateMode;
			menu.findItem(Ids.menu_move).setVisible(rotateMode);
			menu.findItem(Ids.menu_rotate).setVisible(!rotateMode);
		} else if (id == Ids.menu_grid) {
			cardGrid.setVisibility(cardGrid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void onBtnBegin(View view) {
		beginShuffle();
	}

	@Override
	protected void onResume() {
		// If spread.deck changed while another activity was in front, the result's images are
		// reloaded.
		leaving = false;
		super.onResume();
		setMenuIcon(saveMenuItem, spread != null && spread.saved);
		if (state == SpreadState.RESULT && deck != spread.deck) {
			deck = spread.deck;
			onDeckChanged();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		showConsentFormIfReady();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// Significator picking is off while a card of day still waits to be saved.
	void updatePickMenu() {
		setPickMode(!edited);
	}

	// Removes every board view, not only slots, and empties the placed, slot and number lists.
	// spreadCards and flyingCards are kept.
	void clearSlots() {
		if (board != null) 
			board.removeAllViews();
		placedViews.clear();
		slotViews.clear();
		numberLabels.clear();
		selectedLabel = null;
		selectedSlot = null;
	}

	// Takes the next point, or the given card's own marker for a significator. The view slides,
	// grows to card size and turns to the marker's angle over 500 ms, and
	// CardDealAnimationListener gets the landing. The card leaves flyingCards at once, so later
	// deals and touches skip it.
	public void flyCardTo(FlyingCard current, final Spread.Card card) {
		if (state != SpreadState.PLAYERCHOOSE && state != SpreadState.AUTODEAL)
			return;
		// Once every point has a card, nothing more is dealt.
		if (dealIndex >= template.getPointCount())
			return;
		bringToFrontAndLayout(current.view);
		current.view.setOnTouchListener(null);
		final SpreadTemplate.Marker marker = card != null ? card.position : template.getPoint(dealIndex++);
		
		float scaleX = (float)cardWidth/miniWidth;
		float scaleY = (float)cardHeight/miniHeight;
		float x = (int)(gridX + marker.x*cellWidth);
		float y = (int)(gridY + marker.y*cellHeight);
		// The padding grows with the scale, so pad*scale is subtracted to land the card rectangle,
		// not the padded view, on the slot corner.
		float destX = x - (current.left-(current.left-current.pixelX)*scaleX);
		float destY = y - (current.top-(current.top-current.pixelY)*scaleY);

		Animation animSlide = new TranslateAnimation(
				Animation.ABSOLUTE, 0,  
				Animation.ABSOLUTE, destX, 
				Animation.ABSOLUTE, 0,  
				Animation.ABSOLUTE, destY);  
		animSlide.setInterpolator(new AccelerateDecelerateInterpolator());
		
		Animation animScale = new ScaleAnimation(
				1.0f, scaleX, 
				1.0f, scaleY);  
		animScale.setInterpolator(new AccelerateInterpolator());
		
		Animation animRotate = new RotateAnimation(0, marker.rotation - current.rotation,
				current.width*0.5f,
				current.height*0.5f);
		animRotate.setInterpolator(new AccelerateDecelerateInterpolator());
		
		// false keeps each animation's own interpolator.
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(animRotate);
		set.addAnimation(animScale);
		set.addAnimation(animSlide);
		set.setDuration(500);
		set.setAnimationListener(new CardDealAnimationListener(this, current, card, marker));
		current.view.startAnimation(set);
		
		flyingCards.remove(current);
		landingViews.add(current.view);
	}
	
	// Loads faces at the size of a board with no deck area, then lays out with a third for the
	// slots to position the views, and runs DeckAwayTimerTask every 40 ms with an end time one
	// second ahead.
	public void startDeckAway() {
		if (state != SpreadState.PLAYERCHOOSE && state != SpreadState.AUTODEAL)
			return;
		state = SpreadState.DECKAWAY;

		Timer tmr = new Timer();
		long endTime = System.currentTimeMillis() + 1000;
		layoutCards(false, false, 0.0f);
		refitParts(false, true, false, false);
		layoutCards(true, false, 0.0f);
		refitParts(false, false, false, true);
		tmr.scheduleAtFixedRate(new DeckAwayTimerTask(this, endTime, tmr), 0, 40);
	}

	// -1 removes the significator slot. The last regular point cannot be removed, and out-of-range
	// indexes are ignored. Afterwards the slots are rebuilt and the add button is enabled again.
	void removeCard(int index) {
		boolean origin = index == -1; 
		if (origin ? (template.origin == null) : (template.getPointCount() <= 1 || index >= template.getPointCount()))
			return;
		if (origin)
			template.origin = null;
		else
			template.remove(index);
		template.normalize();
		refreshSlots(SpreadState.ED_USER, true);
		markTemplateDirty();
		findViewById(Ids.btn_more).setEnabled(true);
	}

	// Draws a random remaining card from the dealer, reversed by chance, as an extra card and
	// slides it in face up; the spread is then marked unsaved.
	void drawNextCard() {
		if (!canAddCard || state != SpreadState.RESULT || dealer == null)
			return;
		if (spread.getExtraCount() >= 3)
			return;
		int index = dealer.takeNext();
		boolean reversed = dealer.isReversed();
		SpreadCard card = addCard(spread.addExtraCard(index, reversed), CardState.INDECK);
		updateAddCardMenu(true);
		refitParts(true, false, true, true);
		placeCard(card, true, true, null);
		spread.saved = false;
		setMenuIcon(saveMenuItem, false);
	}

	DeckDealer dealer;
	// Next template point that flyCardTo fills.
	int dealIndex;
	
	// Shuffled card order for one deal. use_arcana mode 1 deals only the major arcana (extraCards on,
	// getRegularCount cards), mode 2 only the suit cards 0 to extraCards - 1, and any other value the whole
	// deck. If the template needs more cards than the mode offers, the whole deck is used.
	public static class DeckDealer {
		/**
		 * Card indexes not yet taken. takeNext removes a random one, while beginShuffle creates
		 * mini cards in this order.
		 */
		private ArrayList<Integer> order = new ArrayList<>();
		private Deck deck;
		private Random random;
		private int mode;
		private int reversedPercent;
		
		DeckDealer(Deck deck, SpreadTemplate template) {
			reset();
			this.deck = deck;
			this.random = UApp.instance.random;
			this.mode = UApp.instance.getIntStringPref("use_arcana", 0);
			this.reversedPercent = UApp.instance.getIntStringPref("reversed_cards_prb", 0);
			if (template != null && template.getPointCount() > total())
				mode = 0;
			int start = startIndex();
			int len = total();
			for (int i = 0; i < len; i++) {
				order.add(start + i);
			}
			// shuffle
			for (int i = len - 1; i >= 1; i--) {
				// Fisher-Yates: each position swaps with a random one at or below it.
				int j = random.nextInt(i + 1);
				int swap = order.get(i);
				order.set(i, order.get(j));
				order.set(j, swap);
			}
		}

		void reset() {
			order.clear();
		}
		
		ArrayList<Integer> getOrder() {
			return order;
		}
		
		/**
		 * Falls back to randomIndex when the order is empty.
		 */
		int takeNext() {
			if (order.isEmpty()) {
				return randomIndex();
			} else {
				int index = random.nextInt(order.size());
				int cardIndex = order.get(index);
				order.remove(index);
				return cardIndex;
			}
		}
		
		/**
		 * Mode 1 draws from extraCards on; for example, extraCards 10 and 5 regular cards give
		 * 10..14. Mode 2 draws below extraCards.
		 */
		int randomIndex() {
			if (mode == 1) {
				return deck.extraCards + random.nextInt(deck.getRegularCount());
			} else if (mode == 2) {
				return random.nextInt(deck.extraCards);
			}
			return random.nextInt(deck.cardCount());
		}
		
		/**
		 * A percentage chance; 25 reverses about one card in four.
		 */
		boolean isReversed() {
			if (reversedPercent <= 0)
				return false;
			return UApp.instance.random.nextInt(100) < reversedPercent;
		}
		
		int startIndex() {
			if (mode == 1) {
				return deck.extraCards;
			}
			return 0;
		}

		/**
		 * Removes the first match only; an index that is not present does nothing.
		 */
		void remove(int index) {
			for (int i = 0; i < order.size(); i++) {
				if (order.get(i) == index) {
					order.remove(i);
					return;
				}
			}
		}

		int remaining() {
			return order.size();
		}

		int total() {
			if (mode == 1) {
				return deck.getRegularCount();
			} else if (mode == 2) {
				return deck.extraCards;
			}
			return deck.cardCount();
		}
	}

	// Capped at 36 points. The first point goes at x 0 and later ones one cell right of the
	// current maxX; then the slots are rebuilt and the new point's dialog opens.
	void addPosition() {
		if (template.getPointCount() >= 36)
			return;
		template.addPoint().x = template.getPointCount() == 1 ? 0.0f : template.maxX + 1.0f;
		template.computeBounds();
		refreshSlots(SpreadState.ED_USER, true);
		markTemplateDirty();
		if (template.getPointCount() >= 36)
			findViewById(Ids.btn_more).setEnabled(false);
		editCardDialog(template.getPointCount() - 1);
	}

	// The significator's dialog hides name and description, so it only offers delete. Delete
	// appears only with at least two points, so one always remains. OK stores label and note and
	// marks the template unsaved.
	void editCardDialog(final int index) {
		final boolean isSignificator = index == -1;
		final SpreadTemplate.Marker marker = isSignificator ? template.origin : template.getPoint(index); 
		if (marker == null)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(Layouts.dialog_edit_position, null);
		((TextView)view.findViewById(Ids.dlg_title)).setText(isSignificator ? getString(Strings.significator) : getString(Strings.position) + " " + (index+1) + ".");
		final EditText edtName = ((EditText) view.findViewById(Ids.edit_name));
		final EditText edtDesc = ((EditText) view.findViewById(Ids.edit_desc));
		if (isSignificator) {
			edtName.setVisibility(View.GONE);
			edtDesc.setVisibility(View.GONE);
		} else {
			if (!TextUtils.isEmpty(marker.label)) 
				edtName.append(marker.label);
			edtDesc.setText(marker.comment);
		}
		builder.setView(view);
		builder.setPositiveButton(Strings.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (!isSignificator) {
					marker.label = edtName.getText().toString();
					marker.comment = edtDesc.getText().toString();
					markTemplateDirty();
				}
			}
		});
		if (isSignificator || template.getPointCount() >= 2) {
			builder.setNegativeButton(Strings.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeCard(index);
					}
				});
		}
		UApp.showDialog(builder);
	}

	// Creates the origin one cell above the top point, or opens its dialog when it already exists.
	void addSignificatorSlot() {
		if (state != SpreadState.ED_USER)
			return;
		if (template.origin == null) {
			template.ensureOrigin();
			template.origin.y = template.minY - 1; 
			template.normalize();
			refreshSlots(SpreadState.ED_USER, true);
			markTemplateDirty();
		} else {
			editCardDialog(-1);
		}
	}

	// Leaves the editor for non-VIP users only if they are VIP; others stay. It numbers the
	// labels, brings back the begin button, description and normal menu, removes every board view
	// and returns to READY for a shuffle.
	public void finishSpread() {
		if (!UApp.instance.isVip())
			return;
		numberSlots(template);
		findViewById(Ids.btn_more).setVisibility(View.INVISIBLE);
		findViewById(Ids.btn_done).setVisibility(View.INVISIBLE);
		cardGrid.setVisibility(View.GONE);
		findViewById(Ids.btn_begin).setVisibility(View.VISIBLE);
		findViewById(Ids.desc_panel).setVisibility(View.VISIBLE);
		menu.findItem(Ids.menu_help).setVisible(false);
		menu.findItem(Ids.menu_save_template).setVisible(false);
		menu.findItem(Ids.menu_grid).setVisible(false);
		menu.findItem(Ids.menu_rotate).setVisible(false);
		menu.findItem(Ids.menu_significator).setVisible(false);
		menu.findItem(Ids.menu_move).setVisible(false);
		menu.findItem(Ids.menu_set_cards).setVisible(true);
		if (hasSpreadContent()) {
			menu.findItem(Ids.menu_info).setVisible(true);
		}
		clearSlots();
		state = SpreadState.READY;
	}
}
