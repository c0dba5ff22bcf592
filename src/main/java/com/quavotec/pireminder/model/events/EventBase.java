/*
 * Models a reminder event as an id, server id, name, type string and an untyped value, with most
 * behaviour kept as string entries in a custom attribute map. Typed getters read those entries,
 * parse them and fall back to fixed defaults when an entry is missing, blank or unparseable,
 * logging the failure. Display strings come from reflectively creating the event class that
 * AppConstants.EVENT_CLASS_MAP lists for the type, handing it this value and calling its
 * formatter; the results are cached in package fields that setValue clears. Recurrence, relative
 * alarm, do-not-disturb and time-zone-independent date handling all derive from getLongValue and
 * the same attribute map.
 */
package com.quavotec.pireminder.model.events;

import app.support.AppConstants;
import app.support.AppLog;
import app.support.LinkUtils;
import app.support.StringUtils;

import android.content.Context;

import recurrence.RecurrenceHelper;

import recurrence.RecurrenceDescriber;
import recurrence.RecurrenceRule;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class EventBase implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    /**
     * Used as the log tag by the relative alarm and time-zone methods; the other methods pass
     * literal tags.
     */
    private static final String TAG = EventBase.class.getCanonicalName();
    protected Long id;
    protected Long serverId;
    protected String name;
    protected String type;
    protected Object value; // could be long time in milliseconds, or location, place or
    // anything else By default it is long
    protected Map<String, String> customAttributes = null;

    public EventBase() {
    }

    /**
     * Leaves type, value and attributes null, so getLongValue returns 0 until a value is set.
     */
    public EventBase(Long id) {
        this.id = id;
    }

    /**
     * A null type or "datetime" yields a DateTimeEvent and anything else a plain EventBase; the
     * type is stored as given, so a null argument leaves type null.
     */
    public static EventBase getInstance(String eventType) {
        EventBase event;
        if ((eventType == null) || eventType.equals("datetime")) {
            event = new DateTimeEvent();
        } else {
            event = new EventBase();
        }
        event.setType(eventType);
        return event;
    }

    /**
     * Creates a new HashMap when the given map is null and assigns the map to customAttributes
     * before the put, so setRRule and setUntilDone on an event without attributes give it a fresh
     * map.
     */
    private void setAttr(Map<String, String> aAttrs, String key, String attr) {
        Map<String, String> attrs = aAttrs;
        if (attrs == null) {
            attrs = new HashMap<String, String>();
        }
        setCustomAttributes(attrs);

        LinkUtils.putAttr(attrs, key, attr);
    }

    /**
     * True only when an rrule is present and RecurrenceHelper reports a next occurrence later than
     * the current clock time, so a rule whose occurrences all lie in the past cannot repeat.
     */
    public boolean canRepeat() {
        return (isRepeat()) && (RecurrenceHelper.getNextOccurrence(this) > System.currentTimeMillis());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }
        if ((this.id == null) || (this.id == 0L)) {
            return false;
        }
        final EventBase test = (EventBase) obj;
        if (test.getId() == null) {
            return false;
        }
        return (test.getId() == this.id.longValue());
    }

    /**
     * Reads alarm_timeout as an int; like the other numeric attribute getters, a missing or blank
     * entry or a parse failure yields -1, and the failure message is logged.
     */
    public int getAlarmTimeout() {
        String value;
        try {
            value = LinkUtils.getAttrOrNull(this.customAttributes, "alarm_timeout");
            if (StringUtils.hasText(value)) {
                return Integer.parseInt(value);
            }
        } catch (Exception e) {
            AppLog.error("EventBase.getSoundTime", e.getMessage());
        }
        return -1;
    }

    /**
     * Same parse-or-default pattern on alarm_type, returning -1 when unset or not a number.
     */
    public int getAlarmType() {
        String value;
        try {
            value = LinkUtils.getAttrOrNull(this.customAttributes, "alarm_type");
            if (StringUtils.hasText(value)) {
                return Integer.parseInt(value);
            }
        } catch (Exception e) {
            AppLog.error("EventBase.getAlarmType", e.getMessage());
        }
        return -1;
    }

    /**
     * Parses the alarm_volume entry; isAlarmVolumeFromPhone and getSoundSetting read the same key,
     * the first treating exactly 1 as true.
     */
    public int getAlarmVolumeFromPhone() {
        String value;
        try {
            value = LinkUtils.getAttrOrNull(this.customAttributes, "alarm_volume");
            if (StringUtils.hasText(value)) {
                return Integer.parseInt(value);
            }
        } catch (Exception e) {
            AppLog.error("EB.getAlarmVolumeF...", e.getMessage());
        }
        return -1;
    }

    /**
     * Returns the auto_snooze entry, or -1 when absent or unparseable; isAutoSnoozeEnabled treats
     * any value above 0 as on.
     */
    public int getAutoSnoozeInterval() {
        String value;
        try {
            value = LinkUtils.getAttrOrNull(this.customAttributes, "auto_snooze");
            if (StringUtils.hasText(value)) {
                return Integer.parseInt(value);
            }
        } catch (Exception e) {
            AppLog.error("EB.getAutoSnoozeInte...", e.getMessage());
        }
        return -1;
    }

    /**
     * Returns the stored map itself, so callers and the update methods below that edit it change
     * this event directly.
     */
    public Map<String, String> getCustomAttributes() {
        return this.customAttributes;
    }

    /**
     * An unparseable dtstart is logged and then, like a missing one, falls through to the event
     * value; for example dtstart "abc" with value 5000 returns 5000.
     */
    public long getDtStart() {
        String dtstart;
        try {
            dtstart = LinkUtils.getAttrOrNull(this.customAttributes, "dtstart");
            if (StringUtils.hasText(dtstart)) {
                return Long.parseLong(dtstart);
            }
        } catch (Exception e) {
            AppLog.error("EventBase.getDtStart", e.getMessage());
        }
        // if dtstart does not exist in custom attributes, fall back to the event value
        return getLongValue();
    }

    public Long getId() {
        return this.id;
    }

    /**
     * Converts whatever value holds through its string form, so Long 5000 or the text "5000" both
     * give 5000; a null value or non-numeric content such as a place gives 0 rather than throwing,
     * so time calculations on such events start from 0.
     */
    public Long getLongValue() {
        try {
            return Long.parseLong(this.value.toString());
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Looks up the concrete class name in EVENT_CLASS_MAP by type, creates it with its no-argument
     * constructor, passes this event's value through its setValue(Object) and returns its
     * getMaxTypeString(Context) text. An unmapped type or any reflective failure gives an empty
     * string, and unlike the other display strings the result is not cached.
     */
    public String getMaxTypeString(final Context context) {
        try {
            if (AppConstants.EVENT_CLASS_MAP.get(this.type) == null) {
                return "";
            }
            final Class<?> cls = Class.forName(AppConstants.EVENT_CLASS_MAP.get(this.type));
            final Object eventInstance = cls.newInstance();
            final Method method = cls.getMethod("setValue", Object.class);
            method.invoke(eventInstance, this.value);
            final Method method1 = cls.getMethod("getMaxTypeString", Context.class);
            return method1.invoke(eventInstance, context).toString();
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InstantiationException | InvocationTargetException e) {
            return "";
        }
    }

    /**
     * Cached display text; each getter recomputes its field while it is null, empty or blank, and
     * setValue resets this and the other value strings to empty so they are rebuilt from the new
     * value.
     */
    String maxValueString;

    /**
     * When the reflective setter fails it leaves the field unchanged, so this can return null on a
     * fresh event and repeats the lookup on every call.
     */
    public String getMaxValueString(final Context context) {
        if (StringUtils.isBlank(this.maxValueString)) {
            setMaxValueString(context);
        }
        return this.maxValueString;
    }

    /**
     * Filled by setMiniValueString under the same lazy rule as maxValueString.
     */
    String miniValueString;

    /**
     * Same lazy pattern as getMaxValueString, backed by setMiniValueString.
     */
    public String getMiniValueString(final Context context) {
        if (StringUtils.isBlank(this.miniValueString)) {
            setMiniValueString(context);
        }
        return this.miniValueString;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns an empty string for non-repeating events; otherwise the rrule text is parsed into a
     * RecurrenceRule and described with the context's resources, and any parse or describe failure
     * also yields an empty string.
     */
    public String getRepeatString(final Context context) {
        if (!isRepeat()) {
            return "";
        }
        try {
            final RecurrenceRule rr = new RecurrenceRule();
            rr.parse(getRRule());
            return RecurrenceDescriber.describe(context, context.getResources(), rr, true);
        } catch (final Exception e) {
            return "";
        }
    }

    /**
     * Reads rrule and, when it has text, writes the same text back through setRRule and thus
     * setAttr; a missing rrule returns null with the map untouched, which is what isRepeat tests.
     */
    public String getRRule() {
        String rrule = LinkUtils.getAttrOrNull(this.customAttributes, "rrule");
        if (StringUtils.hasText(rrule)) {
            setRRule(rrule);
        }
        return rrule;
    }

    /**
     * Finds the next relative alarm at or after now, starting from the event time in getLongValue.
     * relative_alarm holds either a JSON array of minute offsets or one plain number. For example,
     * event at 10:00, entry [-30,-10], now 09:45: 09:30 is past, so 09:50 is chosen. With no
     * usable offset the map holds the unchanged event time and hasRelativeAlarm false.
     */
    public HashMap<String, Object> getRelativeAlarms() {
        long dateTime = getLongValue();
        boolean hasRelativeAlarms = false;
        if ((this.customAttributes != null) && this.customAttributes
                .containsKey("relative_alarm")) {
            String relativeAlarm = this.customAttributes.get("relative_alarm");
            if (StringUtils.hasText(relativeAlarm)) {
                try {
                    // Try to parse
                    JSONArray array = new JSONArray(relativeAlarm);
                    for (int i = 0; i < array.length(); i++) {
                        String minString = array.getString(i);
                        long min = Long.parseLong(minString);
                        long min2mills = TimeUnit.MINUTES.toMillis(min);
                        // Offsets are tried in array order and the loop stops at the first one not
                        // in the past, so later offsets are never considered once one qualifies.
                        if (dateTime + min2mills >= Calendar.getInstance().getTimeInMillis()) {
                            dateTime = dateTime + min2mills;
                            hasRelativeAlarms = true;
                            break;
                        }
                    }
                } catch (JSONException je) {
                    // A plain number such as -15 is not a JSON array, so this path reparses the
                    // whole entry as a single offset, applied only if the shifted time is not in
                    // the past.
                    try {
                        // if simple number then do this
                        long min = Long.parseLong(relativeAlarm);
                        long min2mills = TimeUnit.MINUTES.toMillis(min);
                        if (dateTime + min2mills >= Calendar.getInstance().getTimeInMillis()) {
                            dateTime = dateTime + min2mills;
                            hasRelativeAlarms = true;
                        }
                    } catch (Exception e) {
                        AppLog.error(EventBase.TAG, "relativeAlarm parseLoong error " +
                                e.getMessage() + "; relativeAlarm=" + relativeAlarm);
                    }
                } catch (Exception e) {
                    // Other failures, such as a non-numeric array element, end the loop there; no
                    // earlier offset matched, so the original event time is kept.
                    AppLog.error("getRelativeAlarms", "exp " + e.getMessage());
                }
            }
        }
        // Callers read the Boolean under hasRelativeAlarm and the Long time under datetime.
        final HashMap<String, Object> map = new HashMap<>();
        map.put("hasRelativeAlarm", hasRelativeAlarms);
        map.put("datetime", dateTime);
        return map;
    }

    public Long getServerId() {
        return this.serverId;
    }

    /**
     * Reads the same alarm_volume entry as getAlarmVolumeFromPhone, with the same -1 default.
     */
    public int getSoundSetting() {
        String value;
        try {
            value = LinkUtils.getAttrOrNull(this.customAttributes, "alarm_volume");
            if (StringUtils.hasText(value)) {
                return Integer.parseInt(value);
            }
        } catch (Exception e) {
            AppLog.error("EV.getSoundSetting", e.getMessage());
        }
        return -1;
    }

    /**
     * Parse-or-default on sound_timeout; unlike the other numeric getters the fallback is 10000
     * rather than -1.
     */
    public int getSoundTimeout() {
        String value;
        try {
            value = LinkUtils.getAttrOrNull(this.customAttributes, "sound_timeout");
            if (StringUtils.hasText(value)) {
                return Integer.parseInt(value);
            }
        } catch (Exception e) {
            AppLog.error("EventBase.getSoundTime", e.getMessage());
        }
        return 10000;// default 10 seconds
    }

    /**
     * sound_type or -1; isSoundLoop relies on this when sound_loop is unset.
     */
    public int getSoundType() {
        String value;
        try {
            value = LinkUtils.getAttrOrNull(this.customAttributes, "sound_type");
            if (StringUtils.hasText(value)) {
                return Integer.parseInt(value);
            }
        } catch (Exception e) {
            AppLog.error("EventBase.getSoundType", e.getMessage());
        }
        return -1;
    }

    /**
     * Filled by setTimeValueString and cleared by setValue.
     */
    String timeValueString;

    public String getTimeValueString(final Context context) {
        if (StringUtils.isBlank(this.timeValueString)) {
            setTimeValueString(context);
        }
        return this.timeValueString;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Unlike the value strings, setValue does not clear this, so it keeps describing the type
     * after a value change.
     */
    String typeString;

    /**
     * typeString is forced to an empty string when the reflective lookup leaves it null, so this
     * never returns null.
     */
    public String getTypeString(final Context context) {
        if (StringUtils.isBlank(this.typeString)) {
            setTypeString(context);
        }
        if (this.typeString == null) {
            this.typeString = "";
        }
        return this.typeString;
    }

    public Object getValue() {
        return this.value;
    }

    /**
     * Filled by setValueString and cleared by setValue.
     */
    String valueString;

    public String getValueString(final Context context) {
        if (StringUtils.isBlank(this.valueString)) {
            setValueString(context);
        }
        return this.valueString;
    }

    /**
     * Falls back to 80 when volume is missing or unparseable.
     */
    public int getVolume() {
        String value;
        try {
            value = LinkUtils.getAttrOrNull(this.customAttributes, "volume");
            if (StringUtils.hasText(value)) {
                return Integer.parseInt(value);
            }
        } catch (Exception e) {
            AppLog.error("EventBase.getVolume", e.getMessage());
        }
        return 80;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = (prime * result) + ((this.id == null) ? 0 : this.id.hashCode());
        return result * prime;
    }

    /**
     * True only when alarm_volume parses to exactly 1; any other number, blank or bad text is
     * false.
     */
    public boolean isAlarmVolumeFromPhone() {
        String value;
        try {
            value = LinkUtils.getAttrOrNull(this.customAttributes, "alarm_volume");
            if (StringUtils.hasText(value)) {
                return (1 == Integer.parseInt(value));
            }
        } catch (Exception e) {
            AppLog.error("EB.isAlarmVolumeF...", e.getMessage());
        }
        return false;
    }

    public boolean isAutoSnoozeEnabled() {
        String value;
        try {
            value = LinkUtils.getAttrOrNull(this.customAttributes, "auto_snooze");
            if (StringUtils.hasText(value)) {
                return Integer.parseInt(value) > 0;
            }
        } catch (Exception e) {
            AppLog.error("EB.isAutoSnooze...", e.getMessage());
        }
        return false;
    }

    /**
     * fullday counts as set for any integer above 0; missing or unparseable entries mean not
     * full-day.
     */
    public boolean isFullDayEvent() {
        String value;
        try {
            value = LinkUtils.getAttrOrNull(this.customAttributes, "fullday");
            if (StringUtils.hasText(value)) {
                return Integer.parseInt(value) > 0;
            }
        } catch (Exception e) {
            AppLog.error("EB.isFullDayEvent...", e.getMessage());
        }
        return false;
    }

    /**
     * Both dnd_from and dnd_to must be present; colons are stripped, so "22:00" becomes 2200 and
     * "07:30" becomes 730, and LinkUtils.isCurrentTimeInRange decides whether the current clock
     * time falls between them. Any parse failure is logged and reported as false.
     */
    public boolean isNowDoNotDisturbTime() {
        try {
            if ((this.customAttributes != null) && this.customAttributes
                    .containsKey("dnd_from")
                    && this.customAttributes
                    .containsKey("dnd_to")) {
                final long hourminDndFrom = Long.parseLong(LinkUtils.getAttrOrNull(this.customAttributes,
                        "dnd_from").replaceAll(":", ""));
                final long houminDndTo = Long.parseLong(LinkUtils.getAttrOrNull(this.customAttributes,
                        "dnd_to").replaceAll(":", ""));
                if ((hourminDndFrom > -1) && (houminDndTo > -1)) {
                    return LinkUtils.isCurrentTimeInRange(hourminDndFrom, houminDndTo);
                }
            }
        } catch (final Exception e) {
            AppLog.error("isNowDoNotDisturbTime", e.getMessage());
        }
        return false;
    }

    /**
     * Any text in rrule counts as repeating; whether the rule parses is not checked here.
     */
    public boolean isRepeat() {
        return StringUtils.hasText(getRRule());
    }

    /**
     * An explicit sound_loop loops only when it equals 1; when unset or unparseable, sound loops
     * for every sound type except 1, including the -1 default.
     */
    public boolean isSoundLoop() {
        String value;
        try {
            value = LinkUtils.getAttrOrNull(this.customAttributes, "sound_loop");
            if (StringUtils.hasText(value)) {
                return (1 == Integer.parseInt(value));
            }
        } catch (Exception e) {
            AppLog.error("EventBase.isLoop", e.getMessage());
        }
        return (getSoundType() != 1) ? true : false;
    }

    /**
     * True only when no_tz_ev has text that parses with AppConstants.DATE_TIME_FORMAT; the parsed
     * date itself is discarded.
     */
    public boolean isTZIndependent() {
        final Map<String, String> customAttributes = getCustomAttributes();
        if ((customAttributes != null) && customAttributes.containsKey("no_tz_ev")) {
            String noTzEvent = customAttributes.get("no_tz_ev");
            try {
                if (StringUtils.hasText(noTzEvent)) {
                    final SimpleDateFormat formatter = new SimpleDateFormat(AppConstants.DATE_TIME_FORMAT, Locale.US);
                    formatter.parse(noTzEvent);
                    return true;
                }
            } catch (Exception e) {
                AppLog.error(TAG, e.getMessage());
            }
        }
        return false;
    }

    /**
     * Case-insensitive match, so "done" counts and a missing entry does not.
     */
    public boolean isUntilDone() {
        return "DONE".equalsIgnoreCase(LinkUtils.getAttrOrNull(this.customAttributes, "until_done"));
    }

    /**
     * Like isNowDoNotDisturbTime but tests the event's own time: the value is formatted as HHmm in
     * the device's default zone, so 14:05 gives 1405, and checked against the stripped dnd_from
     * and dnd_to numbers by LinkUtils.isTimeInRange.
     */
    public boolean isValueInDoNotDisturbTime() {
        try {
            if ((this.customAttributes != null) && this.customAttributes
                    .containsKey("dnd_from")
                    && this.customAttributes
                    .containsKey("dnd_to")) {
                final long hourmin = Long.parseLong(new SimpleDateFormat("HHmm", Locale.US)
                        .format(new Date(getLongValue())));
                final long hourminDndFrom = Long.parseLong(LinkUtils.getAttrOrNull(this.customAttributes,
                        "dnd_from").replaceAll(":", ""));
                final long houminDndTo = Long.parseLong(LinkUtils.getAttrOrNull(this.customAttributes,
                        "dnd_to").replaceAll(":", ""));
                if ((hourminDndFrom > -1) && (houminDndTo > -1)) {
                    return LinkUtils.isTimeInRange(hourmin, hourminDndFrom, houminDndTo);
                }
            }
        } catch (final Exception e) {
            AppLog.error("isValueInDoNotDi...", e.getMessage());
        }
        return false;
    }

    /**
     * Defaults to on when vibrate is missing or unparseable; a numeric entry enables it only when
     * it equals 1.
     */
    public boolean isVibrateEnabled() {
        String value;
        try {
            value = LinkUtils.getAttrOrNull(this.customAttributes, "vibrate");
            if (StringUtils.hasText(value)) {
                return (1 == Integer.parseInt(value));
            }
        } catch (Exception e) {
            AppLog.error("EventBase.isVibrate", e.getMessage());
        }
        return true;
    }

    /**
     * Keeps the caller's map itself rather than a copy.
     */
    public void setCustomAttributes(final Map<String, String> customAttributes) {
        this.customAttributes = customAttributes;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    /**
     * Same reflective path as getMaxTypeString but stores the result in maxValueString; failures
     * are swallowed without logging and leave the previous cached value in place.
     */
    public void setMaxValueString(final Context context) {
        try {
            if (AppConstants.EVENT_CLASS_MAP.get(this.type) == null) {
                this.maxValueString = "";
                return;
            }
            final Class<?> cls = Class.forName(AppConstants.EVENT_CLASS_MAP.get(this.type));
            final Object eventInstance = cls.newInstance();
            final Method method = cls.getMethod("setValue", Object.class);
            method.invoke(eventInstance, this.value);
            final Method method1 = cls.getMethod("getMaxValueString", Context.class);
            this.maxValueString = method1.invoke(eventInstance, context).toString();
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InstantiationException | InvocationTargetException ignored) {
        }
    }

    /**
     * Same reflective path calling getMiniValueString; an unmapped type caches an empty string.
     */
    public void setMiniValueString(final Context context) {
        try {
            if (AppConstants.EVENT_CLASS_MAP.get(this.type) == null) {
                this.miniValueString = "";
                return;
            }
            final Class<?> cls = Class.forName(AppConstants.EVENT_CLASS_MAP.get(this.type));
            final Object eventInstance = cls.newInstance();
            final Method method = cls.getMethod("setValue", Object.class);
            method.invoke(eventInstance, this.value);
            final Method method1 = cls.getMethod("getMiniValueString", Context.class);
            this.miniValueString = method1.invoke(eventInstance, context).toString();
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InstantiationException | InvocationTargetException ignored) {
        }
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Writes through setAttr, so an event with no attribute map gains one here.
     */
    public void setRRule(final String rrule) {
        setAttr(this.customAttributes, "rrule", rrule);
    }

    public void setServerId(final Long serverId) {
        this.serverId = serverId;
    }

    /**
     * Same reflective path calling getTimeValueString on the mapped class.
     */
    public void setTimeValueString(final Context context) {
        try {
            if (AppConstants.EVENT_CLASS_MAP.get(this.type) == null) {
                this.timeValueString = "";
                return;
            }
            final Class<?> cls = Class.forName(AppConstants.EVENT_CLASS_MAP.get(this.type));
            final Object eventInstance = cls.newInstance();
            final Method method = cls.getMethod("setValue", Object.class);
            method.invoke(eventInstance, this.value);
            final Method method1 = cls.getMethod("getTimeValueString", Context.class);
            this.timeValueString = method1.invoke(eventInstance, context).toString();
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InstantiationException | InvocationTargetException ignored) {
        }
    }

    public void setType(final String type) {
        this.type = type;
    }

    /**
     * Same reflective path calling getTypeString; the result survives later setValue calls.
     */
    public void setTypeString(final Context context) {
        try {
            if (AppConstants.EVENT_CLASS_MAP.get(this.type) == null) {
                this.typeString = "";
                return;
            }
            final Class<?> cls = Class.forName(AppConstants.EVENT_CLASS_MAP.get(this.type));
            final Object eventInstance = cls.newInstance();
            final Method method = cls.getMethod("setValue", Object.class);
            method.invoke(eventInstance, this.value);
            final Method method1 = cls.getMethod("getTypeString", Context.class);
            this.typeString = method1.invoke(eventInstance, context).toString();
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InstantiationException | InvocationTargetException ignored) {
        }
    }

    /**
     * Stored through setAttr like setRRule; isUntilDone compares the entry against DONE.
     */
    public void setUntilDone(final String untilDone) {
        setAttr(this.customAttributes, "until_done", untilDone);
    }

    /**
     * Changing the value invalidates the four cached value strings so the next getter reformats
     * from the new value.
     */
    public void setValue(final Object value) {
        this.value = value;
        this.valueString = "";
        this.miniValueString = "";
        this.maxValueString = "";
        this.timeValueString = "";
    }

    /**
     * Same reflective path calling getValueString; on failure valueString keeps its previous
     * content.
     */
    public void setValueString(final Context context) {
        try {
            if (AppConstants.EVENT_CLASS_MAP.get(this.type) == null) {
                this.valueString = "";
                return;
            }
            final Class<?> cls = Class.forName(AppConstants.EVENT_CLASS_MAP.get(this.type));
            final Object eventInstance = cls.newInstance();
            final Method method = cls.getMethod("setValue", Object.class);
            method.invoke(eventInstance, this.value);
            final Method method1 = cls.getMethod("getValueString", Context.class);
            this.valueString = method1.invoke(eventInstance, context).toString();
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException | IllegalArgumentException ignored) {
        }
    }

    /**
     * Replaces only hour and minute of the current event time with those parsed from no_tz_ev_time
     * via AppConstants.TIME_FORMAT, keeping date, seconds and milliseconds; a value at 08:15:30
     * with a stored time of 09:45 becomes 09:45:30 on the same day. Both calendars use the
     * device's default zone, and setValue clears the cached strings.
     */
    public void updateEventValueBasedOnNoTZTimeValue() {
        final Map<String, String> customAttributes = getCustomAttributes();
        if ((customAttributes != null) && customAttributes.containsKey("no_tz_ev_time")) {
            final String noTzTimeString = customAttributes.get("no_tz_ev_time");
            try {
                if (StringUtils.hasText(noTzTimeString)) {
                    final SimpleDateFormat dateFormat = new SimpleDateFormat(AppConstants.TIME_FORMAT, Locale.US);
                    final Calendar calIScT = Calendar.getInstance();
                    calIScT.setTime(dateFormat.parse(noTzTimeString));
                    final Calendar currentCal = Calendar.getInstance();
                    currentCal.setTimeInMillis(getLongValue());
                    currentCal.set(Calendar.MINUTE, calIScT.get(Calendar.MINUTE));
                    currentCal.set(Calendar.HOUR_OF_DAY, calIScT.get(Calendar.HOUR_OF_DAY));
                    setValue(currentCal.getTimeInMillis());// update

                }
            } catch (Exception e) {
                AppLog.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * First resets the value from the full no_tz_ev date parsed in the device's current zone, then
     * always applies the no_tz_ev_time step, so when both entries are present the time entry sets
     * hour and minute.
     */
    public void updateEventValueBasedOnNoTZValue() {
        final Map<String, String> customAttributes = getCustomAttributes();
        if ((customAttributes != null) && customAttributes.containsKey("no_tz_ev")) {
            final String noTzEvent = customAttributes.get("no_tz_ev");
            try {
                if (StringUtils.hasText(noTzEvent)) {
                    final SimpleDateFormat formatter = new SimpleDateFormat(AppConstants.DATE_TIME_FORMAT, Locale.US);
                    final Date date = formatter.parse(noTzEvent);
                    // now set the date in value field (milliseconds)
                    setValue(date.getTime());
                }
            } catch (Exception e) {
                AppLog.error(TAG, e.getMessage());
            }
        }
        updateEventValueBasedOnNoTZTimeValue();
    }

    /**
     * Inverse of updateEventValueBasedOnNoTZTimeValue: rewrites no_tz_ev_time from the current
     * value, only when the key already exists, editing the shared attribute map in place.
     */
    public void updateNoTZTimeValueBasedOnEventValue() {
        final Map<String, String> customAttributes = getCustomAttributes();
        if ((customAttributes != null) && customAttributes.containsKey("no_tz_ev_time")) {
            final SimpleDateFormat formatter = new SimpleDateFormat(AppConstants.TIME_FORMAT, Locale.US);
            final String dateTimeString = formatter.format(new Date(getLongValue()));
            customAttributes.put("no_tz_ev_time", dateTimeString);
        }
    }

    /**
     * Rewrites no_tz_ev from the current value in the device's default zone, again only when the
     * entry is already present, so events without it stay time-zone dependent.
     */
    public void updateNoTZValueBasedOnEventValue() {
        final Map<String, String> customAttributes = getCustomAttributes();
        if ((customAttributes != null) && customAttributes.containsKey("no_tz_ev")) {
            final SimpleDateFormat formatter = new SimpleDateFormat(AppConstants.DATE_TIME_FORMAT, Locale.US);
            final String dateTimeString = formatter.format(new Date(getLongValue()));
            customAttributes.put("no_tz_ev", dateTimeString);
        }
    }

    /**
     * Same class choice as getInstance(String) plus the id, but the type must be non-null here: a
     * null s throws NullPointerException from equals.
     */
    public static EventBase getInstance(Long id, String s) {
        EventBase event;
        if (s.equals("datetime")) {
            event = new DateTimeEvent();
        } else {
            event = new EventBase();
        }
        event.setType(s);
        event.setId(id);
        return event;
    }
}
