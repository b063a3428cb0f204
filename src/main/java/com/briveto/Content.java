/*
 * Wraps a JSON content description and reads its fields with defaults when they are missing. It
 * can be built from a JSON object or rebuilt from an Intent that carries the JSON string in
 * EXTRA_CONTENT. The share intent and the notification extras both carry that string.
 * getNotification builds a notification once and caches it. Its open and dismiss actions are
 * broadcast PendingIntents to Swirl.Receiver. Identity, equality, tags and thumbnail names all
 * derive from the impression_id field.
 */
package com.briveto;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

//
//  Content objects wrap a JSON content description.
//
public class Content
{
	public static final String CONTENT_TYPE_SWIRL = "swirl";
	public static final String CONTENT_TYPE_CUSTOM = "custom";
	public static final String CONTENT_TYPE_URL = "url";

	private Context context;
	private Visit visit;
	private JSONObject content;
	private boolean fromNotification;
	public static final String EXTRA_CONTENT = "com.briveto.EXTRA_CONTENT";
	public static final String EXTRA_IMPRESSION = "com.briveto.EXTRA_IMPRESSION";
	public static final String ACTION_OPEN_NOTIFICATION = "com.briveto.ACTION_OPEN_NOTIFICATION";
	public static final String ACTION_DISMISS_NOTIFICATION = "com.briveto.ACTION_DISMISS_NOTIFICATION";
	private Notification notification = null;
	
	//
	//	Creates a new content object either from an intent or a JSONObject
	//
	public Content(Context context, JSONObject contentObject, Visit visit, boolean fromNotification)
	{
		this.context = context;
		this.content = contentObject;
		this.visit = visit;
		this.fromNotification = fromNotification;
	}

	public Content(Context context, Intent intent, boolean fromNotification)
	{
		this.context = context;
		this.content = getContentFromIntent(intent);
		this.fromNotification = fromNotification;
		this.visit = null;
	}

	/**
	 * Uses the EXTRA_CONTENT string when it is present and parses it with Util.tryJSON. Otherwise
	 * it builds an object whose only key is "url", taken from the intent's data string. That path
	 * also assigns the field directly, and the constructor then stores the same object.
	 */
	private JSONObject getContentFromIntent(Intent intent)
	{
		if(intent.getExtras() != null && intent.hasExtra(EXTRA_CONTENT))
		{
			Log.d(this, "EXTRA_CONTENT=%s", intent.getExtras().getString(EXTRA_CONTENT));
			return Util.tryJSON(intent.getExtras().getString(EXTRA_CONTENT));
		}
		else
		{
			content = new JSONObject();
			// With org.json, putting a null value removes the key, so an intent with no data
			// string leaves no "url" and getURL returns null.
			try { content.put("url", intent.getDataString()); } catch(Throwable e) {}
		}
		return content;
	}

	public boolean isFromNotification()
	{
		return fromNotification;
	}

	public Intent getShareIntent()
	{
		// EXTRA_TEXT is null when there is no URL. The whole JSON travels in EXTRA_CONTENT, so a
		// receiver can rebuild this object through the Intent constructor.
		Intent share = new Intent(Intent.ACTION_SEND, getURL());
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, getURL() != null ? getURL().toString() : null);
		share.putExtra(Intent.EXTRA_SUBJECT, getNotificationTitle());
		share.putExtra(EXTRA_CONTENT, content.toString());
		return share;
	}

	public Visit getVisit()
	{
		return visit;
	}
	
	public String getIdentifier()
	{
		// Returns "" when impression_id is absent, so any two such objects compare equal and share
		// a tag, a thumbnail file and notification intent data.
		return content.optString("impression_id", "");
	}

	private String getNotificationTitle(JSONObject note)
	{
		if(note != null)
		{
			// optString without a default yields "" for a missing title, which the empty check
			// turns into the application label.
			String title = note.optString("title");
			if(title != null && !title.isEmpty()) return title;
		}
		return Device.getApplicationLabel();
	}

	public String getNotificationTitle()
	{
		JSONObject note = content.optJSONObject("notification");
		return getNotificationTitle(note);
	}

	public String getNotificationText()
	{
		JSONObject note = content.optJSONObject("notification");
		return note != null ? note.optString("text", "") : "";
	}

	void setTimestamp(long timestamp)
	{
		try { content.put("timestamp", timestamp); } catch(Throwable e) {}
	}

	public long getTimestamp()
	{
		// When no timestamp is stored, each call returns the current time, so repeated calls
		// differ.
		return content.optLong("timestamp", System.currentTimeMillis());
	}

	/**
	 * 	Get the stored thumbnail image for this content.
	 */
	Bitmap getThumbnail()
	{
		// For example, impression id "abc" is stored as "abc.png".
		return Settings.getImage(getIdentifier() + ".png");
	}

	void setThumbnail(Bitmap bm)
	{
		Settings.putImage(getIdentifier() + ".png", bm);
	}

	public String getType()
	{
		return content.optString("type", CONTENT_TYPE_SWIRL);
	}

	public String getCustomType()
	{
		JSONObject attributes = getAttributes();
		return (attributes != null ? attributes.optString("custom_type", "") : "");
	}

	private Uri getURL(String key)
	{
		// A missing key yields null. A parse failure is swallowed and also yields null.
		String url = content.optString(key, null);
		if(url != null)
		{
			try { return Uri.parse(url); }
			catch(Throwable e) {}
		}
		return null;
	}

	String getTag()
	{
		return "com.briveto." + getIdentifier();
	}

	public Uri getURL()
	{
		return getURL("url");
	}

	public Uri getFallbackURL()
	{
		return getURL("fallback_url");
	}

	/**
	 * When "attributes" is absent, a fresh empty object is returned, so changes made to it are not
	 * kept in the content.
	 */
	public JSONObject getAttributes()
	{
		JSONObject attrs = content.optJSONObject("attributes");
		return attrs != null ? attrs : new JSONObject();
	}

	/**
	 * Create a broadcast pending intent for this content with the given action.
	 *
	 * @param context the source context
	 * @param action  the desired intent action
	 * @param extras  optional extras to attach
	 */

	private PendingIntent createIntent(Context context, String action, Bundle extras)
	{
		Intent intent = new Intent(context, Swirl.Receiver.class);
		intent.setAction(action);
		// The id in the data URI makes intents for different contents differ under
		// Intent.filterEquals, so they get separate PendingIntents despite request code 0. With
		// flags 0, an existing match for the same id is returned as it is.
		intent.setData(new Uri.Builder().scheme("swirl").path("notification").appendQueryParameter("id", getIdentifier()).build());
		if(extras != null) intent.putExtras(extras);
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}

	public Notification getNotification()
	{
		return getNotification(false);
	}

	public Notification getNotification(boolean silent)
	{
		// Built once and cached, so later calls ignore the silent argument. When there is no
		// "notification" object, the result is null and nothing is cached, so each call tries
		// again.
		if(notification == null)
		{
			JSONObject note = content.optJSONObject("notification");
			if(note != null)
			{
				Bundle extras = new Bundle();
				extras.putString(Content.EXTRA_CONTENT, content.toString());
				extras.putString(Content.EXTRA_IMPRESSION, getIdentifier());

				// Silent keeps only the lights default, so there is no sound or vibration.
				Notification.Builder b = new Notification.Builder(context)

						.setTicker(getNotificationTitle(note))
						.setContentTitle(getNotificationTitle(note))
						.setContentText(note.optString("text", ""))
						.setSubText(Device.getApplicationLabel())
						.setWhen(System.currentTimeMillis())
						.setAutoCancel(true)
						.setDefaults(silent ? Notification.DEFAULT_LIGHTS : Notification.DEFAULT_ALL)
						.setSmallIcon(Settings.getNotificationIcon())
						.setPriority(Notification.PRIORITY_HIGH)
						.addExtras(extras);

				notification = new Notification.BigTextStyle(b).bigText(note.optString("text")).build();

				// Tapping the notification sends the open action and dismissing it sends the
				// dismiss action, both with the same extras.
				notification.contentIntent = createIntent(context, ACTION_OPEN_NOTIFICATION, extras);
				notification.deleteIntent = createIntent(context, ACTION_DISMISS_NOTIFICATION, extras);
			}
		}
		return notification;
	}

	public JSONObject toJSON()
	{
		// Returns the live object, so edits through it, like setTimestamp, change this content.
		return content;
	}

	@Override
	public String toString()
	{
		return "Content: type=" + getType() + ", identifier=" + getIdentifier() + ", url=" + getURL();
	}

	@Override
	public boolean equals(Object rhs)
	{
		// Equal when impression_id values match, which agrees with hashCode.
		return (
			this == rhs ||
			(rhs instanceof Content ? ((Content)rhs).getIdentifier().equals(getIdentifier()) : false));
	}

	@Override
	public int hashCode()
	{
		return getIdentifier().hashCode();
	}
}
