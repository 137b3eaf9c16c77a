package com.mimeno.utarot;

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
import android.widget.Toast;

import androidx.appcompat.app.a_2;
import androidx.appcompat.app.c_2;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.s_2;

import java.util.Locale;

import app.ui.StringIds;
import app.ui.StyleIds;
import util.AppLog;

/**
 * Base activity with shared card search, consent form and banner ad handling.
 */
public abstract class BaseActivity extends c_2 {

    private n1.h_2 adView;
    protected Menu menu;

    /**
     * Per-activity flag, true between onStart and onStop; separate from UApp.instance.started,
     * which tracks the consent request.
     */
    boolean started;
    boolean showConsentOnLoad;
    boolean consentFormLoading;
    private boolean resumed;
    private int[] hiddenMenuIds;
    private AlertDialog dialog;

    static void applyFullscreenFlags(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View view = activity.findViewById(android.R.id.home);
        if (view != null) {
            // Assumes the home view's parent is a FrameLayout; the view then fills it with 2 px
            // top and bottom margins.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            layoutParams.bottomMargin = 2;
            layoutParams.topMargin = 2;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(layoutParams);
        }
    }

    static void applyLocaleAndTitle(Activity activity, int titleId) {
        UApp.instance.onLocaleChanged();

        Locale locale = new Locale(UApp.instance.getLanguage2());
        // Both the process default locale and this activity's resources switch, so later string
        // lookups use the app language.
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        // 0 means the app name is used as the title.
        if (titleId == 0) {
            titleId = StyleIds.app_name;
        }

        activity.setTitle(titleId);

        if (activity instanceof c_2) {
            a_2 actionBar = ((c_2)activity).N();
            if (actionBar != null) {
                actionBar.t(titleId);
            }
        }
    }

    static void showPrivacyOptionsForm(Activity activity) {
        if (UApp.instance.analytics != null && UApp.instance.started) {
            h3.f_2.c(activity, BaseActivity::logPrivacyOptionsResult);
        }
    }

    private void destroyAdView() {
        if (adView != null) {
            ViewGroup parent = (ViewGroup) adView.getParent();
            // Detached from its container before destruction so a new banner can take its place.
            if (parent != null) parent.removeView(adView);

            try {
                adView.a();
            } catch (Exception e) {
                UApp.instance.reportError(e, false);
            }

            adView = null;
        }
    }

    private static void logPrivacyOptionsResult(h3.e_2 formError) {
        if (formError != null) {
            AppLog.log(String.format("gdpr showRevoke: %s: %s", formError.a(), formError.b()));
        }
    }

    private static void logConsentRequestError(h3.e_2 formError) {
        // Called only on failure, so formError is used without a null check.
        AppLog.log(String.format("gdpr requestConsentError: %s: %s", formError.a(), formError.b()));
    }

    private void onConsentFormReadyResult(h3.e_2 formError) {
        // Cleared on every result, error or not, so showConsentFormIfReady can request again.
        consentFormLoading = false;

        if (formError != null) {
            AppLog.log(String.format("gdpr showIfReady: %s: %s", formError.a(), formError.b()));
        }
    }

    private static void logConsentOnLoadResult(h3.e_2 formError) {
        if (formError != null) {
            AppLog.log(String.format("gdpr showOnLoad: %s: %s", formError.a(), formError.b()));
        }
    }

    private void onConsentFormLoaded(h3.b_2 consentForm) {
        AppLog.log("consent form loaded");

        // The form is shown only if a caller asked before loading finished; the flag is cleared so
        // one request shows it at most once.
        if (showConsentOnLoad) {
            AppLog.log("show on load");
            showConsentOnLoad = false;
            consentForm.a(this, BaseActivity::logConsentOnLoadResult);
        }
    }

    private static void logConsentLoadError(h3.e_2 formError) {
        AppLog.log(String.format("gdpr loadConsentForm error: %s: %s", formError.a(), formError.b()));
    }

    private void loadConsentForm() {
        // Set before the form check so later updateConsentInfo calls stop and the privacy options
        // and consent form calls become allowed, even when no form is loaded.
        UApp.instance.started = true;

        if (!UApp.instance.analytics.d()) {
            h3.f_2.b(this, this::onConsentFormLoaded, BaseActivity::logConsentLoadError);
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

            dialog = null;
        }
    }

    public boolean isActivityResumed() {
        return resumed;
    }

    boolean shouldShowAds() {
        return true;
    }

    @Override
    public void onDestroy() {
        AppLog.log("destroy: " + getLocalClassName());
        // The dialog is dismissed before destruction so its window does not outlive the activity.
        dismissDialog();
        destroyAdView();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action bar home button closes this activity rather than navigating to a parent.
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
        // The search item is collapsed and its query cleared on every pause, so a returning user
        // never sees a stale query.
        clearSearchQuery();

        if (adView != null) {
            try {
                adView.c();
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
                adView.d();
            } catch (Exception e) {
                UApp.instance.reportError(e, false);
            }
        }

        resumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        UApp.onResumeHook(this);
        started = true;
    }

    @Override
    protected void onStop() {
        started = false;
        UApp.onPauseHook(this);
        super.onStop();
    }

    void setupAdView() {
        if (UApp.instance.isVip() || !shouldShowAds()) {
            return;
        }

        // Any previous banner is detached and destroyed first, so repeated calls never stack two
        // ad views in the container.
        destroyAdView();

        LinearLayout layout = findViewById(StringIds.ad_container);
        if (layout == null) return;

        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            boolean isLandscape = screenWidth > displayMetrics.heightPixels;

            n1.g_2 adSize;
            if (isLandscape) {
                adSize = n1.g_2.o;
            }
            else {
                // Portrait width in dp is truncated: 1080 px at density 2.625 is 411.4, passed as
                // 411.
                adSize = n1.g_2.a(this, (int) (screenWidth / displayMetrics.density));
            }

            adView = new n1.h_2(this);
            adView.setAdSize(adSize);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            int w = adSize.e(this);
            int h = adSize.c(this);
            AppLog.log("w: " + w + " h: " + h);

            {
                // The container takes the ad size's exact pixel dimensions, so its space is fixed
                // whether or not an ad has loaded.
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

            n1.f_2 adRequest = new n1.f_2.a_2().c();
            adView.b(adRequest);
        } catch (Exception e) {
            // adView is cleared so onPause, onResume and onDestroy skip it after a failure.
            UApp.instance.reportError(e, false);
            adView = null;
        }
    }

    void setHiddenMenuIds(int[] hiddenMenuIds) {
        this.hiddenMenuIds = hiddenMenuIds;
    }

    void inflateMenu(int menuId, Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(menuId, menu);
    }

    void inflateSearchMenu(int menuId, Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(menuId, menu);

        MenuItem item = menu.findItem(StringIds.search_item);
        SearchView searchView = (SearchView) s_2.b(item);

        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);

        searchView.setOnQueryTextListener(queryListener);

        s_2.i(item, new s_2.c_2() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                UApp.instance.logCommonEvent("click_card_search");

                if (hiddenMenuIds != null) {
                    for (int id : hiddenMenuIds) {
                        // Every id in hiddenMenuIds must exist in the inflated menu, or findItem
                        // returns null and this throws.
                        menu.findItem(id).setVisible(false);
                    }
                }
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
        // Returns false and leaves any existing dialog alone when there is no startup error.
        if (UApp.instance.startupError == null) return false;

        dismissDialog();

        dialog = UApp.showAlert(this, UApp.instance.startupError);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Dismissing the startup error closes the activity; the field is cleared first so
                // onDestroy does not dismiss it again.
                BaseActivity.this.dialog = null;
                BaseActivity.this.finish();
            }
        });

        return true;
    }

    protected void clearSearchQuery() {
        // Does nothing before a menu is inflated or when the menu has no search item.
        if (menu != null) {
            MenuItem menuItem = menu.findItem(StringIds.search_item);
            if (menuItem != null) {
                SearchView searchView = (SearchView) s_2.b(menuItem);
                s_2.a(menuItem);
                searchView.b0("", false);
            }
        }
    }

    /**
     * @return true if showing the consent form was requested.
     */
    boolean showConsentFormIfReady() {
        // Requests the form only after consent info was fetched in this process
        // (UApp.instance.started, set in loadConsentForm), when both analytics checks allow it and
        // no earlier request is still pending.
        if (UApp.instance.analytics == null || !UApp.instance.started) return false;
        if (UApp.instance.analytics.d()) return false;
        if (!UApp.instance.analytics.a()) return false;
        if (consentFormLoading) return false;

        // Set before the call so repeated taps are ignored until onConsentFormReadyResult clears
        // it.
        consentFormLoading = true;

        h3.f_2.c(this, this::onConsentFormReadyResult);
        return true;
    }

    private final SearchView.m_2 queryListener = new SearchView.m_2() {

        @Override
        public boolean a(String s) {
            return false;
        }

        @Override
        public boolean b(String cardName) {
            int cardId = UApp.instance.deckStore.findCardIndex(cardName);
            AppLog.log("found card id: " + cardId);

            // -1 means no card matched the submitted name.
            if (cardId != -1) {
                clearSearchQuery();

                Intent intent = new Intent(BaseActivity.this, CardActivity.class);
                intent.putExtra(CardActivity.EXTRA_CARD, cardId);

                Deck deck = UApp.instance.deckStore.getActiveDeck();
                // Without a current deck, CardActivity receives only the card id.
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

                TypedValue tv = new TypedValue();
                int actionBarHeight;
                // The toast sits just below the action bar: e.g. 56 dp at density 3.0 is 168 px,
                // giving a y offset of 173.
                if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    actionBarHeight = TypedValue.complexToDimensionPixelSize(
                            tv.data,
                            getResources().getDisplayMetrics()
                    );
                } else {
                    // Fallback is raw pixels, not scaled by density.
                    actionBarHeight = 40;
                }

                int yOffset = actionBarHeight + 5;
                toast.setGravity(Gravity.TOP, 0, yOffset);
                toast.show();
            }

            return true;
        }
    };

    /**
     *
     * @param titleId Pass 0 to use default title.
     */
    void applyTitleResource(int titleId) {
        applyLocaleAndTitle(this, titleId);
    }

    void setHomeButtonEnabled(boolean enabled) {
        a_2 actionBar = N();
        if (actionBar != null) {
            actionBar.r(enabled);
        }
    }

    void enableFullscreen() {
        applyFullscreenFlags(this);
    }

    void setContentLayout(int layoutId, boolean setupHomeButton) {
        enableFullscreen();
        setHomeButtonEnabled(setupHomeButton);
        // setupAdView must run after setContentView, since it looks up the ad container in the new
        // layout.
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

        super.setTitle(title);

        a_2 actionBar = N();
        if (actionBar != null) {
            actionBar.u(title);
        }
    }

    void updateConsentInfo() {
        if (UApp.instance.isVip()) return;
        if (UApp.instance.analytics == null) return;
        // UApp.instance.started is only set in the success callback, so every call before a
        // successful request sends another request, and none after it.
        if (UApp.instance.started) return;

        h3.d_2 requestParameters = new h3.d_2.a_2()
                .b(false)
                .a();

        UApp.instance.analytics.b(this, requestParameters,
                this::loadConsentForm, BaseActivity::logConsentRequestError);
    }
}
