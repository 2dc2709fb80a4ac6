/*
 * Decides which campaigns a user qualifies for by checking each campaign's filter conditions
 * against stored user attributes and event aggregates. The work runs as an AsyncTask:
 * doInBackground calls checkEligibilityForStudy once per campaign and sorts each campaign into an
 * eligible or ineligible list. onPostExecute then hands both lists to the callback.
 * checkEligibilityForStudy first gathers the attribute and event keys it needs and loads those
 * rows from the database in one query each. It then turns every ATTRIBUTE, EVENT and TIMESTAMP
 * condition into a "true"/"false" entry, passes OPERATOR entries through in their original order,
 * and lets ConditionEvaluator combine the resulting list.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

import so.plotline.insights.Helpers.AnalyticsCode;
import so.plotline.insights.Helpers.ConditionEvaluator;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.MapBuilder;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.EventCondition;
import so.plotline.insights.Plotline;

/**
 * The result pair holds the eligible campaigns first and the ineligible ones second; onPostExecute
 * reads it in that order.
 */
public class EligibilityTask extends AsyncTask<Void, Void, Pair<List<Campaign>, List<Campaign>>> {

    /**
     * Campaigns to check; doInBackground iterates this list directly, so it must be set before
     * execute is called.
     */
    public List<Campaign> campaigns;
    public EligibilityCallback callback;
    /**
     * Shared Gson instance, used by countTimestampsInRange to parse the stored timestamp JSON.
     */
    public static final Gson gson = new Gson();
    /**
     * Reflection type for List<Long>, so Gson can turn an event's timestamps string such as
     * "[1000,2000]" into boxed longs.
     */
    public static final Type longListType = new TypeToken<List<Long>>(){}.getType();

    public EligibilityTask(List<Campaign> campaigns, EligibilityCallback eligibilityCallback) {
        this.campaigns = campaigns;
        this.callback = eligibilityCallback;
    }

    // Compares numerically when both values are numbers, lexicographically otherwise.
    public static int compareValues(String val1, String val2) {
            // The pattern accepts forms like "12", "-3.5", ".5" and "7.". This means "10" vs "9"
            // compares as 10 > 9 and returns positive, whereas a plain string comparison would put
            // "10" before "9".
            if (val1.matches("[+-]?(?:\\d+\\.?\\d*|\\d*\\.\\d+)")
                && val2.matches("[+-]?(?:\\d+\\.?\\d*|\\d*\\.\\d+)")) {
                try {
                double d1 = Double.parseDouble(val1);
                double d2 = Double.parseDouble(val2);
                return Double.compare(d1, d2);
            } catch (Exception e) {
                // If parsing still fails, the error is only logged and control falls through to
                // the lexicographic comparison below.
                DebugHelper.logException(e);
            }
        }
        // Reached when either side is not numeric, e.g. "abc" vs "abd" gives a negative result.
        return val1.compareTo(val2);
    }

    /**
     * Works in two passes over userFilter. The first pass validates types and keys and collects
     * the lookup keys; the second evaluates each condition against the loaded rows. Any malformed
     * condition, unknown relation or aggregate, or thrown exception makes the result false.
     */
    public static Boolean checkEligibilityForStudy(List<EventCondition> userFilter, @Nullable String flowId, @Nullable String stepId, @Nullable String studyId) {
        // Read once so every failure branch below agrees on whether to send an analytics payload.
        boolean trackAnalytics = DebugHelper.isAnalyticsEnabled(AnalyticsCode.PL_E_ELIGIBILITY_FAILED);
        DebugHelper.log("[PL_TRACE] checkEligibilityForStudy entry flowId=" + flowId
                + " stepId=" + stepId + " studyId=" + studyId
                + " filterCount=" + (userFilter == null ? "null" : userFilter.size()));
        // Null filter list is treated as ineligible.
        if (userFilter == null) {
            DebugHelper.log("[PL_TRACE] eligibility FAIL: null userFilter flowId=" + flowId);
            if (trackAnalytics) {
                LinkedHashMap<String, Object> payload = new LinkedHashMap<>(MapBuilder.of("flowId", flowId, "stepId", stepId, "studyId", studyId, "reason", "null userFilters list."));
                DebugHelper.trackAnalytics(AnalyticsCode.PL_E_ELIGIBILITY_FAILED, payload);
            }
            return false;
        }

        // Empty list is always eligible.
        if (userFilter.isEmpty()) {
            DebugHelper.log("[PL_TRACE] eligible: no filters flowId=" + flowId);
            return true;
        }

        // Get db
        UserDatabase db = Plotline.getInstance().getDb();
        // Handle db error
        if (db == null) {
            // Without a database no attribute or event can be checked, so a non-empty filter fails
            // outright.
            DebugHelper.log("[PL_TRACE] eligibility FAIL: null db (UserDatabase unavailable) flowId=" + flowId);
            return false;
        }

        // Build user attributes and events joining lists
        List<String> userAttrKeys = new ArrayList<>();
        List<String> userEventKeys = new ArrayList<>();

        // Maps composite event names to their member event JSON objects; it may be null, which the
        // guard in the EVENT case allows for.
        HashMap<String, ArrayList<JSONObject>> compositeEvents = Plotline.getInstance().getCompositeCodeEventsMap();
        for (EventCondition cond : userFilter) {
            // Rejecting a null type here also protects the second pass, whose switch on
            // condition.type would otherwise throw.
            if (cond.type == null) {
                DebugHelper.log("[PL_TRACE] eligibility FAIL: null condition type flowId=" + flowId);
                if (trackAnalytics) {
                    LinkedHashMap<String, Object> payload = new LinkedHashMap<>(MapBuilder.of("flowId", flowId, "stepId", stepId, "studyId", studyId, "reason", "null condition type."));
                    payload.put("condition", cond.toJson());
                    DebugHelper.trackAnalytics(AnalyticsCode.PL_E_ELIGIBILITY_FAILED, payload);
                }
                return false;
            }
            // TIMESTAMP and OPERATOR conditions need no database rows, so they add no keys here.
            // Types not listed in this switch are skipped here and again in the evaluation pass.
            switch (cond.type) {
                case "ATTRIBUTE":
                    if (cond.key == null) {
                        DebugHelper.log("[PL_TRACE] eligibility FAIL: null condition key (ATTRIBUTE) flowId=" + flowId);
                        if (trackAnalytics) {
                            LinkedHashMap<String, Object> payload = new LinkedHashMap<>(MapBuilder.of("flowId", flowId, "stepId", stepId, "studyId", studyId, "reason", "null condition key."));
                            payload.put("condition", cond.toJson());
                            DebugHelper.trackAnalytics(AnalyticsCode.PL_E_ELIGIBILITY_FAILED, payload);
                        }
                        return false;
                    }
                    userAttrKeys.add(cond.key);
                    break;
                case "EVENT":
                    if (cond.key == null) {
                        DebugHelper.log("[PL_TRACE] eligibility FAIL: null condition key (EVENT) flowId=" + flowId);
                        if (trackAnalytics) {
                            LinkedHashMap<String, Object> payload = new LinkedHashMap<>(MapBuilder.of("flowId", flowId, "stepId", stepId, "studyId", studyId, "reason", "null condition key."));
                            payload.put("condition", cond.toJson());
                            DebugHelper.trackAnalytics(AnalyticsCode.PL_E_ELIGIBILITY_FAILED, payload);
                        }
                        return false;
                    }
                    userEventKeys.add(cond.key);
                    // The reference event's row is loaded too, because computeEventAggregate uses
                    // its lastUsed time as a window start.
                    if (cond.refevent != null) {
                        userEventKeys.add(cond.refevent);
                    }
                    // The composite event that contains this key is only added when analytics are
                    // on. It is added at most once, so the failure payload can include that row.
                    if (trackAnalytics && compositeEvents != null && !compositeEvents.isEmpty()) {
                        String compositeEventName = findCompositeEventName(cond.key, compositeEvents);
                        if (compositeEventName != null && !userEventKeys.contains(compositeEventName))
                            userEventKeys.add(compositeEventName);
                    }
                    break;
            }
        }
        List<EventAggregate> userEvents = new ArrayList<>();
        List<AttributeData> userAttrs = new ArrayList<>();
        // If getEventsByKeys throws, both lists stay empty; if only the attribute query throws,
        // the events are kept. Either way evaluation continues and treats the missing rows as
        // absent.
        try {
            userEvents = db.eventDao().getEventsByKeys(userEventKeys);
            userAttrs = db.getAttributesDao().getAttributesByKeys(userAttrKeys);
        } catch(Exception e){
            DebugHelper.logException(e);
        }

        // Build maps for quick lookup
        Map<String, EventAggregate> eventHashMap = new HashMap<>();
        Map<String, AttributeData> attrHashMap = new HashMap<>();
        for (EventAggregate ev : userEvents) {
            eventHashMap.put(ev.name, ev);
        }
        for (AttributeData attr : userAttrs) {
            attrHashMap.put(attr.key, attr);
        }

        // Filters
        try {
            List<EventCondition> userFiltersEvaluated = new ArrayList<>();
            for (EventCondition condition : userFilter) {
                String value;
                AttributeData attribute;
                EventAggregate event;
                // A new "Evaluated" entry is made for each condition; its value becomes "true" or
                // "false", and it replaces the condition in the list passed to the evaluator.
                EventCondition evaluatedFilter = new EventCondition("Evaluated", null, null, null, null, null);
                switch (condition.type) {
                    case "TIMESTAMP":
                        // condition.value is read as epoch milliseconds and compared with the
                        // current time. A non-numeric value throws in parseLong and ends in the
                        // outer catch. A relation not listed here leaves the entry's value unset,
                        // but the entry is still added.
                        switch (condition.relation) {
                            case "EQUALS":
                                value = condition.value != null && System.currentTimeMillis() == Long.parseLong(condition.value) ? "true" : "false";
                                evaluatedFilter.value = value;
                                break;
                            case "GREATER_THAN":
                                value = condition.value != null && System.currentTimeMillis() > Long.parseLong(condition.value) ? "true" : "false";
                                evaluatedFilter.value = value;
                                break;
                            case "GREATER_THAN_OR_EQUALS":
                                value = condition.value != null && System.currentTimeMillis() >= Long.parseLong(condition.value) ? "true" : "false";
                                evaluatedFilter.value = value;
                                break;
                            case "LESS_THAN":
                                value = condition.value != null && System.currentTimeMillis() < Long.parseLong(condition.value) ? "true" : "false";
                                evaluatedFilter.value = value;
                                break;
                            case "LESS_THAN_OR_EQUALS":
                                value = condition.value != null && System.currentTimeMillis() <= Long.parseLong(condition.value) ? "true" : "false";
                                evaluatedFilter.value = value;
                                break;
                        }
                        userFiltersEvaluated.add(evaluatedFilter);
                        break;
                    case "ATTRIBUTE":
                        // A null here means no stored row for this key. Most relations then
                        // evaluate to "false", except DOES_NOT_EXIST and IS_NOT_ONE_OF.
                        attribute = attrHashMap.get(condition.key);
                        if (condition.relation == null) {
                            DebugHelper.log("[PL_TRACE] eligibility FAIL: null relation (ATTRIBUTE) key=" + condition.key + " flowId=" + flowId);
                            return false;
                        }
                        switch (condition.relation) {
                            case "EQUALS":
                                evaluatedFilter.value = attribute != null && attribute.value != null && attribute.value.equals(condition.value) ? "true" : "false";
                                break;
                            case "NOT_EQUALS":
                                evaluatedFilter.value = attribute != null && attribute.value != null && !attribute.value.equals(condition.value) ? "true" : "false";
                                break;
                            case "EXISTS":
                                // Only the presence of the row counts; a row whose value is null
                                // still exists.
                                evaluatedFilter.value = attribute != null ? "true" : "false";
                                break;
                            case "DOES_NOT_EXIST":
                                evaluatedFilter.value = attribute == null ? "true" : "false";
                                break;
                            case "GREATER_THAN":
                                // The ordered comparisons use compareValues, so "15" > "9" is true
                                // numerically, while "b" > "a" is decided lexicographically.
                                evaluatedFilter.value = attribute != null && attribute.value != null && condition.value != null && compareValues(attribute.value, condition.value) > 0 ? "true" : "false";
                                break;
                            case "GREATER_THAN_OR_EQUALS":
                                evaluatedFilter.value = attribute != null && attribute.value != null && condition.value != null && compareValues(attribute.value, condition.value) >= 0 ? "true" : "false";
                                break;
                            case "LESS_THAN":
                                evaluatedFilter.value = attribute != null && attribute.value != null && condition.value != null && compareValues(attribute.value, condition.value) < 0 ? "true" : "false";
                                break;
                            case "LESS_THAN_OR_EQUALS":
                                evaluatedFilter.value = attribute != null && attribute.value != null && condition.value != null && compareValues(attribute.value, condition.value) <= 0 ? "true" : "false";
                                break;
                            case "CONTAINS":
                                evaluatedFilter.value = attribute != null && attribute.value != null && condition.value != null && attribute.value.contains(condition.value) ? "true" : "false";
                                break;
                            case "DOES_NOT_CONTAIN":
                                evaluatedFilter.value = attribute != null && attribute.value != null && condition.value != null && !attribute.value.contains(condition.value) ? "true" : "false";
                                break;
                            // The list is split on commas without trimming. For condition "a,b",
                            // attribute "b" matches, but for "a, b" the second item is " b" and
                            // "b" does not match.
                            case "IS_ONE_OF":
                                if (condition.value != null && attribute != null && attribute.value != null) {
                                    List<String> values = Arrays.asList(condition.value.split(","));
                                    evaluatedFilter.value = attribute.value != null && condition.value != null && values.contains(attribute.value) ? "true" : "false";
                                } else {
                                    evaluatedFilter.value = "false";
                                }
                                break;
                            case "IS_NOT_ONE_OF":
                                // With a missing attribute or list, this relation counts as
                                // satisfied, the opposite of IS_ONE_OF.
                                if (condition.value != null && attribute != null && attribute.value != null) {
                                    List<String> values = Arrays.asList(condition.value.split(","));
                                    evaluatedFilter.value = attribute.value != null && condition.value != null && !values.contains(attribute.value) ? "true" : "false";
                                } else {
                                    evaluatedFilter.value = "true";
                                }
                                break;
                            case "REGEX_MATCH":
                                // matches() requires the whole attribute value to fit the pattern;
                                // an invalid pattern is caught and evaluates to "false".
                                if (condition.value != null && attribute != null && attribute.value != null) {
                                    try {
                                        Pattern regex = Pattern.compile(condition.value);
                                        evaluatedFilter.value = String.valueOf(regex.matcher(attribute.value).matches());
                                    } catch (Exception e) {
                                        evaluatedFilter.value = String.valueOf(false);
                                    }
                                } else {
                                    evaluatedFilter.value = String.valueOf(false);
                                }
                                break;
                            default:
                                DebugHelper.log("[PL_TRACE] eligibility FAIL: unknown ATTRIBUTE relation=" + condition.relation + " key=" + condition.key + " flowId=" + flowId);
                                return false;
                        }
                        userFiltersEvaluated.add(evaluatedFilter);
                        break;
                    case "EVENT":
                        // Null when the event has never been stored. COUNT still goes through
                        // computeEventAggregate, while LAST_USED and FIRST_USED become null below.
                        event = eventHashMap.get(condition.key);
                        Long computedEventVal;
                        if(condition.aggregate == null) {
                            DebugHelper.log("[PL_TRACE] eligibility FAIL: null aggregate (EVENT) key=" + condition.key + " flowId=" + flowId);
                            return false;
                        }
                        if (event != null) {
                            // LAST_USED and FIRST_USED produce elapsed milliseconds, not
                            // timestamps. With now = 10000 and lastUsed = 4000, the value is 6000,
                            // so "LESS_THAN 7000" holds.
                            switch (condition.aggregate) {
                                case "COUNT":
                                    computedEventVal = computeEventAggregate(condition, eventHashMap);
                                    break;
                                case "LAST_USED":
                                    computedEventVal = System.currentTimeMillis() - event.lastUsed;
                                    break;
                                case "FIRST_USED":
                                    computedEventVal = System.currentTimeMillis() - event.firstUsed;
                                    break;
                                default:
                                    DebugHelper.log("[PL_TRACE] eligibility FAIL: unknown EVENT aggregate=" + condition.aggregate + " key=" + condition.key + " flowId=" + flowId);
                                    return false;
                            }
                        } else {
                            // With no stored row, a time-since value cannot be computed. The null
                            // it yields makes every relation below evaluate to "false".
                            switch (condition.aggregate) {
                                case "COUNT":
                                    computedEventVal = computeEventAggregate(condition, eventHashMap);
                                    break;
                                case "LAST_USED":
                                    computedEventVal = null;
                                    break;
                                case "FIRST_USED":
                                    computedEventVal = null;
                                    break;
                                default:
                                    DebugHelper.log("[PL_TRACE] eligibility FAIL: unknown EVENT aggregate (no event row) aggregate=" + condition.aggregate + " key=" + condition.key + " flowId=" + flowId);
                                    return false;
                            }
                        }
                        if (condition.relation == null) {
                            DebugHelper.log("[PL_TRACE] eligibility FAIL: null relation (EVENT) key=" + condition.key + " flowId=" + flowId);
                            return false;
                        }
                        // The computed value is compared against condition.value parsed as a long.
                        // A null computed value, e.g. a count window that has not closed yet,
                        // gives "false" for every relation.
                        switch (condition.relation) {
                            case "EQUALS":
                                // computedEventVal is unboxed here, so this compares numbers
                                // rather than Long references.
                                evaluatedFilter.value = (computedEventVal != null && condition.value != null && (computedEventVal == Long.parseLong(condition.value))) ? "true" : "false";
                                break;
                            case "GREATER_THAN":
                                evaluatedFilter.value = (computedEventVal != null && condition.value != null && computedEventVal > Long.parseLong(condition.value)) ? "true" : "false";
                                break;
                            case "GREATER_THAN_OR_EQUALS":
                                evaluatedFilter.value = computedEventVal != null && condition.value != null && computedEventVal >= Long.parseLong(condition.value) ? "true" : "false";
                                break;
                            case "LESS_THAN":
                                evaluatedFilter.value = computedEventVal != null && condition.value != null && computedEventVal < Long.parseLong(condition.value) ? "true" : "false";
                                break;
                            case "LESS_THAN_OR_EQUALS":
                                evaluatedFilter.value = computedEventVal != null && condition.value != null && computedEventVal <= Long.parseLong(condition.value) ? "true" : "false";
                                break;
                            default:
                                DebugHelper.log("[PL_TRACE] eligibility FAIL: unknown EVENT relation=" + condition.relation + " key=" + condition.key + " flowId=" + flowId);
                                return false;
                        }
                        userFiltersEvaluated.add(evaluatedFilter);
                        break;
                    case "OPERATOR":
                        // Operator entries are passed through unevaluated.
                        if(condition.operator == null) {
                            DebugHelper.log("[PL_TRACE] eligibility FAIL: null operator flowId=" + flowId);
                            return false;
                        }
                        // The original operator condition is kept in place among the evaluated
                        // entries. Its position relative to them is what the evaluator receives.
                        userFiltersEvaluated.add(condition);
                        break;
                }
            }
            // The evaluated list keeps the same order as userFilter, minus conditions of unlisted
            // types.
            boolean result = ConditionEvaluator.evaluate(userFiltersEvaluated);
            DebugHelper.log("[PL_TRACE] eligibility result=" + result + " flowId=" + flowId + " stepId=" + stepId + " studyId=" + studyId);
            // Only failures are reported. The payload carries the loaded events and attributes so
            // the data behind the decision can be inspected.
            if (!result && trackAnalytics) {
                LinkedHashMap<String, Object> payload = new LinkedHashMap<>(MapBuilder.of("flowId", flowId, "stepId", stepId, "studyId", studyId, "reason", "eligibility check failed"));
                payload.put("userEvents", PlotlineUtils.eventsToJsonArray(userEvents));
                payload.put("userAttributes", PlotlineUtils.attributesToJsonArray(userAttrs));
                DebugHelper.trackAnalytics(AnalyticsCode.PL_E_ELIGIBILITY_FAILED, payload);
            }
            return result;
        } catch (Exception e) {
            // Catches runtime errors from evaluation, such as a non-numeric value in parseLong or
            // a switch on a null TIMESTAMP relation, and turns them into ineligibility.
            DebugHelper.log("[PL_TRACE] eligibility FAIL: evaluation threw " + e.getClass().getName() + ": " + e.getMessage() + " flowId=" +flowId);
            DebugHelper.logException(e);
        }
        return false;
    }

    /**
     * Returns the key of the first composite whose member list has an object with a "name" equal
     * to the given event name. HashMap order decides which one is found when several match.
     * Objects without a readable "name" throw inside getString and are skipped.
     */
    public static String findCompositeEventName(String compositeEventName, HashMap<String, ArrayList<JSONObject>> compositeMap) {
        for (Map.Entry<String, ArrayList<JSONObject>> entry : compositeMap.entrySet()) {
            for (JSONObject event : entry.getValue()) {
                try {
                    if (compositeEventName.equals(event.getString("name"))) {
                        return entry.getKey();
                    }
                } catch (Exception e) {
                    // Handle JSON exception
                }
            }
        }
        return null; // Not found
    }

    /**
     * Returns a count for a COUNT condition, or null when no count can be given yet. Without
     * refevent or timerange it is the stored total, and 0 when the event has no row. Otherwise
     * only timestamps inside a window are counted.
     */
    public static Long computeEventAggregate(EventCondition condition, Map<String, EventAggregate> eventHashMap) {
        EventAggregate eventToBeCounted = eventHashMap.get(condition.key);
        Long startTimeRange;
        // Defaults the window's end to now; only the refevent-plus-timerange case moves it.
        Long endTimeRange = System.currentTimeMillis();

        // Handle count for an unfiltered event.
        if (condition.refevent == null && condition.timerange == null) {
            if (eventToBeCounted == null) {
                return 0L;
            }
            return (long) eventToBeCounted.count;
        }

        // Complex count
        if (condition.refevent == null) {
            // Window of the last timerange milliseconds. With timerange 3600000 and now T,
            // timestamps in [T-3600000, T] are counted.
            startTimeRange = endTimeRange - condition.timerange;
        } else if (condition.timerange == null) {
            // Window runs from the reference event's most recent use up to now; without a stored
            // reference row there is no start point.
            EventAggregate refevent = eventHashMap.get(condition.refevent);
            if (refevent == null) {
                return null; // won't be able to check event count for this
            }
            startTimeRange = refevent.lastUsed;
        } else {
            // Fixed window of timerange milliseconds after the reference event's last use, e.g.
            // lastUsed 5000 and timerange 2000 gives [5000, 7000].
            EventAggregate refevent = eventHashMap.get(condition.refevent);
            if (refevent == null) {
                return null; // won't be able to check event count for this
            }
            startTimeRange = refevent.lastUsed;
            endTimeRange = startTimeRange + condition.timerange;
            // If the end time hasn't hit yet.
            if (endTimeRange > System.currentTimeMillis())
                return null;
        }

        // A missing event row reaches here as null and counts as 0 inside countTimestampsInRange.
        return countTimestampsInRange(eventToBeCounted, startTimeRange, endTimeRange);
    }

    /**
     * Counts timestamps within the inclusive range [start, end]; both bounds are unboxed, so they
     * must be non-null.
     */
    public static long countTimestampsInRange(EventAggregate event, Long startTimeRange, Long endTimeRange) {
        long count = 0;
        if (event == null)
            return count;
        if (event.timestamps == null) {
            // This writes "[]" back onto the passed aggregate object, so later calls see an empty
            // array instead of null.
            event.timestamps = "[]";
        }
        List<Long> timestamps = gson.fromJson(event.timestamps, longListType);
        for (Long timestamp : timestamps) {
            // Both ends are inclusive: a timestamp equal to startTimeRange or endTimeRange is
            // counted.
            if (timestamp >= startTimeRange && timestamp <= endTimeRange) {
                count++;
            }
        }
        return count;
    }

    @Override
    public Pair<List<Campaign>, List<Campaign>> doInBackground(Void... voids) {
        List<Campaign> eligibleCampaigns = new ArrayList<>();
        List<Campaign> inEligibleCampaigns = new ArrayList<>();
        DebugHelper.log("[PL_TRACE] EligibilityTask.doInBackground start totalCampaigns=" + (campaigns == null ? "null" : campaigns.size()));
        // Each campaign goes into exactly one of the two lists, and both keep the input order.
        for (Campaign campaign : campaigns) {
            if (checkEligibilityForStudy(campaign.userFilter, campaign.id, null, null)) {
                DebugHelper.log("[PL_TRACE] campaign ELIGIBLE id=" + campaign.id);
                eligibleCampaigns.add(campaign);
            } else {
                DebugHelper.log("[PL_TRACE] campaign INELIGIBLE id=" + campaign.id);
                inEligibleCampaigns.add(campaign);
            }
        }
        return new Pair<>(eligibleCampaigns, inEligibleCampaigns);
    }

    @Override
    public void onPostExecute(Pair<List<Campaign>, List<Campaign>> result) {
        super.onPostExecute(result);
        List<Campaign> eligibleCampaigns = result.first;
        List<Campaign> inEligibleCampaigns = result.second;
        DebugHelper.log("Eligibility check complete with " + eligibleCampaigns.size() + ", " + inEligibleCampaigns.size()+ " campaigns");
        DebugHelper.log("[PL_TRACE] EligibilityTask.onPostExecute eligible=" + eligibleCampaigns.size() + " ineligible=" + inEligibleCampaigns.size());
        callback.onEligibilityResult(eligibleCampaigns, inEligibleCampaigns);
    }

}
