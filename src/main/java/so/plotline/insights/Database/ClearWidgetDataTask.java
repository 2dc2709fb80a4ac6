/*
 * Rebuilds cached widget data from a server array. Entries that may be shown again are grouped by
 * widget id into CachedWidget rows. Along the way, the first animation setting and a preloaded
 * height per widget id go into Plotline's shared maps, which are cleared first (in append mode,
 * only for the incoming widget ids). The new rows are
 * posted to the main thread for Plotline and its WidgetsDataListener, then written to the widgets
 * table, replacing all existing rows; in append mode, stored rows are merged with the new entries
 * first. When reloadWidgets is set, onPostExecute runs and clears the widget-ready callbacks.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.WidgetData;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

/**
 * Groups widgets by widget id, records preloaded heights and replaces the widgets stored in the DB.
 */
public class ClearWidgetDataTask extends AsyncTask<Void, Void, Void> {

    public final JSONArray widgetsData;
    /**
     * When true, pending render callbacks run after the background work completes.
     */
    public boolean reloadWidgets = false;
    /**
     * When true, stored rows are merged with the incoming entries instead of being replaced
     * outright.
     */
    public boolean appendWidgets = false;

    public ClearWidgetDataTask(JSONArray widgetData) {
        this.widgetsData = widgetData;
    }

    public ClearWidgetDataTask(JSONArray widgetData, boolean reloadWidgets) {
        this.widgetsData = widgetData;
        this.reloadWidgets = reloadWidgets;
    }

    public ClearWidgetDataTask(JSONArray widgetData, boolean reloadWidgets, boolean appendWidgets) {
        this.widgetsData = widgetData;
        this.reloadWidgets = reloadWidgets;
        this.appendWidgets = appendWidgets;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (reloadWidgets) {
            // AsyncTask calls this on the main thread; the callbacks are cleared afterwards, so
            // each runs once.
            for (PlotlineWidget.RenderCallback rc : Plotline.getInstance().getWidgetsReadyCallbacks()) {
                rc.onRender();
            }
            Plotline.getInstance().clearWidgetReadyCallBacks();
        }
    }

    /**
     * Linear search by id; returns null when no row matches.
     */
    public CachedWidget findWidgetById(String widgetId, List<CachedWidget> list) {
        for (CachedWidget w:list) {
            if (widgetId.equals(w.widgetId)) {
                return w;
            }
        }
        return null;
    }

    @Override
    public Void doInBackground(Void... params) {
        List<CachedWidget> widgets = new ArrayList<>();
        Map<String, JSONArray> map = new HashMap<>();
        // Tracks each widget id. It is absent until an eligible entry sets a height, false after a
        // non-preload entry sets it, and true once a preload entry has.
        HashMap<String, Boolean> existsMap = new HashMap<>();
        try {
            // The shared maps are reset, so heights and animation flags from an earlier run do not
            // carry into this one; in append mode only the incoming widget ids are reset, below.
            if (!appendWidgets) {
                Plotline.getInstance().getPreloadedHeights().clear();
                Plotline.getInstance().getShouldAnimateMap().clear();
            }
        }
        catch(Exception e) {
            DebugHelper.logException(e);
        }
        for (int i = 0; i < widgetsData.length(); i++) {
            try {
                WidgetData widgetData = new WidgetData(widgetsData.getJSONObject(i));
                // Only entries shown always (by flow step or config) or not shown once are cached;
                // all others are dropped.
                if ((widgetData.flowStep != null && widgetData.flowStep.showAlways) || (widgetData.renderConfig.showAlways || !widgetData.showOnce)) {
                    if (!map.containsKey(widgetData.widgetId)) {
                        map.put(widgetData.widgetId, new JSONArray());
                        Plotline.getInstance().getPreloadedHeights().remove(widgetData.widgetId);
                        Plotline.getInstance().getShouldAnimateMap().remove(widgetData.widgetId);
                    }
                    if (!Plotline.getInstance().getShouldAnimateMap().containsKey(widgetData.widgetId)) {
                        // The first entry for a widget id decides its animation flag; later
                        // entries do not override it.
                        Plotline.getInstance().getShouldAnimateMap().put(widgetData.widgetId, widgetData.renderConfig.animate);
                    }

                    Boolean preload = existsMap.get(widgetData.widgetId);
                    // A height is considered only when it is positive and either no height is
                    // stored yet or a preload entry already set one. So a non-preload first entry
                    // fixes the height for the rest of the array.
                    if (widgetData.height > 0 && (!Plotline.getInstance().getPreloadedHeights().containsKey(widgetData.widgetId) || Boolean.TRUE.equals(preload))) {
                        /**
                         * Look for eligible widgets with same widgetId.
                         */
                        if(EligibilityTask.checkEligibilityForStudy(widgetData.conditions,widgetData.widgetId,null,null)) {
                            /**
                             * If the first version is not preloaded, we set the flag to false and store its height;
                             * preloaded versions set the flag to true and keep the smallest height.
                             */
                            if ((widgetData.flowStep == null || !widgetData.flowStep.preload) && preload == null) {
                                // Trace for one id: a preload entry of height 150 stores 150 and
                                // marks true. A later preload of 120 stores the minimum, 120. A
                                // later non-preload of 300 matches neither branch, because preload
                                // is no longer null, so 120 stays.
                                existsMap.put(widgetData.widgetId, false);
                                Plotline.getInstance().getPreloadedHeights().put(widgetData.widgetId, widgetData.height);
                            }
                            else if (widgetData.flowStep != null && widgetData.flowStep.preload) {
                                existsMap.put(widgetData.widgetId, true);
                                if (Plotline.getInstance().getPreloadedHeights().containsKey(widgetData.widgetId)) {
                                    Double height = Plotline.getInstance().getPreloadedHeights().get(widgetData.widgetId);
                                    if (height != null) {
                                        Plotline.getInstance().getPreloadedHeights().put(widgetData.widgetId, Math.min(widgetData.height, height));
                                    }
                                }
                                else {
                                    Plotline.getInstance().getPreloadedHeights().put(widgetData.widgetId, widgetData.height);
                                }
                            }
                        }
                    }

                    // Every qualifying entry is kept under its widget id, including ones that
                    // failed eligibility or had no height.
                    map.get(widgetData.widgetId).put(widgetsData.getJSONObject(i));
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        try {
            for (String widgetId : map.keySet()) {
                CachedWidget widget = new CachedWidget();
                widget.widgetId = widgetId;
                // All entries for one id are stored together as a single JSON array string.
                widget.widgetsJson = map.get(widgetId).toString();
                widget.timestamp = System.currentTimeMillis();
                widgets.add(widget);
            }

            WidgetsDao widgetsDao = Plotline.getInstance().getDb().getWidgetsDao();

            if (appendWidgets) {
                // Starts from the stored rows; incoming ids with no stored row are added after them.
                List<CachedWidget> dbWidgets = widgetsDao.getAllWidgets();
                for (CachedWidget dbWidget : dbWidgets) {
                    CachedWidget matchedWidget = findWidgetById(dbWidget.widgetId, widgets);
                    if (matchedWidget != null) {
                        // The merged row takes the incoming row's timestamp.
                        dbWidget.timestamp = matchedWidget.timestamp;
                        JSONArray incomingWidgetsJSON = new JSONArray(matchedWidget.widgetsJson);
                        JSONArray storedWidgetsJSON = new JSONArray(dbWidget.widgetsJson);
                        JSONArray orderedWidgetsArray = new JSONArray();
                        Map<String, JSONObject> updatedMap = new HashMap<>();
                        for (int i = 0; i < storedWidgetsJSON.length(); i++) {
                            JSONObject storedWidgetData = storedWidgetsJSON.getJSONObject(i);
                            updatedMap.put(storedWidgetData.optString("widgetId"), storedWidgetData);
                        }
                        for (int i = 0; i < incomingWidgetsJSON.length(); i++) {
                            JSONObject incomingWidgetData = incomingWidgetsJSON.getJSONObject(i);
                            // Incoming entries are put after the stored ones, so an incoming entry
                            // with the same "widgetId" string replaces the stored entry.
                            updatedMap.put(incomingWidgetData.optString("widgetId"), incomingWidgetData);
                        }
                        /**
                         * keep the incoming widgets in their order
                         */
                        for (int i = 0; i < incomingWidgetsJSON.length(); i++) {
                            JSONObject incomingWidgetData = incomingWidgetsJSON.getJSONObject(i);
                            String widgetId = incomingWidgetData.optString("widgetId");
                            // All entries of a row share its widget id, so the incoming entries
                            // take the stored ones' place, each once.
                            if (updatedMap.containsKey(widgetId)) {
                                orderedWidgetsArray.put(incomingWidgetData);
                            }
                        }
                        dbWidget.widgetsJson = orderedWidgetsArray.toString();
                    }
                }
                for (CachedWidget widget : widgets) {
                    if (findWidgetById(widget.widgetId, dbWidgets) == null) {
                        dbWidgets.add(widget);
                    }
                }
                widgets = dbWidgets;
            }

            // The posted list is the one stored: in append mode, the stored rows merged with the incoming ones.
            List<CachedWidget> finalWidgets = widgets;
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Plotline.getInstance().setWidgetsData(finalWidgets);
                    WidgetsDataListener widgetsDataListener = Plotline.getInstance().getWidgetsDataListener();
                    if (widgetsDataListener != null) {
                        widgetsDataListener.onWidgetsLoaded(finalWidgets);
                    }
                } catch (Exception ignored) {
                }
            });

            CachedWidget[] widgetsArray = widgets.toArray(new CachedWidget[widgets.size()]);
            // Rows are deleted and then reinserted, so the table ends up holding exactly this
            // list.
            widgetsDao.deleteAll();
            DebugHelper.log("Inserting widgets into DB: " + widgets.size());
            widgetsDao.insertAll(widgetsArray);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    /**
     * Receives the freshly grouped rows on the main thread after each run.
     */
    public interface WidgetsDataListener {
        void onWidgetsLoaded(List<CachedWidget> widgetList);
    }
}
