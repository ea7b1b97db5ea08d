package app.usage;

import java.util.List;

import app.stats.model.StatEntry;
import app.stats.model.StatPeriod;

/**
 * Callers add and remove entries in the returned list, so implementations must return a modifiable
 * list.
 */
public interface UsageStatsSource {
    /**
     * @return StatEntry list sorted descending by usage time. No limit.
     */
    List<StatEntry> queryStats(StatPeriod period, boolean addSummaryEntry);

    /**
     * @param limit Limit items. 0 mean no limit
     * @return StatEntry list sorted descending by usage time. Limited.
     */
    List<StatEntry> queryStatsWithLimit(StatPeriod period, int limit, boolean addSummaryEntry);
}
