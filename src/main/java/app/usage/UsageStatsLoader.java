/*
 * Builds per-app usage totals from Android's UsageStatsManager for a StatPeriod, turning each
 * launchable package into a StatEntry with an icon, a label, an install time and a time value. For
 * DAY and YESTERDAY it pairs resume and pause events itself through collectForegroundTimes; other
 * periods sum the system's per-interval foreground totals. queryStatsWithLimit then drops entries
 * below one, sorts by time, optionally prepends a summary entry, applies the limit and, for YEAR,
 * scales times down by the span of the data. Period bounds come from getPeriodStart and
 * getPeriodEnd, both based on the current time in the default time zone.
 */
package app.usage;

import android.app.usage.UsageEvents;
import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.stats.model.AppUsageInfo;
import app.stats.model.StatEntry;
import app.stats.model.StatPeriod;
import app.core.AppLog;
import app.core.InstalledAppFilter;

public class UsageStatsLoader implements UsageStatsSource{
    public static final String TAG = "UsageStatsLoader";
    public final Context context;

    public UsageStatsLoader(Context context) {
        this.context = context;
    }

    @Override
    public List<StatEntry> queryStatsWithLimit(StatPeriod period, int limit, boolean addSummaryEntry) {
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long startTime = getPeriodStart(period);
        long endTime = getPeriodEnd(period);

        Log.d(TAG, "queryStatsWithLimit, period: " + period.name()
                + ", beginTimestamp: " + startTime
                + ", endTimestamp: " + endTime);
        PackageManager pm = context.getPackageManager();
        List<StatEntry> entries = new ArrayList<>();

        // This stays -1 unless the interval branch gets at least one bucket, and the YEAR scaling
        // below is skipped at -1.
        long firstTimestamp = -1;
        if (period == StatPeriod.DAY || period == StatPeriod.YESTERDAY) {
            HashMap<String, AppUsageInfo> statsMap = collectForegroundTimes(manager, startTime, endTime);
            for (Map.Entry<String, AppUsageInfo> entry : statsMap.entrySet()) {
                try {
                    String pkgName = entry.getKey();
                    if (InstalledAppFilter.Companion.isNotLaunchable(pm, pkgName))
                        continue;

                    PackageInfo pi = pm.getPackageInfo(pkgName, 0);
                    // Event durations are in milliseconds, so dividing by 1000 gives whole
                    // seconds, truncated.
                    entries.add(buildAppEntry(pkgName, pm, pi, entry.getValue().getTimeInForeground() / 1000));
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that cannot be resolved is logged and left out, and the loop goes
                    // on.
                    AppLog.error(e.toString());
                }
            }
        } else {
            List<UsageStats> stats = manager.queryUsageStats(
                    period.getIntervalType(), startTime, endTime);
            final Map<String, StatEntry> appMap = new HashMap<>();
            // The first bucket's start time serves as the earliest data point for the YEAR
            // scaling.
            if (!stats.isEmpty())
                firstTimestamp = stats.get(0).getFirstTimeStamp();

            for (UsageStats pkgStats : stats) {
                try {
                    String pkgName = pkgStats.getPackageName();
                    if (InstalledAppFilter.Companion.isNotLaunchable(pm, pkgName))
                        continue;

                    // A package can appear in several buckets. The first occurrence creates its
                    // entry with time 0, and each bucket adds its foreground seconds, so 90000 ms
                    // and 30000 ms give 120.
                    if (!appMap.containsKey(pkgName)) {
                        PackageInfo pi = pm.getPackageInfo(pkgName, 0);
                        appMap.put(pkgName, buildAppEntry(pkgName, pm, pi, 0));
                    }
                    StatEntry entry = appMap.get(pkgName);
                    entry.setTime(entry.getTime() + (pkgStats.getTotalTimeInForeground() / 1000));
                } catch (PackageManager.NameNotFoundException e) {
                    AppLog.error(e.toString());
                }
            }

            entries.addAll(appMap.values());
        }

        // The summary entry starts at zero and is filled only when addSummaryEntry is set.
        StatEntry summaryEntry = new StatEntry(null, "10aa4948-9b37-4f69-92f1-82f58f635da6", 0, 0);

        Iterator<StatEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            StatEntry e = iterator.next();
            // Entries with a time of 0 or less are removed here and never counted into the
            // summary.
            if (e.getTime() < 1) {
                iterator.remove();
                continue;
            }

            // For the day periods, a time at or above 60*60*14*1000 = 50400000 is divided by 1000;
            // for example, 50400000 becomes 50400.
            if ((period == StatPeriod.DAY || period == StatPeriod.YESTERDAY)
                    && e.getTime() >= (60 * 60 * 14 * 1000L)) {
                e.setTime(e.getTime() / 1000);
            }

            if (addSummaryEntry)
                summaryEntry.setTime(summaryEntry.getTime() + e.getTime());
        }

        // Sorting happens before the summary is added, so the summary sits at index 0 and the rest
        // follow in descending time order.
        Collections.sort(entries, (o1, o2) -> (int) (o2.getTime() - o1.getTime()));
        if (addSummaryEntry)
            entries.add(0, summaryEntry);

        // The limit counts the summary entry, so a limit of 5 with a summary keeps the summary
        // plus four apps.
        if (limit > 0 && entries.size() > limit)
            entries = entries.subList(0, limit);

        // For YEAR, when the data spans more than 31536000000 ms (365 days), each time is divided
        // by the span in those units. A two-year span gives delta 2.0 and halves every time, the
        // summary included.
        if (period == StatPeriod.YEAR && firstTimestamp != -1 && (endTime - firstTimestamp) > 31536000000L) {
            float delta = (endTime - firstTimestamp) * 1f / 31536000000L;
            for (StatEntry e : entries) {
                e.setTime(((long) (e.getTime() / delta)));
            }
        }

        return entries;
    }

    @Override
    public List<StatEntry> queryStats(StatPeriod period, boolean addSummaryEntry) {
        return queryStatsWithLimit(period, 0, addSummaryEntry);
    }

    /**
     * Starts from local midnight today. DAY keeps it, YESTERDAY moves back one day, WEEK moves
     * back six days so that today makes seven, MONTH moves back one month and YEAR ten years, and
     * the fixed-year cases jump to the first day of January of that year.
     */
    public final long getPeriodStart(StatPeriod period) {
        Calendar calendar = getStartOfToday();

        switch (period) {
            case YESTERDAY:
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case MONTH:
                calendar.add(Calendar.MONTH, -1);
                break;
            case WEEK:
                calendar.add(Calendar.DAY_OF_MONTH, -6);
                break;
            case YEAR:
                calendar.add(Calendar.YEAR, -10);
                break;
            case YEAR2020:
                calendar.set(Calendar.YEAR, 2020);
                calendar.set(Calendar.MONTH, Calendar.JANUARY);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case YEAR2021:
                calendar.set(Calendar.YEAR, 2021);
                calendar.set(Calendar.MONTH, Calendar.JANUARY);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                break;
        }

        return calendar.getTimeInMillis();
    }

    public final Calendar getEndOfToday() {
        Calendar endCal = Calendar.getInstance();
        endCal.set(Calendar.MILLISECOND, 999);
        endCal.set(Calendar.SECOND, 59);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.HOUR_OF_DAY, 23);

        return endCal;
    }

    /**
     * YESTERDAY ends at 23:59:59.999 of the previous day, and YEAR2020 ends at the last
     * millisecond of its final day. Every other period ends at the current moment rather than at
     * the end of the day.
     */
    public final long getPeriodEnd(StatPeriod period) {
        Calendar calendar = getEndOfToday();

        switch (period) {
            case YESTERDAY:
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case YEAR2020:
                calendar.set(Calendar.YEAR, 2020);
                calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                calendar.set(Calendar.DAY_OF_MONTH, 31);
                break;
            case DAY:
            case WEEK:
            case YEAR2021:
            case MONTH:
            case YEAR:
            default:
                return Calendar.getInstance().getTimeInMillis();
        }

        return calendar.getTimeInMillis();
    }

    public final Calendar getStartOfToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return cal;
    }

    public final StatEntry buildAppEntry(String pkgName, PackageManager pm, PackageInfo pi, long time) {
        StatEntry item = new StatEntry();
        item.setPackageName(pkgName);
        item.setIcon(pi.applicationInfo.loadIcon(pm));
        item.setTitle(pi.applicationInfo.loadLabel(pm).toString());
        item.setInstallTime(pi.firstInstallTime);
        item.setTime(time);
        return item;
    }

    /**
     * Walks all usage events in the window, groups the resume and pause events per package, then
     * sums the resume-to-pause gaps in milliseconds.
     */
    public HashMap<String, AppUsageInfo> collectForegroundTimes(UsageStatsManager usageStatsManager, long beginTimestamp, long endTimestamp) {
        HashMap<String, AppUsageInfo> foregroundTimes = new HashMap<>();
        UsageEvents usageEvents = usageStatsManager.queryEvents(beginTimestamp, endTimestamp);
        HashMap<String, List<Event>> eventsMap = new HashMap<>();

        while (usageEvents.hasNextEvent()) {
            Event event = new Event();
            usageEvents.getNextEvent(event);
            String packageName = event.getPackageName();

            if (event.getEventType() == Event.ACTIVITY_PAUSED || event.getEventType() == Event.ACTIVITY_RESUMED) {
                // The map key is created even when the event falls outside the window, so such a
                // package can end with an empty list and a time of 0.
                if (!eventsMap.containsKey(packageName)) {
                    eventsMap.put(packageName, new ArrayList<>());
                }
                if (event.getTimeStamp() >= beginTimestamp && event.getTimeStamp() <= endTimestamp) {
                    eventsMap.get(packageName).add(event);
                }
            }
        }

        for (Map.Entry<String, List<Event>> entry : eventsMap.entrySet()) {
            List<UsageEvents.Event> events = entry.getValue();
            // Events are put in time order so that each resume can be paired with the event after
            // it.
            Collections.sort(events, (o1, o2) -> (int) (o1.getTimeStamp() - o2.getTimeStamp()));
            // Accumulates a duration in milliseconds.
            long foregroundTime = 0;

            for (int i = 0; i < events.size(); i++) {
                UsageEvents.Event currentEvent = events.get(i);
                UsageEvents.Event nextEvent = (i + 1 < events.size()) ? events.get(i + 1) : null;

                // A pause as the very first event is treated as foreground time since
                // beginTimestamp: with begin 0 and a pause at 5000, this adds 5000.
                if (i == 0 && currentEvent.getEventType() == Event.ACTIVITY_PAUSED) {
                    foregroundTime += currentEvent.getTimeStamp() - beginTimestamp;
                } else if (currentEvent.getEventType() == Event.ACTIVITY_RESUMED && nextEvent != null && nextEvent.getEventType() == Event.ACTIVITY_PAUSED) {
                    foregroundTime += nextEvent.getTimeStamp() - currentEvent.getTimeStamp();
                }
            }
            foregroundTimes.put(entry.getKey(), new AppUsageInfo(foregroundTime, 0));
        }
        return foregroundTimes;
    }
}
