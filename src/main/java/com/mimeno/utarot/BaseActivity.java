/*
 * Gives every screen of the app one shared base that forwards the start, stop, pause and resume
 * events to UApp and pauses, resumes or destroys its own banner ad to match. setContentLayout sets
 * up the window, action bar and layout, and then builds a banner sized to the screen inside the
 * layout's ad container. Consent runs as a chain: updateConsentInfo requests an info update,
 * loadConsentForm marks success on UApp and loads a form if ads are not yet allowed, and
 * onConsentFormLoaded shows it when showConsentOnLoad is set. The search menu item looks up a
 * submitted card name and either opens CardActivity or shows a toast under the action bar.
 */
package com.mimeno.utarot;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Toast;

import java.util.Locale;

import ads.AdRequest;
import ads.AdSize;
import ads.AdView;

import app.ui.StringIds;
import app.ui.StyleIds;
import consent.ConsentForm;
import consent.ConsentForms;
import consent.ConsentRequestParameters;
import consent.FormError;
import util.AppLog;

/**
 * Base activity with shared card search, consent form and banner ad handling.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Owned banner, built in setupAdView and detached and destroyed in destroyAdView; null
     * whenever no banner exists, so the lifecycle hooks skip it.
     */
    private AdView adView;
    /**
     * Last menu given to inflateMenu or inflateSearchMenu; clearSearchQuery reads it and does
     * nothing while it is still null.
     */
    protected Menu menu;

    /**
     * Per-activity flag, true between onStart and onStop; separate from
     * UApp.instance.consentInfoUpdated, which tracks the consent request.
     */
    boolean started;
    /**
     * Read and cleared in onConsentFormLoaded: when true, the next loaded consent form is shown at
     * once, and only once.
     */
    boolean showConsentOnLoad;
    /**
     * Set by showConsentFormIfReady and cleared by its result callback, so overlapping requests
     * are refused while one is pending.
     */
    boolean consentFormLoading;
    private boolean resumed;
    /**
     * Items hidden while the search view is expanded and made visible again on collapse; null
     * means none.
     */
    private int[] hiddenMenuIds;
    /**
     * Startup-error dialog from showBlockingDialog; cleared by dismissDialog or by its own dismiss
     * listener.
     */
    private AlertDialog dialog;

    /**
     * Passing FLAG_FULLSCREEN as both value and mask changes only that window flag. The home view
     * is then stretched to fill its parent with 2 px top and bottom margins; this expects its
     * layout params to be FrameLayout.LayoutParams.
     */
    static void applyFullscreenFlags(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View view = activity.findViewById(android.R.id.home);
        if (view != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            layoutParams.bottomMargin = 2;
            layoutParams.topMargin = 2;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * UApp is told first, then the language from getLanguage2 becomes the JVM default and is
     * written into a copy of the resource configuration. That update comes before setTitle, so the
     * title id resolves in the new language. A titleId of 0 falls back to app_name.
     */
    static void applyLocaleAndTitle(Activity activity, int titleId) {
        UApp.instance.onLocaleChanged();

        Locale locale = new Locale(UApp.instance.getLanguage2());
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        if (titleId == 0) {
            titleId = StyleIds.app_name;
        }

        activity.setTitle(titleId);

        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    static void showPrivacyOptionsForm(Activity activity) {
        // Shown only after a consent info update succeeded in this process; any form error is only
        // logged.
        if (UApp.instance.consentInformation != null && UApp.instance.consentInfoUpdated) {
            ConsentForms.showPrivacyOptionsForm(activity, BaseActivity::logPrivacyOptionsResult);
        }
    }

    /**
     * The view is removed from its parent before destroy, and the field is nulled even if destroy
     * throws, so later pause and resume calls skip it.
     */
    private void destroyAdView() {
        if (adView != null) {
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) parent.removeView(adView);

            try {
                adView.destroy();
            } catch (Exception e) {
                UApp.instance.reportError(e, false);
            }

            adView = null;
        }
    }

    private static void logPrivacyOptionsResult(FormError formError) {
        if (formError != null) {
            AppLog.log(String.format("gdpr showRevoke: %s: %s", formError.getCode(), formError.getMessage()));
        }
    }

    /**
     * Used as a failure callback and reads formError directly, while the show-result callbacks
     * treat a null error as success.
     */
    private static void logConsentRequestError(FormError formError) {
        AppLog.log(String.format("gdpr requestConsentError: %s: %s", formError.getCode(), formError.getMessage()));
    }

    private void onConsentFormReadyResult(FormError formError) {
        // Cleared on success and failure alike, so showConsentFormIfReady can make a new request
        // after any outcome.
        consentFormLoading = false;

        if (formError != null) {
            AppLog.log(String.format("gdpr showIfReady: %s: %s", formError.getCode(), formError.getMessage()));
        }
    }

    private static void logConsentOnLoadResult(FormError formError) {
        if (formError != null) {
            AppLog.log(String.format("gdpr showOnLoad: %s: %s", formError.getCode(), formError.getMessage()));
        }
    }

    private void onConsentFormLoaded(ConsentForm consentForm) {
        AppLog.log("consent form loaded");

        if (showConsentOnLoad) {
            AppLog.log("show on load");
            // The flag is cleared before showing, so a second load does not show the form again;
            // with the flag false the form loads but stays hidden.
            showConsentOnLoad = false;
            consentForm.show(this, BaseActivity::logConsentOnLoadResult);
        }
    }

    private static void logConsentLoadError(FormError formError) {
        AppLog.log(String.format("gdpr loadConsentForm error: %s: %s", formError.getCode(), formError.getMessage()));
    }

    private void loadConsentForm() {
        // Success callback of requestConsentInfoUpdate. Setting the flag first stops
        // updateConsentInfo from requesting again and opens the gates in showConsentFormIfReady
        // and showPrivacyOptionsForm. A form is loaded only while ads cannot be requested yet.
        UApp.instance.consentInfoUpdated = true;

        if (!UApp.instance.consentInformation.canRequestAds()) {
            ConsentForms.loadConsentForm(this, this::onConsentFormLoaded, BaseActivity::logConsentLoadError);
        }
    }

    private void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                // A dismissal on purpose is no user's answer: the listener, run later, would
                // close the activity or clear a newer dialog.
                dialog.setOnDismissListener(null);
                dialog.dismiss();
            }

            // Nulled even when the dialog was no longer showing.
            dialog = null;
        }
    }

    public boolean isActivityResumed() {
        return resumed;
    }

    /**
     * Subclasses override this to return false and get no banner from setupAdView.
     */
    boolean shouldShowAds() {
        return true;
    }

    @Override
    public void onDestroy() {
        AppLog.log("destroy: " + getLocalClassName());
        // The dialog and banner are released before super.onDestroy while the window still exists.
        dismissDialog();
        destroyAdView();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up button only finishes this activity; it does not start a parent activity.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // resumed turns false first here and true last in onResume, so isActivityResumed() is true
        // only after the ad view and UApp have handled the resume.
        resumed = false;
        // Collapsing and emptying the search here means the screen comes back with a closed, empty
        // search view.
        clearSearchQuery();

        if (adView != null) {
            try {
                adView.pause();
            } catch (Exception e) {
                UApp.instance.reportError(e, false);
            }
        }

        UApp.instance.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        UApp.instance.onActivityResumed(this);

        if (adView != null) {
            try {
                adView.resume();
            } catch (Exception e) {
                UApp.instance.reportError(e, false);
            }
        }

        resumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        UApp.onActivityStarted(this);
        started = true;
    }

    @Override
    protected void onStop() {
        // Cleared before UApp is told, so any check of this flag made during that call already
        // sees the activity as stopped.
        started = false;
        UApp.onActivityStopped(this);
        super.onStop();
    }

    void setupAdView() {
        // Returns before destroyAdView, so a banner built earlier stays in place when a user
        // becomes VIP.
        if (UApp.instance.isVip() || !shouldShowAds()) {
            return;
        }

        // Removing any old banner first stops repeated calls from stacking banners in the
        // container.
        destroyAdView();

        LinearLayout layout = findViewById(StringIds.ad_container);
        if (layout == null) return;

        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            // Width greater than height means landscape and gets the fixed BANNER size; a square
            // screen counts as portrait.
            boolean isLandscape = screenWidth > displayMetrics.heightPixels;

            AdSize adSize;
            if (isLandscape) {
                adSize = AdSize.BANNER;
            }
            else {
                // Width in dp, truncated; e.g. 1080 px at density 3.0 gives an adaptive size for
                // 360 dp.
                adSize = AdSize.forWidth(this, (int) (screenWidth / displayMetrics.density));
            }

            adView = new AdView(this);
            adView.setAdSize(adSize);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            int w = adSize.getWidthInPixels(this);
            int h = adSize.getHeightInPixels(this);
            AppLog.log("w: " + w + " h: " + h);

            {
                // The container gets the ad's exact pixel size, and the banner wraps its content
                // inside it.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
                layout.setLayoutParams(layoutParams);
            }
            {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                layout.addView(adView, layoutParams);
            }

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } catch (Exception e) {
            UApp.instance.reportError(e, false);
            // Any failure is reported as non-fatal, and the field is nulled so the lifecycle hooks
            // skip it.
            adView = null;
        }
    }

    void setHiddenMenuIds(int[] hiddenMenuIds) {
        // Read again at each expand and collapse, so a later call takes effect on the next toggle.
        this.hiddenMenuIds = hiddenMenuIds;
    }

    void inflateMenu(int menuId, Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(menuId, menu);
    }

    void inflateSearchMenu(int menuId, Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(menuId, menu);

        // Expects the menu to contain search_item with a SearchView as its action view.
        MenuItem item = menu.findItem(StringIds.search_item);
        SearchView searchView = (SearchView) item.getActionView();

        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);

        searchView.setOnQueryTextListener(queryListener);

        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                UApp.instance.logCommonEvent("click_card_search");

                if (hiddenMenuIds != null) {
                    for (int id : hiddenMenuIds) {
                        // Every id must exist in the menu. On collapse each listed item is set
                        // visible, even one that was hidden before the search expanded.
                        menu.findItem(id).setVisible(false);
                    }
                }
                // Returning true lets the expand or collapse go ahead.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (hiddenMenuIds != null) {
                    for (int id : hiddenMenuIds) {
                        menu.findItem(id).setVisible(true);
                    }
                }
                return true;
            }
        });
    }

    boolean showBlockingDialog() {
        // Returns false when there is no startup error. Otherwise it replaces any current dialog,
        // and when the user dismisses the alert the field is cleared and the activity finishes.
        if (UApp.instance.startupError == null) return false;

        dismissDialog();

        dialog = UApp.showAlert(this, UApp.instance.startupError);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                BaseActivity.this.dialog = null;
                BaseActivity.this.finish();
            }
        });

        return true;
    }

    protected void clearSearchQuery() {
        if (menu != null) {
            MenuItem menuItem = menu.findItem(StringIds.search_item);
            if (menuItem != null) {
                SearchView searchView = (SearchView) menuItem.getActionView();
                // Collapse happens first; setQuery with false only clears the text and submits
                // nothing.
                menuItem.collapseActionView();
                searchView.setQuery("", false);
            }
        }
    }

    /**
     * @return true if showing the consent form was requested.
     */
    boolean showConsentFormIfReady() {
        // Requests the form only after consent info was fetched in this process
        // (UApp.instance.consentInfoUpdated, set in loadConsentForm), when both consent checks allow
        // it and no earlier request is still pending.
        if (UApp.instance.consentInformation == null || !UApp.instance.consentInfoUpdated) return false;
        if (UApp.instance.consentInformation.canRequestAds()) return false;
        if (!UApp.instance.consentInformation.isConsentFormAvailable()) return false;
        if (consentFormLoading) return false;

        // Set before the request, so a second call returns false until onConsentFormReadyResult
        // runs.
        consentFormLoading = true;

        ConsentForms.showPrivacyOptionsForm(this, this::onConsentFormReadyResult);
        return true;
    }

    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String s) {
            // Returning false leaves text changes to the SearchView's default handling.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String cardName) {
            // A result of -1 means no card matched the name.
            int cardId = UApp.instance.deckStore.findCardIndex(cardName);
            AppLog.log("found card id: " + cardId);

            if (cardId != -1) {
                clearSearchQuery();

                Intent intent = new Intent(BaseActivity.this, CardActivity.class);
                intent.putExtra(CardActivity.EXTRA_CARD, cardId);

                // The deck id is added only when there is an active deck.
                Deck deck = UApp.instance.deckStore.getActiveDeck();
                if (deck != null) {
                    intent.putExtra(CardActivity.EXTRA_DECK, deck.deckId);
                }

                startActivity(intent);
            } else {
                Toast toast = UApp.makeToastRes(
                        BaseActivity.this,
                        StyleIds.card_not_found,
                        false
                );

                // The toast sits 5 px below the action bar height, which falls back to 40 px if
                // the theme lacks it; e.g. 56 dp at density 2.0 gives 112 px, so a y offset of
                // 117.
                TypedValue tv = new TypedValue();
                int actionBarHeight;
                if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    actionBarHeight = TypedValue.complexToDimensionPixelSize(
                            tv.data,
                            getResources().getDisplayMetrics()
                    );
                } else {
                    actionBarHeight = 40;
                }

                int yOffset = actionBarHeight + 5;
                toast.setGravity(Gravity.TOP, 0, yOffset);
                toast.show();
            }

            // True marks the submit as handled, so the SearchView starts no search intent of its
            // own.
            return true;
        }
    };

    /**
     *
     * @param titleId Pass 0 to use default title.
     */
    void applyTitleResource(int titleId) {
        // Also changes the process-wide default locale, not only this activity's title.
        applyLocaleAndTitle(this, titleId);
    }

    void setHomeButtonEnabled(boolean enabled) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    void enableFullscreen() {
        applyFullscreenFlags(this);
    }

    void setContentLayout(int layoutId, boolean setupHomeButton) {
        // Fullscreen and the home button are set before setContentView, and setupAdView runs after
        // it so ad_container exists.
        enableFullscreen();
        setHomeButtonEnabled(setupHomeButton);
        setContentView(layoutId);
        setupAdView();
    }

    void applyDefaultLocale() {
        applyTitleResource(0);
    }

    void applyTitle(String title) {
        if (title == null) {
            title = getString(StyleIds.app_name);
        }

        // Uses the text as given, without the locale update that applyTitleResource does.
        super.setTitle(title);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    void updateConsentInfo() {
        if (UApp.instance.isVip()) return;
        if (UApp.instance.consentInformation == null) return;
        // UApp.instance.consentInfoUpdated is only set in the success callback, so every call before
        // a successful request sends another request, and none after it.
        if (UApp.instance.consentInfoUpdated) return;

        // The same request, with under-age set to false, is sent on every call until one succeeds.
        ConsentRequestParameters requestParameters = new ConsentRequestParameters.Builder()
                .setUnderAge(false)
                .build();

        UApp.instance.consentInformation.requestConsentInfoUpdate(this, requestParameters,
                this::loadConsentForm, BaseActivity::logConsentRequestError);
    }
}
