/*
 * Holds a point in time as a value whose string form is epoch milliseconds, and turns it into
 * several display strings for an event. getValue parses that value, and every formatter except
 * setMaxValueString and setTimeValueString starts from it. Formatters compare the instant with the
 * current clock. They produce relative text ("n min ago") when it is near, a
 * today/yesterday/tomorrow or date label, a short clock time, or a full date and time. Results are
 * stored in the inherited valueString, miniValueString, maxValueString and timeValueString fields
 * rather than returned.
 */
package com.quavotec.pireminder.model.events;

import app.support.AppLog;

import android.content.Context;
import android.text.format.DateFormat;

import com.quavotec.pireminder.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeEvent extends EventBase {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "datetime";
    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * The value must have a toString() that parses as a decimal long of epoch milliseconds.
     * Otherwise getValue and the formatters below cannot read it.
     */
    public DateTimeEvent(Object value) {
        super.setType(TYPE);
        this.value = value;
    }

    public DateTimeEvent() {
        super.setType(TYPE);
    }

    /**
     *
     * @return value (UnixTime)
     */
    @Override
    public Long getValue(){
        Long time;
        try {
            time = new Date(Long.valueOf(this.value.toString())).getTime();
        }catch (NumberFormatException e) {
            time = null;
            AppLog.error("DateTimeEvent", e.getMessage());
        }
        return time;
    }

    @Override
    public void setValueString(Context context) {
        // Splits the signed distance to the event into components. For example, 2 h 5 min 40 s
        // ahead is 7,540,000 ms, giving seconds 40, minutes 5, hours 2 and days 0. Java's % keeps
        // the sign, so for a past instant all components are zero or negative.
        long millis = getValue();
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        long remaining = millis - now;
        long seconds = (remaining / 1000) % 60;
        long minutes = (remaining / (60 * 1000)) % 60;
        long hours = (remaining / (60 * 60 * 1000)) % 24;
        long days = (remaining / (24 * 60 * 60 * 1000));
        // For example, 59 min 45 s ahead becomes 0 min and one more hour, so the text reads "1
        // hour" rather than "59 minutes".
        if (seconds > 30 && minutes == 59) { minutes = 0; hours++; } // rounded up to the next hour
        // The relative branch is taken only when days is 0 and hours is at most 12. A past instant
        // within the last day therefore also lands here, with negative components.
        if(!((days > 0) || (days < 0) || (hours > 12))){
            String valueString = "";
            boolean distanceInPast = false;
            //hours
            if (hours != 0) {
                if (hours < 0){
                    hours *= -1;
                    distanceInPast = true;
                }
                valueString += context.getString(R.string.text_n_hour, hours);
            }
            //minutes
            if ( minutes != 0) {
                if(minutes < 0){
                    minutes *= -1;
                    distanceInPast = true;
                }
                //round to the higher minutes
                long minRound = minutes + ( ((seconds > 30) && (minutes > 0)) ? 1:0 );
                valueString += " " + context.getString(R.string.text_n_minute, minRound);
            }
            //seconds
            if(valueString.equals("")){
                if(seconds < 0){
                    seconds *= -1;
                    distanceInPast = true;
                }
                valueString += context.getString(R.string.text_n_second, seconds);
            }
            if (distanceInPast) {
                valueString += " " + context.getString(R.string.text_ago);
            }
            this.valueString = valueString;
        }else{
            // For distant instants the stored text becomes the date label from getTypeString, a
            // comma, and the short form from getMiniValueString.
            if(!android.text.format.DateFormat.is24HourFormat(context)) {
                valueString = getTypeString(context) + ", " + getMiniValueString(context);
            }else{
                valueString = getTypeString(context) + ", " + getMiniValueString(context);
            }
        }

    }

    @Override
    public String getMaxTypeString(Context appContext) {
        // Same decision as getTypeString but with full month names. The differences compare
        // calendar fields, not elapsed time.
        long millis = getValue();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        Calendar now = Calendar.getInstance();

        long year, month, day;
        // For example, Dec 31 against Jan 1 gives a year difference, so the full dated form is
        // returned even though only a day apart.
        year = calendar.get(Calendar.YEAR) - now.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) - now.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH) - now.get(Calendar.DAY_OF_MONTH);
        if (year != 0) {
            SimpleDateFormat smp = new SimpleDateFormat("d MMMM, yyyy", Locale.US);
            return smp.format(calendar.getTime());
        }

        if (month != 0) {
            SimpleDateFormat smp = new SimpleDateFormat("d MMMM", Locale.US);
            return smp.format(calendar.getTime());
        }
        String datetmp;
        // This is reached only inside the same month and year, so -1, 0 and 1 are exact calendar
        // neighbours. Other days fall back to "d MMMM".
        if(day == -1){
            datetmp = appContext.getString(R.string.text_yesterday);
        }else if(day == 0 ) {
            datetmp = appContext.getString(R.string.text_today);
        }else if(day == 1){
            datetmp = appContext.getString(R.string.text_tomorrow);
        }else{
            SimpleDateFormat smp = new SimpleDateFormat("d MMMM", Locale.US);
            return smp.format(calendar.getTime());
        }
        return datetmp;
    }

    @Override
    public String getTypeString(Context appContext) {
        // A null context yields an empty label instead of reading string resources.
        if (appContext == null) return "";
        long millis = getValue();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        Calendar now = Calendar.getInstance();

        long year, month, day;
        year = calendar.get(Calendar.YEAR) - now.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) - now.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH) - now.get(Calendar.DAY_OF_MONTH);
        // Abbreviated months are used here, e.g. "5 Mar, 2025" for another year, or "5 Mar" for
        // another month.
        if (year != 0) {
            SimpleDateFormat smp = new SimpleDateFormat("d MMM, yyyy", Locale.US);
            return smp.format(calendar.getTime());
        }

        if (month != 0) {
            SimpleDateFormat smp = new SimpleDateFormat("d MMM", Locale.US);
            return smp.format(calendar.getTime());
        }
        String datetmp;
        if(day == -1){
            datetmp = appContext.getString(R.string.text_yesterday);
        }else if(day == 0 ) {
            datetmp = appContext.getString(R.string.text_today);
        }else if(day == 1){
            datetmp = appContext.getString(R.string.text_tomorrow);
        }else{
            SimpleDateFormat smp = new SimpleDateFormat("d MMM", Locale.US);
            return smp.format(calendar.getTime());
        }
        return datetmp;
    }

    @Override
    public void setMaxValueString(Context context) {
        SimpleDateFormat smp;
        // The device's 12/24-hour setting picks the pattern. Locale.US keeps month and AM/PM names
        // in English.
        if(!android.text.format.DateFormat.is24HourFormat(context)) {
            smp = new SimpleDateFormat("MMM dd, yyyy, hh:mm a", Locale.US);
        }else{
            smp = new SimpleDateFormat("MMM dd, yyyy, HH:mm", Locale.US);
        }
        String sdate = smp.format(new Date(Long.valueOf(value.toString())));
        this.maxValueString = sdate;
    }

    @Override
    public void setMiniValueString(Context context) {

        // Without a context no resources can be read, so the short text is cleared.
        if(context == null){
            this.miniValueString = "";
            return;
        }
        long millis = getValue();
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        long remaining = millis - now;
        long seconds = ((remaining / 1000) % 60);
        long minutes = ((remaining / (60 * 1000)) % 60);
        long hours = ((remaining / (60 * 60 * 1000)) % 24);
        long days = (remaining / (24 * 60 * 60 * 1000));
        if (seconds > 30 && minutes == 59) { minutes = 0; hours++; } // rounded up to the next hour
        calendar.setTimeInMillis(millis);
        String sdate = "";
        // Any whole hour or day of distance shows the event's clock time. Only instants within the
        // hour get relative minute or second text.
        if((days != 0) || (hours != 0)) {
            //12 or 24 hour format
            if(!android.text.format.DateFormat.is24HourFormat(context)) {
                SimpleDateFormat smp = new SimpleDateFormat("h:mm a", Locale.US);
                sdate =  smp.format(calendar.getTime());
                // Drops ":00" so on-the-hour times read like "3 PM" instead of "3:00 PM".
                sdate =  sdate.replace(":00", "");
            }else{
                SimpleDateFormat smp = new SimpleDateFormat("H:mm", Locale.US);
                sdate = smp.format(calendar.getTime());
            }
        }else{
            //minutes
            boolean distanceInPast = false;
            if (minutes !=  0 ) {
                if(minutes < 0){
                    minutes *= -1;
                    distanceInPast = true;
                }
                //round to the higher minutes
                long minRound = minutes + ( ((seconds > 30) && (minutes > 0)) ? 1:0 );
                sdate += context.getString(R.string.text_n_min, minRound);
            }
            //seconds
            if(sdate.equals("")){

                if(seconds < 0){
                    seconds *= -1;
                    distanceInPast = true;
                }
                sdate += context.getString(R.string.text_n_sec, seconds);
            }
            if (distanceInPast) {
                sdate += " " + context.getString(R.string.text_ago);
            }
        }
        this.miniValueString = sdate;
    }

    @Override
    public void setTimeValueString(Context context) {
        SimpleDateFormat smp;
        if(!android.text.format.DateFormat.is24HourFormat(context)) {
            smp = new SimpleDateFormat("hh:mm a", Locale.US);
        }else{
            smp = new SimpleDateFormat("HH:mm", Locale.US);
        }
        // Formats only the time of day, always with two-digit hours, in the device's 12 or 24-hour
        // style.
        this.timeValueString = smp.format(new Date(Long.valueOf(this.value.toString())));
    }
}
