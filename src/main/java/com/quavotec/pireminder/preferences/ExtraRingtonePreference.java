/*
 * Replaces the system ringtone picker with an AlertDialog whose entries are built in onClick as
 * two parallel lists, values and titles, where index i in each list is the same entry. The
 * persisted string is the single shared state: onClick and setCustomRingtone write it, and
 * getSummary and the dialog's checked item read it. The custom sentinel is never persisted here; a
 * change listener has to finish the flow by calling setCustomRingtone and then notifyChanged.
 */
package com.quavotec.pireminder.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.quavotec.pireminder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A ringtone preference whose list also offers a custom entry ("content://custom"). Picking that
 * entry only hands the value to the change listener, which opens a picker of its own; the picked
 * ringtone comes back through setCustomRingtone and is then listed with the others.
 */
public class ExtraRingtonePreference extends RingtonePreference {
    /**
     * This sentinel is always listed last and is never stored by onClick itself.
     */
    private static final String CUSTOM_RINGTONE = "content://custom";

    public ExtraRingtonePreference(Context context) {
        super(context);
    }

    public ExtraRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtraRingtonePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onClick() {
        final List<String> values = new ArrayList<>();
        final List<String> titles = new ArrayList<>();
        Context context = getContext();
        if (getShowSilent()) {
            // Silent is stored as the empty string, which is also what getSummary reads as silent.
            values.add("");
            titles.add(context.getString(R.string.pref_ringtone_silent));
        }
        if (getShowDefault()) {
            values.add(String.valueOf(RingtoneManager.getDefaultUri(getRingtoneType())));
            titles.add(context.getString(R.string.pref_ringtone_default));
        }
        RingtoneManager ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(getRingtoneType());
        // The cursor may be null; when it is not, it is read to the end and then closed.
        Cursor cursor = ringtoneManager.getCursor();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                values.add(ringtoneManager.getRingtoneUri(cursor.getPosition()).toString());
                titles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
            }
            cursor.close();
        }
        // A stored ringtone that is not among the system ones, such as a custom pick made earlier,
        // is appended so it can show as checked.
        String current = getPersistedString("");
        if (!TextUtils.isEmpty(current) && !values.contains(current)) {
            values.add(current);
            titles.add(getRingtoneTitle(current));
        }
        values.add(CUSTOM_RINGTONE);
        titles.add(context.getString(R.string.pref_custom_ringtone));

        new AlertDialog.Builder(context)
                .setTitle(getTitle())
                .setSingleChoiceItems(titles.toArray(new CharSequence[0]), values.indexOf(current), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String value = values.get(which);
                        // The custom entry only notifies the listener and persists nothing,
                        // whatever the listener returns.
                        if (CUSTOM_RINGTONE.equals(value)) {
                            callChangeListener(value);
                        } else if (callChangeListener(value)) {
                            setCustomRingtone(value);
                            notifyChanged();
                        }
                    }
                })
                .setNegativeButton(R.string.text_cancel, null)
                .show();
    }

    /**
     * Stores the ringtone uri ("" for silent) as this preference's value.
     */
    public void setCustomRingtone(String ringtone) {
        persistString(ringtone);
    }

    /**
     * The override makes notifyChanged public, so code outside the preference can refresh it after
     * calling setCustomRingtone.
     */
    @Override
    public void notifyChanged() {
        super.notifyChanged();
    }

    @Override
    public CharSequence getSummary() {
        // Nothing stored gives the default summary, "" gives silent, and any other value gives its
        // ringtone title.
        String current = getPersistedString(null);
        if (current == null) {
            return super.getSummary();
        }
        if (current.isEmpty()) {
            return getContext().getString(R.string.pref_ringtone_silent);
        }
        return getRingtoneTitle(current);
    }

    private String getRingtoneTitle(String uri) {
        if (uri.equals(String.valueOf(RingtoneManager.getDefaultUri(getRingtoneType())))) {
            return getContext().getString(R.string.pref_ringtone_default);
        }
        Ringtone ringtone = RingtoneManager.getRingtone(getContext(), Uri.parse(uri));
        // When no Ringtone resolves for the uri, the raw uri string is shown instead.
        return ringtone != null ? ringtone.getTitle(getContext()) : uri;
    }
}
