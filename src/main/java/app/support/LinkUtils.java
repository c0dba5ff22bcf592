/*
 * Static helpers that build and take apart the app's web and deep-link URLs for screens,
 * reminders, labels and profiles, and turn them into Firebase App Indexing entries and actions.
 * Other helpers fill in template text with {{...}} expressions and %...% tokens, ask for runtime
 * permissions behind an explanation dialog, add or remove launcher shortcuts by broadcast, and
 * handle the clipboard, file copies, dialogs and simple view animations. The class keeps no state
 * of its own and only reads PiReminderApp's static labelDao and currentUser. Page URLs come from
 * buildPageUrl and buildReminderUrl, then go to Uri.parse or the indexing builders. getPageSlug,
 * getPathSegments and parseQueryParams strip the same base prefixes to read such URLs back.
 */
package app.support;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.IndexableBuilder;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AboutActivity;
import com.quavotec.pireminder.activities.AddRuleActivity;
import com.quavotec.pireminder.activities.UpgradeActivity;
import com.quavotec.pireminder.model.Label;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.User;
import com.quavotec.pireminder.model.events.DateTimeEvent;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkUtils {
	/**
	 * Maps a screen id to a display title, mostly from string resources, with a few hard-coded
	 * English titles; unknown ids give an empty string. Only id 3 reads params: it looks up the
	 * label whose uuid is stored under AppConstants.LABEL_KEY. getTitle passes an empty map, so in
	 * that path the lookup gets a null uuid.
	 */
	public static String getTitleForScreen(Context context, int screenName, HashMap<String,String> params){
		switch (screenName){
			case 0:
				return context.getResources().getString(R.string.title_home);

			case 1:
				return context.getResources().getString(R.string.title_reminders);

			case 2:
				return context.getResources().getString(R.string.title_tasks);

			case 3:
				String labelUuid = params.get(AppConstants.LABEL_KEY);
				Label label = PiReminderApp.labelDao.getLabelByUuid(labelUuid);
				// A label with no name, or no label at all, falls back to the home title rather
				// than an empty string.
				if(label != null && StringUtils.hasText(label.getName())){
					return label.getName();
				}else{
					return context.getResources().getString(R.string.title_home);
				}

			case 4:
				return context.getResources().getString(R.string.title_subscriptions);

			case 5:
				return context.getResources().getString(R.string.title_permissions);

			case 6:
				return context.getResources().getString(R.string.title_contacts);

			case 9:
				return context.getResources().getString(R.string.title_active);

			case 10:
				return context.getResources().getString(R.string.title_public);

			case 11:
				return context.getResources().getString(R.string.text_subscribed);

			case 12:
				return context.getResources().getString(R.string.title_history);

			case 13:
				return context.getResources().getString(R.string.title_pending);

			case 14:
				return context.getResources().getString(R.string.title_overdue);

			case 15:
				return context.getResources().getString(R.string.title_completed);

			case 16:
				return "Incoming";

			case 17:
				return "Outgoing";

			case 18:
				return context.getResources().getString(R.string.text_today);

			case 19:
				return "Copied";

			case 23:
				return context.getResources().getString(R.string.title_missed_reminders);

			case 25:
				return context.getResources().getString(R.string.title_groups);

			default:
				return "";
		}
	}

	/**
	 * Indexes a screen under its page URL with no query, and uses getTitle for the name, so a
	 * label screen has no label uuid here.
	 */
	public static Indexable createPageLink(Context context, int screenId){
		String url = buildPageUrlFor(screenId, null);
		return
			new Indexable.Builder()
				.setName(getTitle(context, screenId))
				.setMetadata(new Indexable.Metadata.Builder().setWorksOffline(true))
				.setUrl(url)
				.build();
	}

	/**
	 * Builds a view action for the same title and URL as createPageLink. setUpload(false) keeps
	 * the action on the device.
	 */
	public static Action createPageAction(Context context, int screenId){
		return new Action.Builder("ViewAction").setObject(
				getTitle(context, screenId),
				buildPageUrlFor(screenId, null)
		)
				.setMetadata(new Action.Metadata.Builder().setUpload(false))
				.build();
	}

	/**
	 * Returns the first path segment of an app URL, with the site base or the app scheme and any
	 * query removed. A site URL whose path is reminders/12/call-mom?q=1 gives "reminders". Null or
	 * blank input gives "".
	 */
	public static String getPageSlug(String pageUrl){
		String slug = "";
		if(!StringUtils.hasText(pageUrl)) return slug;

		// The forms with a trailing slash are removed first, so the bare-host forms later only
		// match a URL with no path.
		pageUrl = pageUrl.replace("http://sampleapp.example/", "");
		pageUrl = pageUrl.replace("https://sampleapp.example/", "");

		pageUrl = pageUrl.replace("http://sampleapp.example", "");
		pageUrl = pageUrl.replace("https://sampleapp.example", "");

		pageUrl = pageUrl.replace("sampleapp://", "");

		//remove query params
		if(pageUrl.contains("?")) {
			pageUrl = pageUrl.substring(0, pageUrl.indexOf('?'));
		}

		// When a leading slash is left, split gives an empty first element, so the slug is "".
		if(pageUrl.contains("/")){
			String[] split = pageUrl.split("/");
			slug = split[0];
		}else{
			slug = pageUrl;
		}

		return slug;
	}

	/**
	 * Returns the path segments after the first one, with no query. reminders/12/call-mom gives
	 * ["12", "call-mom"]. A path with no slash, such as "home", gives an empty array.
	 */
	public static String[] getPathSegments(String pageUrl){
		String[] segments = new String[0];

		if(!StringUtils.hasText(pageUrl)) return segments;

		pageUrl = pageUrl.replace("http://sampleapp.example/", "");
		pageUrl = pageUrl.replace("https://sampleapp.example/", "");
		pageUrl = pageUrl.replace("sampleapp://", "");

		//remove query params
		if(pageUrl.contains("?")) {
			pageUrl = pageUrl.substring(0, pageUrl.indexOf('?'));
		}
		if(pageUrl.contains("/")){
			// Drops everything up to and including the first slash, which is the slug getPageSlug
			// returns.
			pageUrl = pageUrl.substring(pageUrl.indexOf("/")+1);
			segments = pageUrl.split("/");
		}
		return segments;
	}

	/**
	 * Reads the query string into a map, URL-decoding values but not keys. A pair without "=" or
	 * with an empty value is skipped. In "a=b=c" only "b" is kept. When a key repeats, the later
	 * value wins.
	 */
	public static HashMap<String, String> parseQueryParams(String pageUrl){
		HashMap<String, String > params = new HashMap<>();

		if(!StringUtils.hasText(pageUrl)) return params;

		pageUrl = pageUrl.replace("http://sampleapp.example/", "");
		pageUrl = pageUrl.replace("https://sampleapp.example/", "");
		pageUrl = pageUrl.replace("sampleapp://", "");

		//get query params
		if(pageUrl.contains("?")) {
			pageUrl = pageUrl.substring(pageUrl.indexOf("?") + 1);
			String[] paramspairs = pageUrl.split("&");
			for (String paramsPair : paramspairs) {
				String[] split = paramsPair.split("=");
				if (split.length > 1) {
					try {
						// Decoding turns %20 and "+" into spaces. The UTF-8 charset is always
						// present, so the catch only logs.
						params.put(split[0], URLDecoder.decode(split[1], "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return params;
	}

	public static Uri getPageUri(int screenId){
		 return getPageUriWithParams(screenId, null, null );
	}

	public static Uri getPageUriWithArg(int screenId, String queryArg){
		return getPageUriWithParams(screenId, queryArg, null);
	}

	/**
	 * Returns null instead of throwing when the URL can't be built or parsed, so callers must
	 * check for null.
	 */
	public static Uri getPageUriWithParams(int screenId, String queryArg, String label_uuid){
		Uri retVal = null;
		try {
			String pageUrl = buildPageUrl(screenId, queryArg, label_uuid);
			if(StringUtils.hasText(pageUrl)){
				retVal = Uri.parse(pageUrl);
			}
		}catch (Exception ex){
			AppLog.error("getPageUri", queryArg + " : " + ex.getMessage());
		}
		return retVal;
	}

	public static String buildPageUrlFor(int screenId, String queryArg){
		return buildPageUrl(screenId, queryArg, null);
	}

	/**
	 * Starts from the site base and adds a path for the known screen ids; any other id keeps the
	 * bare base. The query argument and label uuid are appended without encoding. Screen 3 with
	 * queryArg "" and label "abc" gives the base plus "labels?" + LABEL_KEY + "=abc".
	 */
	public static String buildPageUrl(int screenId, String queryArg, String label_uuid){
		String retVal = "https://sampleapp.example/";

		// This switch and the one in getTitleForScreen cover different sets of ids.
		switch (screenId) {
			case 0:
				retVal = "https://sampleapp.example/" + "home";
				break;

			case 1:
				retVal = "https://sampleapp.example/" +  "reminders";
				break;

			case 3:
				retVal = "https://sampleapp.example/" +  "labels";
				break;

			case 4:
				retVal = "https://sampleapp.example/" +  "subscriptions";
				break;

			case 5:
				retVal = "https://sampleapp.example/" +  "permissions";
				break;

			case 6:
				retVal = "https://sampleapp.example/" +  "contacts";
				break;

			case 7:
				retVal = "https://sampleapp.example/" +  "settings";
				break;
			case 10:
				retVal = "https://sampleapp.example/" +  "public";
				break;
			case 11:
				retVal = "https://sampleapp.example/" +  "subscribed";
				break;
			case 12:
				retVal = "https://sampleapp.example/" +  "history";
				break;
			case 18:
				retVal = "https://sampleapp.example/" +  "today";
				break;
			case 13:
				retVal = "https://sampleapp.example/" +  "tasks";
				break;
			case 23:
				retVal = "https://sampleapp.example/" +  "missed";
				break;
			case 25:
				retVal = "https://sampleapp.example/" +  "groups";
				break;
			case 24:
				retVal = "https://sampleapp.example/" +  "pricing";
				break;
			default:
				break;
		}

		if(StringUtils.hasText(queryArg)){
			retVal += "?" + AppConstants.QUERY_KEY + "=" + queryArg;
		}

		if(StringUtils.hasText(label_uuid)){
			// Uses "&" only when a query argument was already appended, so the label stays valid
			// with or without one.
			retVal += (retVal.contains("?") ? "&" : "?") + AppConstants.LABEL_KEY + "=" + label_uuid;
		}
		return retVal;
	}

	/**
	 * Given a URI, copies that URI to a temporary file and returns the absolute path of that file
	 *
	 * @param uri     - to be copied from
	 * @param context - Context of your application or activity
	 * @return - absolute path for the copied file, null otherwise
	 */
	public static String copyFileFromUri(Uri uri, Context context) {
		// Reads the content through a file descriptor opened read-only. The data goes to a new
		// temp file in the cache directory in 4096-byte chunks.
		if (uri == null) {
			return null;
		}

		FileOutputStream outputStream = null;
		FileInputStream inputStream = null;
		ParcelFileDescriptor parcelFileDescriptor = null;
		try {
			parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
			FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
			inputStream = new FileInputStream(fileDescriptor);
			String destinationPath = createTempFilePath(context);
			outputStream = new FileOutputStream(destinationPath);
			byte[] buf = new byte[4096];
			int len;
			while ((len = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, len);
			}
			// The finally block still runs after this return and closes both streams and the
			// descriptor.
			return destinationPath;
		} catch (IOException ignored) {
			// Nothing we can do
		} finally {
			closeQuietly(inputStream);
			closeQuietly(outputStream);
			closeQuietly(parcelFileDescriptor);
		}

		return null;
	}

	/**
	 * Swallows any Throwable from close, including runtime errors, so cleanup in a finally block
	 * can't hide the original exception or return value.
	 */
	public static void closeQuietly(Closeable closeable) {
		if(closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (Throwable e) {
			// Ignored
		}
	}

	/**
	 * Lower-cases the text, strips everything but letters, digits, spaces and dashes,
	 * cuts it to maxLength (500 when negative) and joins the words with dashes.
	 */
	public static String slugify(String text, int maxLength) {
		if (maxLength < 0) {
			maxLength = 500;
		}
		// Worked example: "Call Mom @ 5pm!" becomes "call mom  5pm" after filtering, then "call
		// mom 5pm" after collapsing. The return gives "call-mom-5pm". Only ASCII letters survive,
		// and text must not be null.
		String slug = text.toLowerCase().replaceAll("[^a-z0-9\\s-]", "").replaceAll("[\\s-]+", " ").trim();
		if (slug.length() > maxLength) {
			// Trims again after cutting, so a cut that lands on a space doesn't leave a trailing
			// dash.
			slug = slug.substring(0, maxLength).trim();
		}
		return slug.replaceAll("\\s", "-");
	}

	/**
	 * Returns a value in [min, max] with both ends included. For min 1 and max 6, nextInt(6)
	 * yields 0..5 and adding 1 gives 1..6. Equal bounds are rejected as well.
	 */
	public static int randomInt(int min, int max) {

		Random rand = new Random();

		if (min >= max) {
			throw new IllegalArgumentException("max must be greater than min");
		}

		return rand.nextInt((max - min) + 1) + min;
	}

	/**
	 * Reads the raw resource one byte at a time into memory. toString decodes the bytes with the
	 * platform default charset. A read error is logged and whatever was read so far is returned.
	 */
	public static String readRawResource(Context context, int resId){
		InputStream ims = context.getResources().openRawResource(resId);
		System.out.println(ims);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			int ch = ims.read();
			while (ch != -1) {
				outputStream.write(ch);
				ch = ims.read();
			}
			ims.close();
		}catch (IOException ex){
			AppLog.errorWithThrowable("getRawFileData", ex.getMessage(), ex);
		} finally {
			// The stream is closed again here in case the loop threw before the explicit close;
			// closing it twice does no harm.
			closeQuietly(ims);
		}
		return outputStream.toString();
	}

	/**
	 * Wraps the start time in a DateTimeEvent only to ask it for its type text.
	 */
	public static String getEventTypeString(Context context, Long startDate){
		DateTimeEvent event = new DateTimeEvent(startDate);
		return event.getTypeString(context);
	}

	/**
	 * Uses the rule's own image when it has one, otherwise the photo URI of the rule's user. The
	 * URL comes from getRuleLink, so unsynced rules are indexed under the app deep link. The start
	 * time is stored as an extra startDate property.
	 */
	public static Indexable createRuleLink(Context context, Rule rule){
		String image = StringUtils.hasText(rule.getImage()) ? rule.getImage() : rule.getUserByObj(context).getPhotoUri();

		IndexableBuilder action = new Indexable.Builder()
				.setName(rule.getName())
				.setMetadata(new Indexable.Metadata.Builder().setWorksOffline(true))
				.setDescription((rule.getTask() != null) ? rule.getTask().getValueString() : "")
				.setUrl(getRuleLink(rule))
				.put("startDate", rule.getEvent().getLongValue())
				;

		if(StringUtils.hasText(image)){
			action.setImage(image);
		}

		return action.build();
	}

	/**
	 * Builds the view action that pairs with createRuleLink, under the same name and URL; it is
	 * not uploaded.
	 */
	public static Action createRuleAction(Context context, Rule reminder){
		return new Action.Builder("ViewAction").setObject(
				reminder.getName(),
				LinkUtils.getRuleLink(reminder)
		)
		.setMetadata(new Action.Metadata.Builder().setUpload(false))
		.build();
	}

	/**
	 * Builds serverId plus the slugified name under the reminders path. Params are appended
	 * unencoded, in the map's iteration order. The first pair gets "?" and the rest "&", for
	 * example "?a=1&b=2".
	 */
	public static String buildReminderUrl(String reminderName, long serverId, HashMap<String, String> params){
		String retVal = "https://sampleapp.example/reminders/" + serverId + "/" + slugify(reminderName, -1);

		if(params != null){
			String pageParams = "";
			for (String paramKey: params.keySet()) {
				pageParams += (pageParams.startsWith("?") ? "&" : "?");
				pageParams += paramKey + "=" + params.get(paramKey);
			}
			retVal += pageParams;
		}

		return retVal;
	}

	/**
	 * Display.getSize may be missing on some devices at run time, so the NoSuchMethodError catch
	 * falls back to the older getWidth/getHeight.
	 */
	public static int getScreenHeight(Activity context){
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final Point outSize = new Point();
		try {
			display.getSize(outSize);
		} catch (NoSuchMethodError err) {
			outSize.x = display.getWidth();
			outSize.y = display.getHeight();
		}

		return outSize.y;
	}

	public static int getScreenWidth(Context context){
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final Point outSize = new Point();
		try {
			display.getSize(outSize);
		} catch (NoSuchMethodError err) {
			outSize.x = display.getWidth();
			outSize.y = display.getHeight();
		}

		return outSize.x;
	}

	/**
	 * Installs or removes each shortcut on its own flag, so false for both removes both.
	 */
	public static void updateShortcuts(Context context, boolean addAddShortcut, boolean addVoiceShortcut){
		addAddRuleShortcut(context, addAddShortcut);
		addVoiceShortcut(context, addVoiceShortcut);
	}

	public static String
	getAttrOrNull(Map<String, String> attrs, String attrKey){
		return getAttrOrDefault(attrs, attrKey, null);
	}

	/**
	 * Besides reading, this writes the value back with putAttr. A blank value removes the key, and
	 * a JSON array is replaced by its first element. {"k": "[\"a\",\"b\"]"} returns "a" and leaves
	 * k = "a". The default is returned only when the value is blank and the default has text.
	 */
	public static String
	getAttrOrDefault(Map<String, String> attrs, String attrKey, String defaultVal){
		String value = getAttr(attrs, attrKey);
		putAttr(attrs, attrKey, value);
		return (StringUtils.isBlank(value) && StringUtils.hasText(defaultVal)) ? defaultVal : value;
	}

	public static boolean requestPermissions(Activity context, int requestCode, String[] permissions){
		return requestPermissionsWithRationale(context, requestCode, permissions, null);
	}

	/**
	 * Returns true when it shows the explanation dialog or requests permissions, and false below
	 * API 23 or when every requested permission is already granted. Only permissions listed in the
	 * table below are checked; any other requested permission is ignored.
	 */
	public static boolean requestPermissionsWithRationale(final Activity context, final int requestCode, String[] permissions, String rationale){
		boolean retVal = false;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;

		if(hasPermissions(context, permissions)) return false;

		// Each row holds the permission, a short label, and a description; the description is left
		// out of the message when empty.
		final String[][] _permissions = {
				//permission The permission to check
				//label is the value shown to user
				//permission_description is displayed to user
				{Manifest.permission.READ_CALENDAR, "Read Calender", "To access your calender events and import them to Sample App"},
				{Manifest.permission.RECORD_AUDIO, "Record Audio", "For Speech to Reminder feature"},
				{Manifest.permission.READ_PHONE_STATE, "Read Phone State", "Mute reminder volume during an ongoing call"},
				{Manifest.permission.WRITE_EXTERNAL_STORAGE, "Write External Storage", ""},
				{Manifest.permission.POST_NOTIFICATIONS, "Notifications", "This permission is needed to show your reminder's notifications"},
				{Manifest.permission.SCHEDULE_EXACT_ALARM, "Alarms", "This permission is needed to show your alarm's on time"},
				{Manifest.permission.READ_CONTACTS, "Read Contacts", "To show your contacts' names and birthdays in your reminders"},
				{Manifest.permission.RECEIVE_SMS, "Receive SMS", "For SMS to Reminder feature"},
		};

		List<String> _requestPermissions = Arrays.asList(permissions);
		List<String> _unavailablePermissions = new ArrayList<>();
		List<String> availablePermissions = new ArrayList<>();
		StringBuilder _unavailablePermissionsDescr = new StringBuilder();

		// Walks the table, not the request, so the message and the request follow table order.
		// checkPermission adds each denied permission string to availablePermissions, and its
		// label is collected here.
		for (String[] permPair: _permissions){
			if(_requestPermissions.contains(permPair[0])){
				if(!checkPermission(context, availablePermissions, permPair[0])) {
					_unavailablePermissions.add(permPair[1]);
					if (StringUtils.hasText(permPair[2])) {
						_unavailablePermissionsDescr.append("\n\n");
						_unavailablePermissionsDescr.append(permPair[1]).append(": ").append(permPair[2]);
					}
				}
			}
		}

		if(availablePermissions.size() > 0) {
			if (_unavailablePermissions.size() > 0) {
				// A caller's rationale replaces the default opening sentence, and the denied
				// permissions' descriptions follow, each after a blank line.
				String message = ((rationale == null)
						? "Sample App needs some permissions to serve you better. "
						: rationale)
						+ _unavailablePermissionsDescr.toString();

				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							// The request only goes out when the user taps OK. The result arrives
							// in the activity's onRequestPermissionsResult with requestCode.
							context.requestPermissions(availablePermissions.toArray(new String[availablePermissions.size()]), requestCode);
						}
					}
				};

				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						// Cancelling records the choice in AppPrefs and requests nothing.
						AppPrefs.setPermCancelled(context, true);
					}
				};

				new AlertDialog.Builder(context)
						.setMessage(message)
						.setPositiveButton(context.getResources().getString(R.string.text_ok), okListener)
						.setNegativeButton(context.getResources().getString(R.string.text_cancel), cancelListener)
						.create()
						.show();

				retVal = true;
			} else {
				context.requestPermissions(availablePermissions.toArray(new String[availablePermissions.size()]), requestCode);
				retVal = true;
			}
		}
		return retVal;

	}

	/**
	 * Returns true when the permission is granted, or on API levels before runtime permissions.
	 * When it is denied it returns false and appends the permission to the given list, which the
	 * caller uses as the set to request.
	 */
	private static boolean checkPermission(Activity context, List<String> availablePermissions, String permission){
		boolean retVal = true;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

		if(context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
			availablePermissions.add(permission);
			retVal = false;
		}
		return retVal;
	}

	/**
	 * True only if every permission is granted. An empty array gives true, and the loop checks all
	 * entries without stopping early.
	 */
	public static boolean hasPermissions(Context context, String[] permissions){
		boolean retVal = true;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

		for (String permission: permissions) {
			if(context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
				retVal = false;
			}
		}

		return retVal;
	}

	public static void copyToClipboard(Context context, String text){
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("label", text);
		clipboard.setPrimaryClip(clip);
	}

	/**
	 * Returns the first clip item's text, or null when the clipboard is empty or that item has no
	 * text.
	 */
	public static String getClipboardText(Context context){
		ClipData clip = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0) != null
				&& clip.getItemAt(0).getText() != null) {
			return clip.getItemAt(0).getText().toString();
		}
		return null;
	}

	/**
	 * Scales by densityDpi over the 160 dpi baseline: 16 dp at 480 dpi gives 48 px.
	 */
	public static float dpToPx(float dp, Context context){
		float density = context.getResources().getDisplayMetrics().densityDpi;
		return dp * (density / 160.0F);
	}

	/**
	 * The context must be an Activity, because the focused view is needed for its window token.
	 * With no focused view there is nothing to hide and the method returns.
	 */
	public static void hideKeyboard(Context context){
		InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		//check if no view has focus:
		View v = ((Activity)context).getCurrentFocus();
		if (v == null){
			return;
		}
		inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	// Adds or removes the "add reminder" shortcut on the home screen.
	public static void addAddRuleShortcut(Context context, boolean install) {
		Intent shortcutIntent = new Intent(context, AddRuleActivity.class);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shortcutIntent.putExtra("EXTRA_SHOW_KEYBOARD", true);
		shortcutIntent.setAction(Intent.ACTION_MAIN);

		Intent addUserIntent = new Intent();
		addUserIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addUserIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getResources().getString(R.string.add_reminder));
		addUserIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.mipmap.ic_add_launcher));
		addUserIntent.putExtra("duplicate", false);  //may it's already there so don't duplicate
		// Removal sends the same name, icon and target intent as install, with only the action
		// changed.
		addUserIntent.setAction(install ? "com.android.launcher.action.INSTALL_SHORTCUT" :
				"com.android.launcher.action.UNINSTALL_SHORTCUT");
		context.sendBroadcast(addUserIntent);
	}

	/**
	 * True only in MODE_IN_CALL; MODE_IN_COMMUNICATION is checked separately by
	 * isInCommunicationMode.
	 */
	public static boolean isInCallMode(Context context){
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getMode() == AudioManager.MODE_IN_CALL) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Routes to RuleUpdater to show or cancel the persistent notification.
	 */
	public static void setShortcutNotificationShown(Context context, boolean show){
		if (show) {
			RuleUpdater.showShortcutNotification(context);
		} else {
			RuleUpdater.cancelShortcutNotification(context);
		}
	}

	public static boolean isInCommunicationMode(Context context){
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
			return true;
		} else {
			return false;
		}
	}

	// Adds or removes the voice reminder shortcut on the home screen.
	public static void addVoiceShortcut(Context context, boolean install) {
		Intent shortcutIntent = new Intent(context, AddRuleActivity.class);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shortcutIntent.putExtra("voice", true);
		shortcutIntent.setAction("ACTION_VOICE");

		Intent addUserIntent = new Intent();
		addUserIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addUserIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getResources().getString(R.string.voice_reminder));
		addUserIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.mipmap.ic_voice_launcher));
		addUserIntent.putExtra("duplicate", false);  //may it's already there so don't duplicate
		addUserIntent.setAction(
				install ?
					"com.android.launcher.action.INSTALL_SHORTCUT"
				:
					"com.android.launcher.action.UNINSTALL_SHORTCUT"
		);
		context.sendBroadcast(addUserIntent);
	}

	/**
	 * Returns null on any evaluation error instead of throwing. evaluateTemplateExpressions relies
	 * on that to leave the placeholder as it was.
	 */
	public static String evaluateExpression(String expression){
		String retVal = null;
		try {
			retVal = ExpressionEvaluator.evaluate(expression);
		} catch (Exception e) {
			AppLog.error("evaluateExpression", "exp: " + e.getMessage());
		}
		return retVal;
	}

	/**
	 * Turns the current local time into an HHmm number, so 09:05 becomes 905. startTime and
	 * endTime must use the same form.
	 */
	public static boolean isCurrentTimeInRange(long startTime, long endTime){
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("HHmm", Locale.US);
		String formattedDate = df.format(c.getTime());
		long intCurrentTime = Long.parseLong(formattedDate);
		return LinkUtils.isTimeInRange(intCurrentTime, startTime, endTime);
	}

	/**
	 * Times are HHmm numbers. A range whose end is before its start crosses midnight and is moved
	 * forward by 2400. For 2230 to 0600, the end becomes 3000, and 0100 becomes 2500, which falls
	 * inside. Both ends are inclusive.
	 */
	public static boolean isTimeInRange(long currentTime, long startTime, long endTime){
		if(endTime < startTime){
			endTime += 2400L;
			if(currentTime < startTime){
				currentTime += 2400L;
			}
		}
		return (currentTime >= startTime && currentTime <= endTime);
	}

	/**
	 * Replaces each {{expression}} with its evaluated value; the match is non-greedy, so "{{a}}
	 * and {{b}}" gives two expressions. If the evaluator returns 5 for 2+3, "Total {{2+3}}"
	 * becomes "Total 5". A failed expression is left as written, braces included.
	 */
	public static String evaluateTemplateExpressions(String message){
		StringBuilder sb = new StringBuilder();
		int lastMatchEnd = 0;
		Pattern p = Pattern.compile("\\{\\{(.+?)\\}\\}");
		Matcher m = p.matcher(message);
		while(m.find()) {
			String value = LinkUtils.evaluateExpression(m.group(1));
			// you need to double backslashes in the regex
			sb.append(message.substring(lastMatchEnd, m.start()));
			if (value == null) {
				sb.append(m.group(0));
			} else {
				sb.append(value);
			}
			lastMatchEnd = m.end();
		}
		// Appends the text after the last match, or the whole message when nothing matched.
		sb.append(message.substring(lastMatchEnd, message.length()));
		return sb.toString();
	}

	public static String replaceTokens(Context context,String message){
		// Passes fireTime 0, so %DAYS_TO_GO% is measured against the epoch date.
		return LinkUtils.replacePercentTokens(context, message, 0);
	}

	/**
	 * Replaces each %NAME% token with getTokenValue. Unknown tokens come back as they are, and
	 * pairing is non-greedy. In "50% off, 20% more" the match "% off, 20%" is unknown, so the text
	 * is unchanged. A null value, such as a missing first name or phone number, also keeps the
	 * token.
	 */
	public static String replacePercentTokens(Context context, String message, long fireTime){
		StringBuilder sb = new StringBuilder();
		int lastMatchEnd = 0;
		Pattern p = Pattern.compile("\\%(.+?)\\%");
		Matcher m = p.matcher(message);
		while(m.find()) {
			String value = LinkUtils.getTokenValue(context, "%" + m.group(1) + "%", fireTime);
			// you need to double backslashes in the regex
			sb.append(message.substring(lastMatchEnd, m.start()));
			if (value == null) {
				sb.append(m.group(0));
			} else {
				sb.append(value);
			}
			lastMatchEnd = m.end();
		}
		sb.append(message.substring(lastMatchEnd, message.length()));
		return sb.toString();
	}

	/**
	 * Returns the value for a known token. For an unknown one it returns the token itself, as it
	 * does when context is null for the phone and volume tokens or any step throws. Dates and
	 * times use Locale.US. %TIME% follows the device's 12/24-hour setting, while %CURRENT_HH:MM%
	 * is always 24-hour.
	 */
	public static String getTokenValue(Context context, String token, long fireTime){
		String value;
		try{
			switch (token) {
				case "%CURRENT_DATE%":
				case "%DATE%": {
					SimpleDateFormat dateFormatter = new SimpleDateFormat(AppConstants.DATE_FORMAT, Locale.US);
					Calendar calendar = Calendar.getInstance();
					value = dateFormatter.format(calendar.getTime());
					return value;
				}
				case "%CURRENT_TIME%":
				case "%TIME%": {
					Calendar calendar = Calendar.getInstance();
					SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm", Locale.US);
					if (context != null && !DateFormat.is24HourFormat(context)) {
						dateFormatter = new SimpleDateFormat("hh:mm a", Locale.US);
					}
					value = dateFormatter.format(calendar.getTime());
					return value;
				}

				case "%CURRENT_HH:MM%": {
					Calendar calendar = Calendar.getInstance();
					SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm", Locale.US);
					value = dateFormatter.format(calendar.getTime());
					return value;
				}
				case "%CURRENT_YEAR%":
				case "%YEAR%":
					// calendar and dateFormatter are declared without braces, so they stay in
					// scope for the cases below, which only assign them.
					Calendar calendar = Calendar.getInstance();
					SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy", Locale.US);
					value = dateFormatter.format(calendar.getTime());
					return value;

				case "%CURRENT_MONTH%":
				case "%MONTH%":
					calendar = Calendar.getInstance();
					dateFormatter = new SimpleDateFormat("MM", Locale.US);
					value = dateFormatter.format(calendar.getTime());
					return value;

				case "%CURRENT_DATE_OF_MONTH%":
					calendar = Calendar.getInstance();
					dateFormatter = new SimpleDateFormat("dd", Locale.US);
					value = dateFormatter.format(calendar.getTime());
					return value;

				case "%CURRENT_DATETIME%":
				case "%DATETIME%":
					Calendar cal = Calendar.getInstance();
					// Gives epoch milliseconds as a string, not a formatted date.
					value = String.valueOf(cal.getTimeInMillis());
					return value;

				case "%USER_NAME%":
				case "%NAME%": {
					// Returns "" when nobody is signed in; a signed-in user with no first name
					// gives null, so the caller keeps the token.
					value = PiReminderApp.currentUser == null ? "" : PiReminderApp.currentUser.getFirstName();
					return value;
				}
				case "%USER_EMAIL%": {
					value = PiReminderApp.currentUser == null ? "" : PiReminderApp.currentUser.getEmail();
					return value;
				}
				case "%USER_LOCATION%": {
					value = "";
					return value;
				}
				case "%USER_PHONE%": {
					if (context != null) {
						TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						// getLine1Number may throw without the phone-state permission; the catch
						// below then logs it, and the token is returned.
						value = tMgr.getLine1Number();
						return value;
					}
					break;
				}
				case "%PHONE_VOLUME_ALARM%": {
					if (context != null) {
						AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
						value = String.valueOf(audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
						return value;
					}
					break;
				}
				case "%DAYS_TO_GO%":
					Calendar eventDate = Calendar.getInstance();
					eventDate.setTimeInMillis(fireTime);
					// Counts whole local days from today to the fire date with Joda-Time: tomorrow
					// gives 1, yesterday gives -1.
					value = "" + org.joda.time.Days.daysBetween(org.joda.time.LocalDate.now(), org.joda.time.LocalDate.fromCalendarFields(eventDate)).getDays();
					return value;

				case "%BUILD_MODEL%":
					value = Build.MODEL;
					return value;
			}
		}catch (Exception ex){
			AppLog.error("getTokenValue", ex.getMessage());
		}
		return token;
	}

	// Triggers the click listener of the view through callOnClick().
	public static void performClick(View view){
		view.callOnClick();
	}

	/**
	 * Rules synced to the server (serverId > 0) link to the public web page, and local-only rules
	 * get an app-scheme deep link built from the local id.
	 */
	public static String getRuleLink(Rule rule){
		return rule.getServerId() > 0L ? getRuleWebUrl(rule) : buildRuleDeepLink(rule);
	}

	public static String getRuleWebUrl(Rule rule){
		return buildReminderWebUrl(rule.getName(), rule.getServerId());
	}

	public static String buildReminderWebUrl(String reminderName, long serverId){
		return buildReminderUrl(reminderName, serverId, null);
	}

	/**
	 * Builds the app-scheme link as reminder/<local id>/<slugified name>.
	 */
	public static String buildRuleDeepLink(Rule rule){
		return "sampleapp://reminder/" + rule.getId() + "/" + slugify(rule.getName(), -1);
	}

	/**
	 * Passes an empty params map, so screen 3 has no label uuid to look up.
	 */
	public static String getTitle(Context context, int screenName){
		return getTitleForScreen(context, screenName, new HashMap<String, String>());
	}

	/**
	 * Finds activities for a generic https VIEW intent, opens the URL in the first one that isn't
	 * this app, and stops after that one attempt. If there are none or startActivity fails, the
	 * URL opens in AboutActivity instead, with the URL as its title.
	 */
	public static void openInBrowser(Context context, String url){
		//check if no browser app is available
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse("https://google.com"));
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> qlist = pm.queryIntentActivities(browserIntent, 0);
			boolean canOpenInBrowser = false;
			for (ResolveInfo resolveInfo: qlist){
				// Skips this app's own handler, since it may claim web links itself.
				if(resolveInfo.activityInfo.processName.equals(context.getApplicationContext().getPackageName())){
					continue;
				}
				try {
					browserIntent.setData(Uri.parse(url));
					browserIntent.setPackage(resolveInfo.activityInfo.processName);
					context.startActivity(browserIntent);
					canOpenInBrowser = true;
				}catch (Exception ex){
					AppLog.error("openInBrowser", ex.getMessage());
				}
				break;
			}
			if(qlist.size() == 0 || !canOpenInBrowser){
				Intent i = new Intent(context, AboutActivity.class);
				i.putExtra("URL", url);
				i.putExtra("TITLE", url);
				context.startActivity(i);
			}
	}

	/**
	 * Utils to access attributes stored as plain strings or JSON arrays
	 */

	public static String getAttr(Map<String, String> attrs, String attrKey){
		String retVal = null;
		try{
			if(attrs != null && attrs.containsKey(attrKey)){
				try{
					String _attr = attrs.get(attrKey);
					if(StringUtils.isJsonArray(_attr)){
						return new JSONArray(_attr).getString(0);
					}
				}catch (Exception ex){
					AppLog.error("EventBase.getAttrJSON", attrKey + ": " + ex.getMessage());
				}
				retVal = attrs.get(attrKey);
			}
		}catch (Exception ex){
			AppLog.error("EventBase.getAttr", attrKey + ": " + ex.getMessage());
		}
		return retVal;
	}

	/**
	 * Always gives an array when the key exists: a JSON array string is parsed, and any other
	 * value, including one that fails to parse, becomes a one-element array. A null map or missing
	 * key gives null.
	 */
	public static JSONArray getAttrsJson(Map<String, String> attrs, String attrKey){
		String attr = null;
		JSONArray finalJsonArray = new JSONArray();
		try{
			if(attrs != null && attrs.containsKey(attrKey)){
				try{
					attr = attrs.get(attrKey);
					if(StringUtils.isJsonArray(attr)) {
						return new JSONArray(attr);
					}
				}catch (Exception ex){
					AppLog.error("EventBase.getAttrsJSON", attrKey + ": " + ex.getMessage());
				}
				return finalJsonArray.put(attr);
			}
		}catch (Exception ex){
			AppLog.error("EventBase.getAttrs", attrKey + ": " + ex.getMessage());
		}
		return null;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null, blank or out-of-range input, so all
	 * of those return defaultValue.
	 */
	public static int parseInt(String value, int defaultValue){
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			AppLog.error("parseInt", ex.getMessage());
			return defaultValue;
		}
	}

	// Strips every URL found in the text.
	public static String removeUrls(String text){
		// The matcher keeps scanning the original text while matches are removed from the copy.
		// replace removes every occurrence of a matched URL at once.
		Matcher matcher = Pattern.compile("((https?|ftp|gopher|telnet|file|Unsure|http):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)",
				Pattern.CASE_INSENSITIVE).matcher(text);
		while (matcher.find()) {
			text = text.replace(matcher.group(0), "").trim();
		}
		return text;
	}

	/**
	 * A blank value removes the key, so blank and absent mean the same. With a null map the change
	 * goes to a throwaway map and is lost.
	 */
	public static void putAttr(Map<String, String> attrs,String attrKey,String value){
		Map<String, String> _attrs = attrs != null ? attrs : new HashMap<String, String>();
		if(StringUtils.isBlank(value)) {
			_attrs.remove(attrKey);
		}else
		_attrs.put(attrKey, value);
	}


	/**
	 * Dumps the object as pretty-printed Gson JSON in a dialog; the Close button only dismisses
	 * it.
	 */
	public static void showDebugInfo(Context context, Object obj) {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String json = gson.toJson(obj);
		new AlertDialog.Builder(context)
				.setTitle("Debug Info")
				.setMessage(json)
				.setNegativeButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				})
				.setIcon(R.drawable.ic_bug_report_black_24dp)
				.show();
	}

	/**
	 * Indexes a label under its labels page URL, adding the image only when the label has one.
	 */
	public static Indexable createLabelLink(Label label){
		String image = label.getImage();
		IndexableBuilder h2 = new Indexable.Builder()
				.setName(label.getName())
				.setMetadata(new Indexable.Metadata.Builder().setWorksOffline(true))
				.setUrl(buildLabelUrl(label))
				;
		if(StringUtils.hasText(image)) {
			h2.setImage(image);
		}
		return h2.build();
	}

	public static Action createLabelAction(Context context, Label label){
		return new Action.Builder("ViewAction").setObject(
						label.getName(),
						buildLabelUrl(label)
				)
				.setMetadata(new Action.Metadata.Builder().setUpload(false))
				.build();
	}

	/**
	 * Passes an empty query argument, so the URL carries only the label uuid parameter.
	 */
	public static String buildLabelUrl(Label label) {
		return buildPageUrl(3, "", label.getUUId());
	}

	/**
	 * Shows a toast when offline instead of opening the support page in AboutActivity.
	 */
	public static void openSupportPage(Context context) {
		if (!PiReminderApp.isNetworkAvailable(context)) {
			Toast.makeText(context, context.getString(R.string.text_no_network_connection), Toast.LENGTH_SHORT).show();
		} else {
			Intent i = new Intent(context, AboutActivity.class);
			i.putExtra("URL", "https://sampleapp.example/mobile-support-page.php");
			i.putExtra("TITLE", context.getString(R.string.title_support));
			context.startActivity(i);
		}
	}

	/**
	 * Login calls PiReminderApp.logout with the activity, then finishes it if finishAfterLogin is
	 * set. Cancel finishes only if finishOnCancel is set. A blank message is replaced by the
	 * offline-account text.
	 */
	public static void showLoginRequiredDialog(final Activity activity, String message, final boolean finishAfterLogin, final boolean finishOnCancel){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Error");
		if(!StringUtils.hasText(message)) {
			message = "This feature is not available for offline accounts. Please SignIn to use this feature";
		}
		builder.setMessage(message)
				.setPositiveButton(activity.getString(R.string.text_login), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						PiReminderApp.logout(activity, true);
						if(finishAfterLogin){
							activity.finish();
						}
					}
				})
				.setNegativeButton(activity.getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(finishOnCancel){
							activity.finish();
						}
					}
				});


		builder.create().show();
	}

	public static boolean isLandscape(Context context){
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Handles only JSON bodies that have both "message" and "code", and returns true when it
	 * showed something. Code 403 opens the upgrade prompt with the message, and any other code
	 * shows it as a toast. The method returns false for a null body, missing fields or a parse
	 * error.
	 */
	public static boolean handleServerError(Activity context, int httpStatus, JSONObject jsonResponse){
		try {
			if(jsonResponse != null){
				if(jsonResponse.has("message") && jsonResponse.has("code")){
					String message = jsonResponse.getString("message");
					int statusCode = jsonResponse.getInt("code");
					if(statusCode == 403) {
						UpgradeActivity.showUpgradePrompt(context, message);
					}else{
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					}
					return true;
				}
			}
		}catch (JSONException ex){
			AppLog.errorWithThrowable("handleServerException()", ex.getMessage(), ex);
		}catch (Exception ex){
			AppLog.errorWithThrowable("handleServerException()", ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Starts fully transparent but visible, then fades to opaque while translationY returns to 0,
	 * undoing the upward shift from fadeOut.
	 */
	public static void fadeIn(final View v, final Context context){
		v.setVisibility(View.VISIBLE);
		v.setAlpha(0f);
		v.animate()
				.translationY(0)
				.alpha(1.0f)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						v.setVisibility(View.VISIBLE);
					}
				});
	}

	/**
	 * Slides the view up by its own height while fading out over 100 ms, then sets it GONE so it
	 * no longer takes layout space.
	 */
	public static void fadeOut(final View v, final Context context){
		v.animate()
				.setDuration(100)
				.translationY(-v.getHeight())
				.alpha(0f)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						v.setVisibility(View.GONE);
					}
				});
	}

	public static Task<ShortDynamicLink> createDynamicLink(Activity context, Uri deepLink, String imageUrl, String title, String body, OnCompleteListener<ShortDynamicLink> onCompleteListener){

		// Builds a short Dynamic Link around deepLink with social preview tags, using no image
		// when imageUrl is blank. The listener is registered with the activity, which ties it to
		// that activity's lifecycle.
		return FirebaseDynamicLinks.getInstance().createDynamicLink()
				.setLink(deepLink)
				.setDomainUriPrefix("https://links.sampleapp.example")
				.setAndroidParameters(new DynamicLink.AndroidParameters.Builder().build())
				.setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder()
						.setImageUrl(StringUtils.hasText(imageUrl) ? Uri.parse(imageUrl) : null)
						.setTitle(title)
						.setDescription(body)
						.build())
				.buildShortDynamicLink(2)
				.addOnCompleteListener(context, onCompleteListener);
	}

	/**
	 * Uses the username as the profile path when it is set and differs from the email, ignoring
	 * case. Otherwise the URL is built from the server id and slugified first name.
	 */
	public static String getUserProfileUrl(User user){
		if(StringUtils.hasText(user.getUsername()) && !(user.getUsername().equalsIgnoreCase(user.getEmail()))){
			return "https://sampleapp.example/" + user.getUsername();
		}
		return buildProfileUrlSimple(user.getFirstName(), user.getServerId());
	}

	public static String buildProfileUrlSimple(String userName, long serverId){
		return "https://sampleapp.example/profile/" + serverId + "/" + slugify(userName, -1);
	}

	/**
	 * Same parameter handling as buildReminderUrl: unencoded pairs in map order, "?" before the
	 * first and "&" between the rest.
	 */
	public static String buildProfileUrl(String userName, long serverId, HashMap<String, String> params){
		String retVal = "https://sampleapp.example/profile/" + serverId + "/" + slugify(userName, -1);

		if(params != null){
			String pageParams = "";
			for (String paramKey: params.keySet()) {
				pageParams += (pageParams.startsWith("?") ? "&" : "?");
				pageParams += paramKey + "=" + params.get(paramKey);
			}
			retVal += pageParams;
		}

		return retVal;
	}


	public static boolean isRtl(FragmentActivity activity){
		Configuration config = activity.getResources().getConfiguration();
		int layoutDirection = config.getLayoutDirection();
		return layoutDirection == View.LAYOUT_DIRECTION_RTL;
	}

	/**
	 * Measures date minus now, so future dates are positive and past ones negative. The largest
	 * nonzero unit wins: weeks, then days, hours, minutes, and finally "just now". A date 2 h 40
	 * min ahead gives hours 2 and minutes 40, which rounds to 3 hours.
	 */
	public static String getRelativeTimeString(Context context, Date date){
		long diffMillis = Calendar.getInstance().getTimeInMillis();
		long _time = date.getTime();
		Calendar _then = Calendar.getInstance();
		_then.setTimeInMillis(_time);
		Calendar _now = Calendar.getInstance();
		diffMillis = _time - diffMillis;
		long diffSecond = diffMillis / 1000 % 60;
		long diffMinutes = diffMillis / (60 * 1000) % 60;
		long diffHours = diffMillis / (60 * 60 * 1000) % 24;
		long diffDays = diffMillis / (24 * 60 * 60 * 1000);
		long diffWeeks = diffMillis / (7 * 24 * 60 * 60 * 1000);

		int month_then = _then.get(Calendar.MONTH);
		int month_now = _now.get(Calendar.MONTH);
		int year_then = _then.get(Calendar.YEAR);
		int year_now = _now.get(Calendar.YEAR);
		Calendar _zero = Calendar.getInstance();
		_zero.setTimeInMillis(_time);
		String time_ago = "";
		if (diffWeeks != 0) {
			// Each unit is made positive, so the output shows no direction. The caller's string
			// resource gives the wording.
			time_ago += context.getString(R.string.text_n_week_short, (diffWeeks < 0 ? diffWeeks * -1 : diffWeeks));
		} else if (diffDays != 0) {
			time_ago += context.getString(R.string.text_n_day_short, (diffDays < 0 ? diffDays * -1 : diffDays));
		} else if (diffHours != 0) {
			if(diffHours < 0){
				diffHours *= -1;
			}
			if (diffMinutes > 30) {
				diffHours++;
			}
			time_ago += context.getString(R.string.text_n_hour_short, diffHours);
		} else if (diffMinutes != 0) {
			if(diffMinutes < 0){
				diffMinutes *= -1;
			}
			if (diffSecond > 30) {
				diffMinutes++;
			}
			time_ago += context.getString(R.string.text_n_min_short, diffMinutes);
		} else {
			time_ago += context.getString(R.string.text_just_now);
		}
		return time_ago;
	}

	/**
	 * Splits big into listCount lists whose sizes differ by at most one, with the first lists
	 * taking the remainder. Ten items into 3 lists give 4, 3, 3. With fewer items than lists, each
	 * item gets its own list and no empty lists are added. listCount must be positive.
	 */
	public static <T> List<List<T>> partition(List<T> big, int listCount) {
		List<List<T>> sublists = new ArrayList<>();
		int sublistSize = big.size() / listCount;
		int sublistRemainder = big.size() % listCount;
		// The post-decrement uses up one remainder slot per step: the step grows by one while
		// slots remain, and the end bound in the next line uses the same rule.
		for (int i = 0; i < big.size(); i+=sublistSize+(sublistRemainder > 0 ? ((sublistRemainder--) > 0 ? 1 : 0) : 0)) {

			sublists.add(new ArrayList<>(big.subList(i,Math.min(big.size(),i+sublistSize+(sublistRemainder > 0 ? 1 : 0)))));

		}
		return sublists;
	}

	// Picks one of four drawables for the given level.
	public static int getLevelIconRes(int level) {
		return level > 80 ? R.drawable.ic_volume_high : level > 40 ? R.drawable.ic_volume_medium : level > 2 ? R.drawable.ic_volume_low : R.drawable.ic_volume_off;
	}

	/**
	 * Takes drawable resource ids in start/top/end/bottom order, which flips under RTL layouts; 0
	 * means no drawable on that side.
	 */
	public static void setDrawables(TextView view, int start, int top, int end, int bottom) {
		view.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
	}

	/**
	 * Returns quietly if src is missing. dst is created or overwritten, and the data is copied
	 * with a channel transfer. I/O errors go to the caller, and both streams are closed in
	 * finally.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		if (!src.exists()) {
			return;
		}
		FileInputStream inStream = new FileInputStream(src);
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(dst);
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			if(outChannel != null && inChannel != null){
				outChannel.transferFrom(inChannel, 0, inChannel.size());
			}
			if(inChannel != null) inChannel.close();
			if(outChannel != null) outChannel.close();
		} finally {
			closeQuietly(inStream);
			closeQuietly(outStream);
		}
	}

	/**
	 * Creates an empty file in the cache directory and returns its path; the suffix is "tmp" with
	 * no dot.
	 */
	private static String createTempFilePath(Context context) throws IOException {
		return File.createTempFile("file",	"tmp",	context.getCacheDir()).getAbsolutePath();
	}


}
