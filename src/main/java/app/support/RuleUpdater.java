/*
 * Builds and posts the app's Android notifications for reminders, alarms, comments, group
 * messages, subscriptions, rule changes, push messages, missed or overdue counts and a pinned
 * shortcut. Each public show method picks a notification id, channel, tap PendingIntent and texts,
 * then goes through showNotification or showImageNotification into buildNotification.
 * buildNotification chooses a style from the id, using fixed ids for the reminder inbox, the
 * subscriber inbox and the shortcut, or from whether noticeData is present. Shared state lives in
 * the default SharedPreferences as pipe-joined text lists that are appended before posting; the
 * clear methods remove those lists and cancel the matching ids. On API 26+
 * createNotificationChannels must run first so the channel ids used here exist.
 */
package app.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Patterns;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.ui.CircleTransform;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AddRuleActivity;
import com.quavotec.pireminder.activities.AlarmDialogActivity;
import com.quavotec.pireminder.activities.MainActivity;
import com.quavotec.pireminder.activities.SettingsActivity;
import com.quavotec.pireminder.activities.SplashActivity;
import com.quavotec.pireminder.activities.UserListActivity;
import com.quavotec.pireminder.fragments.RuleListFragment;
import com.quavotec.pireminder.model.Comment;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.User;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.receivers.WearActionReceiver;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RuleUpdater {

	/**
	 * Appends one reminder line to the pipe-joined list under "preference_notification", which the
	 * reminder inbox reads back. For example, stored "Ann: Milk" plus "Bob: Call" becomes "Ann:
	 * Milk|Bob: Call". A line that itself contains '|' is split into separate lines when it is
	 * read. Any failure is logged and the text is dropped.
	 */
	public static void addNotificationText(Context context, String newText) {
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			String msgs = getNotificationText(context);
			if (msgs != null) {
				newText = msgs + "|" + newText;
			}
			editor.putString("preference_notification", newText);
			editor.apply();
		} catch (Exception e) {
			AppLog.error("addNotification", e.getMessage());
		}
	}

	/**
	 * Uses the same append scheme for subscriber first names under
	 * "preference_notification_subscriber". Duplicate names are kept here and only removed when
	 * the inbox lines are built. Unlike addNotificationText, this method catches no exceptions.
	 */
	public static void addSubscriberName(Context context, String name) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		String names = getSubscriberNames(context);
		if (names != null) {
			name = names + "|" + name;
		}
		editor.putString("preference_notification_subscriber", name);
		editor.apply();
	}

	/**
	 * Keeps a separate history per rule or group under prefKey + "_" + entityId, for example
	 * "preference_notification_comment_7". That key keeps growing until clearCommentNotifications
	 * removes it.
	 */
	public static void storeCommentEntry(Context context, String prefKey, Long entityId, String commentText) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		String commentEntries = getCommentEntries(context, prefKey, entityId);
		if (commentEntries != null) {
			commentText = commentEntries + "|" + commentText;
		}
		editor.putString(prefKey + "_" + entityId, commentText);
		editor.apply();
	}

	/**
	 * Reached only when showImageNotification loads an image from subscribedPerson. The expanded
	 * summary is contentText with its HTML markup removed by Html.fromHtml, while the collapsed
	 * text keeps contentText as given. timeText must be decimal milliseconds, because
	 * Long.parseLong is applied to it.
	 */
	private static void showBigPictureNotification(Context context, int notificationId, String channelId, Bitmap image, NotificationCompat.Builder notifBuilder, int iconResource, String contentInfo, String contentText, String timeText, PendingIntent pendingIntent, Uri sound, boolean onlyAlertOnce) {

		// notification with image
		NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
		bigPictureStyle.setBigContentTitle(contentInfo);
		bigPictureStyle.setSummaryText(Html.fromHtml(contentText).toString());
		bigPictureStyle.bigPicture(image); // the bitmap

		Notification notif = notifBuilder.setSmallIcon(iconResource)
				.setTicker(contentInfo)
				.setWhen(0)
				.setAutoCancel(onlyAlertOnce)
				.setContentTitle(contentInfo)
				.setContentIntent(pendingIntent)
				.setSound(sound)
				.setStyle(bigPictureStyle)
				.setWhen(Long.parseLong(timeText))
				.setSmallIcon(R.mipmap.ic_launcher)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconResource))
				.setContentText(contentText)
				.setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setChannelId(channelId)
				.build();

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, notif);
	}

	/**
	 * All show methods in this class end up here. The method resolves the sound Uri and an
	 * optional bitmap, then posts either a big-picture notification, when subscribedPerson holds
	 * an image URL, or one built by buildNotification with bitmapUrl as a round large icon. Every
	 * caller in this class passes null for subscribedPerson, so they all take the bitmapUrl path.
	 */
	public static void showImageNotification(
			Context context,
			int notificationId,
			String channelId,
			String contextTitle,
			String contextText,
			String timeMillis,
			String bitmapUrl,
			PendingIntent pendingIntent,
			boolean bPlaySound,
			String subscribedPerson,
			int iconResource,
			boolean onlyAlertOnce,
			HashMap<String, String> noticeData
	) {
		// The builder is created without a channel; setChannelId supplies the channel later on
		// both posting paths.
		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context);

        Uri sound = null;
		// A sound is set only when one is requested and a ringtone is saved in AppPrefs. A null
		// Uri here also blocks the vibrate default in buildNotification. On API 26+ the system
		// takes sound settings from the channel rather than from this Uri.
		if (bPlaySound && AppPrefs.getNewMessageRingtone(context) != null) {
			sound = Uri.parse(AppPrefs.getNewMessageRingtone(context));
		}

		Bitmap bitmap = null;
		if (StringUtils.hasText(subscribedPerson)) {
            // A non-blank subscribedPerson is used only when it matches Patterns.WEB_URL and is
            // longer than four characters; otherwise this branch posts nothing.
            if (subscribedPerson.length() > 4 && Patterns.WEB_URL.matcher(subscribedPerson).matches()) {

                try {
                    // Picasso's get() downloads synchronously and blocks the calling thread;
                    // Picasso rejects it on the main thread. Any failure is printed and leaves
                    // bitmap null.
                    bitmap =
                            Picasso.get().load(subscribedPerson).get();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    showBigPictureNotification(context, notificationId, channelId, bitmap, notifBuilder, R.mipmap.ic_launcher, contextTitle, contextText, timeMillis, pendingIntent, sound, onlyAlertOnce);
                } else {
					Bitmap mIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
					buildNotification(context, notificationId, channelId, notifBuilder, R.mipmap.ic_launcher, iconResource, mIcon, contextTitle, contextText, timeMillis, pendingIntent, sound, onlyAlertOnce, noticeData);
                }
				// On this path the ringtone is also played directly, in addition to any sound set
				// on the notification itself.
				if (bPlaySound)
					playNotificationSound(context);
            }
        } else {
			// CircleTransform crops the image for use as the large icon. A blank URL or a failed
			// load leaves bitmap null, and buildNotification then decodes the launcher icon
			// instead.
			if (StringUtils.hasText(bitmapUrl)) {
				try {

					bitmap =
							Picasso.get().load(bitmapUrl).transform(new CircleTransform()).get();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			buildNotification(context, notificationId, channelId, notifBuilder, R.mipmap.ic_launcher, iconResource, bitmap, contextTitle, contextText, timeMillis, pendingIntent, sound, onlyAlertOnce, noticeData);
		}
    }

	/**
	 * Plays the saved ringtone once, outside the notification system. With no ringtone saved it
	 * does nothing. A null Ringtone from RingtoneManager, or a failure in play(), lands in the
	 * catch.
	 */
	public static void playNotificationSound(Context context) {
		try {
			String ringtone = AppPrefs.getNewMessageRingtone(context);

			if (ringtone != null) {
				Uri sound = Uri.parse(ringtone);
				Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), sound);
				r.play();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses a style by testing, in this order: the reminder inbox id, the subscriber inbox id, a
	 * non-null noticeData, the shortcut id, and otherwise big text. Because of that order, the two
	 * inbox ids win even when noticeData is passed. Shared settings are then applied and the
	 * notification is posted. iconId is used as an LED color, not as a drawable.
	 */
	private static void buildNotification(Context context, int notificationId, String channelId, NotificationCompat.Builder notifBuilder, int smallIconId, int iconId, Bitmap icon, String contentInfo, String contentText, String timeMillis, PendingIntent pendingIntent, Uri sound, boolean onlyAlertOnce, HashMap<String, String> noticeData) {

		String contextTitle = contentInfo;
		// With no downloaded image, the large icon falls back to the resource named by
		// smallIconId, which is always the launcher icon here.
		if (icon == null) {
			icon = BitmapFactory.decodeResource(context.getResources(), smallIconId);
		}


		if (-999999 == notificationId) {
			// Reminders are collected into one inbox notification
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

			// The new line is stored first and then read straight back. apply() updates the
			// in-memory preferences at once, so the read already includes it and msgs_delimited is
			// not null here.
			addNotificationText(context, contentInfo + ": " + contentText);

			String msgs_delimited = getNotificationText(context);

			String[] notifications_array  = msgs_delimited.split("\\|");
			List<String> notifications_list = Arrays.asList(notifications_array);
			if (notifications_list.size() > 1) {
				inboxStyle.setSummaryText(context.getResources().getString(R.string.text_notif_new_reminder, notifications_list.size()));
				Set<String> names = new HashSet<String>();
				// Lines are added newest first. Example: stored "Ann: Milk|Bob: Call" plus the new
				// line "Ann: Pay" gives the lines "Ann: Pay", "Bob: Call", "Ann: Milk" and the
				// names {Ann, Bob}. Because Bob differs from the title Ann, the title becomes the
				// app name, and the text uses the "from" string with 3 reminders and 2 names.
				for (int i=notifications_list.size()-1; i>=0; i--) {

					// The name is the text before the first colon, so it matches contentInfo only
					// when the name itself contains no colon.
					String name = notifications_list.get(i).split(":")[0];
					names.add(name);
					if (!name.equals(contextTitle)) {
						//Multiple new reminders from different users
						contextTitle = context.getResources().getString(R.string.app_name);
					}
					inboxStyle.addLine(notifications_list.get(i));
				}
				if (names.size() == 1) {
					contentText = context.getResources().getString(R.string.text_notif_new_reminder, notifications_list.size());
				} else {
					contentText = context.getResources().getString(R.string.text_notif_new_reminders_from, notifications_list.size(), names.size());
				}
            } else {
				// With a single stored line, the text becomes "name: text" and the title is the
				// new-reminder string with count 1.
				contentText = contentInfo + ": " + contentText;
				contextTitle = context.getResources().getString(R.string.text_notif_new_reminder, notifications_list.size());
				inboxStyle.addLine(contentText);
            }

			notifBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
			notifBuilder.setStyle(inboxStyle);
        } else if (-999998 == notificationId) {

			// New subscribers are collected into one inbox notification
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			// Example: stored "Ann|Bob" plus the new name "Ann". The reverse loop adds Ann, then
			// Bob, and skips the older Ann because the set already holds it. The set size is 2, so
			// the title and summary use the plural string with 2.
			addSubscriberName(context, contentInfo);
			String delimitedString = getSubscriberNames(context);
			// Splitting an empty string yields one element, so a missing list falls into the
			// single-subscriber branch.
			delimitedString = delimitedString == null ? "" : delimitedString;
			String[] array  = delimitedString.split("\\|");
			List<String> list = Arrays.asList(array);
			if (list.size() > 1) {
				Set<String> set = new HashSet<String>();
				for (int i=list.size()-1; i>=0; i--) {
					String elem = list.get(i);
					if (set.add(elem)) {
						inboxStyle.addLine(elem);
					}
				}

				// When every stored entry is the same name, the title names contentInfo directly
				// instead of giving a count.
				if (set.size() == 1) {
					contextTitle = context.getResources().getString(R.string.text_notif_new_subscriber, contentInfo);
				} else {
					contextTitle = context.getResources().getString(R.string.text_notif_new_subscribers, set.size());
				}

				inboxStyle.setSummaryText(context.getResources().getString(R.string.text_notif_new_subscribers, set.size()));
				contentText = context.getResources().getString(R.string.text_notif_tap_view);
			} else {
				contextTitle = context.getResources().getString(R.string.text_notif_new_subscriber, contentInfo);
				inboxStyle.addLine(context.getResources().getString(R.string.text_notif_tap_view));
			}
			notifBuilder.setStyle(inboxStyle);
		} else if (noticeData != null) {

			// contentText arrives here as the whole pipe-joined history from
			// showGroupMessageNotification or showCommentNotification. Repeated lines are dropped
			// and the rest are shown newest first. The summary and collapsed text come from the
			// noticeData keys "summaryText" and "contentText"; a missing key gives null.
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

			List<String> notifications_list = Arrays.asList(contentText.split("\\|"));
			if (notifications_list.size() > 1) {
				Set<String> set = new HashSet<String>();
				for (int i=notifications_list.size()-1; i>=0; i--) {
					String elem = notifications_list.get(i);
					if (set.add(elem)) {
						inboxStyle.addLine(elem);
					}
				}

				inboxStyle.setSummaryText(noticeData.get("summaryText"));
				contentText = noticeData.get("contentText");
			} else {
				// With a single line, contentText stays as passed and the expanded line only
				// prompts to tap.
				inboxStyle.addLine(context.getResources().getString(R.string.text_notif_tap_view));
			}
			notifBuilder.setStyle(inboxStyle);

		}
		else if (-987654 == notificationId) {

			// Persistent shortcut notification
			notifBuilder.setOngoing(true);
			// Ongoing plus minimum priority keeps the shortcut pinned and quiet.
			// showShortcutNotification also passes false for onlyAlertOnce, so a tap does not
			// auto-cancel it.
			notifBuilder.setPriority(Notification.PRIORITY_MIN);
			// Custom layout
			RemoteViews rv = new RemoteViews(context.getPackageName(),R.layout.notification_shortcut);

			// All three PendingIntents share the request code notificationId. They stay distinct
			// because their Intents differ in target class or action, which PendingIntent matching
			// compares; extras are not compared. Without ACTION_MAIN and "ACTION_VOICE", the two
			// AddRuleActivity Intents would match, and FLAG_UPDATE_CURRENT would give both buttons
			// the same intent.
			Intent shortcutIntent = new Intent(context, SettingsActivity.class);
			PendingIntent pendingIntent1 = getActivityPendingIntent(context, notificationId, shortcutIntent);
			rv.setTextViewText(R.id.txt_title, contentInfo);
			rv.setTextViewText(R.id.txt_message, contentText);

			rv.setOnClickPendingIntent(R.id.img_logo, pendingIntent1);

			shortcutIntent = new Intent(context, AddRuleActivity.class);

			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			shortcutIntent.putExtra("EXTRA_SHOW_KEYBOARD", true);
			shortcutIntent.setAction(Intent.ACTION_MAIN);

			pendingIntent1 = getActivityPendingIntent(context, notificationId, shortcutIntent);
			rv.setOnClickPendingIntent(R.id.img_btn_add, pendingIntent1);

			shortcutIntent = new Intent(context, AddRuleActivity.class);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			shortcutIntent.setAction("ACTION_VOICE");

			pendingIntent1 = getActivityPendingIntent(context, notificationId, shortcutIntent);
			rv.setOnClickPendingIntent(R.id.img_btn_voice, pendingIntent1);

			// The custom layout shows contentInfo and contentText; the builder's own title and
			// text are still set below.
			notifBuilder.setContent(rv);
		} else {
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(contentText);
			notifBuilder.setStyle(bigTextStyle);

			// iconId carries an ARGB color from showRuleAlarmNotification, with -1 meaning no
			// color. The LED blinks 100 ms on and 100 ms off.
			if (iconId != -1) {
				notifBuilder.setLights(iconId, 100, 100);
			}

			notifBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

			// The dismiss action appears only on wearables, through WearableExtender. It sends
			// WearActionReceiver a broadcast carrying the notification id and a WearAction of 2.
			Intent wearIntent = new Intent(context, WearActionReceiver.class);
			wearIntent.putExtra("NotificationId", notificationId);
			wearIntent.putExtra("WearAction", 2);
			// The request code is the notification's, so each one's PendingIntent carries its own NotificationId.
			PendingIntent dismissIntent = PendingIntent.getBroadcast(context, notificationId, wearIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_wear_dismiss, context.getString(R.string.text_dismiss), dismissIntent).build();

			NotificationCompat.WearableExtender wear = /*Android Wear*/ new NotificationCompat.WearableExtender();
			wear.addAction(action);

			notifBuilder.extend(wear);
		}

		// The ticker and title use contextTitle as rewritten by the inbox branches. timeMillis is
		// applied after setWhen(0), so it is the time shown, and Long.parseLong throws on any text
		// that is not a number. onlyAlertOnce is passed to setAutoCancel, so true makes a tap
		// dismiss the notification.
		Notification notif = notifBuilder.setTicker(contextTitle)
				.setWhen(0)
				.setAutoCancel(onlyAlertOnce)
				.setContentTitle(contextTitle)
				.setContentIntent(pendingIntent)
				.setSound(sound)
				.setWhen(Long.parseLong(timeMillis))
				.setSmallIcon(R.drawable.ic_notification_small)// SMALL icon
				.setLargeIcon(icon)// Large icon at left
				.setContentText(contentText)
				.setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setChannelId(channelId)
				.build();

        // Vibration is added only when the preference allows it and a sound Uri was set, so
        // notifications silenced by mute or DND never get the vibrate default.
        if (AppPrefs.isNewMessageVibrateEnabled(context) && sound != null) {

			notif.defaults |= Notification.DEFAULT_VIBRATE;
        }
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, notif);
	}

    /**
     * Keeps one notification per group, with id "-995" + entityId; for example, entityId 42 gives
     * -99542, the same number clearCommentNotifications cancels for "group". The comment line is
     * stored before the enabled check, so the history grows even while message notifications are
     * turned off.
     */
    public static void showGroupMessageNotification(Context context, Comment comment, boolean bPlaySound) {
		if (comment.getEntityId() == null)
			return;
        String summaryText = context.getString(R.string.text_n_new_messages, 1);
        String summaryPerson = context.getString(R.string.text_notif_tap_view);
		// A known group puts its first name into the title; otherwise the generic "new messages"
		// text with count 1 is used.
		User gp = PiReminderApp.userDao.findByServerId(comment.getEntityId());
		if (gp != null) {
            summaryText = context.getString(R.string.text_notif_new_messages_group,1,gp.getFirstName());
            summaryPerson = gp.getFirstName();
		}
        User commentUser = comment.getUser();
        String userImg = null;
		if (commentUser != null) {
		    // The locally stored user is merged in to supply the display name, but the image still
		    // comes from the comment's own user.
		    User usr = PiReminderApp.getUserByEmail(context ,commentUser.getEmail());
			if (usr != null) {
                commentUser = PiReminderApp.mergeUser(usr, commentUser);
			}
			userImg = comment.getUser().getPhotoUri();

            summaryPerson = commentUser.getFirstName() + ": " + comment.getComment();
            storeCommentEntry(context, "preference_notification_group_msg", comment.getEntityId(), summaryPerson);
        }

		if (!AppPrefs.isNewMessageNotificationEnabled(context))
			return;

        // DND only removes the sound; the notification is still posted.
        if (AppPrefs.isDndActive(context) && bPlaySound)
            bPlaySound = false;

        String mNotificationText = null;
        HashMap<String, String> noticeData = null;
        String entry = getCommentEntries(context, "preference_notification_group_msg", comment.getEntityId());
        if (entry != null) {
            String[] notifications_array  = entry.split("\\|");
            List<String> notifications_list = Arrays.asList(notifications_array);
            // Two or more stored lines build noticeData, which sends buildNotification into its
            // inbox branch with the whole history as the content text. One line leaves noticeData
            // null, and that line is shown as big text. Example: "Ann: hi|Bob: yo" gives the count
            // 2 in the summary, "Bob: yo" as the collapsed text, and the group name as the title.
            if (notifications_list.size() > 1) {
                noticeData = new HashMap<String, String>();
                noticeData.put("summaryText", context.getResources().getString(R.string.text_n_new_messages, notifications_list.size()));
                noticeData.put("contentText", summaryPerson);
                if (gp != null) {
                    summaryText = gp.getFirstName();
                } else {
                    summaryText = context.getResources().getString(R.string.text_n_new_messages, notifications_list.size());
                }
                mNotificationText = entry;
            } else {
                mNotificationText = summaryPerson;
            }
        } else {
            mNotificationText = summaryPerson;
        }

		Intent intent = new Intent(context, SplashActivity.class);
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put(AppConstants.CATEGORY_KEY, comment.getId() + "");
		intent.setData(Uri.parse(LinkUtils.buildProfileUrl("", comment.getEntityId(), hm)));
		// The request code equals the notification id, so each group keeps its own tap target.
		// getCreatedOn() must print as decimal milliseconds, because buildNotification parses it.
		PendingIntent pendingIntent = getActivityPendingIntent(context, Long.valueOf("-995" + comment.getEntityId()).intValue(), intent);

		showImageNotification(context, Long.valueOf("-995" + comment.getEntityId()).intValue(), "CHANNEL_GROUP_MSG", summaryText, mNotificationText, comment.getCreatedOn().toString(), userImg, pendingIntent, bPlaySound, null, -1, true, noticeData);

    }

    /**
     * Adds the rule to the shared reminder inbox under id -999999, using the owner's first name as
     * the name part of the line. The line is stored inside buildNotification, after the tap target
     * is chosen here. So only the first reminder since clearGeneralNotifications opens the rule's
     * link and uses the owner's photo; later ones open MainActivity with no image.
     */
    public static void showReminderNotification(Context context, Rule rule, boolean bPlaySound) {
		if (!AppPrefs.isNewMessageNotificationEnabled(context))
			return;

        if (AppPrefs.isDndActive(context) && bPlaySound)
            bPlaySound = false;

		PendingIntent pendingIntent;

        String mNotificationText = getNotificationText(context);
        String imageUrl = null;

        if (mNotificationText == null || Arrays.asList(mNotificationText.split("\\|")).size() <= 0) {
            Intent intent = new Intent(context, SplashActivity.class);

            intent.setData(Uri.parse(LinkUtils.getRuleWebUrl(rule)));
            pendingIntent = getActivityPendingIntent(context, rule.getServerId().intValue(), intent);
            if (rule.getUserByObj(context) != null)
                imageUrl = rule.getUserByObj(context).getPhotoUri();
       } else {
            Intent intent = new Intent(context, MainActivity.class);
            pendingIntent = getActivityPendingIntent(context, rule.getServerId().intValue(), intent);

        }

        // The event value's text is parsed as the timestamp. getUserByObj must return a user here,
        // because getFirstName is called on it.
        showImageNotification(context, -999999, "CHANNEL_REMINDER", rule.getUserByObj(context).getFirstName(), rule.getTokenizedName(context),  rule.getEvent().getValue().toString(), imageUrl, pendingIntent, bPlaySound, null, -1, true, null);
    }

    public static void showSubscriptionNotification(Context context, User subscriberUser, boolean bPlaySound) {
        if (!AppPrefs.isNewMessageNotificationEnabled(context))
            return;

        if (AppPrefs.isDndActive(context) && bPlaySound)
            bPlaySound = false;

        String imageUrl = subscriberUser.getPhotoUri();
        Intent intent = new Intent(context, UserListActivity.class);
        PendingIntent pendingIntent = getActivityPendingIntent(context, Long.valueOf(PiReminderApp.currentUser.getServerId()).intValue(), intent);
        // Id -999998 sends this into the subscriber inbox, which replaces the empty contentText.
        // The request code comes from the current user's server id, so PiReminderApp.currentUser
        // must be set.
        showNotification(context, -999998, "CHANNEL_SUBSCRIPTION", subscriberUser.getFirstName(), "" ,System.currentTimeMillis()+"", imageUrl, pendingIntent, bPlaySound, -1, true);
    }

	/**
	 * Follows the group-message scheme but is keyed by rule: the id is "-999" + entityId (7 gives
	 * -9997) and the history is kept under "preference_notification_comment".
	 * clearCommentNotifications clears it for any entityType other than "group".
	 */
	public static void showCommentNotification(Context context, Comment comment, boolean bPlaySound) {
		if (comment.getEntityId() == null)
			return;

		String summaryText = context.getString(R.string.text_n_new_comments, 1);
		String summaryPerson = context.getString(R.string.text_notif_tap_view);
		Rule rule = PiReminderApp.ruleDao.findByServerId(comment.getEntityId());
		if (rule != null) {
			summaryText = context.getString(R.string.text_notif_new_comments_rule,1,rule.getName());
			summaryPerson = rule.getName();
		}
		User commentUser = comment.getUser();
		String userImg = null;
		if (commentUser != null) {
			User usr = PiReminderApp.getUserByEmail(context ,commentUser.getEmail());
			if (usr != null) {
				commentUser = PiReminderApp.mergeUser(usr, commentUser);
			}
			userImg = comment.getUser().getPhotoUri();

			summaryPerson = commentUser.getFirstName() + ": " + comment.getComment();
			storeCommentEntry(context, "preference_notification_comment", comment.getEntityId(), summaryPerson);
		}


		if (!AppPrefs.isNewMessageNotificationEnabled(context))
			return;

		if (AppPrefs.isDndActive(context) && bPlaySound)
			bPlaySound = false;

		HashMap<String, String> noticeData = null;

		String entry = getCommentEntries(context, "preference_notification_comment", comment.getEntityId());
		if (entry != null) {
			String[] notifications_array  = entry.split("\\|");
			List<String> notifications_list = Arrays.asList(notifications_array);
			// With two or more stored comments, the whole history replaces summaryPerson and
			// noticeData selects the inbox style. A single comment is shown as big text.
			if (notifications_list.size() > 1) {
				noticeData = new HashMap<String, String>();
				noticeData.put("summaryText", context.getResources().getString(R.string.text_n_new_comments, notifications_list.size()));
				noticeData.put("contentText", summaryPerson);
				if (rule != null) {
					summaryText = rule.getName();
				} else {
					summaryText = context.getResources().getString(R.string.text_n_new_comments, notifications_list.size());
				}
				summaryPerson = entry;
			}
		}

		Intent intent = new Intent(context, SplashActivity.class);
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put(AppConstants.CATEGORY_KEY, comment.getId() + "");
		intent.setData(Uri.parse(LinkUtils.buildReminderUrl("", comment.getEntityId(), hm)));
		PendingIntent pendingIntent = getActivityPendingIntent(context, Long.valueOf("-999" + comment.getEntityId()).intValue(), intent);

		showImageNotification(context, Long.valueOf("-999" + comment.getEntityId()).intValue(), "CHANNEL_COMMENT", summaryText, summaryPerson, comment.getCreatedOn().toString(), userImg, pendingIntent, bPlaySound, null, -1, true, noticeData);

	}

	/**
	 * Posts a count-only notice under "-998" + serverId, with the rule's thumbnail as the large
	 * icon. It stores no history and passes null noticeData, so it always appears as big text.
	 */
	public static void showRuleCommentsNotification(Context context, Rule rule, int n, boolean bPlaySound) {
		if (rule.getServerId() == null)
			return;

		String summaryText = context.getString(R.string.text_notif_new_comments_rule, n, rule.getName());
		String summaryPerson = context.getString(R.string.text_notif_tap_view);

		String userImg = rule.getThumb();

		if (!AppPrefs.isNewMessageNotificationEnabled(context))
			return;

		if (AppPrefs.isDndActive(context) && bPlaySound)
			bPlaySound = false;

		Intent intent = new Intent(context, SplashActivity.class);
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put(AppConstants.CATEGORY_KEY, "0");
		intent.setData(Uri.parse(LinkUtils.buildReminderUrl("",rule.getServerId(), hm)));
		PendingIntent pendingIntent = getActivityPendingIntent(context, Long.valueOf("-998" + rule.getServerId()).intValue(), intent);

		showImageNotification(context, Long.valueOf("-998" + rule.getServerId()).intValue(), "CHANNEL_COMMENT", summaryText, summaryPerson, String.valueOf(System.currentTimeMillis()), userImg, pendingIntent, bPlaySound, null, -1, true, null);

	}

	public static void showDeleteNotification(Context context, Rule rule, User atMention) {
		if (rule.getServerId() == null)
			return;
		// Sound plays only when the rule's mute is below 1 and its event volume is above 10. For
		// example, mute 0 with volume 50 plays, while volume 10 stays silent.
		boolean bPlaySound =  rule.getMute() < 1 && rule.getEvent().getVolume() > 10;

		Intent intent = new  Intent(context, MainActivity.class);
		// A new action on each call keeps this Intent from matching an earlier one with the same
		// request code, so a fresh PendingIntent is created instead of an old one being updated.
		intent.setAction(Long.toString(System.currentTimeMillis()));

		PendingIntent pendingIntent = getActivityPendingIntent(context, rule.getServerId().intValue(), intent);

		// The named user is shown as the actor when one is given; otherwise the rule's
		// getUserForObj user is shown.
		User usrAction = atMention == null ? rule.getUserForObj(context) : atMention;

		String contentInfo = rule.isTask() ?
				context.getString(R.string.text_notif_rule_delete_task, usrAction.getFirstName()) :
				context.getString(R.string.text_notif_rule_delete_reminder, usrAction.getFirstName());
		String photoUrl = usrAction.getPhotoUri();

		// The "-996" prefix keeps delete notices separate from snooze and update notices for the
		// same rule.
		showNotification(context, Long.valueOf("-996" + rule.getServerId().intValue()).intValue(), "CHANNEL_REMINDER_INFO", contentInfo, rule.getTokenizedName(context),"" + System.currentTimeMillis(),  photoUrl, pendingIntent, bPlaySound, -1, true);
	}

	public static void showSnoozeNotification(Context context, Rule rule, User atMention) {
		// bPlaySound is computed before setMute(1), so muting does not silence this notice. The
		// caller's rule object is left with mute 1 after the call, and AlarmDialogActivity
		// receives the rule with EXTRA_IS_ALARM false.
		boolean bPlaySound =  rule.getMute() < 1 && rule.getEvent().getVolume() > 10;

		Intent intent = new  Intent(context, AlarmDialogActivity.class);
		intent.setAction(Long.toString(System.currentTimeMillis()));
		rule.setMute(1);
		intent.putExtra("rule", rule);
		intent.putExtra("EXTRA_IS_ALARM", false);
		PendingIntent pendingIntent = getActivityPendingIntent(context, rule.getServerId().intValue(), intent);

		User usrAction = atMention == null ? rule.getUserForObj(context) : atMention;

		String contentInfo = rule.isTask() ?
				context.getString(R.string.text_notif_rule_postpone_task, usrAction.getFirstName()) :
				context.getString(R.string.text_notif_rule_snooze_reminder, usrAction.getFirstName());
		String photoUrl = usrAction.getPhotoUri();

		// Snooze and update notices share the "-997" prefix, so a later one for the same rule
		// replaces the earlier one.
		showNotification(context, Long.valueOf("-997" + rule.getServerId().intValue()).intValue(), "CHANNEL_REMINDER_INFO", contentInfo, rule.getTokenizedName(context),"" + System.currentTimeMillis(),  photoUrl, pendingIntent, bPlaySound, -1, true);

	}

	public static void showSyncedNotification(Context context, Rule rule, int mode, User atMention) {
		boolean bPlaySound =  rule.getMute() < 1 && rule.getEvent().getVolume() > 10;

		Intent intent = new  Intent(context, AlarmDialogActivity.class);
		intent.setAction(Long.toString(System.currentTimeMillis()));
		rule.setMute(1);
		intent.putExtra("rule", rule);
		intent.putExtra("EXTRA_IS_ALARM", false);
		PendingIntent pendingIntent = getActivityPendingIntent(context, rule.getServerId().intValue(), intent);

		User usrAction = atMention == null ? rule.getUserForObj(context) : atMention;

		int synced = rule.getSynced();

		String contentText;
		// Text follows getSynced(): 1 gives set, 4 or 6 give executed, and 8 gives task done; mode
		// 8 turns the 1, 4 and 6 texts into pending. For example, synced 4 with mode 8 shows the
		// pending text. Any other value gets fixed English text.
		switch (synced) {
			case 1:
				contentText = context.getString(R.string.text_notif_synced_set, usrAction.getFirstName());
				if (mode == 8) {
					contentText = context.getString(R.string.text_notif_synced_pending, usrAction.getFirstName());
				}
				break;
			case 4:case 6:
				contentText = context.getString(R.string.text_notif_synced_executed, usrAction.getFirstName());
				if (mode == 8) {
					contentText = context.getString(R.string.text_notif_synced_pending, usrAction.getFirstName());
				}
				break;
			case 8:
				contentText =context.getString(R.string.text_notif_synced_task_done, usrAction.getFirstName());
				break;
			default:
				contentText = "Reminder status changed";
				break;
		}

		String photoUrl = usrAction.getPhotoUri();

		// Posted under the plain server id, the same id showRuleAlarmNotification uses, so it
		// replaces that rule's alarm notification.
		showNotification(context, rule.getServerId().intValue(), "CHANNEL_REMINDER_INFO", rule.getTokenizedName(context), contentText,"" + System.currentTimeMillis(),  photoUrl, pendingIntent, bPlaySound, -1, true);

	}

	public static void showUpdateNotification(Context context, Rule rule, User atMention) {
		if (rule.getServerId() == null)
			return;
		boolean bPlaySound =  rule.getMute() < 1 && rule.getEvent().getVolume() > 10;

		Intent intent = new  Intent(context, AlarmDialogActivity.class);
		intent.setAction(Long.toString(System.currentTimeMillis()));
		rule.setMute(1);
		intent.putExtra("rule", rule);
		intent.putExtra("EXTRA_IS_ALARM", false);
		PendingIntent pendingIntent = getActivityPendingIntent(context, rule.getServerId().intValue(), intent);

		User usrAction = atMention == null ? rule.getUserForObj(context) : atMention;

		String contentInfo = rule.isTask() ?
				context.getString(R.string.text_notif_rule_update_task, usrAction.getFirstName()) :
				context.getString(R.string.text_notif_rule_update_reminder, usrAction.getFirstName());
		String photoUrl = usrAction.getPhotoUri();

		showNotification(context, Long.valueOf("-997" + rule.getServerId().intValue()).intValue(), "CHANNEL_REMINDER_INFO", contentInfo, rule.getTokenizedName(context),"" + System.currentTimeMillis(),  photoUrl, pendingIntent, bPlaySound, -1, true);

	}

	/**
	 * The request code is the caller's id. FLAG_UPDATE_CURRENT swaps the extras of an existing
	 * PendingIntent that has the same code and a matching Intent. FLAG_IMMUTABLE is added from API
	 * 23 onward.
	 */
	private static PendingIntent getActivityPendingIntent(Context context, int notificationId, Intent intent) {
		return PendingIntent.getActivity(context,notificationId, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Reads the keys "title", "message", "photoUri" and "actionUri". The deep link is attached
	 * only when it is non-blank, and sound is always off.
	 */
	public static void showPushNotification(Context context, int notificationId, HashMap<String, String> noticeData) {
		String contentInfo = noticeData.get("title");
		String contentText = noticeData.get("message");
		String imageUrl = noticeData.get("photoUri");
		String routeDeepLink = noticeData.get("actionUri");

        Intent intent = new Intent(context, SplashActivity.class);
        if (StringUtils.hasText(routeDeepLink))
            intent.setData(Uri.parse(routeDeepLink));
        PendingIntent pendingIntent = getActivityPendingIntent(context,notificationId, intent);

		showNotification(context, notificationId, "CHANNEL_REMINDER_INFO", contentInfo, contentText, System.currentTimeMillis()+"", imageUrl, pendingIntent, false, -1, true);
    }

    public static void showAlarmNotification(Context context, Rule rule, String tokenizedContent, long whenMillis) {
        showRuleAlarmNotification(context, rule, tokenizedContent, whenMillis, true);
    }

	public static void showRuleAlarmNotification(Context context, Rule rule, String tokenizedContent, long whenMillis, boolean bPlaySound) {
		// Whether the alarm sounds comes from the rule's mute and volume; the bPlaySound argument
		// only becomes EXTRA_IS_ALARM.
		boolean playSoundState = (rule.getMute() < 1 && rule.getEvent().getVolume() > 10);

        int color = -1;
        // A color is used only for priority 4 or higher with non-blank color text;
        // Color.parseColor throws IllegalArgumentException on text it cannot parse.
        if (rule.getPriority() >= 4 && StringUtils.hasText(rule.getColor())) {
            color = Color.parseColor(rule.getColor());
        }
		Intent notificationIntent = new Intent(context, AlarmDialogActivity.class);
		notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
		rule.setMute(1);
		notificationIntent.putExtra("rule", rule);

        notificationIntent.putExtra("EXTRA_IS_ALARM", bPlaySound);
		String alertTitle = StringUtils.isBlank(tokenizedContent) ? rule.getTokenizedName(context) : tokenizedContent;

		// The large image falls back from thumbnail, to image, to the owner's photo, and null when
		// none of these exist.
		String imageUrl = StringUtils.hasText(rule.getThumb()) ? rule.getThumb() : (StringUtils.hasText(rule.getImage()) ? rule.getImage() : (rule.getUserByObj(context) != null ? rule.getUserByObj(context).getPhotoUri():null));
		String subscribedPerson = rule.getUserByObj(context).getFirstName();
		// When the tokenized task value has text, the content becomes "first name: value", for
		// example "Ann: 2 pills". getTask() must return a task here.
		if (StringUtils.hasText(rule.getTask().getTokenizedValue(context, rule.getEvent().getLongValue()).toString()))
            subscribedPerson += ": " + rule.getTask().getTokenizedValue(context, rule.getEvent().getLongValue()).toString();



	    PendingIntent pendingIntent1 = getActivityPendingIntent(context, rule.getServerId().intValue(), notificationIntent);
		showNotification(context, rule.getServerId().intValue(), "CHANNEL_REMINDER", alertTitle, subscribedPerson, whenMillis + "",  imageUrl, pendingIntent1, playSoundState, color, true);
	}

	/**
	 * Passes null for subscribedPerson and noticeData, so the style depends only on
	 * notificationId, and color arrives in buildNotification as the LED color.
	 */
	public static void showNotification(Context context, int notificationId, String channelId, String contextTitle, String contentText, String timeMillis, String imageUrl, PendingIntent pendingIntent, boolean bPlaySound, int color, boolean onlyAlertOnce) {
		showImageNotification(context, notificationId, channelId, contextTitle, contentText, timeMillis, imageUrl, pendingIntent, bPlaySound, null, color, onlyAlertOnce, null);
	}

	public static void showMissedRemindersNotification(Context context, int n) {
		// A count below 1 posts nothing. The fixed id -999996 makes a newer count replace the
		// older one, and this notice requests sound.
		if (n < 1)
			return;

		Intent intent = new Intent(context, MainActivity.class);
		intent.setData(Uri.parse("pireminder://missed"));
		PendingIntent pendingIntent = getActivityPendingIntent(context, -999996, intent);

		showImageNotification(context, -999996, "CHANNEL_REMINDER_INFO", context.getString(R.string.text_n_missed_reminders, n), context.getString(R.string.text_notif_tap_view), "" + System.currentTimeMillis(), null, pendingIntent, true, null, -1, true, null);
	}

	public static void showOverdueTasksNotification(Context context, int n) {
		// Uses the fixed id -999997 in the same way, but always without sound.
		if (n < 1)
			return;

		Intent intent = new Intent(context, MainActivity.class);
		intent.setData(Uri.parse("pireminder://tasks"));
		PendingIntent pendingIntent = getActivityPendingIntent(context, -999997, intent);

		showImageNotification(context, -999997, "CHANNEL_REMINDER_INFO", context.getString(R.string.text_n_overdue_tasks, n), context.getString(R.string.text_notif_tap_view), "" + System.currentTimeMillis(), null, pendingIntent, false, null, -1, true, null);
	}

	public static void cancelNotification(Context context, int notificationId) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
	}

	public static void showShortcutNotification(Context context) {
		int solved = 0;
		int unsolved = 0;
		int _reminders = 0;
		if (PiReminderApp.ruleDao != null) {
			// Counts the rules returned for query 18, reloading each rule's event and skipping
			// rules whose event is missing. Tasks are counted as done or open; other rules count
			// only when their event time is still ahead. Example: 2 done, 3 open and 1 future
			// reminder give "3 Pending Tasks Today" and "Done: 2/5 Reminders: 1".
			for (Rule rule : PiReminderApp.ruleDao.findFilteredSorted(RuleListFragment.buildQueryParams(18), true)) {
				EventBase event = PiReminderApp.eventDao.findById(rule.getEvent().getId());
				if (event == null)
					continue;
				rule.setEvent(event);
				if (rule.isTask()) {
					if (rule.isTaskDone()) {
						solved++;
					} else {
						unsolved++;
					}
				} else if (rule.getEvent().getLongValue() > System.currentTimeMillis()){
					_reminders++;
				}
			}
		}
		// The total counts tasks only; future reminders are reported separately.
		int total = unsolved + solved;

		Intent intent = new Intent(context, MainActivity.class);
		intent.setData(LinkUtils.getPageUriWithArg(18, null));
		PendingIntent pendingIntent = getActivityPendingIntent(context, -987654, intent);

		// The id -987654 selects the ongoing shortcut layout in buildNotification, and false
		// disables auto-cancel.
		showNotification(context, -987654, "CHANNEL_SHORTCUT_NOTIF", (unsolved == 0 ? "No" : unsolved) + " Pending Tasks Today", "Done: " + solved + "/" + total + " Reminders: " + _reminders, "" + System.currentTimeMillis(),null, pendingIntent, false, -1, false);
	}
	public static void cancelShortcutNotification(Context context) {
		cancelNotification(context, -987654);
	}

	//API 26+ notifs
	public static void createNotificationChannels(Context context) {
		// Channels exist only from API 26. Below that, NotificationCompat ignores setChannelId, so
		// the early return is enough. The ids created here must match the channel strings passed
		// by the show methods.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return;

		List<NotificationChannel> notificationChannels = new ArrayList<>();

		NotificationChannel notificationChannel = new NotificationChannel("CHANNEL_REMINDER", "Reminders", NotificationManager.IMPORTANCE_HIGH);
		notificationChannel.enableLights(true);
		notificationChannel.enableVibration(true);
		notificationChannel.setLightColor(Color.GREEN);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationChannels.add(notificationChannel);

		notificationChannel = new NotificationChannel("CHANNEL_COMMENT", "Comments", NotificationManager.IMPORTANCE_DEFAULT);
		notificationChannel.enableLights(true);
		notificationChannel.enableVibration(true);
		notificationChannel.setLightColor(Color.BLUE);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

		notificationChannels.add(notificationChannel);

		notificationChannel = new NotificationChannel("CHANNEL_REMINDER_INFO", "Reminder Updates", NotificationManager.IMPORTANCE_DEFAULT);
		notificationChannel.enableLights(true);
		notificationChannel.enableVibration(true);
		notificationChannel.setLightColor(Color.BLUE);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationChannels.add(notificationChannel);

		// The shortcut channel uses minimum importance to match the minimum-priority ongoing
		// notification, and it sets no light color.
		notificationChannel = new NotificationChannel("CHANNEL_SHORTCUT_NOTIF", "Shortcut", NotificationManager.IMPORTANCE_MIN);
		notificationChannel.enableLights(true);
		notificationChannel.enableVibration(true);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationChannels.add(notificationChannel);

		notificationChannel = new NotificationChannel("CHANNEL_SUBSCRIPTION", "New Subscriptions", NotificationManager.IMPORTANCE_DEFAULT);
		notificationChannel.enableLights(true);
		notificationChannel.enableVibration(true);
		notificationChannel.setLightColor(Color.GRAY);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationChannels.add(notificationChannel);

		notificationChannel = new NotificationChannel("CHANNEL_GROUP_MSG", "Group Messages", NotificationManager.IMPORTANCE_DEFAULT);
		notificationChannel.enableLights(true);
		notificationChannel.enableVibration(true);
		notificationChannel.setLightColor(Color.GRAY);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationChannels.add(notificationChannel);

		// Re-creating an existing channel does not change the importance, light or vibration it
		// already has, so edits here reach only channels the system has not created yet.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannels(notificationChannels);
	}

	/**
	 * Returns null when nothing is stored. The key uses the same prefKey + "_" + entityId format
	 * as storeCommentEntry.
	 */
	public static String getCommentEntries(Context context, String prefKey, Long entityId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(prefKey + "_" + entityId, null);
	}

	public static void clearCommentNotifications(Context context, String entityType, Long entityId) {
		if (entityId == null)
			return;

		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			String prefKey = "preference_notification_comment";
			Integer notId = -999;
			// Any type other than "group" is treated as a rule comment. Example: "group" with
			// entityId 42 removes "preference_notification_group_msg_42" and cancels -99542.
			if (entityType.equals("group")) {
				prefKey = "preference_notification_group_msg";
				notId = -995;
			}
			editor.remove(prefKey + "_" + entityId);
			editor.apply();

			// The id is rebuilt by the same concatenation the show methods use. A number that does
			// not parse is logged instead of thrown.
			cancelNotification(context, Long.valueOf(notId + "" + entityId).intValue());
        } catch (NumberFormatException e) {
            AppLog.error("clearNewCommentN..", e.getMessage());
        }
	}

	/**
	 * Resets the subscriber list, so the next subscriber starts a fresh single-entry inbox under
	 * -999998.
	 */
	public static void clearSubscriberNotifications(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove("preference_notification_subscriber");
		editor.apply();
		cancelNotification(context, -999998);
	}
	public static String getSubscriberNames(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("preference_notification_subscriber", null);
	}

	/**
	 * Resets the reminder list, so the next reminder starts a fresh inbox and again opens the
	 * rule's own link when tapped.
	 */
	public static void clearGeneralNotifications(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove("preference_notification");
		editor.apply();
		cancelNotification(context, -999999);
	}

	public static String getNotificationText(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("preference_notification", null);
	}

    /**
     * Returns false when the rule is public-subscribed, offline, copied or personal, or is neither
     * outgoing nor incoming. It also returns false when the mention is the current user, compared
     * by email ignoring case, or when openRuleIds exists but lacks the rule's id. A null
     * openRuleIds passes that last check. currentUser must be set whenever atMention is given.
     */
    public static boolean shouldNotifyRule(Rule rule, User atMention) {

        if (rule.isPublicSubscribed() || rule.isOfflineRule() || rule.isCopied() || rule.isPersonal() ||
                !(rule.isOutgoing() || rule.isIncoming()) || (atMention != null && PiReminderApp.currentUser.getEmail().equalsIgnoreCase(atMention.getEmail())) ||
                (AlarmDialogActivity.openRuleIds != null && !AlarmDialogActivity.openRuleIds.contains(rule.getId())))
        {
            return false;
        }

        return true;
    }
}
