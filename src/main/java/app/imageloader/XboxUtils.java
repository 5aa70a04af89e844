/*
 * Static helpers for an Android app that convert units, colours and locales, run view fades, store
 * a generated key used for decryption, and schedule background refreshes. Two wake-up alarms are
 * kept apart by request code: 101 for the regular refresh (AlarmBroadcastReceiver) and 102 for the
 * peak-hours refresh (PeakAlarmBroadcastReceiver). Each schedule method works out the next time
 * with its getNext*Time method, stores that time in PreferenceStore and then sets the alarm.
 * rescheduleAlarms recreates only the alarms whose pending intent no longer exists, and the cancel
 * methods use the same codes so that they match. Refresh work is enqueued with WorkManager under a
 * tag that hasRunningRefresh later queries, while widget updates and debug logging go out through
 * package-scoped broadcasts and an external log file.
 */
package app.imageloader;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.fentavik.xboxlivefriends.lite.R;
import com.fentavik.xboxlivefriends.providers.FriendsWidgetProvider;
import com.fentavik.xboxlivefriends.providers.GameWidgetProvider;
import com.fentavik.xboxlivefriends.receivers.AlarmBroadcastReceiver;
import com.fentavik.xboxlivefriends.receivers.PeakAlarmBroadcastReceiver;
import com.fentavik.xboxlivefriends.services.PrimaryRefreshService;
import com.fentavik.xboxlivefriends.worker.XboxLiveStatusRefreshWorker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Key;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGenerator;

import app.notification.ErrorToast;
import app.notification.NotificationChannels;
import app.notification.NotificationGroups;
import app.progress.ProgressKeys;

/**
 * Declared abstract and holding only static members, so callers use it without creating instances.
 */
public abstract class XboxUtils {
    /**
     * Monitor for getPrivateKey, so that two threads cannot each generate and store a different
     * key.
     */
    private static Object lock = new Object();


    /**
     * Converts density-independent pixels to physical pixels and rounds to the nearest int; for
     * example 16 dp at density 2.0 gives 32, and 3 dp at density 1.5 gives 4.5, which rounds to 5.
     */
    public static int dpToPx(Context context, int dp)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Produces a fresh 128-bit AES key as Base64 text (DEFAULT flags, so the text ends with a line
     * break). If the key generator throws, a random UUID string is returned in its place, so
     * callers always receive some non-null string.
     */
    protected static String generateEncryptionKey() {
        try {
            SecureRandom random = new SecureRandom();
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(128, random);
            Key key = keyGen.generateKey();
            if (key != null)
                return Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);
            return "";
        } catch (Exception e) {
            return UUID.randomUUID().toString();
        }
    }

    /**
     * Returns the key stored under "privateKey", creating and saving one on first use. The read,
     * generate and write run under the lock as one step, so concurrent first calls all end up with
     * the same key.
     */
    public static String getPrivateKey(Context context) {
        synchronized (lock) {
            String privateKey = PreferenceStore.getString(context, "privateKey", "");
            if (TextUtils.isEmpty(privateKey)) {
                privateKey = generateEncryptionKey();
                PreferenceStore.putString(context, "privateKey", privateKey);
            }
            return privateKey;
        }

    }

    /**
     * Reads a static int field by name through reflection; for a static field the object argument
     * passed to getInt is ignored. Returns -1 if the field is missing, not an int, or not
     * accessible.
     */
    public static int getStaticIntField(String fieldName, Class classType) {
        int out = -1;
        try {
            final Field field = classType.getDeclaredField(fieldName);
            out = field.getInt(field);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Reports whether the system battery saver is currently on, as seen by PowerManager.
     */
    public static boolean isPowerSaveMode(Context context)
    {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isPowerSaveMode())
        {
            return true;
        }
        return false;
    }

    /**
     * Treats any package name containing "lite" as the lite build; writeDebugLog uses the same
     * test to pick its log folder. Any exception yields false.
     */
    public static boolean isLiteBuild(Context context)
    {
        try {
            String pkgName = context.getPackageName();
            if (pkgName.contains("lite")) {
                return true;
            }
            return false;
        }
        catch (Exception e){
            return false;
        }
    }


    /**
     * With processOnly set, this answers from ControlThread.running alone. Otherwise it blocks
     * until WorkManager returns every job tagged REFRESH_TAG (the tag enqueueRefreshWork adds) and
     * reports true if any of them is not yet finished.
     */
    public static boolean hasRunningRefresh(Context context, boolean processOnly)
    {
        if (processOnly)
        {
            return ControlThread.running;
        }

        Future<List<WorkInfo>> info = WorkManager.getInstance(context).getWorkInfosByTag("REFRESH_TAG");
        List<WorkInfo> infoList = Collections.emptyList();
        try {
            // Blocks the calling thread until the query completes. If it fails or is interrupted,
            // the list stays empty and the method reports false.
            infoList = info.get();
        } catch (ExecutionException ee)
        {
            ee.toString();
        } catch (InterruptedException ie)
        {
            ie.toString();
        }

        for (WorkInfo workinfo : infoList) {
            if (!workinfo.getState().isFinished()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves each RGB channel toward 255 by the given fraction and keeps alpha unchanged. For
     * example, red 100 with fraction 0.5 gives (100·0.5/255 + 0.5)·255 = 177.5, which truncates to
     * 177. A fraction of 0 keeps the channel and a fraction of 1 gives 255.
     */
    public static int lightenColor(int color, float fraction)
    {
        float red = Color.red(color);
        float green = Color.green(color);
        float blue = Color.blue(color);
        float alpha = Color.alpha(color);
        int red2 = (int) ((red * (1.0F - fraction) / 255.0F + fraction) * 255.0F);
        int green2 = (int) ((green * (1.0F - fraction) / 255.0F + fraction) * 255.0F);
        int blue2 = (int) ((blue * (1.0F - fraction) / 255.0F + fraction) * 255.0F);
        return Color.argb((int)alpha, red2, green2, blue2);
    }

    /**
     * Language-region tags accepted by getSupportedLocale; matching against them ignores case.
     */
    private static String[] supportedLocales = new String[] { "es-AR", "en-AU", "de-AT", "nl-BE", "fr-BE", "br-BR", "pt-br", "en-CA", "fr-CA", "es-CL", "es-CO", "cs-CZ", "da-DA", "fi-FI", "fr-FR", "de-DE", "el-GR", "zh-HK", "en-HK", "hu-HU", "en-ID", "he-IL", "it-IT", "ja-JP", "ko-KR", "es-MX", "nl-NL", "en-NZ", "nb-NO", "pl-PL", "ru-RU", "en-SA", "en-SG", "sk-SK", "en-ZA", "es-ES", "sv-SE", "de-CH", "fr-CH", "zh-TW", "tr-TR", "en-UA", "en-GB", "en-US" };

    /**
     * On a case-insensitive match, the input is returned exactly as given, not the table's
     * spelling. "es-US" is mapped to "es-ES" and every other unmatched tag falls back to "en-US".
     */
    public static String getSupportedLocale(String locale)
    {
        for (int count = 0; count < supportedLocales.length; count++)
        {
            if (supportedLocales[count].equalsIgnoreCase(locale))
            {
                return locale;
            }
        }
        if (locale.equalsIgnoreCase("es-US"))
            return "es-ES";
        return "en-US";
    }

    /**
     * Makes the view visible right away and attaches a 500 ms alpha fade from 0 to 1 that slows
     * down toward the end.
     */
    public static void fadeInView(final View view) {
        view.setVisibility(View.VISIBLE);
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(500);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.setRepeatCount(1);
        view.setAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

    }

    /**
     * Same 500 ms decelerating fade-in as fadeInView, applied to a ViewGroup.
     */
    public static void fadeInGroup(final ViewGroup view) {
        view.setVisibility(View.VISIBLE);
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(500);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.setRepeatCount(1);
        view.setAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

    }


    /**
     * The group is set INVISIBLE before the animation is attached, so it stays hidden once the
     * 1000 ms accelerating fade-out ends.
     */
    public static void fadeOutGroup(final ViewGroup view) {
        view.setVisibility(View.INVISIBLE);
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(1000);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeOut);
        animation.setRepeatCount(1);
        view.setAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Frees the group's cached drawing once the fade-out has finished.
                view.destroyDrawingCache();
            }
        });

    }


    /**
     * Hides the view and attaches a 1000 ms accelerating fade from 1 to 0, with no listener.
     */
    public static void fadeOutView(final View view) {
        view.setVisibility(View.INVISIBLE);
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(1000);
        view.setAnimation(fadeOut);
    }

    /**
     * Hands the text to ErrorToast and runs it on the calling thread.
     */
    public static void showToast(Context context, String text) {
        new ErrorToast(context, text).run();
    }

    /**
     * Sends a progress update as a broadcast limited to this app's own package. The key joins the
     * type name and the name, so updates for the same type and name share one key; for example,
     * type SYNC with name "friends" gives "SYNCfriends".
     */
    public static void broadcastProgress(Context context, ProgressKeys.ProgressType type, String name, String title, int max, int value, boolean complete)
    {
        System.err.println("BroadcastProgress " + type.toString() + "-" + name + "-" + title + "-" + max + "-" + value);
        Intent intent = new Intent();
        intent.setAction("com.fentavik.xboxlivefriends.PROGRESS");
        intent.setPackage(context.getPackageName());
        ProgressKeys progressUpdate = new ProgressKeys();
        progressUpdate.setKey(type.name() + name);
        progressUpdate.setText(title);
        progressUpdate.setType(type);
        progressUpdate.setComplete(complete);
        progressUpdate.setMax(max);
        progressUpdate.setValue(value);
        intent.putExtra("ProgressVO" , progressUpdate);
        context.sendBroadcast(intent);
    }

    /**
     * Rebuilds the pending intent from the same receiver component and code 102 that
     * schedulePeakAlarm uses; extras do not count when intents are matched. Cancelling both the
     * alarm and the pending intent makes the FLAG_NO_CREATE lookup in rescheduleAlarms return null
     * afterwards.
     */
    public static void cancelPeakAlarm(Context context)
    {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(context, PeakAlarmBroadcastReceiver.class);
        alarmIntent.setPackage(context.getPackageName());
        PendingIntent pi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            pi = PendingIntent.getBroadcast(context, 102, alarmIntent, PendingIntent.FLAG_MUTABLE);
        } else
        {
            pi = PendingIntent.getBroadcast(context, 102, alarmIntent, 0);
        }
        am.cancel(pi);
        pi.cancel();
    }

    /**
     * Counterpart of cancelPeakAlarm for the regular refresh alarm, which uses request code 101.
     */
    public static void cancelRefreshAlarm(Context context)
    {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(context, AlarmBroadcastReceiver.class);
        alarmIntent.setPackage(context.getPackageName());
        PendingIntent pi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            pi = PendingIntent.getBroadcast(context, 101, alarmIntent,PendingIntent.FLAG_MUTABLE);
        }
        else
        {
            pi = PendingIntent.getBroadcast(context, 101, alarmIntent, 0);
        }
        am.cancel(pi);
        pi.cancel();
    }

    /**
     * Safe to call repeatedly: FLAG_NO_CREATE returns null only when no matching pending intent
     * exists, and only in that case is an alarm scheduled, so an existing alarm is never
     * duplicated. Regular refresh is enabled by default and peak refresh is disabled by default.
     */
    public static void rescheduleAlarms(Context context)
    {
        // if Refresh alarm is not set
        boolean refreshenabled = PreferenceStore.getBoolean(context, context.getResources().getString(R.string.pref_refresh), true);
        if (refreshenabled) {
            Intent alarmIntent = new Intent(context, AlarmBroadcastReceiver.class);
            alarmIntent.setPackage(context.getPackageName());
            PendingIntent pi;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pi = PendingIntent.getBroadcast(context, 101, alarmIntent,PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
            } else
            {
                pi = PendingIntent.getBroadcast(context, 101, alarmIntent, PendingIntent.FLAG_NO_CREATE);
            }

            if (pi == null) {
                scheduleRefreshAlarm(context);
            }
        }
        boolean peakRefreshenabled = PreferenceStore.getBoolean(context, context.getResources().getString(R.string.pref_refresh_peak), false);
        if (peakRefreshenabled) {
            Intent peakAlarmIntent = new Intent(context, PeakAlarmBroadcastReceiver.class);
            peakAlarmIntent.setPackage(context.getPackageName());
            PendingIntent peakPendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                peakPendingIntent = PendingIntent.getBroadcast(context, 102, peakAlarmIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
            }
            else
            {
                peakPendingIntent = PendingIntent.getBroadcast(context, 102, peakAlarmIntent, PendingIntent.FLAG_NO_CREATE);
            }

            if (peakPendingIntent == null) {
                schedulePeakAlarm(context);
            }
        }

    }


    /**
     * Returns the first missing network permission as a message, or null when both INTERNET and
     * ACCESS_NETWORK_STATE are granted.
     */
    public static String getNetworkPermissionError(Context context)
    {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return "Internet permission required";
        }
        else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "Access network state permission required";
        }
        return null;
    }

    /**
     * Returns a message when external-storage write permission is missing, or null when it is
     * granted; writeDebugLog writes only on null.
     */
    public static String getStoragePermissionError(Context context)
    {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return "Write external storage permission required";
        }
        return null;
    }


    /**
     * Shared formatter for the alarm log lines: 12-hour clock with an AM/PM marker, and seconds
     * padded to three digits by "sss".
     */
    final static private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MMM.dd hh:mm:sss aaa");

    /**
     * A non-positive time from getNextPeakTime (it returns -1 when disabled or when no day
     * qualifies) means no alarm is set. Otherwise the time is saved under "refreshNextPeak" and a
     * wall-clock wake-up alarm is set that may fire even while the device is idle.
     */
    public static void schedulePeakAlarm(Context context)
    {
        AlarmManager am =(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long nextPeakAlarmTime = getNextPeakTime(context);
        if (nextPeakAlarmTime > 0) {
            Intent alarmIntent = new Intent(context, PeakAlarmBroadcastReceiver.class);
            alarmIntent.setPackage(context.getPackageName());
            alarmIntent.putExtra("intent_peak",true);

            PendingIntent pi;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                pi = PendingIntent.getBroadcast(context,102, alarmIntent, PendingIntent.FLAG_MUTABLE);
            }
            else
            {
                pi = PendingIntent.getBroadcast(context, 102, alarmIntent, 0);
            }

            PreferenceStore.putLong(context, "refreshNextPeak", nextPeakAlarmTime);
            writeDebugLog(context,new Date().toLocaleString() +  " Next peak alarm set for " + dateFormat.format(nextPeakAlarmTime));
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextPeakAlarmTime, pi);
        }
    }

    /**
     * Same flow as schedulePeakAlarm for the regular refresh: code 101, no extra, and the time
     * saved under "refreshNext". A result of -1 from getNextRefreshTime when refresh is off leaves
     * no alarm set.
     */
    public static void scheduleRefreshAlarm(Context context)
    {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long nextAlarmTime = getNextRefreshTime(context);
        if (nextAlarmTime > 0) {
            Intent alarmIntent = new Intent(context, AlarmBroadcastReceiver.class);
            alarmIntent.setPackage(context.getPackageName());

            PendingIntent pi;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                pi = PendingIntent.getBroadcast(context,101, alarmIntent, PendingIntent.FLAG_MUTABLE);
            }
            else
            {
                pi = PendingIntent.getBroadcast(context, 101, alarmIntent, 0);
            }
            writeDebugLog(context,new Date().toLocaleString() +  " Next alarm set for " + dateFormat.format(nextAlarmTime));
            PreferenceStore.putLong(context, "refreshNext", nextAlarmTime);
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarmTime, pi);
        }
    }

    /**
     * Called when the refresh alarm fires: sets the next one.
     */
    public static void rescheduleRefreshAlarm(Context context)
    {
        scheduleRefreshAlarm(context);
    }

    /**
     * Joins the default locale's language and country and filters the result through
     * getSupportedLocale. For example, de with AT gives "de-AT", which is kept, while fr with US
     * gives "fr-US", which is not listed and becomes "en-US".
     */
    public static String getDeviceLocale() {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        if (language == "")
            language = "en";
        if (country == "")
            country = "US";
        return getSupportedLocale(language + "-" +country);
    }

    /**
     * Gamertag saved for the logged-in account, or an empty string when none is stored.
     */
    public static String getSystemGamertag(Context context) {
        return PreferenceStore.getString(context, "systemXboxLiveLoggedInGamertag", "");
    }

    /**
     * Next peak alarm time in epoch milliseconds, or -1. Only the time of day of the stored start
     * and end is used, because both are moved onto today's date. The days preference must contain
     * the uppercase UK three-letter day name, such as "MON" or "FRI".
     */
    public static long getNextPeakTime(Context context)
    {
        boolean peakrefreshenabled = PreferenceStore.getBoolean(context, context.getResources().getString(R.string.pref_refresh_peak), false);
        int mins = PreferenceStore.getInt(context, context.getResources().getString(R.string.pref_refresh_peak_mins), 30);
        String days = PreferenceStore.getString(context, context.getResources().getString(R.string.pref_refresh_peak_days), "");
        long startTime = PreferenceStore.getLong(context, context.getResources().getString(R.string.pref_refresh_peak_start_time), 0);
        long endTime = PreferenceStore.getLong(context, context.getResources().getString(R.string.pref_refresh_peak_end_time), 0);

        long nextAlarm = -1;
        if (peakrefreshenabled && days != "") {
            Date todayDate = new Date(System.currentTimeMillis());
            Calendar rightNow = Calendar.getInstance();
            rightNow.setTimeInMillis(todayDate.getTime());
            boolean keepLoop = true;
            Calendar startDateTime = Calendar.getInstance();
            startDateTime.setTimeInMillis(startTime);
            startDateTime.set(rightNow.get(Calendar.YEAR), rightNow.get(Calendar.MONTH), rightNow.get(Calendar.DAY_OF_MONTH));
            Calendar endDateTime = Calendar.getInstance();
            endDateTime.setTimeInMillis(endTime);
            endDateTime.set(rightNow.get(Calendar.YEAR), rightNow.get(Calendar.MONTH), rightNow.get(Calendar.DAY_OF_MONTH));
            int loopNumber = 0;
            // Locale.UK fixes the day names to English, so a match against the stored days does
            // not depend on the device language.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.UK);
            // loop ahead to find the next day that should issue an alarm
            while (keepLoop) {
                int dayCount = 0;
                // Steps forward one day at a time until the day's uppercase name appears in the
                // days string; after more than seven steps no listed day exists, so -1 is
                // returned.
                while (days.indexOf(sdf.format(rightNow.getTime()).toUpperCase()) < 0) {
                    rightNow.add(Calendar.DAY_OF_MONTH, 1);
                    dayCount++;
                    if (dayCount > 7) {
                        return -1;
                    }
                }

                Date rightNowdateMarker = rightNow.getTime();
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
                // The date strings are compared as yyyyMMdd. When the first matching day is not
                // today, the alarm goes at the start time on that day; for example, with days
                // "FRI", start 18:00 and now a Monday, the result is Friday 18:00.
                if (!sdf2.format(rightNowdateMarker).equalsIgnoreCase(sdf2.format(todayDate.getTime()))) {
                    startDateTime.set(rightNow.get(Calendar.YEAR), rightNow.get(Calendar.MONTH), rightNow.get(Calendar.DAY_OF_MONTH));
                    nextAlarm = startDateTime.getTimeInMillis();
                    return nextAlarm;
                }
                // Still today and not past the end time. Inside the window the next alarm is now
                // plus the interval, so 19:10 with 30 minutes gives 19:40. Before the window it is
                // today's start time.
                if (rightNow.getTimeInMillis() <= endDateTime.getTimeInMillis()) {
                    if (rightNow.getTimeInMillis() >= startDateTime.getTimeInMillis()) {
                        // if after start and before end then get next time
                        rightNow.add(Calendar.MINUTE, mins);
                        nextAlarm = rightNow.getTimeInMillis();
                    } else {
                        // if before the start then go to the start time
                        nextAlarm = startDateTime.getTimeInMillis();
                    }
                    return nextAlarm;
                } else {
                    // Today's window has passed, so the search moves to tomorrow. The next pass
                    // then returns that later matching day's start time, because its date no
                    // longer equals today's.
                    rightNow.add(Calendar.DAY_OF_MONTH, 1);
                }
                loopNumber = loopNumber + 1;
                // Bounds the outer loop to eight passes even if none of the return branches is
                // reached.
                if (loopNumber > 7) {
                    return -1;
                }
            }
        }
        return nextAlarm;

    }

    /**
     * Prefers the stored primary gamertag and, when asked, falls back to the logged-in one. An
     * empty result comes back as null rather than "".
     */
    public static String getPrimaryGamertag(Context context, boolean includeLoggedInFallBack)
    {
        String gamertag = PreferenceStore.getString(context,"systemPrimaryGamertag","");
        if (TextUtils.isEmpty(gamertag) && includeLoggedInFallBack)
        {
            gamertag = PreferenceStore.getString(context,"systemXboxLiveLoggedInGamertag","");
        }
        if (TextUtils.isEmpty(gamertag))
        {
            return null;
        }
        return gamertag;
    }

    /**
     * Same fallback rule as getPrimaryGamertag, applied to the stored XUIDs.
     */
    public static String getPrimaryXuid(Context context, boolean includeLoggedInFallBack)
    {
        String xuid = PreferenceStore.getString(context, "systemPrimaryXuid", "");
        if (TextUtils.isEmpty(xuid) && includeLoggedInFallBack)
        {
            xuid = PreferenceStore.getString(context,"systemXboxLiveLoggedInXuid","");
        }
        if (TextUtils.isEmpty(xuid))
        {
            return null;
        }
        return xuid;
    }


    /**
     * Returns -1 when regular refresh is disabled; otherwise the current time plus the configured
     * minutes (default 60), so 10:15 becomes 11:15.
     */
    public static long getNextRefreshTime(Context context)
    {
        boolean refreshenabled = PreferenceStore.getBoolean(context, context.getResources().getString(R.string.pref_refresh), true);
        if (!refreshenabled) {
            return -1;
        }
        int mins = PreferenceStore.getInt(context, context.getResources().getString(R.string.pref_refresh_mins), 60);
        Calendar nextTime = Calendar.getInstance();
        nextTime.setTimeInMillis(System.currentTimeMillis());
        nextTime.add(Calendar.MINUTE, mins);
        return nextTime.getTimeInMillis();
    }

    /**
     * Width of the default display in dp: the pixel width divided by the resources' density, so
     * 1080 px at density 2.625 gives about 411.4.
     */
    public static float getScreenWidthDp(Context context)
    {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = context.getResources().getDisplayMetrics().density;
        return outMetrics.widthPixels / density;
    }

    /**
     * Pixel width as reported by the resources' display metrics, which need not match the default
     * display queried by getScreenWidthDp.
     */
    public static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static void ensureNotificationChannel(Context context, String channel , String channelName)
    {

        // A null or empty channel id is replaced by the "default" channel with a fixed display
        // name.
        if (channel == null || channel.equalsIgnoreCase(""))
        {
            channel = "default";
            channelName = "Default Xbox Live Channel";
        }

        // Channels exist only from Android O onward, so older versions skip this entirely. A
        // channel is created only when no channel with that id exists yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager.getNotificationChannel(channel) == null)
            {
            writeDebugLog(context,"Creating Notification Channel " + channel);
            // The channel is placed in a group with id "default", registered here before the
            // channel that refers to it. The channel has low importance, no launcher badge, and
            // full content shown on the lock screen.
            mNotificationManager.createNotificationChannelGroup(NotificationGroups.create("default",channelName));
            NotificationChannel notificationChannel = NotificationChannels.create(channel, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setGroup("default");
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                mNotificationManager.createNotificationChannel(notificationChannel);
            }

        }
    }

    /**
     * Starts PrimaryRefreshService with the refresh options as extras. On Android O and later it
     * starts as a foreground service, which then has to call startForeground promptly.
     */
    public static void startRefreshService(Context context, boolean manualRun, boolean isPeakRefresh,String singleGamerTag)
    {
        Intent intent = new Intent(context, PrimaryRefreshService.class);
        intent.putExtra("INTENT_REFRESH_ALL", true);
        intent.putExtra("INTENT_REFRESH_MANUAL", manualRun);
        intent.putExtra("INTENT_REFRESH_PEAK", isPeakRefresh);
        intent.putExtra("INTENT_REFRESH_SINGLE_GAMERTAG", singleGamerTag);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * The refresh options travel to XboxLiveStatusRefreshWorker as input data under the same keys
     * that startRefreshService uses for its extras.
     */
    public static void enqueueRefreshWork(boolean processAll, Context context, boolean manualRun, boolean isPeakRefresh, String singleGamerTag)
    {
        writeDebugLog(context,"StartXboxLiveStatusRefreshAsyncTask:WorkManager");

        Data inputData = new Data.Builder()
                .putBoolean("INTENT_REFRESH_MANUAL", manualRun)
                .putBoolean("INTENT_REFRESH_PEAK", isPeakRefresh)
                .putString("INTENT_REFRESH_SINGLE_GAMERTAG", singleGamerTag)
                .build();

        Constraints constraints;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            constraints  =
                    new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build();
        } else {
            constraints  =
                    new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build();
        }

        // REFRESH_TAG is the tag hasRunningRefresh looks for. With linear backoff, a retried
        // attempt waits 10 s times the attempt count: 10 s, then 20 s, then 30 s.
        OneTimeWorkRequest saveRequest =
                new OneTimeWorkRequest.Builder(XboxLiveStatusRefreshWorker.class)
                        .addTag("REFRESH_TAG")
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS)
                        .setInputData(inputData)
                        .setConstraints(constraints)
                        .build();

        // Unique name with REPLACE, so a new request cancels any queued or running refresh of the
        // same name and at most one refresh remains. The job also waits until a network connection
        // is available.
        WorkManager.getInstance(context)
                .enqueueUniqueWork("RefreshXboxAPI", ExistingWorkPolicy.REPLACE, saveRequest);

    }

    /**
     * Sends the custom widget-update action to GameWidgetProvider inside this package, carrying
     * every widget id currently bound to that provider. The id count is then written to the debug
     * log.
     */
    public static void updateGameWidgets(Context context)
    {
        XboxUtils.writeDebugLog(context,"Utilities.UpdateGameWidget");
        Intent updateIntent = new Intent(context, GameWidgetProvider.class);
        updateIntent.setAction("com.fentavik.xboxlivefriends.WIDGET_UPDATE");
        updateIntent.setPackage(context.getPackageName());
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context, GameWidgetProvider.class));

        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(updateIntent);
        if (ids != null) {
            XboxUtils.writeDebugLog(context,"Utilities.UpdateGameWidget Broadcast to " + ids.length);
        } else {
            XboxUtils.writeDebugLog(context,"Utilities.UpdateGameWidget - widget ids are null");
        }
    }

    /**
     * Broadcasts the update action to FriendsWidgetProvider with that provider's bound widget ids,
     * then triggers updateGameWidgets so both widget kinds refresh together.
     */
    public static void updateFriendsWidgets(Context context, AppWidgetManager appWidgetManager, int[] ids)
    {
        XboxUtils.writeDebugLog(context,"Utilities.UpdateWidget");
        Intent updateIntent = new Intent(context, FriendsWidgetProvider.class);
        updateIntent.setAction("com.fentavik.xboxlivefriends.WIDGET_UPDATE");
        updateIntent.setPackage(context.getPackageName());
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ids = widgetManager.getAppWidgetIds(new ComponentName(context, FriendsWidgetProvider.class));

        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(updateIntent);

        if (ids != null) {
            XboxUtils.writeDebugLog(context,"Utilities.UpdateWidget Broadcast to " + ids.length);
        } else {
            XboxUtils.writeDebugLog(context,"Utilities.UpdateWidget - widget ids are null");
        }
        updateGameWidgets(context);
    }

    /**
     * Writes only when the context is non-null, the debug-log preference is on and storage write
     * permission is granted; otherwise nothing happens. The folder name gains a "Lite" suffix for
     * packages containing "lite".
     */
    public static void writeDebugLog(Context context, String message)
    {
        if (context != null && PreferenceStore.getBoolean(context, context.getResources().getString(R.string.pref_debug_log), false))
        {
            if (getStoragePermissionError(context) == null) {
                String logFileName = "XboxLiveFriendsWidget";
                try {
                    String pkgName = context.getPackageName();
                    if (pkgName.contains("lite")) {
                        logFileName = "XboxLiveFriendsWidgetLite";
                    }

                } catch (Exception e) {

                }

                // Creates the log folder under external storage on first use, before the file is
                // opened.
                final File path = new File(Environment.getExternalStorageDirectory(), logFileName);
                if (!path.exists()) {
                    path.mkdirs();
                }

                final File file = new File(new File(Environment.getExternalStorageDirectory(), logFileName), "logfile.txt");
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Each call opens the file in append mode, writes one line of the form
                // "timestamp:message" and closes the file. I/O errors are printed and never reach
                // the caller.
                try {
                    message = new Date().toLocaleString() + ":" + message;

                    final BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
                    buf.append(message);
                    buf.newLine();
                    buf.flush();
                    buf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Decrypts using the stored private key, which is generated on the first call if none exists.
     * Any failure returns null instead of throwing.
     */
    public static String decrypt(Context context, String value)
    {
        try {
            value = CipherUtil.decrypt(XboxUtils.getPrivateKey(context), value);
        }catch (Exception e){
            value = null;
            e.printStackTrace();
        }
        return value;
    }
}
