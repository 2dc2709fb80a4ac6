/*
 * Decides which composite event definitions an incoming event satisfies. getMatchingEventNames
 * passes each config to matchesCompositeEvent and collects the name of each match. Matching turns
 * each PROPERTY filter into a placeholder condition whose value is the string "true" or "false"
 * and keeps OPERATOR filters as they are. The resulting sequence goes to
 * ConditionEvaluator.evaluate to be combined. Property and filter values are compared as strings,
 * and the ordering relations hand off to EligibilityTask.compareValues.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.EligibilityTask;
import so.plotline.insights.Helpers.ConditionEvaluator;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.EventCondition;

public class CompositeEventEvaluator {

    /**
     * Returns all composite event names whose property filters match the given event properties.
     *
     * @param compositeEvents list of composite event configs
     * @param eventProperties properties of the incoming event
     * @return list of matching composite event names
     */
    public static ArrayList<String> getMatchingEventNames(
            ArrayList<JSONObject> compositeEvents,
            JSONObject eventProperties
    ) {
        ArrayList<String> eventNames = new ArrayList<>();
        for (JSONObject compositeEvent : compositeEvents) {
            try {
                // A JSONException from one config, such as a missing name, type or
                // propertyFilters, is logged and skips only that config; the rest are still
                // checked.
                if (matchesCompositeEvent(compositeEvent, eventProperties)) {
                    eventNames.add(compositeEvent.getString("name"));
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return eventNames;
    }

    /**
     * Checks whether an event matches the property filters of a composite event config.
     */
    public static Boolean matchesCompositeEvent(JSONObject compositeEvent, JSONObject eventProperties) throws JSONException {
        String type = compositeEvent.getString("type");
        // Only COMPOSITE_CODE_EVENT configs can match; any other type returns false rather than
        // throwing.
        if (!type.equals("COMPOSITE_CODE_EVENT")) {
            return false;
        }

        List<EventCondition> propertyFilters = EventCondition.fromJsonArray(compositeEvent.getJSONArray("propertyFilters"));
        // With no filters, the config matches whatever properties the event carries.
        if (propertyFilters.size() == 0) {
            return true;
        }

        List<EventCondition> filterConditions = new ArrayList<>();
        for (EventCondition filter : propertyFilters) {
            // A new placeholder is made for each filter, but only a PROPERTY filter fills in its
            // value and adds it below.
            EventCondition propCondition = new EventCondition(
                    "Evaluated",
                    null,
                    null,
                    null,
                    null,
                    null
            );

            // Filters whose type is neither OPERATOR nor PROPERTY match no case and are left out
            // of filterConditions entirely.
            switch (filter.type) {
                case "OPERATOR":
                    // Validate logical operator
                    if (filter.operator == null) {
                        // An operator filter without an operator makes the whole composite event
                        // fail, not just this filter.
                        return false;
                    }
                    filterConditions.add(filter);
                    continue;
                case "PROPERTY":
                    // Validate relation type
                    if (filter.relation == null) {
                        // Likewise, a property filter with no relation rejects the whole composite
                        // event.
                        return false;
                    }

                    // Stays null when the key is absent. With a missing property, EQUALS,
                    // NOT_EQUALS, CONTAINS and the ordering relations give false, while
                    // IS_NOT_ONE_OF and DOES_NOT_EXIST give true.
                    String attributeValue = null;

                    // Read existing properties as strings
                    if (eventProperties.has(filter.key)) {
                        attributeValue = PlotlineUtils.getJsonValueAsString(eventProperties, filter.key);
                    }

                    switch (filter.relation) {
                        //<editor-fold desc="Both filter value and property value are strings">
                        case "EQUALS":
                            // String.equals is case-sensitive, so the attribute "Pro" does not
                            // equal the filter "pro".
                            propCondition.value = String.valueOf(attributeValue != null && attributeValue.equals(filter.value));
                            break;
                        case "NOT_EQUALS":
                            propCondition.value = String.valueOf(attributeValue != null && !attributeValue.equals(filter.value));
                            break;
                        case "CONTAINS":
                            propCondition.value = String.valueOf(attributeValue != null && filter.value != null && attributeValue.contains(filter.value));
                            break;
                        case "DOES_NOT_CONTAIN":
                            propCondition.value = String.valueOf(attributeValue != null && filter.value != null && !attributeValue.contains(filter.value));
                            break;
                        case "IS_ONE_OF":
                            if (filter.value != null && attributeValue != null) {
                                // split(",") does not trim, so the filter "a, b" yields "a" and "
                                // b", and the attribute "b" is not one of them.
                                List<String> filterStrings = Arrays.asList(filter.value.split(","));
                                propCondition.value = String.valueOf(filter.value != null && filterStrings.contains(attributeValue));
                            } else {
                                propCondition.value = String.valueOf(false);
                            }
                            break;
                        case "IS_NOT_ONE_OF":
                            if (filter.value != null && attributeValue != null) {
                                List<String> filterStrings = Arrays.asList(filter.value.split(","));
                                propCondition.value = String.valueOf(filter.value != null && !filterStrings.contains(attributeValue));
                            } else {
                                // With either value missing, IS_NOT_ONE_OF counts as satisfied,
                                // the opposite of IS_ONE_OF above.
                                propCondition.value = String.valueOf(true);
                            }
                            break;
                        case "EXISTS":
                            propCondition.value = String.valueOf(attributeValue != null);
                            break;
                        case "DOES_NOT_EXIST":
                            propCondition.value = String.valueOf(attributeValue == null);
                            break;
                        //</editor-fold>
                        case "REGEX_MATCH":
                            if (filter.value != null && attributeValue != null) {
                                try {
                                    Pattern pattern = Pattern.compile(filter.value);
                                    Matcher matcher = pattern.matcher(attributeValue);
                                    // matches() needs the whole value to match: pattern "ab" fails
                                    // on "abc", while "ab.*" succeeds.
                                    propCondition.value = String.valueOf(matcher.matches());
                                } catch (Exception e) {
                                    // An invalid pattern such as "(" throws
                                    // PatternSyntaxException, which lands here, and the filter
                                    // evaluates to false.
                                    propCondition.value = String.valueOf(false);
                                }
                            } else {
                                propCondition.value = String.valueOf(false);
                            }
                            break;
                        case "GREATER_THAN":
                            // The sign of compareValues is read as the attribute compared with the
                            // filter value, so GREATER_THAN holds only when it returns a positive
                            // number.
                            propCondition.value = String.valueOf(attributeValue != null && filter.value != null && EligibilityTask.compareValues(attributeValue, filter.value) > 0);
                            break;
                        case "GREATER_THAN_OR_EQUALS":
                            propCondition.value = String.valueOf(attributeValue != null && filter.value != null && EligibilityTask.compareValues(attributeValue, filter.value) >= 0);
                            break;
                        case "LESS_THAN":
                            propCondition.value = String.valueOf(attributeValue != null && filter.value != null && EligibilityTask.compareValues(attributeValue, filter.value) < 0);
                            break;
                        case "LESS_THAN_OR_EQUALS":
                            propCondition.value = String.valueOf(attributeValue != null && filter.value != null && EligibilityTask.compareValues(attributeValue, filter.value) <= 0);
                            break;
                        default:
                            // An unrecognised relation does not block the match; it counts as
                            // true.
                            propCondition.value = String.valueOf(true);
                            break;
                    }

                    // Only PROPERTY filters reach this line; OPERATOR filters were added as they
                    // are and left through continue.
                    filterConditions.add(propCondition);
            }
        }

        // The evaluator receives the outcomes and operators in the order the filters were listed.
        return ConditionEvaluator.evaluate(filterConditions);
    }
}
