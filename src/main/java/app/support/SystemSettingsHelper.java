/*
 * Checks two system settings that affect whether reminders fire on time, exact-alarm scheduling
 * and battery optimization, and prompts through confirm dialogs that open the matching settings
 * screens. checkAlarmAndBattery runs the alarm check first and goes on to the battery check only
 * when exact alarms are already allowed. Otherwise the battery check follows from the positive
 * button of the alarm dialog.
 */
package app.support;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.quavotec.pireminder.PiReminderApp;

public class SystemSettingsHelper
{
	public static void checkBatteryOptimization(Activity activity)
	{
		// The preference defaults to true; the dialog's second button sets it to false, which
		// stops this check on every later call. The check runs only on API 23 and above.
		boolean btry_optmz = AppPrefs.getPrefs(activity).getBoolean("btry_optmz", true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && btry_optmz)
		{
			String packageName = activity.getApplication().getPackageName();
			PowerManager pm = (PowerManager) activity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			if (!pm.isIgnoringBatteryOptimizations(packageName))
			{
				ThemeUtils.showConfirmDialog(activity, "Battery Optimization Enabled!", "Your reminders might not go off on scheduled time as Battery Optimization is enabled for Pi Reminder.", "Whitelist Pi Reminder", "", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
							activity.startActivity(intent);
						}
						catch (Exception e)
						{
							AppLog.error(SystemSettingsHelper.class.getName(), e.getMessage());
						}
					}
				}, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

						SharedPreferences.Editor editor = AppPrefs.getPrefs(activity).edit();
						editor.putBoolean("btry_optmz", false).apply();

					}
				});
				// The toast is shown each time the dialog is requested, before the user answers
				// it.
				Toast.makeText(activity, "Battery Optimization is enabled for Pi Reminder", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public static void checkAlarmAndBattery(FragmentActivity activity)
	{
		if (hasExactAlarmPermission(activity))
		{
			checkBatteryOptimization(activity);
		}
	}

	public static boolean hasExactAlarmPermission(Activity activity)
	{
		// Below API 31 no exact-alarm grant is checked, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			AlarmManager alarmMgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
			if (!alarmMgr.canScheduleExactAlarms())
			{
				ThemeUtils.showConfirmDialog(activity, "Alarm permission", "Your reminders will not go off as Pi Reminder does not Alarms & Reminders permission.", "Give Permission", "", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + PiReminderApp.getAppPackage())));
							// The battery check runs right after the settings screen is launched,
							// without waiting for the user to grant anything.
							checkBatteryOptimization(activity);
						}
						catch (Exception e)
						{
							AppLog.error(SystemSettingsHelper.class.getName(), e.getMessage());
						}
					}
				}, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

					}
				});
				// Returns false at once, before the user answers, so checkAlarmAndBattery skips
				// its own battery check.
				return false;
			}
		}
		return true;
	}
}
