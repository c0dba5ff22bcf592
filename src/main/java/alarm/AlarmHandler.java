package alarm;

import android.content.Context;

import com.quavotec.pireminder.model.Rule;

/**
 * Shows a fired rule to the user.
 */
public interface AlarmHandler {

    void handle(Context context, Rule rule);
}
