/*
 * Imports upcoming events from the device calendars the user picked and turns them into reminder
 * rules, keeping them in step with rules imported on earlier runs. execute is the entry point. It
 * reads the chosen calendar ids from the subscription and saves the subscription's attributes to
 * preferences. It then queries the event instances for the next six months, reads reminder minutes
 * for events that have alarms, and passes each row to createOrUpdateRule. New rules are saved
 * together, then the queued updates and duplicate deletions, and last any imported rule whose
 * instance was not seen in this run is removed. The context and the seen keys sit in fields for
 * the length of a run, and a static flag stops a second run from starting while one is active.
 */
package app.calendar;

import app.support.AppLog;
import app.support.AppPrefs;
import app.support.LinkUtils;
import app.support.StringUtils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.CustomFormAttribute;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.Subscription;
import com.quavotec.pireminder.model.User;
import com.quavotec.pireminder.model.events.DateTimeEvent;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.model.tasks.AlarmTask;
import com.quavotec.pireminder.model.tasks.TaskBase;

import app.ui.SubscriptionListFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarSyncImporter implements ImportProvider {

	private static final String logTag = "CalendarSyncImporter";
	/**
	 * Read by both hasPermission and requestPermissionIfNeeded, so adding a permission here
	 * affects the check and the request together.
	 */
	private static final String[] permissions = new String[] {Manifest.permission.READ_CALENDAR};

	/**
	 * Existing rules that createOrUpdateRule found and actually changed; execute passes them to
	 * saveRules as a client update.
	 */
	private ArrayList<Rule> updatedRules = new ArrayList<>();
	/**
	 * Server ids of extra matching rules beyond the first, kept only for duplicates whose server
	 * id is above zero.
	 */
	private ArrayList<Long> deletedServerIds = new ArrayList<>();
	/**
	 * Extra matching rules with a server id of zero or less, which execute deletes on the client
	 * only.
	 */
	private ArrayList<Rule> deletedClientRules = new ArrayList<Rule>();
	/**
	 * Set by execute before any query runs; queryInstances and queryReminders read it, so they
	 * cannot be called before execute.
	 */
	private Context context2;
	/**
	 * Static, so it is shared across every instance of the importer; while it is true, execute
	 * returns 0 without importing.
	 */
	private static boolean importRunning =false;
	/**
	 * Keys made of the title followed by the start millis, recreated at the start of each execute;
	 * createOrUpdateRule needs it to be non-null.
	 */
	private ArrayList<String> seenKeys;

	/**
	 * Stores the value when the key is missing or holds a different value, and returns true if it
	 * stored or if changed was already true, so chained calls build up one flag. Example: with
	 * {a:"1"}, putting a="1" keeps false, and putting a="2" returns true.
	 */
	private boolean putAttribute(Map<String, String> customAttributes, String key, String value, boolean changed) {
		if (!customAttributes.containsKey(key) || (!customAttributes.get(key).equals(value))) {
			customAttributes.put(key, value);
			changed = true;
		}
		return changed;
	}
	
	/**
	 * Writes the rule-level markers, the event alarm settings and, for tasks that hold a meeting
	 * link, the task action fields. Existing maps are changed in place. It returns whether
	 * anything changed, which createOrUpdateRule uses to decide whether to queue an update.
	 */
	private boolean applyAttributes(Rule rule, Long instanceId, int hasAlarm, ArrayList<Integer> reminders, Subscription sub) {
		
		boolean changed = false;


		
		// The existing map is reused so that putAttribute compares against the stored values; with
		// a fresh map every put would count as a change.
		Map<String, String> postCustomAttributes = rule.getCustomAttributes() != null ? rule.getCustomAttributes() :
			new HashMap<String, String>();
		
		// The subscribed="2" marker is what the exists filter in createOrUpdateRule matches, and
		// inst_id is what execute's stale-rule cleanup compares against the seen instance ids.
		changed = putAttribute(postCustomAttributes, "subscribed", "2", changed);
		changed = putAttribute(postCustomAttributes, "inst_id", String.valueOf(instanceId), changed);		
		
		rule.setCustomAttributes(postCustomAttributes);
		
		Map<String, String> postValueCustomAttributes = rule.getEvent().getCustomAttributes() != null ? 
			rule.getEvent().getCustomAttributes() : new HashMap<String, String>();
		
		// A subscription-level relative_alarm is copied first, but a non-empty reminders list
		// overwrites it further down.
		if (sub != null && sub.getCustomAttributes() != null && sub.getCustomAttributes().containsKey("relative_alarm")) {
			changed = putAttribute(postValueCustomAttributes, "relative_alarm", sub.getCustomAttributes().get("relative_alarm"), changed);
		}		
		
		// A subscription alarm_type takes priority; without one, an event with no alarm gets "2",
		// and an event with an alarm loses any stored alarm_type.
		if (sub != null && sub.getCustomAttributes() != null && sub.getCustomAttributes().containsKey("alarm_type")) {
			changed = putAttribute(postValueCustomAttributes, "alarm_type", sub.getCustomAttributes().get("alarm_type"), changed);
		}else {
			//if there is no alarm, fall back to a default alarm type.
			if(hasAlarm==0) {
				changed = putAttribute(postValueCustomAttributes, "alarm_type", String.valueOf(2), changed);
			}else if(postValueCustomAttributes.containsKey("alarm_type")){
				postValueCustomAttributes.remove("alarm_type");
				changed = true;
			}
			
		}
		
		changed = putAttribute(postValueCustomAttributes, "sound_type", String.valueOf(1), changed);
		
		// Reminder minutes come in negated from execute, and a 0 entry is added so there is also
		// an alarm at the start time. Example: one 15-minute reminder gives [-15], which becomes
		// [-15,0] and is stored as "[-15,0]". This changes the caller's list.
		if(reminders != null && reminders.size()>0 ) {
			if(!reminders.contains(0)) {
				reminders.add(0);
			}
			changed = putAttribute(postValueCustomAttributes, "relative_alarm", new Gson().toJson(reminders), changed);
		}
		
		rule.getEvent().setCustomAttributes(postValueCustomAttributes);
		
		if(rule.getTask().getValue()!=null && rule.getTask().getValueString().contains("//global.gotomeeting.com/join/")) {
			// The marker "//global.gotomeeting.com/join/" is 30 characters long, so this takes the
			// 9 characters right after it as the meeting id. Fewer than 9 trailing characters make
			// substring throw, which ends the whole import in the catch of execute.
			String meetingId = rule.getTask().getValueString().substring(rule.getTask().getValueString().indexOf("//global.gotomeeting.com/join/")+30,rule.getTask().getValueString().indexOf("//global.gotomeeting.com/join/")+39);
			// The task's existing attribute map is reused for the same comparison reason as the
			// rule and event maps above.
			Map<String, String> customTaskAttrs = rule.getTask().getCustomAttributes() != null ? rule.getTask().getCustomAttributes() :
			new HashMap<String, String>();
			if (sub != null && sub.getCustomAttributes() != null && sub.getCustomAttributes().containsKey("action")) {
				changed = putAttribute(customTaskAttrs, "action", sub.getCustomAttributes().get("action"), changed);		
			}else {
				changed = putAttribute(customTaskAttrs, "action", "0", changed);
			}
			if (sub != null && sub.getCustomAttributes() != null && sub.getCustomAttributes().containsKey("action_btn")) {
				changed = putAttribute(customTaskAttrs, "action_btn", sub.getCustomAttributes().get("action_btn"), changed);		
			}else {
				changed = putAttribute(customTaskAttrs, "action_btn", "Join Meeting", changed);
			}
			if (sub != null && sub.getCustomAttributes() != null && sub.getCustomAttributes().containsKey("action_value")) {
				changed = putAttribute(customTaskAttrs, "action_value", sub.getCustomAttributes().get("action_value"), changed);
			}else {
				// With no subscription override, the join address is rebuilt from the fixed prefix
				// and the nine-character id taken above.
				changed = putAttribute(customTaskAttrs, "action_value", "https://global.gotomeeting.com/join/"+meetingId, changed);
			}
			rule.getTask().setCustomAttributes(customTaskAttrs);
		}
			
		return changed;
	}

	/**
	 * Returns the instances of the given calendars from now until six months ahead, or null if
	 * calendar access is denied.
	 */
	private Cursor queryInstances(ArrayList<Integer> calIds) {
		
		String[] selectCalInstanceField = new String[]{CalendarContract.Instances._ID,
				  CalendarContract.Instances.DTSTART,
				  CalendarContract.Instances.DTEND,
				  CalendarContract.Instances.BEGIN,
				  CalendarContract.Instances.END,
				  CalendarContract.Instances.RRULE,
				  CalendarContract.Instances.TITLE,
				  CalendarContract.Instances.DESCRIPTION,
				  CalendarContract.Instances.HAS_ALARM,
				  CalendarContract.Instances.EVENT_ID};

		try {
			String calSelection = "(";
			// Ids 3 and 7 give "(3,7)"; an empty list leaves "()".
			for (int i = 0; i < calIds.size(); i++) {
				calSelection += "" + String.valueOf(calIds.get(i)) + ",";
			}
			// Drops the trailing comma, but only when at least one id was written.
			if (calSelection.indexOf(',') > -1) {
				calSelection = calSelection.substring(0, calSelection.length() - 1);
			}
			calSelection += ")";

			Calendar endTime = Calendar.getInstance();
			endTime.add(Calendar.MONTH, 6);

			Uri.Builder builder =
					CalendarContract.Instances.CONTENT_URI.buildUpon();
			// The Instances URI takes the begin and end of the time window as two appended path
			// segments, in milliseconds.
			ContentUris.appendId(builder, System.currentTimeMillis());
			ContentUris.appendId(builder, endTime.getTimeInMillis());

			Uri eventUriWithInstances = builder.build();
			return context2.getContentResolver().query(eventUriWithInstances,
					selectCalInstanceField, CalendarContract.Instances.CALENDAR_ID + " in " +
							calSelection,
					new String[]{}, null);
		}catch(SecurityException e) {
			AppLog.error(logTag,"No permission to read events");
		}
		return null;
	}

	/**
	 * Reads the method and minutes of every reminder attached to one event id, or returns null if
	 * access is denied.
	 */
	private Cursor queryReminders(Long id) {
		String[] cursorColumns = new String[]{CalendarContract.Reminders._ID,
				  CalendarContract.Reminders.METHOD,
				  CalendarContract.Reminders.MINUTES};
		try {
			Cursor cursor = context2.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI,
					cursorColumns, CalendarContract.Reminders.EVENT_ID + " = " + id, new String[]{}, null);
			return cursor;
		}catch(SecurityException e) {
			AppLog.error(logTag,"No permission to read events");
		}
		return null;
	}


	/**
	 * Lists only visible calendars, ordered by account name so that calendars of the same account
	 * appear next to each other in the form.
	 */
	private static Cursor queryCalendars(Context context) {
		String[] cursorColumns = new String[]{CalendarContract.Calendars._ID,
				  CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
				  CalendarContract.Calendars.ACCOUNT_TYPE,
				  CalendarContract.Calendars.ACCOUNT_NAME,
				  CalendarContract.Calendars.OWNER_ACCOUNT};

		try {
			Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
					cursorColumns, CalendarContract.Calendars.VISIBLE + " = 1", new String[]{},
					CalendarContract.Calendars.ACCOUNT_NAME + " ASC");
			return cursor;
		}catch(SecurityException e) {
			AppLog.error(logTag,"No permission to read events");
		}
		return null;
	}

	/**
	 * Builds the single multiselect field "cal_ids" for the settings form. Its options are the
	 * visible calendars, and the preselected values come from the subscription merged with the
	 * saved sync attributes.
	 */
	public static ArrayList<CustomFormAttribute> getCalendarFormAttributes(Context context, Subscription sub) {
		ArrayList<CustomFormAttribute> retval = new ArrayList<CustomFormAttribute>();
		CustomFormAttribute calendarsField = new CustomFormAttribute();
		calendarsField.setLabel("Choose Accounts");
		calendarsField.setName("cal_ids");
		calendarsField.setFieldType("multiselect");
		if(sub!=null) {
			Map<String, String> custAttrs = sub.getCustomAttributes() != null ? sub.getCustomAttributes()
					: new HashMap<String, String>();
					// Saved values replace any keys of the same name on the subscription, whose
					// map is changed in place.
					custAttrs.putAll(loadSyncAttributes(context));
					sub.setCustomAttributes(custAttrs);
			
			if(sub.getCustomAttributes()!=null && sub.getCustomAttributes().get("cal_ids")!=null) {
				ArrayList<String> selectedCalIds = null;
				try {
					// A value that is not a JSON array, such as a plain 5, fails to parse and is
					// treated as a single selected id.
					selectedCalIds = new Gson().fromJson(sub.getCustomAttributes().get("cal_ids"), ArrayList.class);
				}catch(Exception ex) {
					selectedCalIds = new ArrayList<String>();
					selectedCalIds.add(sub.getCustomAttributes().get("cal_ids"));
				}
				calendarsField.setValues(selectedCalIds);
			}	
			
		}		
		Cursor cur = CalendarSyncImporter.queryCalendars(context);
		
		ArrayList<CustomFormAttribute.Option> options = new ArrayList<CustomFormAttribute.Option>();
		if(cur!=null) {
			int iName = cur.getColumnIndex(CalendarContract.Calendars._ID);
			int iOwner = cur.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
			int iAccType = cur.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE);
			int iAccName = cur.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME);
			int iIsOnwer = cur.getColumnIndex(CalendarContract.Calendars.OWNER_ACCOUNT);
			int iDispName = cur.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
			while (cur.moveToNext()) {
				
				String calName = cur.getString(iDispName);
				String calType = cur.getString(iAccType);
				String calAccName = cur.getString(iAccName);
				// calendars not owned by the account are indented under it
				if(!(calName.equals(cur.getString(iIsOnwer)))) {
					calName = "\t\t\t   " + calName;
				}
				CustomFormAttribute.Option option = new CustomFormAttribute.Option();
				option.setLabel(calName);
				// The option value is the calendar's _ID as text, which is what execute later
				// reads back from cal_ids.
				option.setValue(String.valueOf(cur.getInt(iName)));
				options.add(option);
			}
			cur.close();
		}
		calendarsField.setOptions(options);
		retval.add(calendarsField);
		
		return retval;
	}

	
	/**
	 * Returns the attributes execute saved on an earlier run, or an empty map when nothing with
	 * text was stored.
	 */
	private static Map<String, String> loadSyncAttributes(Context context) {
		Map<String, String> retval = new HashMap<String,String>();
		String syncAttributes = AppPrefs.getOffSubsValue(context, "calendar_sync@pireminder.com");
		if(StringUtils.hasText(syncAttributes)) {
			retval.putAll(new Gson().fromJson(syncAttributes, Map.class));
		}
		return retval;
	}
	
	/**
	 * Returns a new, unsaved rule only when no stored imported rule matches the name, the current
	 * user and the start millis. Otherwise it updates the first match in place, queues the others
	 * for deletion and returns null. It also returns null when the start is null or when the same
	 * key was already seen in this run.
	 */
	private Rule createOrUpdateRule(String name, String description, Long calResourceDateL, Long calResourceId, int hasAlarm, ArrayList<Integer> reminders,Subscription sub) {

		Calendar cal = Calendar.getInstance();
		boolean timeParsed = false;
		try {
			if(calResourceDateL!=null) {
				cal.setTimeInMillis(calResourceDateL);
				timeParsed = true;
			}

		}catch(Exception ex) {
			AppLog.error(logTag, ex.getMessage());
		}

		if(!timeParsed) return null;
		
		// already handled in this pass, probably a repeat event
		if(seenKeys.contains(name + cal.getTimeInMillis())) {
			return null;
		}
		
		// Each key is a column expression together with its operator; the exists subquery limits
		// the match to rules that applyAttributes marked subscribed="2".
		HashMap<String, String> queryString = new HashMap<String, String>();
		queryString.put("rule.name=", name);
		queryString.put("rule.user_for=", PiReminderApp.currentUser.getEmail());
		
		queryString.put("cast(event.value as int)=", String.valueOf(cal.getTimeInMillis()));
		queryString.put("exists", "(select 1 from rule_attrs ra where ra.rule = rule._id and ra.name='subscribed' and ra.value='2')");
		// Ordered by last_updated, so that order decides which duplicate is the one kept.
		List<Rule> existingRules = PiReminderApp.ruleDao.findFiltered(queryString, "last_updated", -1);
		if(existingRules.size()>0) {//remote duplicates				
			for(int i = 0; i  < existingRules.size(); i++) {
				Rule existingRule = existingRules.get(i); //update the first and drop the rest
				if(i>0) {
					// A server id above zero sends the duplicate to both-sides deletion by id;
					// anything else is deleted as a client rule.
					if(existingRules.get(i).getServerId()>0) { //from server not client
						deletedServerIds.add(existingRule.getServerId());
					}else {
						deletedClientRules.add(existingRule);
					}
					continue;
				}
				boolean isModified = false;
				if(!existingRule.getName().equals(name)) {
					existingRule.setName(name);
					isModified = true;
				}
				// The event and task are reloaded by id so the comparisons run against stored
				// values, and then they are attached back to the rule.
				EventBase event = PiReminderApp.eventDao.findById(existingRule.getEvent().getId());
				if(!event.getLongValue().equals(cal.getTimeInMillis())) {
					event.setValue(cal.getTimeInMillis());
					isModified = true;
				}
				
				existingRule.setEvent(event);
				
				TaskBase task = PiReminderApp.taskDao.findById(existingRule.getTask().getId());
				// A null stored value always counts as a change, even when the new description is
				// null as well.
				if(task.getValue()==null || !task.getValue().equals(description)) {
					task.setValue(description);
					isModified = true;
				}
				existingRule.setTask(task);
				
				if(applyAttributes(existingRule, calResourceId, hasAlarm, reminders, sub)) {
					isModified = true;
				}

				
				// The timestamp is set on every matched rule, but only modified rules are queued
				// and passed to saveRules.
				existingRule.setLastUpdated(Calendar.getInstance().getTimeInMillis());
				// The contains check keeps a rule from being queued twice when several rows match
				// it.
				if(!updatedRules.contains(existingRule) && isModified) {
					updatedRules.add(existingRule);
				}
				
			}
				
		}else {
			// Only new rules record their key. A later row with the same title and start in the
			// same run is then skipped, because the new rule is not in the database until execute
			// saves it.
			seenKeys.add(name + cal.getTimeInMillis());
			Rule rule = new Rule();
			EventBase datetimeEvent = new DateTimeEvent();
			datetimeEvent.setName("abc");
			datetimeEvent.setValue(cal.getTimeInMillis());
			rule.setEvent(datetimeEvent);
			TaskBase alarmTask = new AlarmTask();
			alarmTask.setName("abc");
			alarmTask.setValue(description);
			rule.setTask(alarmTask);
			rule.setUserBy("calendar_sync@pireminder.com");
			rule.setUserFor(PiReminderApp.currentUser.getEmail());
			// A server id of -1 marks the rule as client-only under the greater-than-zero checks
			// used elsewhere.
			rule.setServerId(-1L);
			rule.setName(name);			
			// The changed flag is not needed here, since a new rule is always saved.
			applyAttributes(rule, calResourceId, hasAlarm, reminders, sub);
			return rule;
		}
		return null;
	}	

	/**
	 * Returns the number of new rules created, or 0 when a run is already active or an exception
	 * occurs.
	 */
	@Override
	public int execute(Context context, Subscription sub, boolean showUserFeedBack) {
		if(importRunning) {
			AppLog.error(logTag, "Import already running");
			return 0;
		}
		importRunning = true;
		try {

			if(showUserFeedBack)
				Toast.makeText(context, context.getString(R.string.text_importing_calendar),Toast.LENGTH_SHORT).show();
			
			int rulesAdded = 0;
			ArrayList<Integer> calIds = new ArrayList<Integer>();
			ArrayList<Long> seenInstanceIds = new ArrayList<Long>();
			context2=context;
			ArrayList<Rule> tempRules = null;
			seenKeys = new ArrayList<String>();
			if(sub!=null && sub.getCustomAttributes()!=null && sub.getCustomAttributes().get("cal_ids")!=null) {
				try {
					// A value that is not a JSON array is parsed as a single integer id. The full
					// attribute map is then saved so that the form and getSubscription can reload
					// it.
					calIds = new Gson().fromJson(sub.getCustomAttributes().get("cal_ids"), ArrayList.class);
				}catch(Exception ex) {
					calIds.add(Integer.parseInt(sub.getCustomAttributes().get("cal_ids")));
				}
				//save the ids for the next time
				AppPrefs.setOffSubsValue(context, "calendar_sync@pireminder.com", new Gson().toJson(sub.getCustomAttributes()));
			}
			
			// When the subscription has no cal_ids, the list stays empty and the query is run with
			// "()".
			Cursor cal = queryInstances(calIds);
			if(cal!=null) {
				// Despite the names, iEventId reads the instance _ID and iInstanceId reads
				// EVENT_ID. So calResourceId is the instance id stored as inst_id, and calParentId
				// is the event id used to look up reminders.
				int iEventId = cal.getColumnIndex(CalendarContract.Instances._ID);
				int iInstanceId = cal.getColumnIndex(CalendarContract.Instances.EVENT_ID);
				int iName = cal.getColumnIndex(CalendarContract.Instances.TITLE);
				int iDesc = cal.getColumnIndex(CalendarContract.Instances.DESCRIPTION);
				int iCalDate = cal.getColumnIndex(CalendarContract.Instances.DTSTART);
				// BEGIN, the start of this particular occurrence, is what gets passed on, so each
				// recurrence has its own time; DTSTART is read but not used.
				int iCalDateU = cal.getColumnIndex(CalendarContract.Instances.BEGIN);
				int iRRule = cal.getColumnIndex(CalendarContract.Instances.RRULE);
				int iHasAlarm = cal.getColumnIndex(CalendarContract.Instances.HAS_ALARM);
				tempRules = new ArrayList<Rule>();
				try {
				while (cal.moveToNext()) {
					Long calResourceId = cal.getLong(iEventId);
					Long calParentId = cal.getLong(iInstanceId);
					Long calResourceDateI = cal.getLong(iCalDate);
					Long calResourceDateU = cal.getLong(iCalDateU);
					
					String name = cal.getString(iName);
					String description = cal.getString(iDesc);
					String cal_type = cal.getString(iRRule);
					
					int hasAlarm = cal.getInt(iHasAlarm);
					// Rows with a blank title or with "birthday" anywhere in the title, in any
					// case, are skipped before their id is recorded, so the cleanup below removes
					// their earlier imports.
					if(!StringUtils.hasText(name) || name.toLowerCase().contains("birthday")) { //simply ignore these!
						continue;
					}
					ArrayList<Integer> reminders = new ArrayList<Integer>();
					// Reminders are read only when HAS_ALARM is 1, and minutes are negated, so a
					// reminder 10 minutes before becomes -10.
					if(hasAlarm==1) {
						Cursor cursorRem = queryReminders(calParentId);
						if(cursorRem!=null) {
							int iRemM= cursorRem.getColumnIndex(CalendarContract.Reminders.METHOD);
							int iRemMin= cursorRem.getColumnIndex(CalendarContract.Reminders.MINUTES);
							int remMethod = 0, remMinutes = 0;
							while (cursorRem.moveToNext()) {
								remMinutes = (-1 * cursorRem.getInt(iRemMin));
								remMethod = cursorRem.getInt(iRemM);
								reminders.add(remMinutes);
							}
							cursorRem.close();
						}
					}
					// The id is recorded before createOrUpdateRule runs, so rows that it skips as
					// repeats still count as present and escape the cleanup.
					seenInstanceIds.add(calResourceId);
					Rule rule = createOrUpdateRule(name, description, calResourceDateU, calResourceId, hasAlarm, reminders, sub);
					if(rule!=null) {
						tempRules.add(rule);
					}
				}
				} finally {
					// Runs even when processing a row throws, so the instance cursor is always
					// closed.
					cal.close();
				}
				if(tempRules.size()>0) {
					// All new rules from this run are saved in a single call.
					PiReminderApp.saveRules(context, tempRules, "SAVE_MULTI_BOTH", true);
				}
				rulesAdded+=tempRules.size();
			}
			
			// Queued updates are saved first, then duplicate deletions by server id, then
			// client-only duplicate deletions.
			if(updatedRules.size()>0){
				PiReminderApp.saveRules(context, updatedRules, "UPDATE_MULTI_CLIENT", true);
			}
			
			if (deletedServerIds.size() > 0) {
				PiReminderApp.saveRules(context, deletedServerIds, "DELETE_MULTI_BOTH", true);
			}
			
			if (deletedClientRules.size() > 0) {
				PiReminderApp.saveRules(context, deletedClientRules, "DELETE_MULTI_CLIENT", true);
			}


			//delete imported rules whose calendar instance is no longer present.
			String exist_not_in_off_sql ="(";
			// Builds a parenthesised list of the seen instance ids in the same way queryInstances
			// builds the calendar list.
			for(int i = 0; i < seenInstanceIds.size(); i ++){
				exist_not_in_off_sql+=(seenInstanceIds.get(i) + ",");
			}
			if(exist_not_in_off_sql.indexOf(',')>-1){
				exist_not_in_off_sql = exist_not_in_off_sql.substring(0, exist_not_in_off_sql.length() - 1);
			}
			exist_not_in_off_sql+=")";
			HashMap<String, String> queryString = new HashMap<String, String>();
			queryString.put("rule.user_by=", "calendar_sync@pireminder.com");
			// Selects rules created by the sync account whose inst_id is not among the ids seen in
			// this run.
			queryString.put("exists", "(select 1 from rule_attrs ra where ra.rule = rule._id and ra.name='inst_id' and ra.value not in "+exist_not_in_off_sql+")");
			
			ArrayList<Rule> ruleToDelete = (ArrayList<Rule>) PiReminderApp.ruleDao.findFiltered(queryString, "last_updated", -1);
			// The cal check means cleanup runs only when the instance query returned a cursor, so
			// a denied permission does not delete the imported rules.
			if(cal!=null && ruleToDelete.size()>0){
				ArrayList<Long> ids = new ArrayList<Long>();
				ArrayList<Rule> clientRules = new ArrayList<Rule>();
				for(Rule r :ruleToDelete){
					if(r.getServerId()>0) {
						ids.add(r.getServerId());
					}else {
						clientRules.add(r);
					}
				}
				if(ids.size()>0) {
					PiReminderApp.saveRules(context, ids, "DELETE_MULTI_BOTH", true);
				}
				if(clientRules.size()>0) {
					PiReminderApp.saveRules(context, clientRules, "DELETE_MULTI_CLIENT", true);
				}
			}
			
			// The flag is cleared here before the closing toast and again in finally, so it is
			// also reset on the exception path.
			importRunning = false;
			if (showUserFeedBack)
				Toast.makeText(context, context.getString(R.string.text_reminders_added, rulesAdded),Toast.LENGTH_SHORT).show();

			return rulesAdded;
		}catch(Exception ex) {
			// Any failure is logged and the method returns 0, but rules that were already saved
			// before the failure remain saved.
			AppLog.error(logTag,ex.getMessage());
		}finally {
			importRunning = false;
		}
		return 0;
	}

    	@Override
    	public boolean hasPermission(Activity activity) {
		if(permissions!=null && permissions.length>0) {
			return LinkUtils.hasPermissions(activity,permissions);
		}
		return true;
    	}

	@Override
	public boolean requestPermissionIfNeeded(Activity activity) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(LinkUtils.requestPermissions(activity, 123, CalendarSyncImporter.permissions)) {
				return true;
			}
		}
		return false;
	}


	@Override
	public Subscription getSubscription(Context context) {
		Subscription sub = new Subscription();
		User dummyUser = new User();
		dummyUser.setFirstName("Calendar");
		dummyUser.setEmail("calendar_sync@pireminder.com");
		dummyUser.setStatus("Subscribe to sync your Calendar Event & Reminders");		
		sub.setUserTo(dummyUser);
		sub.setType(1);
		if(SubscriptionListFragment.getOfflineEmails(context).contains( dummyUser.getEmail())) {
			sub.setStatus(1);
		}
		Map<String, String> custAttrs = loadSyncAttributes(context);

		sub.setCustomAttributes(custAttrs);
		return sub;
	}

}
