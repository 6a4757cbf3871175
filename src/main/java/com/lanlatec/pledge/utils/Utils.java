package com.lanlatec.pledge.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lanlatec.pledge.R;
import com.lanlatec.pledge.common.Constants;
import com.lanlatec.pledge.model.Pledge;
import com.lanlatec.pledge.model.Pledge.PledgeType;
import com.lanlatec.pledge.receiver.PledgeReminderReceiver;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * A utility class added with useful methods used across the application.
 */
public final class Utils {
    /**
     * Converts the given {@code dp} value into pixels according to the display
     * density.
     *
     * @param dp      the DisplayPixels to convert.
     * @param context the context of the running application.
     * @return the pixels.
     */
    public static float convertDpToPixel(final float dp, final Context context) {
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // Android treats 160 dpi as the baseline density, so one dp equals one pixel there; at 480
        // dpi a 10 dp value becomes 10 * 3 = 30 px.
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Converts the given {@code px} pixels into DisplayPixels according to the
     * display density.
     *
     * @param px      the pixels to be converted.
     * @param context the context running the application.
     * @return the DisplayPixels.
     */
    public static float convertPixelsToDp(final float px, final Context context) {
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: at 320 dpi, 40 px becomes 40 / 2 = 20 dp.
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * Checks if the given {@code date} is the today's date.
     *
     * @param date the date to be checked.
     * @return true if the given {@code Date} object is for today, false
     * otherwise.
     */
    public static boolean isToday(final Date date) {
        return DateUtils.isToday(date.getTime());
    }

    /**
     * Checks if the given {@code date} is exactly one day before the current
     * date.
     *
     * @param date the date to be checked.
     * @return true if the given {@code date} is exactly one day before today,
     * false otherwise.
     */
    public static boolean isYesterday(final Date date) {
        return isOneDayBefore(date, new Date());
    }

    /**
     * Checks whether the {@code earlyDate} is exactly one day before
     * {@code laterDate}.
     *
     * @param earlyDate the earlier date.
     * @param laterDate the later date.
     * @return true if the {@code earlyDate} is one day before the
     * {@code laterDate}, false otherwise.
     */
    public static boolean isOneDayBefore(final Date earlyDate, final Date laterDate) {
        // Compares calendar fields rather than elapsed milliseconds, so any time on the previous
        // calendar day counts, not only one exactly 24 hours earlier.
        return isOnePeriodBefore(earlyDate, laterDate, Calendar.DAY_OF_YEAR);
    }

    /**
     * checks whether the {@code earlyDate} is exactly one week before the
     * {@code laterDate}.
     *
     * @param earlyDate the earlier date.
     * @param laterDate the later date.
     * @return true if the {@code earlyDate} is one week before the
     * {@code laterDate}, false otherwise.
     */
    public static boolean isOneWeekBefore(final Date earlyDate, final Date laterDate) {
        // A week counts as one before when its WEEK_OF_YEAR and YEAR match the later date's week
        // minus one, whatever the day within that week.
        return isOnePeriodBefore(earlyDate, laterDate, Calendar.WEEK_OF_YEAR);
    }

    /**
     * Adds an "s" at the end of the word unless the {@code count} is exactly
     * one.
     *
     * @param word  the word in singular.
     * @param count the number of objects.
     * @return the word in plural or singular depending on the {@code count}
     * value.
     */
    public static String pluralize(final String word, final int count) {
        // Zero and negative counts also take the plural form, e.g. "0 days" and "-2 days".
        if (count != 1) {
            return word + "s";
        }
        return word;
    }

    /**
     * Calculates the date of each day of the week containing the
     * {@code date} given, starting from the first day of that week.
     *
     * @param date any day of the week.
     * @return all the days of the week.
     */
    public static Date[] getDaysOfWeek(final Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The week start comes from the default locale, so the first element is Monday only where
        // weeks start on Monday; elsewhere it may be Sunday even though it is stored as mon.
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

        final Date mon = cal.getTime();
        cal.add(Calendar.DAY_OF_WEEK, 1);
        final Date tue = cal.getTime();
        cal.add(Calendar.DAY_OF_WEEK, 1);
        final Date wed = cal.getTime();
        cal.add(Calendar.DAY_OF_WEEK, 1);
        final Date thu = cal.getTime();
        cal.add(Calendar.DAY_OF_WEEK, 1);
        final Date fri = cal.getTime();
        cal.add(Calendar.DAY_OF_WEEK, 1);
        final Date sat = cal.getTime();
        cal.add(Calendar.DAY_OF_WEEK, 1);
        final Date sun = cal.getTime();
        cal.add(Calendar.DAY_OF_WEEK, 1);
        // The calendar keeps the time of day of the input, so all seven dates carry the same hour
        // and minute as date.
        return new Date[]{mon, tue, wed, thu, fri, sat, sun};
    }

    /**
     * A utility method to check if a particular {@code date} is in the current
     * week. Returns true if it is, false otherwise.
     *
     * @param date the date to be checked.
     * @return true if the {@code date} is in the current week, false otherwise.
     */
    public static boolean isDateInCurrentWeek(final Date date) {
        final Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.set(Calendar.DAY_OF_WEEK, currentCalendar.getFirstDayOfWeek());
        final int week = currentCalendar.get(Calendar.WEEK_OF_YEAR);
        final int year = currentCalendar.get(Calendar.YEAR);
        final Calendar targetCalendar = Calendar.getInstance();
        targetCalendar.setTime(date);
        targetCalendar.set(Calendar.DAY_OF_WEEK, targetCalendar.getFirstDayOfWeek());
        final int targetWeek = targetCalendar.get(Calendar.WEEK_OF_YEAR);
        final int targetYear = targetCalendar.get(Calendar.YEAR);
        // Both dates are read at the first day of their weeks, so a week that spans New Year
        // carries one week number and one year; both must match, so a date with the same week
        // number in another year is rejected.
        return week == targetWeek && year == targetYear;
    }

    /**
     * Sets an alarm that fires at the given by user time and repeats daily or
     * weekly, depending on the pledge type.
     *
     * @param context       the context in which the code runs.
     * @param currentPledge the currentPledge storing various information such
     *                      as the time when
     *                      it must be fired.
     */
    public static void setRepeatingAlarm(final Context context, final Pledge currentPledge) {
        // check if the context provided is not null and the pledge object is
        // not null.
        if (context != null && currentPledge != null) {
            // create the pending intent
            final Intent reminderIntent = new Intent(context, PledgeReminderReceiver.class);
            // The receiver reads this extra to find which pledge the alarm belongs to.
            reminderIntent.putExtra(Constants.EXTRA_PLEDGE_ID, currentPledge.getId());

            // The pledge id doubles as the request code, so each pledge gets its own
            // PendingIntent, and FLAG_UPDATE_CURRENT makes a later call for the same pledge
            // replace the earlier alarm instead of adding a second one.
            final PendingIntent pending = PendingIntent.getBroadcast(context, currentPledge.getId(),
                    reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The reminder time is expected as "HH:mm" in 24-hour form; a string without a colon
            // makes timeArr[1] throw, and non-numeric parts make parseInt throw.
            final String[] timeArr = currentPledge.getReminderTime().split(":");

            // get the hour and minute to set the alarm at.
            int hour = 12;
            int minute = 0;
            // split never returns null, so this branch always runs and the 12:00 default is never
            // used.
            if (timeArr != null) {
                hour = Integer.parseInt(timeArr[0]);
                minute = Integer.parseInt(timeArr[1]);
            }

            // fix calendar to the hour and minute set
            final Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            // Milliseconds are not cleared, so the trigger keeps the millisecond part of the
            // current time.
            cal.set(Calendar.SECOND, 0);

            // set the standard interval
            long interval = AlarmManager.INTERVAL_DAY;
            // check if it is a daily pledge, otherwise it is weekly
            if (currentPledge.getType() == PledgeType.DAILY) {
                // if the time has passed, set the alarm to the next day.
                final Date today = new Date();
                // A reminder time earlier than now today moves to tomorrow, so the first alarm
                // does not fire at once for a time already past.
                if (cal.getTime().before(today)) {
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                }

            } else {
                // weekly pledge, the interval is a week long.
                interval *= 7;
                // Setting DAY_OF_WEEK keeps the current week, so the chosen day may fall earlier
                // than today and is moved forward below.
                cal.set(Calendar.DAY_OF_WEEK, currentPledge.getReminderDay().getCaledarConstant());

                // Covers both an earlier weekday and the same weekday at a time already past; in
                // either case the first firing moves one week ahead.
                if (cal.getTime().before(new Date())) {
                    // if the alarm's time is before now, then send the new
                    // interval to the
                    // next week.
                    cal.add(Calendar.WEEK_OF_YEAR, 1);
                }

            }

            final AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock time and wakes the device; the interval is one day for
            // daily pledges or seven days for weekly ones.
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval, pending);
            Log.i(Utils.class.getSimpleName(), "Alarm for Pledge " + currentPledge.getId() + " is set now");
        } else {
            Log.d(Utils.class.getSimpleName(), "Hmm context or pledge is null");
        }
    }

    /**
     * Calculates the days passed between now and the past date.
     *
     * @param now  the date of today.
     * @param past the date of the past.
     * @return a long value indicating the days passed from the past until now.
     */
    public static long getPastDays(final Date now, final Date past) {
        if (now == null || past == null) {
            // Returns -1 as a marker for missing input, which a real difference can also produce
            // when past is later than now.
            return -1;
        }
        return getPastDays(now.getTime(), past.getTime());
    }

    /**
     * Calculates the number of days passed between two timestamps.
     *
     * @param now  right now.
     * @param past in the past.
     * @return a long value of the days passed between the two timers.
     */
    public static long getPastDays(final long now, final long past) {
        final long diff = now - past;
        // Truncates toward zero, so 47 hours gives 1 day and a negative difference of 30 hours
        // gives -1.
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    /**
     * Initializes the remote error logging. All the exceptions and errors that
     * occur during the
     * execution of the PledgePlease will be reported remotely to help
     * improve the application.
     *
     * @param context the context of running the application.
     */
    public static void startCrashlytics(final Context context) {
        // Needs to run once before the log methods below so their reports are sent.
        Crashlytics.start(context);
    }

    /**
     * Logs the message remotely for further debugging.
     *
     * @param msg the message to be logged. Possibly the name of the method that
     *            we are in.
     */
    public static void log(final String msg) {
        log("Pledge", msg);
    }

    /**
     * Logs the message remotely for further debugging.
     *
     * @param TAG the tag of the message, currently not used.
     * @param msg the message to be logged. Possibly the name of the method that
     *            we are in.
     */
    public static void log(final String TAG, final String msg) {
        // Null messages are dropped, and TAG is ignored; every message goes out without a tag.
        if (msg != null) {
            Crashlytics.log(msg);
        }
    }

    /**
     * Logs the exception that occurred anywhere within our code. It will be
     * reported remotely.
     *
     * @param throwable the throwable to be logged.
     */
    public static void logException(final Throwable throwable) {
        if (throwable != null) {
            Crashlytics.logException(throwable);
        }
    }

    /**
     * Determines an appropriate background color
     * for the list
     * items depending on the pledge type and the amount days the pledge has not
     * been kept.
     *
     * @param pledgeType              daily or weekly.
     * @param daysSinceLastKeptPledge the days since the pledge has been kept
     *                                the last time.
     * @return a color resource.
     */
    public static int getBackgroundColor(final PledgeType pledgeType, final int daysSinceLastKeptPledge) {
        // depending on the type and the days passes, adjust the background
        // color.
        int result;
        // Daily thresholds: 0 or less is ok, 1 to 3 is warn, 4 or more is fatal. Weekly
        // thresholds: below 14 is ok, 14 to 34 is warn, 35 or more is fatal.
        if (pledgeType == PledgeType.DAILY) {
            // daily type
            if (daysSinceLastKeptPledge <= 0) {
                // ok
                result = R.color.nephritis;
            } else if (daysSinceLastKeptPledge > 0 && daysSinceLastKeptPledge <= 3) {
                // warn
                result = R.color.sun_flower;
            } else {
                // fatal
                result = R.color.alizarin;
            }
        } else {
            // weekly type
            if (daysSinceLastKeptPledge < 14) {
                // ok
                result = R.color.nephritis;
            } else if (daysSinceLastKeptPledge >= 14 && daysSinceLastKeptPledge < 35) {
                // warn
                result = R.color.sun_flower;
            } else {
                // fatal
                result = R.color.alizarin;
            }
        }
        return result;
    }

    /**
     * Checks whether the {@code earlyDate} is exactly one period
     * ({@code periodType}) before {@code laterDate}.
     *
     * @param earlyDate  the earlier date.
     * @param laterDate  the later date.
     * @param periodType the type period to be checked, day, week, month.
     * @return true if the {@code earlyDate} is one period is before the
     * {@code lateDate}.
     */
    private static boolean isOnePeriodBefore(final Date earlyDate, final Date laterDate, final int periodType) {
        final Calendar c1 = Calendar.getInstance();
        c1.setTime(laterDate);
        // Calendar.add rolls over year bounds, so one day before 1 January lands on 31 December of
        // the year before, and the YEAR check below still matches.
        c1.add(periodType, -1); // go one period back

        final Calendar c2 = Calendar.getInstance();
        c2.setTime(earlyDate);

        // Weeks are read at their first day, as in isDateInCurrentWeek, so a week that spans New
        // Year carries one week number and one year on both sides.
        if (periodType == Calendar.WEEK_OF_YEAR) {
            c1.set(Calendar.DAY_OF_WEEK, c1.getFirstDayOfWeek());
            c2.set(Calendar.DAY_OF_WEEK, c2.getFirstDayOfWeek());
        }
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(periodType) == c2.get(periodType);
    }

    /**
     * Private constructor to prohibit the use as an object.
     */
    private Utils() {
    }

}
