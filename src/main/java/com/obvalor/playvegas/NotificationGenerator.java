/*
 * Posts Android notifications that reopen CoreActivity when tapped, but only while
 * CoreActivity._in_background is true. The bitmap overload sends a null bitmap to the id overload
 * with a random id. Otherwise it shows the bitmap in either the system big-picture style or a
 * custom RemoteViews layout. Both overloads use the channel id from CoreActivity, the default
 * notification sound, maximum priority and auto-cancel, then post through NotificationManager.
 */
package com.obvalor.playvegas;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.util.Random;

public class NotificationGenerator{

	/**
	 * The background check comes after the null-bitmap branch, because the id overload makes that
	 * check itself.
	 */
	public static void create_notification(Context i_context, String i_title, String i_text, Bitmap i_bitmap, String i_url)
	{
		// 1. Check if notification has big picture or not.
		if(i_bitmap == null) // Normal notification.
		{
			// Generate a random notification id.
			int random_id = CoreActivity._playvegas_notification_id + new Random().nextInt();
			NotificationGenerator.create_notification(i_context, random_id, i_title, i_text, i_url);
			return;
		}
		// End of normal notification.
		if(CoreActivity._in_background == false)
			return;
	
		Intent intent = new Intent(i_context, CoreActivity.class);
		// CLEAR_TOP brings a running CoreActivity to the front and closes any activities above it
		// in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
		// FLAG_ONE_SHOT lets this intent fire only once; a random request code gives each
		// notification its own intent, so a tap on one does not cancel the others'.
		PendingIntent pIntent = PendingIntent.getActivity(i_context, new Random().nextInt(), intent, PendingIntent.FLAG_ONE_SHOT);
		NotificationCompat.Builder builder = null;
		// Get the resource icon id.
		int  resourceId = i_context.getResources().getIdentifier(i_context.getApplicationContext().getPackageName() + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? ":drawable/ic_launcher" : ":drawable/app_icon"), null, null );
		
		Uri notification_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		builder = new NotificationCompat.Builder(i_context, CoreActivity._playvegas_notification_cahnnel_id)
		.setAutoCancel(true)
		.setSmallIcon(resourceId)
		.setSound(notification_sound)
		.setPriority(Notification.PRIORITY_MAX);

		// Only a bitmap of exactly 720 by 350 pixels gets the big-picture style. A 720 by 351
		// bitmap, for example, falls through to the custom layout.
		if(i_bitmap.getWidth() == 720 && i_bitmap.getHeight() == 350)
		{
			NotificationCompat.BigPictureStyle big_picture_style = new NotificationCompat.BigPictureStyle()
			.bigPicture(i_bitmap)
			.setBigContentTitle(i_title)
			.setSummaryText(i_text);

			builder.setContentTitle(i_title)
			.setContentText(i_text)
			.setContentIntent(pIntent)
			.setStyle(big_picture_style);
		}
		else
		{
			// Custom layout with the bitmap as background.
			RemoteViews remote_view = new RemoteViews(i_context.getPackageName(), R.layout.notify_layout);

			remote_view.setTextViewText(R.id.title, i_title);
			remote_view.setTextViewText(R.id.message, i_text);		
			remote_view.setTextColor(R.id.title, Color.WHITE);
			remote_view.setTextColor(R.id.message, Color.WHITE);
			remote_view.setImageViewBitmap(R.id.bgimage, i_bitmap);
			// Both the layout's button and the notification body fire the same one-shot intent.
			remote_view.setOnClickPendingIntent(R.id.big_button, pIntent);
			builder.setContent(remote_view)
			.setContentIntent(pIntent);
		}

		NotificationManager manager = (NotificationManager) i_context.getSystemService(Context.NOTIFICATION_SERVICE);

		// A fresh random id posts each picture notification separately instead of replacing the
		// last one.
		int random_id = CoreActivity._playvegas_notification_id + new Random().nextInt();
		manager.notify(random_id, builder.build());		
	}
	
	public static void create_notification(Context i_context, int i_notification_id, String i_title, String i_text, String i_url)
	{		
		// Returns without posting while the app is in the foreground, so direct callers get the
		// same rule as the bitmap path.
		if(CoreActivity._in_background == false)
			return;

		Intent intent = new Intent(i_context, CoreActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		Uri notification_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		// The notification id as request code gives each notification its own one-shot intent.
		PendingIntent pIntent = PendingIntent.getActivity(i_context, i_notification_id, intent, PendingIntent.FLAG_ONE_SHOT);
		// R.drawable.ic_launcher serves as a fallback icon and is replaced below when the named
		// drawable is found.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(i_context, CoreActivity._playvegas_notification_cahnnel_id)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(i_title)
		.setContentText(i_text)
		.setAutoCancel(true)
		.setSound(notification_sound)
		.setContentIntent(pIntent)
		.setPriority(Notification.PRIORITY_MAX);
		
		NotificationCompat.BigTextStyle big_text_style = new NotificationCompat.BigTextStyle();
		big_text_style.setBigContentTitle(i_title);
		big_text_style.bigText(i_text);
		
	// Sets the big view "big text" style so the full text
	// is displayed in the expanded notification.
		builder.setStyle(big_text_style);
		String packageName = i_context.getApplicationContext().getPackageName();
		String imagename = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? "ic_launcher" : "app_icon";
		int  resourceId = i_context.getResources().getIdentifier(packageName + ":drawable/" + imagename, null, null );
		// getIdentifier returns 0 when no drawable matches the name, and then the fallback icon
		// set on the builder stays.
		if(resourceId != 0)
			builder.setSmallIcon(resourceId);
		NotificationManager manager = (NotificationManager) i_context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under an id that is already showing replaces that notification, so callers need
		// distinct ids to keep several visible.
		manager.notify(i_notification_id, builder.build());		
	}
}
