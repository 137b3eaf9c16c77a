/*
 * Application object that builds the shared state once per process and offers static helpers that
 * screens call. onCreate stores itself in instance, opens the Prefs store and creates the billing,
 * consent, deck, spread and random objects. It then registers the fonts, applies the font setting,
 * loads decks and spreads, and schedules the notification and widget alarms; the static helpers
 * read instance, so they depend on onCreate having run. Every resource path goes through
 * openStream, which the existence check, text reading and bitmap decoding all use. Card-of-day
 * state lives only in preferences and is compared by calendar day.
 */
package com.mimeno.utarot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.ui.TaskRunner;
import billing.Billing;
import com.mimeno.util.FontPreference;
import consent.ConsentInformation;
import ui.Colors;
import util.AppLog;
import util.Utils;

/**
 * The application: holds the decks, the spreads, the reading in hand and the settings, and the
 * helpers every screen shares. Settings live in the "Prefs" file that PrefsActivity edits.
 * <p>
 * Paths given to openStream and its neighbours: a plain path is an asset; "usr:x" is the file x
 * in the download folder (imported decks); "dlc:name/x" is the entry x inside the downloaded
 * deck archive called name in the download folder, read in place.
 */
public class UApp extends Application {

    /**
     * Set in onCreate; the static helpers use it without a null check, except isPaused.
     */
    public static UApp instance;

    private static final String WEBSITE = "https://example.com/";

    public DeckManager deckStore;
    public SpreadManager spreadManager;
    /** The reading handed from screen to screen. */
    public Spread currentSpread;
    /**
     * Used for the card-of-day draws.
     */
    public Random random;
    public ConsentInformation consentInformation;
    public Billing billing;
    public final BitmapLogger logger = new BitmapLogger();
    /** Consent information was fetched in this process. */
    public boolean consentInfoUpdated;
    /** The swipe hint of the card screen was shown in this process. */
    public boolean swipeHintShown;
    /** The result hint was shown in this process. */
    public boolean hintShown;
    /** Why the decks or spreads failed to load; every screen shows it and closes. */
    public String startupError;
    /** Text size factor of body texts, from the font size and font settings. */
    public float altFontScale = 1;

    private SharedPreferences prefs;
    private final TaskRunner taskRunner = new TaskRunner();
    private final Colors colors = new Colors(0xFF202020, Color.WHITE, Color.BLACK);
    private String loadedLanguage;
    private Typeface typeface;
    private Bitmap paperTile;
    /**
     * Started-but-not-stopped activities; only onActivityStarted and onActivityStopped change it.
     */
    private int visibleActivities;

    /** Counts the bitmaps the screens hold: track when one is made, release when it is let go. */
    public static class BitmapLogger {
        /**
         * The synchronized methods keep this count consistent across threads, and a null bitmap
         * leaves it unchanged.
         */
        public int live;

        public synchronized void track(Bitmap bitmap) {
            if (bitmap != null) live++;
        }

        public synchronized void release(Bitmap bitmap) {
            if (bitmap != null) live--;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so every later step here, static helpers included, finds the app through
        // instance.
        instance = this;
        prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
        billing = new Billing();
        consentInformation = new ConsentInformation();
        deckStore = new DeckManager();
        spreadManager = new SpreadManager();
        currentSpread = new Spread();
        random = new Random();

        // The list is cleared and rebuilt so that index 0 is always Default and 1 is Serif, the
        // indexes "font_type" stores; loadFont must run after this.
        FontPreference.fonts.clear();
        FontPreference.fonts.add(new FontPreference.FontEntry("Default", null, 1f));
        FontPreference.fonts.add(new FontPreference.FontEntry("Serif", "fonts/DejaVuSerif.ttf", 0.9f));
        loadFont();

        // A new install keeps card notes as text (Deck reads MIGRATE_STATE 1 as text notes).
        if (!prefs.contains("MIGRATE_STATE")) putIntPref("MIGRATE_STATE", 1);

        loadData();
        scheduleNotifications();
        WidgetCard.scheduleAlarmUpdate();
    }

    /**
     * Decks first, then the built-in spreads, the user's own spreads and last the folders, which
     * refer to both spread lists.
     */
    private void loadData() {
        // Remembered so onLocaleChanged can tell whether the texts must be read again.
        loadedLanguage = getLanguage2();
        startupError = null;
        try {
            deckStore.loadDecks();
            spreadManager.loadSpreads();
        } catch (Exception e) {
            // A failure in decks or spreads is logged and kept as startupError instead of being
            // thrown, so the app still starts.
            reportError(e, false);
            startupError = getString(R.string.error) + ": " + e.getMessage();
        }
        // Outside the try, so own spreads and folders still load when the built-in data failed.
        spreadManager.loadLocalSpreads();
        spreadManager.loadFolders();
    }

    // ---- settings

    public int getIntPref(String key, int def) {
        return prefs.getInt(key, def);
    }

    public void putIntPref(String key, int value) {
        // apply changes the in-memory values at once, so a read right after sees the new value,
        // while the disk write happens in the background.
        prefs.edit().putInt(key, value).apply();
    }

    public boolean getBoolPref(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public long getLongPref(String key, long def) {
        return prefs.getLong(key, def);
    }

    public void putLongPref(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public String getStringPref(String key, String def) {
        return prefs.getString(key, def);
    }

    /** A number kept as text, as a ListPreference keeps it; unset or not a number gives def. */
    public int getIntStringPref(String key, int def) {
        try {
            // An unset key reads as "" and fails to parse, giving def; "25" gives 25 and "abc"
            // gives def.
            return Integer.parseInt(prefs.getString(key, ""));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The two-letter language of the app, "en" by default. */
    public String getLanguage2() {
        return getStringPref("lang", "en");
    }

    /** Reloads the deck and spread texts when the language is not the one they were read in. */
    public void onLocaleChanged() {
        if (!getLanguage2().equals(loadedLanguage)) loadData();
    }

    /**
     * Reads "font_type" (a place in FontPreference.fonts, -1 for none) and "font_sz" (a percent
     * as text, "100" for normal). Body texts are drawn at their size times both factors.
     */
    public void loadFont() {
        int fontIndex = getIntPref("font_type", -1);
        // An index outside the list, the default -1 included, means no font entry: no typeface and
        // a size factor of 1.
        FontPreference.FontEntry font = fontIndex >= 0 && fontIndex < FontPreference.fonts.size() ? (FontPreference.FontEntry) FontPreference.fonts.get(fontIndex) : null;
        // The Default entry has no path, so it also gives a null typeface, and applyTextStyle then
        // leaves views on their own face.
        typeface = font == null || font.fontPath == null ? null : Typeface.createFromAsset(getAssets(), font.fontPath);
        float scale = 1;
        try {
            // A value that is not a number keeps the factor at 1; "120" with the Serif entry gives
            // 1.2 times 0.9, which is 1.08.
            scale = Float.parseFloat(getStringPref("font_sz", "100")) / 100;
        } catch (NumberFormatException e) {
        }
        altFontScale = scale * (font == null ? 1 : font.sizeScale);
    }

    public Colors getColors() {
        return colors;
    }

    public TaskRunner getTaskRunner() {
        return taskRunner;
    }

    // ---- files

    /** Downloaded deck archives and imported decks; internal storage without external storage. */
    public File getDownloadDir() {
        File dir = getExternalFilesDir(null);
        // getExternalFilesDir gives null when external storage is unavailable; with the internal
        // fallback this method never returns null.
        return dir != null ? dir : getFilesDir();
    }

    /** The user's own data: saved readings, own spreads, notes and folders. */
    public File getMigratedDir() {
        File dir = new File(getDownloadDir(), "user_data");
        // Created on every call, so callers can write into it directly.
        dir.mkdirs();
        return dir;
    }

    public static boolean isStorageReady() {
        return instance.getDownloadDir() != null;
    }

    public static void checkStorageThenRun(Activity activity, Runnable action) {
        if (isStorageReady()) action.run();
        else showToastRes(activity, R.string.alert_storage_write_error, true);
    }

    public static InputStream openStream(String path) throws IOException {
        // The four-character prefix is cut off and the rest is resolved under the download folder;
        // "usr:deck1/c.jpg" opens deck1/c.jpg there.
        if (path.startsWith("usr:")) return new FileInputStream(new File(instance.getDownloadDir(), path.substring(4)));
        if (path.startsWith("dlc:")) {
            // The archive name runs from after "dlc:" to the first slash, and the entry name is
            // everything after it; "dlc:tarot/cards/1.jpg" opens entry cards/1.jpg in archive
            // tarot.
            int slash = path.indexOf('/');
            final ZipFile zip = new ZipFile(new File(instance.getDownloadDir(), path.substring(4, slash)));
            ZipEntry entry = zip.getEntry(path.substring(slash + 1));
            if (entry == null) {
                // The archive is closed before throwing so it does not stay open when the entry is
                // missing.
                zip.close();
                throw new FileNotFoundException(path);
            }
            // The zip must stay open while the entry is read, so the returned stream closes it
            // together with itself; callers must close this stream.
            return new FilterInputStream(zip.getInputStream(entry)) {
                @Override
                public void close() throws IOException {
                    super.close();
                    zip.close();
                }
            };
        }
        // Any other path is an asset.
        return instance.getAssets().open(path);
    }

    public static boolean resourceExists(String path) {
        try {
            // Opens and closes at once; any IOException, including a missing archive entry, counts
            // as absent.
            openStream(path).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Whole text of a file, read as UTF-8. */
    public static String readTextResource(String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All bytes are gathered before decoding, so a multi-byte UTF-8 character split across
        // reads stays whole.
        Utils.copyStream(openStream(path), out);
        return out.toString("UTF-8");
    }

    /** Decode options: the image at the size stored, without density scaling. */
    public static BitmapFactory.Options bitmapOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps BitmapFactory from resizing the image for screen density.
        options.inScaled = false;
        return options;
    }

    /** Only the size of the image, in outWidth and outHeight. */
    public static BitmapFactory.Options readBitmapOptions(String path) throws IOException {
        BitmapFactory.Options options = bitmapOptions();
        // With inJustDecodeBounds the decode returns no bitmap and only fills outWidth and
        // outHeight from the header.
        options.inJustDecodeBounds = true;
        InputStream in = openStream(path);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        return options;
    }

    /** The image, every sampleSize-th pixel; a grey 64x96 bitmap when it cannot be read. */
    public static Bitmap decodeBitmapOrDefault(String path, int sampleSize) {
        Bitmap bitmap = null;
        try {
            InputStream in = openStream(path);
            try {
                BitmapFactory.Options options = bitmapOptions();
                // 2 gives half the width and height, a quarter of the pixels; BitmapFactory treats
                // values below 1 as 1.
                options.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            AppLog.log("no image: " + path);
        }
        // Covers both a failed open and an image BitmapFactory could not decode, which gives null,
        // so callers always get a bitmap.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GRAY);
        }
        return bitmap;
    }

    public static Bitmap decodeRawResource(int resId) {
        return BitmapFactory.decodeResource(instance.getResources(), resId, bitmapOptions());
    }

    public static boolean userFileExists(String name) {
        return new File(instance.getDownloadDir(), name).isFile();
    }

    /** Checks the downloaded file against its MD5 digest: true when they match. */
    public static boolean verifyUserFile(String name, byte[] md5) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(new File(instance.getDownloadDir(), name));
            try {
                // The file is hashed in 8 KB chunks, so its size does not set memory use.
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) digest.update(buf, 0, n);
            } finally {
                in.close();
            }
            // Any failure, such as a missing file or MD5 being unavailable, gives false, the same
            // as a mismatch.
            return Arrays.equals(digest.digest(), md5);
        } catch (Exception e) {
            return false;
        }
    }

    public static void deleteUserFile(String name) {
        new File(instance.getDownloadDir(), name).delete();
    }

    // ---- card of the day: "cod_card" in deck "cod_deck", "cod_rev" reversed, picked at "cod_time"

    private static int dayOf(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // A day of year never exceeds 366, so year times 1000 plus day of year is unique per local
        // day; the 33rd day of year Y gives Y*1000 + 33.
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
    }

    private boolean hasCardOfDay() {
        // With no pick stored, cod_time 0 falls on a long-past day, so this is false.
        return dayOf(getLongPref("cod_time", 0)) == dayOf(System.currentTimeMillis());
    }

    /** True when today has no card yet: the user deals it, and saveCardOfDay keeps it. */
    public boolean shouldAutoCardOfDay() {
        return !hasCardOfDay();
    }

    /**
     * Today's card. Without one, a card is drawn from the selected deck when create is set or
     * "auto_card_of_day" is on (reversed only as "allow_reversed_card_of_day" and
     * "reversed_cards_prb" allow); otherwise the last card is given, or null.
     */
    public ArcanaCard pickCardOfDay(boolean create) {
        Deck deck = deckStore.findDeckById(getIntPref("cod_deck", -1));
        // A deck that is unknown or not loaded counts as having no card.
        boolean have = deck != null && deck.loaded;
        // A card is drawn only when there is no usable card for today and either the caller asks
        // or auto mode is on, so today's card is never replaced, even with create set.
        if (!(have && hasCardOfDay()) && (create || getBoolPref("auto_card_of_day", false))) {
            deck = deckStore.getSelectedDeck();
            // With no selected deck nothing is stored and null is returned.
            if (deck == null) return null;
            // nextInt(100) gives 0 to 99, so a percent of 0 never reverses and 100 always does; 30
            // reverses about 3 draws in 10.
            int percent = getBoolPref("allow_reversed_card_of_day", false) ? getIntStringPref("reversed_cards_prb", 0) : 0;
            // keepDate false stamps the current time as today's pick; widgets are redrawn only
            // when create was set.
            saveCardOfDay(random.nextInt(deck.cardCount()), deck.deckId, random.nextInt(100) < percent, false, create);
            have = true;
        }
        // After a draw, deck is the selected deck just saved, so the stored index belongs to it;
        // without a draw, a loaded deck's stored card is returned even from an earlier day.
        return have ? deck.card(getIntPref("cod_card", 0)) : null;
    }

    public boolean isCardReversed() {
        return getBoolPref("cod_rev", false);
    }

    /** keepDate keeps the day the card was picked; updateWidgets redraws the widgets. */
    public void saveCardOfDay(int cardId, int deckId, boolean reversed, boolean keepDate, boolean updateWidgets) {
        SharedPreferences.Editor editor = prefs.edit().putInt("cod_card", cardId).putInt("cod_deck", deckId).putBoolean("cod_rev", reversed);
        // With keepDate, a card can change deck or orientation without counting as a new pick.
        if (!keepDate) editor.putLong("cod_time", System.currentTimeMillis());
        editor.apply();
        if (updateWidgets) WidgetCard.requestWidgetUpdate();
    }

    /** Today's card moves to another deck. */
    public void setCardOfDayDeck(int deckId, boolean updateWidgets) {
        // Without a card for today nothing changes; the card index and orientation are kept as
        // they are.
        if (hasCardOfDay()) saveCardOfDay(getIntPref("cod_card", 0), deckId, isCardReversed(), true, updateWidgets);
    }

    /** Today's date: short, or long with the weekday when full is set, or medium. */
    public String formatCardDate(boolean shortForm, boolean full) {
        // full wins when both flags are set; the format follows the default locale.
        int style = full ? DateFormat.FULL : shortForm ? DateFormat.SHORT : DateFormat.MEDIUM;
        return DateFormat.getDateInstance(style).format(new Date());
    }

    /** The daily notification at "notify_time" (ms after midnight) while "notify" is on. */
    public void scheduleNotifications() {
        // The default of 9 hours after midnight means a 9:00 notification.
        AlarmReceiver.setAlarmBroadcast(this, getBoolPref("notify", false), getLongPref("notify_time", 9 * DateUtils.HOUR_IN_MILLIS), true, getBoolPref("wakeup_device", false));
    }

    // ---- VIP, network, pages

    public boolean isVip() {
        return billing.isVip();
    }

    public static void showVipDialog(final Activity activity) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(R.string.get_vip);
        b.setMessage(R.string.not_available);
        b.setPositiveButton(R.string.get_vip, (dialog, which) -> instance.billing.purchase(activity));
        b.setNegativeButton(R.string.cancel, null);
        showDialog(b);
    }

    public boolean isNetworkConnected() {
        // With no network getActiveNetworkInfo is null, which counts as not connected.
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // When no app can open the link, it is only logged and the user sees nothing.
            AppLog.log("no app for " + url);
        }
    }

    public void openWebsite(Activity activity) {
        openUrl(activity, WEBSITE);
    }

    public void openPrivacyPage(Activity activity) {
        openUrl(activity, WEBSITE + "privacy");
    }

    public static void rateApp(Activity activity) {
        openUrl(activity, "market://details?id=" + activity.getPackageName());
    }

    /** Asks once, at the 20th call, whether the user would rate the app. */
    public static void maybeAskVote(final Activity activity) {
        // The count is stored before the check, so the dialog appears on exactly the 20th call and
        // never again as the count keeps rising.
        int count = instance.getIntPref("vote_count", 0) + 1;
        instance.putIntPref("vote_count", count);
        if (count != 20) return;
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setMessage(R.string.rate_app);
        b.setPositiveButton(R.string.ok, (dialog, which) -> rateApp(activity));
        b.setNegativeButton(R.string.cancel, null);
        showDialog(b);
    }

    /** An e-mail with an optional body and attachment; false when no app can send it. */
    public static boolean sendEmail(Context context, String to, String subject, CharSequence body, Uri attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // message/rfc822 limits the chooser to apps that handle mail.
        intent.setType("message/rfc822");
        if (to != null) intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) intent.putExtra(Intent.EXTRA_TEXT, body);
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            // The grant lets the receiving app read the attachment URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Intent chooser = Intent.createChooser(intent, subject);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // ---- events and errors (written to the log)

    public void logEvent(String name, String value) {
        AppLog.log("event " + name + ": " + value);
    }

    public void logCommonEvent(String name) {
        AppLog.log("event " + name);
    }

    public void logBoolEvent(String name, boolean value) {
        logEvent(name, String.valueOf(value));
    }

    public void reportError(Throwable e, boolean fatal) {
        AppLog.log("error: " + e);
    }

    public static void logDestroy() {
        // The number of tracked bitmaps not yet released.
        AppLog.log("bitmaps alive: " + instance.logger.live);
    }

    // ---- activity hooks

    /** An activity came on screen (onStart). */
    public static void onActivityStarted(Activity activity) {
        // Every started activity must also call onActivityStopped, or isPaused stays true.
        instance.visibleActivities++;
    }

    /** An activity left the screen (onStop). */
    public static void onActivityStopped(Activity activity) {
        instance.visibleActivities--;
    }

    /** True while a screen of the app is shown: notifications then pause. */
    public static boolean isPaused() {
        // The null check lets this be called before onCreate has set instance.
        return instance != null && instance.visibleActivities > 0;
    }

    public void onActivityResumed(Activity activity) {
        AppLog.log("resume: " + activity.getLocalClassName());
    }

    public void onActivityPaused(Activity activity) {
        AppLog.log("pause: " + activity.getLocalClassName());
    }

    // ---- dialogs, toasts, text

    /** Keeps the status bar hidden over full-screen activities. */
    public static void setFullscreen(Dialog dialog) {
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static AlertDialog showDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        // The fullscreen flag is set before show, while the window is created.
        setFullscreen(dialog);
        dialog.show();
        return dialog;
    }

    /** A question whose message is centred. */
    public static void showCenteredDialog(AlertDialog.Builder builder) {
        // The message view is looked up on the dialog after it is shown; a dialog without a
        // message gives null and is left as it is.
        TextView message = showDialog(builder).findViewById(android.R.id.message);
        if (message != null) message.setGravity(Gravity.CENTER);
    }

    public static void shrinkDialogMessage(AlertDialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // Scales the current pixel size to 85 percent, so each call shrinks it again; 20 px
        // becomes 17 px.
        if (message != null) message.setTextSize(TypedValue.COMPLEX_UNIT_PX, message.getTextSize() * 0.85f);
    }

    public static AlertDialog showAlert(Activity activity, String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setMessage(message);
        b.setPositiveButton(R.string.ok, null);
        return showDialog(b);
    }

    public static void showAlertRes(Activity activity, int messageId) {
        showAlert(activity, activity.getString(messageId));
    }

    public static void showInfoDialog(Activity activity, String message, String title) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(title);
        b.setMessage(message);
        b.setPositiveButton(R.string.ok, null);
        showDialog(b);
    }

    /** A toast, not shown yet. */
    public static Toast makeToastRes(Context context, int textId, boolean longDuration) {
        return Toast.makeText(context, textId, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    public static void showToastRes(Context context, int textId, boolean longDuration) {
        makeToastRes(context, textId, longDuration).show();
    }

    public static Toast showToast(Context context, String text, boolean longDuration) {
        Toast toast = Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }

    /** The app font at size (sp); body texts also follow the font size setting. */
    public static void applyTextStyle(TextView view, float size, boolean body) {
        if (instance.typeface != null) view.setTypeface(instance.typeface);
        // Only body text gets altFontScale; size 16 with a scale of 1.08 becomes 17.28 sp.
        view.setTextSize(body ? size * instance.altFontScale : size);
    }

    public static void applyTextStyleById(Activity activity, int viewId, float size, boolean body) {
        applyTextStyle((TextView) activity.findViewById(viewId), size, body);
    }

    /** A paper ground, tiled, set as the view's background. */
    public static BitmapDrawable getTiledBackground(View view) {
        // The tile is built once and reused for every view; each view gets its own drawable around
        // the shared bitmap.
        if (instance.paperTile == null) {
            instance.paperTile = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            instance.paperTile.eraseColor(0xFFF3EAD7);
        }
        BitmapDrawable drawable = new BitmapDrawable(view.getResources(), instance.paperTile);
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        view.setBackgroundDrawable(drawable);
        return drawable;
    }
}
