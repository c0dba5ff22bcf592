package app.ui;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.activities.LoginRegisterActivity;

/**
 * Base class of the app's activities.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Set by showHomeUp: the action bar's up arrow then ends the activity.
     */
    private boolean homeUpFinishes;

    /**
     * Shows the up arrow in the action bar; tapping it ends the activity.
     */
    protected void showHomeUp() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        homeUpFinishes = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (homeUpFinishes && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Not logged in (e.g. a notification tapped after logout): opens the login screen instead,
     * ends this activity and returns true.
     */
    protected boolean openLoginIfLoggedOut() {
        if (PiReminderApp.isLoggedIn()) {
            return false;
        }
        // The link this screen was opened with is opened after login
        startActivity(new Intent(this, LoginRegisterActivity.class).putExtra("EXTRA_RETURN_URI", getIntent().getData()));
        finish();
        return true;
    }
}
