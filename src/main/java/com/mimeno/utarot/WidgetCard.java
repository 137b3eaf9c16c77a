/*
 * Home-screen widget that shows the card of the day and opens SpreadActivity for it when tapped.
 * Redraws are driven by an update broadcast carrying every widget id, sent by requestWidgetUpdate
 * either directly or when the alarm action reaches onReceive. scheduleAlarmUpdate arms or disarms
 * that alarm through AlarmReceiver from the auto_card_of_day preference and whether any widgets
 * exist, and reruns when the first widget is added or the last removed.
 */
package com.mimeno.utarot;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import res.Ids;
import res.Layouts;
import util.AppLog;

public class WidgetCard extends AppWidgetProvider {
	
	/**
	 * Send update broadcast with widget ids
	 * @see #onUpdate(Context, AppWidgetManager, int[])
	 */
	public static void requestWidgetUpdate() {
		// Without the application instance there is no context, so nothing is sent.
		Context ctx = UApp.instance; if(ctx == null) return;
		ComponentName thisWidget = new ComponentName(ctx, WidgetCard.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
		int[] allWidgetIds = manager.getAppWidgetIds(thisWidget);
		// With no placed widgets no broadcast is sent.
		if(allWidgetIds == null || allWidgetIds.length == 0) return;
		Intent intent = new Intent(ctx, WidgetCard.class); // updater itself
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
		ctx.sendBroadcast(intent);
	}
	
	/**
	 * Schedule next update of widget, relies on preference "auto_card_of_day"
	 * and on the presence of widgets
	 */
	public static void scheduleAlarmUpdate() {
		UApp ctx = UApp.instance; if(ctx == null) return;
		
		boolean enableWidget = ctx.getBoolPref("auto_card_of_day", false);
		if(enableWidget) {
			ComponentName thisWidget = new ComponentName(ctx, WidgetCard.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
			int[] allWidgetIds = manager.getAppWidgetIds(thisWidget);
			// The alarm stays enabled only if the preference is on and at least one widget exists.
			enableWidget = allWidgetIds != null && allWidgetIds.length != 0;
			if(enableWidget) AppLog.log("widget ids sz: " + allWidgetIds.length);
		} else enableWidget = false;
		AppLog.log("enable update widget: " + enableWidget);
		
		Intent intent = new Intent(ctx, WidgetCard.class);
		intent.setAction("com.mimeno.utarot.ACTION_UPD_BY_ALARM");
		// Request code 0 with the same action yields an equal PendingIntent on every call, whether
		// enabling or disabling.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, 0, intent,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
		AlarmReceiver.setAlarm(ctx, alarmIntent, enableWidget, 3000, true, false);
	}

	/**
	 * Re-arms the daily alarm and redraws the widgets, after a setting or the clock changed.
	 */
	public static void updateWidgets() {
		scheduleAlarmUpdate();
		requestWidgetUpdate();
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		AppLog.log("widget on disabled");
		
		// Rechecked both when the first widget appears and after the last is gone, so the alarm
		// follows widget presence.
		scheduleAlarmUpdate();
		UApp.instance.logEvent("widget", "disable");
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		AppLog.log("widget on enabled");
		
		scheduleAlarmUpdate();
		UApp.instance.logEvent("widget", "enable");
	}

	@Override
    public void onReceive(Context context, Intent intent){
        // The base class handles standard widget actions, dispatching update broadcasts to
        // onUpdate.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if(action.equals("com.mimeno.utarot.ACTION_UPD_BY_ALARM")) {
        	AppLog.log("update widgets by alarm"); // regular alarm
        	requestWidgetUpdate();
        }
        // else onUpdate will be called with EXTRA_APPWIDGET_IDS
    }

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int appWidgetId : appWidgetIds) {
			// Get the layout for the App Widget
			RemoteViews views = new RemoteViews(context.getPackageName(), Layouts.widget_card);

	        Bitmap bitmap = null;
	        // With no app instance or no card the image is left unset, but the click intent is
	        // still attached.
	        ArcanaCard card = UApp.instance != null ? UApp.instance.pickCardOfDay(false) : null;
	        if(card != null) {
	        	boolean isReverse = UApp.instance.isCardReversed();
		        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		        Display display = wm.getDefaultDisplay();
		        int width = display.getWidth(); 
		        int height = display.getHeight();
		        int maxSize = 1024;
		        // Starts from the longer screen side capped at 1024, then shrinks by 20% until the
		        // area is below 1.5 screens. Example 1080x1920, aspect 0.6: width 1706, area
		        // 1746944 is below 3110400, so 1024 stays.
		        int imageSize = Math.min(Math.max(width, height), maxSize);
		        int minArea = (int)((width*height)*(1.5));
		        // shrink the image until its area is below 1.5 screens
		        while(true) {
		        	int renderWidth = (int)(imageSize/card.deck.getAspectRatio());
		    		if(renderWidth * imageSize < minArea) break;
		    		// The product is truncated back to int on each pass.
		    		imageSize *= 0.8F;
		    	}
		        bitmap = card.deck.scaledBitmap(card.cardIndex, imageSize, imageSize, true, true, true, isReverse);
	        }
	        if(bitmap != null) views.setImageViewBitmap(Ids.widget_image, bitmap);
	        
            // Create an Intent to open the card of the day
            Intent resultIntent = new Intent(context, SpreadActivity.class);
            resultIntent.putExtra("com.mimeno.utarot.spread_cardofday", true);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            int flags = PendingIntent.FLAG_CANCEL_CURRENT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // The widget id as request code keeps each widget's PendingIntent separate;
            // FLAG_CANCEL_CURRENT replaces an earlier one.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, appWidgetId, resultIntent, flags);
            
            views.setOnClickPendingIntent(Ids.widget_image, resultPendingIntent);
			
			// Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
}
