/*
 * Builds the about screen's text from the StyleIds.version string, the installed package's
 * versionName and, when UApp.instance.isVip() is true, the StyleIds.vip string in brackets. Click
 * handlers close the screen, log an event before opening rating, start a support email, or open
 * the privacy page.
 */
package com.mimeno.utarot;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import app.ui.MenuIds;
import app.ui.StringIds;
import app.ui.StyleIds;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyDefaultLocale();
        if(showBlockingDialog()) {
            return;
        }

        setContentLayout(MenuIds.about, true);

        String about = getResources().getString(StyleIds.version);

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            about += " " + info.versionName;

            // The vip suffix sits inside the try, so if the package lookup fails neither the
            // version nor the suffix is appended and only the base string is shown.
            if(UApp.instance.isVip()) {
                about += " (" + getResources().getString(StyleIds.vip) + ")";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ((TextView)findViewById(StringIds.about_text)).setText(about);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void onClickOk(View v) {
        finish();
    }

    public void onClickVote(View v) {

        UApp.instance.logCommonEvent("click_vote");

        UApp.rateApp(this);
        finish();
    }

    public void onClickMail(View v) {

        UApp.sendEmail(this, getResources().getString(StyleIds.support_email), getResources().getString(StyleIds.app_name), null, null);
    }

    public void onClickPrivacy(View v) {

        UApp.instance.openPrivacyPage(this);
    }
}
