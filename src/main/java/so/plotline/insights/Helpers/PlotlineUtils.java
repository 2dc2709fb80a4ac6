/*
 * Provides static helpers shared across the SDK: JSON and collection conversion, screen and memory
 * queries, locating target views, event tracking, fragment overlap checks, styled-text animations
 * and campaign load timing. View lookup runs through findElementBySelectorOrId, which prefers a
 * text selector (findElementByText, then getNthParent and findVisibleViewById) and otherwise
 * resolves an identifier through tags, "CD_" content descriptions, resource names or React Native
 * ids. getElementIdentifier produces identifiers in those same forms. Shared state lives in the
 * Plotline singleton (framework, flags, load-time map, callbacks) plus the static reactNativeIdTag
 * cache. Load timing expects recordLoadStart, optionally recordLoadEnd, then getCampaignLoadTimes,
 * which consumes the entry.
 */
package so.plotline.insights.Helpers;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.tabs.TabLayout.TabView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.AttributeData;
import so.plotline.insights.Database.EventAggregate;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.ModalConfig;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StyleSettings;
import so.plotline.insights.Models.TimerConfig;
import so.plotline.insights.Modal.ModalLoader;
import so.plotline.insights.PlotlineFlowController;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.ViewContentChecker;

/**
 * Every method is static, and reactNativeIdTag is the only field. Most methods log exceptions
 * through DebugHelper.logException and return an empty, null or false result instead of throwing.
 */
public class PlotlineUtils {
    /**
     * Cached resource id of the view_tag_native_id tag key. It is resolved on the first
     * getReactNativeId call and reused for every later view; null means not yet looked up, and a
     * failed lookup stores 0.
     */
    public static Integer reactNativeIdTag;

    /**
     * Copies each entry as a string. A null array gives an empty list, and entries that getString
     * rejects are logged and skipped, so the list can be shorter than the array.
     */
    public static List<String> arrayToStringList(JSONArray arr) {
        List<String> list = new ArrayList<>();
        if (arr == null) {
            return list;
        }
        for (int i = 0; i < arr.length(); i++) {
            try {
                list.add(arr.getString(i));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return list;
    }

    /**
     * Same conversion as arrayToStringList but into a HashSet, so duplicates collapse and order is
     * lost; e.g. ["a","b","a"] yields {a, b}.
     */
    public static Set<String> arrayToStringSet(JSONArray arr) {
        Set<String> set = new HashSet<>();
        if (arr == null) {
            return set;
        }
        for (int i = 0; i < arr.length(); i++) {
            try {
                set.add(arr.getString(i));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return set;
    }

    /**
     * Keeps only entries that are JSON objects; for any other entry getJSONObject throws, which is
     * logged and the entry dropped.
     */
    public static ArrayList<JSONObject> arrayToJsonObjectList(JSONArray jsonArray) {
        ArrayList<JSONObject> jsonList = new ArrayList<>();
        if (jsonArray == null) {
            return jsonList;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                jsonList.add(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return jsonList;
    }

    /**
     * Reads the system-wide display metrics rather than any activity's, so the value reflects the
     * default display.
     */
    public static float getScreenDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static String getOrientationName() {
        int orientation = Resources.getSystem().getConfiguration().orientation;
        // Uses the system configuration, so any value other than landscape, including an undefined
        // orientation, reports PORTRAIT.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return "LANDSCAPE";
        } else {
            return "PORTRAIT";
        }
    }

    public static boolean isLargeScreen() {
        int screenLayout = Resources.getSystem().getConfiguration().screenLayout;
        // Accepts only the large and xlarge screen sizes; every other size gives false.
        return ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
                || ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    /**
     * True only when the activity's window has FLAG_LAYOUT_NO_LIMITS set and the activity's own
     * configuration is landscape. A null activity, or any exception while reading the window,
     * gives false.
     */
    public static boolean isFullscreenLandscape(Activity a) {
        if (a == null) {
            return false;
        }

        // Check if window is laid out without limits
        try {
            Window window = a.getWindow();
            int flags = window.getAttributes().flags;
            boolean isFullscreen = (flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0;

            // Check if current orientation is landscape
            int orientation = a.getResources().getConfiguration().orientation;
            // Orientation comes from the activity's resources, not the system ones used by
            // getOrientationName, so the answer follows this activity's configuration.
            boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

            return isFullscreen && isLandscape;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return false;
    }

    /**
     * Builds the identifier that findElementById later resolves, using the same priority order. A
     * String tag comes first. Then React Native uses the native id tag, while native views use the
     * resource entry name, then "CD_" plus the content description for Material bottom-navigation
     * items and tabs. E.g. a view with id R.id.submit gives "submit", and a tab described as
     * "Home" gives "CD_Home". Returns null when none applies.
     */
    public static String getElementIdentifier(View element) {
        if (element == null) return null;
        if (Plotline.getInstance().getFramework() != null && Plotline.getInstance().getFramework().equals("REACT_NATIVE")) {
            // Non-String tags are ignored, so objects stored as tags never become identifiers.
            if (element.getTag() != null && element.getTag() instanceof String) {
                return element.getTag().toString();
            }
            return getReactNativeId(element);
        } else {
            if (element.getTag() != null && element.getTag() instanceof String) {
                return element.getTag().toString();
            }
            if (element.getId() != View.NO_ID) {
                try {
                    return element.getResources().getResourceEntryName(element.getId());
                } catch (Exception e) {
                    // An id that getResourceEntryName cannot resolve is logged, and the method
                    // falls through to the content-description check.
                    DebugHelper.logException(e);
                }
            } if (!Plotline.getInstance().getShouldUseLegacyMaterial() && (element instanceof BottomNavigationItemView || element instanceof TabView) && element.getContentDescription() != null) {
                // Reached only when the id branch returned nothing. The CD_ prefix is what
                // findElementById looks for to switch to a content-description search.
                return "CD_" + element.getContentDescription().toString();
            }
            return null;
        }
    }

    /**
     * A valid selector always wins: its result, even null, is returned without falling back to
     * elementId.
     */
    public static View findElementBySelectorOrId(Activity a, View rootView, String elementId, ClientElementSelector clientElementSelector) {
        // priority on selector -> elementId
        if (ClientElementSelector.isValid(clientElementSelector)) {
            return findElementBySelector(a, rootView, clientElementSelector);
        }
        return findElementById(a, rootView, elementId);
    }

    /**
     * Resolves identifiers in the forms getElementIdentifier produces. React Native checks the
     * tag, then does a depth-first search of native id tags. Native views check the tag, then
     * "CD_" ids search by content description among BottomNavigationItemView and TabView, then the
     * name is looked up as an "id" resource in the app package and matched only if visible to the
     * user. Any null argument or exception gives null.
     */
    public static View findElementById(Activity a, View rootView, String elementId) {
        if (rootView == null || a == null || elementId == null) return null;
        DebugHelper.log("Finding Element Id: " + elementId + " in function findPlotlineView");
        try {
            if (Plotline.getInstance().getFramework() != null && Plotline.getInstance().getFramework().equals("REACT_NATIVE")) {
                View foundView = rootView.findViewWithTag(elementId);
                DebugHelper.log("Found view with tag:" + foundView);
                if (foundView != null) {
                    return foundView;
                }
                return findViewByReactNativeId(rootView, elementId);
            }
            View foundView = rootView.findViewWithTag(elementId);
            if (foundView != null) return foundView;
            // The length > 3 check rejects a bare "CD_", so the description searched is never
            // empty; e.g. "CD_Home" searches for "Home".
            if (elementId.startsWith("CD_") && elementId.length() > 3) {
                String description = elementId.substring(3);
                ArrayList<View> outViews = new ArrayList<>();
                rootView.findViewsWithText(outViews, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                // The first bottom-navigation item or tab among the matches is returned, and other
                // views carrying the description are ignored. With legacy Material enabled, the
                // search falls through to the resource-id lookup.
                if (outViews.size() > 0 && !Plotline.getInstance().getShouldUseLegacyMaterial()) {
                    for (View view : outViews) {
                        if (view instanceof BottomNavigationItemView) {
                            return view;
                        }
                        if (view instanceof TabView) {
                            return view;
                        }
                    }
                }
            }
            // Only a view with this id that is visible to the user is accepted; a hidden match
            // does not end the search, so a visible one deeper down can still be returned.
            int resId = a.getResources().getIdentifier(elementId, "id", a.getPackageName());
            return findVisibleViewById(rootView, resId);

        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    /**
     * Searches the given root first and, only if nothing matches, the view of the active dialog
     * fragment, so text inside a dialog is still found. The match is then lifted nthParent levels,
     * e.g. nthParent 1 targets the matched TextView's direct parent. The target is returned only
     * if it, or a descendant with the same id, is visible to the user.
     */
    public static View findElementBySelector(Activity a, View rootView, ClientElementSelector clientElementSelector) {
        try {
            View foundElement = findElementByText(a, rootView, clientElementSelector);
            if (foundElement == null) {
                DialogFragment df = PlotlineInternal.getActiveDialogFragment();
                if (df != null) {
                    // df.getView() may be null, which findElementByText turns into a null result.
                    foundElement = findElementByText(a, df.getView(), clientElementSelector);
                }
            }

            if (foundElement == null) {
                return null;
            }
            View target = getNthParent(foundElement, clientElementSelector.nthParent);
            if (target == null) {
                return null;
            }
            // Searching from the target itself means it is returned when visible; otherwise the
            // first visible descendant sharing its id is used.
            return findVisibleViewById(target, target.getId());
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    /**
     * Posted to the main looper, so the call returns at once and the web view is built later on
     * the main thread. The constructed view holds an empty page and is not stored here; any
     * construction failure is only logged.
     */
    public static void preloadWebView(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                DebugHelper.log("Initializing Plotline WebView for optimal load time");
                StepLayout layout = new StepLayout();
                layout.value = "<html><body></body></html>";
                new PlotlineWebView(context, layout);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    /**
     * Dispatches on the selector type: EQUALS, CONTAINS or REGEX, and any other type leaves the
     * result null. Invalid selectors, a null root or activity, or an exception such as a malformed
     * regex also give null.
     */
    public static View findElementByText(Activity a, View rootView, ClientElementSelector clientElementSelector) {
        if (rootView == null || a == null || !ClientElementSelector.isValid(clientElementSelector)) return null;
        DebugHelper.log("Finding Element with Text Value: " + clientElementSelector.text + " in function findPlotlineView");
        try {
            View foundElement = null;

            switch (clientElementSelector.type) {
                case "EQUALS":
                    ArrayList<View> outViews = new ArrayList<>();
                    // findViewsWithText matches text that contains the query, ignoring case. The
                    // EQUALS branch therefore narrows candidates to TextViews whose whole text
                    // equals the query, ignoring case.
                    rootView.findViewsWithText(outViews, clientElementSelector.text, View.FIND_VIEWS_WITH_TEXT);
                    for (View view : outViews) {
                        if (view instanceof TextView) {
                            TextView textView = (TextView) view;
                            if (Objects.equals(textView.getText().toString().toLowerCase(), clientElementSelector.text.toLowerCase())) {
                                // The loop does not stop at a match, so the last equal TextView in
                                // traversal order is returned. E.g. query "buy" keeps "Buy" but
                                // rejects "Buy now".
                                foundElement =  textView;
                            }
                        }
                    }
                    break;
                case "CONTAINS":
                    ArrayList<View> views = new ArrayList<>();
                    rootView.findViewsWithText(views, clientElementSelector.text, View.FIND_VIEWS_WITH_TEXT);
                    if (views.size() > 0) {
                        // The first candidate in traversal order is returned with no exact-text
                        // check, so query "buy" can return a view showing "Buy now".
                        foundElement =  views.get(0);
                    }
                    break;
                case "REGEX":
                    // Use regex to match the text content
                    foundElement = findTextViewByRegex(rootView, clientElementSelector);
                    break;
            }
            return foundElement;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    /**
     * Depth-first, pre-order search that returns the first TextView whose text contains a match
     * for the selector text used as a pattern. find() accepts a partial match, so "\\d+ items"
     * matches "3 items left". The pattern is compiled again at every TextView, and a malformed
     * pattern throws PatternSyntaxException to the caller.
     */
    public static View findTextViewByRegex(View rootView, ClientElementSelector clientElementSelector) {
        if (rootView == null) return null;

        if (rootView instanceof TextView) {
            TextView textView = (TextView) rootView;
            String text = textView.getText().toString();
            Pattern pattern = Pattern.compile(clientElementSelector.text);
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                return textView;
            }
        }

        if (rootView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) rootView;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View foundView = findTextViewByRegex(viewGroup.getChildAt(i), clientElementSelector);
                if (foundView != null) {
                    return foundView;
                }
            }
        }

        return null;
    }

    /**
     * Walks up nthParent levels recursively: 0 returns the view itself and 2 its grandparent.
     * Returns null for a null view or a negative count, or when the chain reaches a parent that is
     * not a View, such as the top of the window hierarchy.
     */
    public static View getNthParent(View childView, int nthParent) {
        if (childView == null || nthParent < 0) return null;
        if (nthParent == 0) {
            return childView;
        }
        try {
            ViewParent parent = childView.getParent();
            if (parent instanceof View) {
                return getNthParent((View) parent, nthParent - 1);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    /**
     * Pre-order depth-first search for a view with targetViewId that accessibility reports as
     * visible to the user. A matching but invisible view does not stop the search, because its
     * children are still checked. rootView must be non-null.
     */
    public static View findVisibleViewById(View rootView, int targetViewId) {
        if (rootView.getId() == targetViewId) {
            boolean isVisibleToUser = false;
            try {
                // The node info is taken from the pool and recycled after the read. If filling it
                // throws, the view counts as invisible.
                AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                rootView.onInitializeAccessibilityNodeInfo(info);
                isVisibleToUser = info.isVisibleToUser();
                info.recycle();
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
            if (isVisibleToUser) {
                return rootView;
            }
        }

        if (rootView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) rootView;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View foundView = findVisibleViewById(viewGroup.getChildAt(i), targetViewId);
                if (foundView != null) {
                    return foundView;
                }
            }
        }
        return null;
    }

    /**
     * Rounds only the top two corners. The radii array holds x/y pairs for top-left, top-right,
     * bottom-right and bottom-left, and the last four entries are 0. The dp radius goes through
     * DimensionUtils.dpToPx and is truncated to whole pixels.
     */
    public static  GradientDrawable createRoundedDrawable (int cornerRadiusDp, int backgroundColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(backgroundColor);
        int cornerRadiusPx = DimensionUtils.dpToPx(cornerRadiusDp);
        float[] corners = new float[8];
        corners[0] = cornerRadiusPx;
        corners[1] = cornerRadiusPx;
        corners[2] = cornerRadiusPx;
        corners[3] = cornerRadiusPx;
        corners[4] = 0;
        corners[5] = 0;
        corners[6] = 0;
        corners[7] = 0;
        drawable.setCornerRadii(corners);
        return drawable;
    }

    /**
     * Calls onFailure on every registered callback in order, then clears them, so each callback is
     * notified once. If a callback throws, the remaining callbacks are skipped, the list is not
     * cleared, and the exception is only logged.
     */
    public static void notifyInitFailure(String errMsg) {
        try {
            for (InitCallback callback : Plotline.getInstance().getInitCallbacks()) {
                callback.onFailure(errMsg);
            }
            Plotline.getInstance().clearCallBacks();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Reads the React Native native id stored in the view's tags under the key cached in
     * reactNativeIdTag. The key is resolved once, from the first view passed in, through the app's
     * "view_tag_native_id" id resource. Only String tag values are returned; anything else gives
     * null.
     */
    public static String getReactNativeId(View view) {
        if (reactNativeIdTag == null) {
            try {
                reactNativeIdTag = view.getResources().getIdentifier("view_tag_native_id", "id", view.getContext().getPackageName());
                DebugHelper.log("Found RN Native ID: " + reactNativeIdTag);
            } catch (Exception e) {
                DebugHelper.logException(e);
                // Storing 0 marks the lookup as done, so it is not retried on every call.
                reactNativeIdTag = 0;
            }
        }
        if (reactNativeIdTag != null) {
            Object idTag = view.getTag(reactNativeIdTag);
            if (idTag instanceof String) {
                return idTag.toString();
            }
        }
        return null;
    }

    /**
     * Depth-first, pre-order search that compares each view's native id with elementId. The first
     * match wins, and null means there is none in the subtree.
     */
    public static View findViewByReactNativeId(View rootView, String elementId) {
        String reactNativeId = getReactNativeId(rootView);
        if (reactNativeId != null && reactNativeId.equals(elementId)) {
            return rootView;
        }

        if (rootView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) rootView;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View foundChild = findViewByReactNativeId(viewGroup.getChildAt(i), elementId);
                if (foundChild != null) {
                    return foundChild;
                }
            }
        }
        return null;
    }

    /**
     * Convenience overload that passes a null context to trackEventWithContext.
     */
    public static void trackEvent(final String eventName, JSONObject eventData, JSONObject eventLabels) {
        trackEventWithContext(eventName, eventData, eventLabels, null);
    }

    /**
     * Hands the event to Plotline.track first. It then adds to the same JSONObject, or a new one
     * when null, a timestamp in epoch seconds, the user and device ids and every label, and posts
     * sendEventData to the main thread. Labels are copied last, so a label named "timestamp" or
     * "userId" replaces the computed value. Because eventData is modified in place, the caller's
     * object gains these keys. A failure while adding them is logged and the send is skipped.
     */
    public static void trackEventWithContext(final String eventName, JSONObject eventData, JSONObject eventLabels,  Context context) {
        Plotline.track(eventName, eventData);

        try {
            // Integer division turns milliseconds into whole seconds, e.g. 12345678 becomes 12345.
            long epochTime = System.currentTimeMillis() / 1000L;
            if (eventData == null) {
                eventData = new JSONObject();
            }
            eventData.put("timestamp", epochTime);
            eventData.put("userId", Plotline.getInstance().getIdentityManager().getUserId());
            eventData.put("deviceId", Plotline.getInstance().getIdentityManager().getDeviceId());
            if (eventLabels != null) {
                Iterator<String> keys = eventLabels.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    eventData.put(key, eventLabels.get(key));
                }
            }
            // The Runnable needs an effectively final reference, hence the copy of the
            // reassignable eventData.
            final JSONObject finalEventData = eventData;
            // Post to main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Plotline.getInstance().sendEventData(eventName, finalEventData, context);
                }
            });

        } catch (Exception e) {
            DebugHelper.logException(e);
        }

    }

    /**
     * Copies entries in map iteration order. A JSONException from put stops the copy, and the
     * partly filled object is returned.
     */
    public static JSONObject mapToJsonObject(Map<String, String> map) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
        return jsonObject;
    }

    /**
     * Accepts a single-quoted map literal by turning every ' into a double quote before Gson
     * parses it, e.g. {'k':'v'} becomes {"k":"v"}. A null argument or malformed text is not caught
     * here and propagates to the caller.
     */
    public static Map<String, String> parseStringMap(String mapElement) {
        // Replace single quotes with double quotes
        mapElement = mapElement.replace("'", "\"");

        // Parse the JSON string into a Map<String, String>
        Gson gson = new Gson();
        Map<String, String> map = gson.fromJson(mapElement, new TypeToken<Map<String, String>>() {}.getType());
        return map;
    }

    /**
     * Returns a new object holding only entries whose string form is at most 300 characters;
     * longer ones are dropped, not truncated. E.g. a 301-character value is removed while a
     * 300-character one stays. The input object is not changed, and null input gives null.
     */
    public static JSONObject removeLongValues(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            JSONObject filteredJsonObject = new JSONObject();
            Iterator<String> keys = jsonObject.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                try {
                    // getString also turns non-string values into strings, so numbers and nested
                    // objects are measured by the length of their string form.
                    String value = jsonObject.getString(key);
                    if (value.length() > 300) {
                        continue;
                    }
                    filteredJsonObject.put(key, jsonObject.get(key));
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }
            }
            return filteredJsonObject;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return new JSONObject();
        }
    }

    /**
     * Maps each key to the set of strings in its array value. Keys whose value is not a JSON array
     * are logged and left out of the result.
     */
    public static HashMap<String, Set<String>> parseEventAttributes(JSONObject eventAttributes) {
        HashMap<String, Set<String>> eventAttrMap = new HashMap<>();
        Iterator<String> keys = eventAttributes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                eventAttrMap.put(key, arrayToStringSet(eventAttributes.getJSONArray(key)));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return eventAttrMap;
    }

    /**
     * Copies every key of json2 into json1 in place and returns json1, so json2 wins on shared
     * keys. If reading json2 fails, the keys already copied remain and json1 is still returned.
     */
    public static JSONObject mergeJsonObjects(JSONObject json1, JSONObject json2) {
        try {
            Iterator<String> keys = json2.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                json1.put(key, json2.get(key));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return json1;
    }

    /**
     * Merges map2 into map1 in place, joining the sets of shared keys. Existing sets in map1 are
     * extended directly, so they must support addAll. New keys get a fresh HashSet copy, so later
     * changes to map2's sets do not show up in map1. E.g. {a:[1]} merged with {a:[2], b:[3]} gives
     * {a:[1,2], b:[3]}.
     */
    public static void mergeStringSetMaps(Map<String, Set<String>> map1, Map<String, Set<String>> map2) {
        for (Map.Entry<String, Set<String>> entry : map2.entrySet()) {
            String key = entry.getKey();
            Set<String> value = entry.getValue();
            if (map1.containsKey(key)) {
                // If key exists in map1, union the sets
                map1.get(key).addAll(value);
            } else {
                // If key doesn't exist in map1, put the entry in map1
                map1.put(key, new HashSet<>(value));
            }
        }
    }

    /**
     * Collects descendants depth-first in pre-order: each child is added, then its own children. A
     * parent that is null, not visible or without a view contributes nothing, so hidden subtrees
     * are pruned. A hidden child itself is still listed; captureFragmentRects filters it out
     * later.
     */
    public static List<Fragment> getChildFragments(Fragment parentFragment) {
        List<Fragment> fragments = new ArrayList<>();
        if (parentFragment == null || !parentFragment.isVisible() || parentFragment.getView() == null) return fragments;

        if (parentFragment.getChildFragmentManager() == null) return new ArrayList<>();
        List<Fragment> childFragmentsList = parentFragment.getChildFragmentManager().getFragments();
        for (Fragment childFragment : childFragmentsList) {
            fragments.add(childFragment);
            fragments.addAll(getChildFragments(childFragment));
        }

        return fragments;
    }

    /**
     * With overlap detection off, this returns the top-level list from Plotline without expanding
     * children. Otherwise it builds a flat list of each top-level fragment followed by its
     * descendants. An exception midway keeps the fragments gathered so far.
     */
    public static List<Fragment> getVisibleFragments() {
        if (!Plotline.getInstance().getShouldDetectOverlappingFragments()) {
            return Plotline.getInstance().getCurrentFragments();
        }
        List<Fragment> fragments = new ArrayList<>();
        try {
            // Add top fragments
            for (Fragment parentFragment : Plotline.getInstance().getCurrentFragments()) {
                fragments.add(parentFragment);
                List<Fragment> childFragments = getChildFragments(parentFragment);
                fragments.addAll(childFragments);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return fragments;
    }

    /**
     * Captures the on-screen bounds of every visible fragment attached to a window, keyed by
     * simple class name, in the order getVisibleFragments yields them. isFragmentOverlapping
     * relies on that order, and two instances of the same class share one name.
     */
    public static List<Pair<String, RectF>> captureFragmentRects() {

        List<Fragment> fragments = getVisibleFragments();
        List<Pair<String, RectF>> rects = new ArrayList<>();
        for (Fragment fragment : fragments) {
            try {
                if (fragment.isVisible() && (fragment.getView() != null & fragment.getView().getWindowToken() != null)) {
                    String fragmentId = fragment.getClass().getSimpleName();
                    RectF fragmentRect = DimensionUtils.getViewBounds(fragment.getView());
                    rects.add(new Pair<>(fragmentId, fragmentRect));
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        if (Plotline.getInstance().getShouldEnableDebug()) {
            DebugHelper.log("[Overlapping Fragment] Fragments Captured: " + rects);
        }
        return rects;
    }

    /**
     * Scans the captured rectangles from last to first and decides on the first one that
     * intersects the view's bounds. The same class name as activeFragmentId means the view lies in
     * its own fragment (false), and any other name means another fragment covers it (true). No
     * intersection, or a null argument, gives false.
     */
    public static boolean isFragmentOverlapping(View v, String activeFragmentId, List<Pair<String, RectF>> rects) {
        DebugHelper.log("[Overlapping Fragment] Checking for Overlapping Fragment for " + activeFragmentId);
        if (v == null || activeFragmentId == null || rects == null) {
            DebugHelper.log("[Overlapping Fragment] View or fragmentId or fragmentRects is null");
            return false;
        }

        // Convert the current view to Rect
        RectF currentViewRect = DimensionUtils.getViewBounds(v);
        // Walking backwards checks fragments listed later, such as children placed after their
        // parents, before the containers that enclose them.
        for (int i = rects.size() - 1; i >= 0; i--) {
            Pair<String, RectF> fragmentRect = rects.get(i);
            if (RectF.intersects(currentViewRect, fragmentRect.second)) {
                // overlapping fragment
                if (activeFragmentId.equals(fragmentRect.first)) {
                    DebugHelper.log("[Overlapping Fragment] Same Fragment Found: " + fragmentRect.first + " with position " + fragmentRect.second);
                    return false;
                }
                DebugHelper.log("[Overlapping Fragment] Overlapping Fragment Found: " + fragmentRect.first + " with position " + fragmentRect.second);
                return true;
            }
        }
        return false;
    }

    /**
     * Applies a ghost version of the style through a clone, so layoutStyles is not changed. Text
     * and border take the background colour, the fill is transparent, and the border is 1 wide.
     * E.g. bg #3366FF with a white font becomes blue text inside a blue outline.
     */
    public static void applyStyledText(Context context, StepLayout layout, StyleSettings layoutStyles, TextView textView, String text, Boolean applyBackground) {
        StyleSettings newStyle = layoutStyles.clone();
        // Ghost Style for UI
        newStyle.fontColor = layoutStyles.bgColor;
        newStyle.bgColor = "#00000000";
        newStyle.borderColor = layoutStyles.bgColor;
        newStyle.borderSize = 1;
        FlowViewBuilder.applyTextStyles(context, layout, newStyle, textView, text, applyBackground);
    }

    /**
     * Starts from the ghost style and animates back to the normal one. Over 600 ms the fill fades
     * from transparent to bgColor while the text colour moves from bgColor to fontColor, with both
     * running together. bgColor and fontColor must parse with Color.parseColor, or the exception
     * reaches the caller.
     */
    public static void animateStyledText(Context context, StepLayout layout, StyleSettings layoutStyles, TextView textView, String text) {
        applyStyledText(context, layout, layoutStyles, textView, text, false);
        int bgNormalColor = Color.parseColor(layoutStyles.bgColor);
        int fontNormalColor = Color.parseColor(layoutStyles.fontColor);
        int animationDuration = 600; // Animation duration in milliseconds
        GradientDrawable background;
        // An existing GradientDrawable is reused, so the shape set by applyStyledText is kept and
        // only its colour animates. Otherwise a new one is installed with borderRadius as its
        // corner radius.
        if (textView.getBackground() instanceof GradientDrawable) {
            background = (GradientDrawable) textView.getBackground();
        } else {
            background = new GradientDrawable();
            background.setCornerRadius(layoutStyles.borderRadius.intValue());
            textView.setBackground(background);
        }

        ValueAnimator backgroundAnimator = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            backgroundAnimator = ValueAnimator.ofArgb(Color.TRANSPARENT, bgNormalColor); // Transparent to bgNormalColor
        }
        if (backgroundAnimator != null) {
            backgroundAnimator.setDuration(animationDuration);
            backgroundAnimator.addUpdateListener(animation -> {
                int animatedValue = (int) animation.getAnimatedValue();
                background.setColor(animatedValue); // Update background color
            });
        }

        ValueAnimator textColorAnimator = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            textColorAnimator = ValueAnimator.ofArgb(bgNormalColor, fontNormalColor);
        }
        if (textColorAnimator != null) {
            textColorAnimator.setDuration(animationDuration);
            textColorAnimator.addUpdateListener(animation -> {
                int animatedValue = (int) animation.getAnimatedValue();
                textView.setTextColor(animatedValue); // Update text color
            });
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(backgroundAnimator, textColorAnimator);
        animatorSet.start(); // Start the animation
    }

    /**
     * Maps a layout size to pixels. -1 means MATCH_PARENT, and any positive dp value goes through
     * DimensionUtils.dpToPx. 0 or any other negative value means WRAP_CONTENT.
     */
    public static int convertSizeToPx(double sizeInDp) {
        if (sizeInDp == -1) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (sizeInDp > 0) {
            return DimensionUtils.dpToPx((float) sizeInDp);
        }
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Duplicate ids collapse into one entry, and a null list gives an empty set.
     */
    public static Set<String> getStoryIds(List<Story> storiesData) {
        Set<String> storyIds = new HashSet<>();
        if (storiesData == null) return storyIds;
        for (Story storyData: storiesData) {
            storyIds.add(storyData.id);
        }
        return storyIds;
    }

    /**
     * Moves the view between -20 and 0 pixels on the Y axis, reversing direction after each 800 ms
     * leg, with no repeat limit while the view is attached to a window.
     */
    public static void animateViewBounce(View targetView) {
        // Create ValueAnimator for bounce effect
        ValueAnimator animator = ValueAnimator.ofFloat(-20, 0); // Bounce up and down
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(800); // 800ms for each bounce
        animator.setRepeatCount(ValueAnimator.INFINITE); // Infinite bounce
        animator.setRepeatMode(ValueAnimator.REVERSE);

        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            targetView.setTranslationY(value); // Move view vertically
        });
        targetView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                animator.start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                animator.cancel();
            }
        });

        animator.start();
    }

    /**
     * Produces "PL-" followed by length characters drawn from A-Z and 0-9 with SecureRandom, with
     * a dash before every fourth character after the first group. E.g. length 8 gives a shape like
     * PL-7QK2-M9ZA, and length 0 gives just "PL-".
     */
    public static String generateRandomId(int length) {
        StringBuilder sb = new StringBuilder();
        SecureRandom random = new SecureRandom();
        String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        sb.append("PL-");
        for (int i = 0; i < length; i++) {
            if (i > 0 && (i % 4) == 0) {
                sb.append('-');
            }
            sb.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return sb.toString();
    }

    /**
     * Null-safe equality: two nulls are equal, a single null is not, and otherwise String.equals
     * decides.
     */
    public static boolean areStringsEqual(String s1, String s2) {
        if (s1 == null && s2 == null) {
            return true;
        }

        if (s1 == null || s2 == null) {
            return false;
        }

        return s1.equals(s2);
    }

    /**
     * Stores the current time as the start for each campaign id, with no end yet, replacing any
     * earlier entry. A null list or null campaign is logged and stops the loop.
     */
    public static void recordCampaignLoadStart(List<Campaign> campaigns) {
        try {
            for (Campaign campaign : campaigns) {
                Plotline.getInstance().getLoadTimeMap().put(campaign.id, new Pair<>(System.currentTimeMillis(), null));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Single-campaign form of recordCampaignLoadStart; a failure logs only the exception message.
     */
    public static void recordLoadStart(String campaignId) {
        try {
            Plotline.getInstance().getLoadTimeMap().put(campaignId, new Pair<>(System.currentTimeMillis(), null));
        } catch (Exception e) {
            DebugHelper.log(e.getMessage());
        }
    }

    /**
     * Keeps the recorded start and adds the current time as the end. Ids without a start entry are
     * ignored, so recordLoadStart must run first.
     */
    public static void recordLoadEnd(String campaignId) {
        try {
            if (Plotline.getInstance().getLoadTimeMap().containsKey(campaignId)) {
                Pair<Long, Long> loadTimes = Plotline.getInstance().getLoadTimeMap().get(campaignId);
                Plotline.getInstance().getLoadTimeMap().put(campaignId, new Pair<>(loadTimes.first, System.currentTimeMillis()));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Returns (loading, completion) durations in ms and removes the entry, so a second call gives
     * null. Loading is end minus start and stays null if recordLoadEnd never ran; completion is
     * now minus start. E.g. start 1000, end 1500 and now 3000 give (500, 2000).
     */
    public static Pair<Long, Long> getCampaignLoadTimes(String campaignId) {
        try {
            // Get campaign load times
            if (!Plotline.getInstance().getLoadTimeMap().containsKey(campaignId)) return null;
            Pair<Long, Long> loadTimes = Plotline.getInstance().getLoadTimeMap().get(campaignId);
            if (loadTimes == null) return null;
            Long startTime = loadTimes.first;
            Long endTime = loadTimes.second;
            Long completionTime = System.currentTimeMillis();
            Long completionDuration = completionTime - startTime;

            Long loadingDuration = null;
            if (endTime != null) {
                loadingDuration = endTime - startTime;
            }

            Plotline.getInstance().getLoadTimeMap().remove(campaignId);
            return new Pair<>(loadingDuration, completionDuration);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    /**
     * Picks the modal config of the first campaign, in list order, whose modalConfig exists and is
     * enabled; later ones are ignored. The loader is created, loaded and registered with
     * PlotlineFlowController on the main thread, after this call returns.
     */
    public static void showFirstModal(List<Campaign> campaigns) {
        ModalConfig modalConfig = null;
        for (Campaign campaign: campaigns) {
            if (campaign.modalConfig != null && campaign.modalConfig.enabled)  {
                modalConfig = campaign.modalConfig;
                break;
            }
        }
        if (modalConfig == null) return;
        final ModalConfig finalModalConfig = modalConfig;
        new Handler(Looper.getMainLooper()).post(() -> {
            ModalLoader modalLoader = new ModalLoader(finalModalConfig);
            modalLoader.load();
            PlotlineFlowController.getInstance().setModalLoader(modalLoader);
        });
    }

    /**
     * True only when the dialog's root view is a ViewGroup whose first child yields at least one
     * element id from ViewContentChecker.collectElementIds; later children are not checked. A null
     * view, no children, a non-ViewGroup root (the cast throws) or any other exception gives
     * false.
     */
    public static boolean hasNonEmptyContent(DialogFragment df) {
        try {
            // Traverse the view hierarchy
            ViewGroup rootView = (ViewGroup) df.getView();
            if (rootView == null) return false;
            if (rootView.getChildCount() <= 0) return false;
            if (!ViewContentChecker.collectElementIds(rootView.getChildAt(0)).isEmpty()) return true;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        // If no ViewGroups with views are found, return false
        return false;
    }

    /**
     * Immutable pair of memory figures in whole megabytes of 1024 × 1024 bytes.
     */
    public static class MemoryStats {
        public final long availableMb;
        public final long totalMb;
        public MemoryStats(long availableMb, long totalMb) {
            this.availableMb = availableMb;
            this.totalMb = totalMb;
        }
    }

    /**
     * Reads ActivityManager memory info and converts bytes with integer division, so partial
     * megabytes are dropped; e.g. 1,500,000,000 bytes becomes 1430. Returns null if the service or
     * the query fails.
     */
    public static MemoryStats getMemoryStats(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            long availableMegs = memoryInfo.availMem / 1048576L;
            long totalMegs = memoryInfo.totalMem / 1048576L;
            return new MemoryStats(availableMegs, totalMegs);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    // Get layout end time to calculate layout show time
    public static long getLayoutDelay(StepLayout layout, String layoutType) {
        // Searches depth-first for the first layout of layoutType that yields a positive delay.
        // For a DEFAULT timer it returns the milliseconds left until endTime, e.g. an endTime 5000
        // ms in the future gives 5000. For any other timer type, endTime is returned as stored.
        // Non-positive child results are skipped and the search continues; finding nothing, or an
        // exception, gives 0.
        long delay = 0;
        try {
            if (!layout.layoutType.equals(layoutType)) {
                for (StepLayout childLayout : layout.children) {
                    delay = getLayoutDelay(childLayout, layoutType);
                    if (delay > 0) {
                        return delay;
                    }
                }
                return 0;
            }
            if (!layout.timerSettings.timerType.equals(TimerConfig.TYPE_DEFAULT)) {
                return layout.timerSettings.endTime;
            }
            return layout.timerSettings.endTime - System.currentTimeMillis();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return 0;
    }

    /**
     * Strictly above 3000 MB of total RAM as reported by Plotline; exactly 3000 does not count as
     * high.
     */
    public static boolean isHighRamDevice() {
        return Plotline.getInstance().getTotalRamInMB() > 3000L;
    }

    public static boolean isDbReady() {
        return Plotline.getInstance().getDb() != null;
    }

    /**
     * Serialises each aggregate into an object with eventName, count, firstUsed, lastUsed,
     * timestamps and properties. An event whose put fails is logged and left out of the array.
     */
    public static JSONArray eventsToJsonArray(List<EventAggregate> events) {
        JSONArray eventsArray = new JSONArray();
        for (EventAggregate event : events) {
            try {
                JSONObject eventObject = new JSONObject();
                eventObject.put("eventName", event.name);
                eventObject.put("count", event.count);
                eventObject.put("firstUsed", event.firstUsed);
                eventObject.put("lastUsed", event.lastUsed);
                eventObject.put("timestamps", event.timestamps);
                eventObject.put("properties", event.properties);
                eventsArray.put(eventObject);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return eventsArray;
    }

    /**
     * Same pattern for attributes, emitting attributeName and value pairs; a failed entry is
     * logged and skipped.
     */
    public static JSONArray attributesToJsonArray(List<AttributeData> attributes) {
        JSONArray attributesArray = new JSONArray();
        for (AttributeData attribute : attributes) {
            try {
                JSONObject attributeObject = new JSONObject();
                attributeObject.put("attributeName", attribute.key);
                attributeObject.put("value", attribute.value);
                attributesArray.put(attributeObject);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return attributesArray;
    }

    // Gets event property value. For numeric property, convert scientific notation into plain string
    public static String getJsonValueAsString(JSONObject jsonObject, String attrName) throws JSONException {
        // Returns null for a JSON null and the plain string form for non-numbers. Numbers come
        // back without exponent or trailing zeros: 1.0E10 becomes 10000000000 and 2.50 becomes
        // 2.5. A missing key throws JSONException from get, and a number that BigDecimal cannot
        // parse falls back to its toString.
        Object attrValue = jsonObject.get(attrName);
        if (attrValue == null ||  attrValue == JSONObject.NULL) {
            return null;
        }
        if (!(attrValue instanceof Number)) {
            return String.valueOf(attrValue);
        }
        try {
            return new BigDecimal(attrValue.toString()).stripTrailingZeros().toPlainString();
        } catch (Exception e) {
            return attrValue.toString();
        }
    }

}
