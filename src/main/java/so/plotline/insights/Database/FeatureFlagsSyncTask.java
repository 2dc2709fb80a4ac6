/*
 * Turns a server JSON array of feature flags into the flags this user is eligible for, saves the
 * enabled ones as user properties, and reports new or changed flags upstream. doInBackground
 * parses and filters the flags. It then builds a name-to-value JSON plus a "plotlineControlFlags"
 * list holding the study ids of disabled flags. Next it compares each syncable flag with its
 * FeatureFlagRecord, keyed by study id, and inserts or updates that record before uploading.
 * onPostExecute then fires and clears Plotline's loaded listeners and marks flags loaded, whether
 * or not the background work threw.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Listeners.FeatureFlagsLoadedListener;
import so.plotline.insights.Models.FeatureFlag;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;

public class FeatureFlagsSyncTask extends AsyncTask<Void, Void, Void> {
    public final JSONArray featureFlagsData;
    public final Context appContext;

    public FeatureFlagsSyncTask(Context context, JSONArray featureFlagsData) {
        // Keeps the application context, so the task does not hold a shorter-lived context alive
        // while it runs.
        this.appContext = context.getApplicationContext();
        this.featureFlagsData = featureFlagsData;
    }

    /**
     * Check if feature flag remote object is same as the db record
     */
    public Boolean isSameFlag(FeatureFlagRecord dbFlag, FeatureFlag remoteFlag) {
        // A null field on either side counts as a change, so such a flag is uploaded and rewritten
        // on every sync. studyId is not compared because records are looked up by it.
        if (dbFlag.enabled == null || dbFlag.name == null || dbFlag.variant == null || dbFlag.value == null || dbFlag.payload == null) {
            return false;
        }
        if (remoteFlag.enabled == null || remoteFlag.name == null || remoteFlag.variant == null || remoteFlag.value == null || remoteFlag.payload == null) {
            return false;
        }
        if (dbFlag.enabled != remoteFlag.enabled) return false;
        if (!dbFlag.name.equals(remoteFlag.name)) {
            return false;
        }
        if (!dbFlag.variant.equals(remoteFlag.variant)) {
            return false;
        }
        if (!dbFlag.value.equals(remoteFlag.value)) {
            return false;
        }
        if (!dbFlag.payload.equals(remoteFlag.payload)) {
            return false;
        }
        return true;
    }

    @Override
    public Void doInBackground(final Void... params) {
        List<FeatureFlag> eligibleFlags = new ArrayList<>();
        // Holds only enabled flags by name. The first enabled flag with a given name wins, and
        // later entries with that name are skipped. Disabled flags are never added, so they block
        // nothing.
        Map<String, FeatureFlag> featureFlagsMap = new HashMap<>();

        for (int i = 0; i < featureFlagsData.length(); i++) {
            try {
                // Each entry is parsed in its own try, so one malformed flag is logged and skipped
                // without dropping the rest.
                FeatureFlag flag = new FeatureFlag(featureFlagsData.getJSONObject(i));
                // A flag needs a non-empty studyId and campaigns before its eligibility is
                // checked.
                if (flag.studyId != null && flag.campaigns != null && !flag.studyId.equals("") && !featureFlagsMap.containsKey(flag.name)) {
                    if (EligibilityTask.checkEligibilityForStudy(flag.campaigns, flag.studyId, null, null)) {
                        // Both branches keep the flag; only enabled ones reserve their name in
                        // featureFlagsMap.
                        if (!flag.enabled) {
                            eligibleFlags.add(flag);
                        }
                        else {
                            eligibleFlags.add(flag);
                            featureFlagsMap.put(flag.name, flag);
                        }
                    }
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }

        try {
            JSONObject featureFlagsJson = new JSONObject();
            JSONArray featureFlagStudies = new JSONArray();


            Map<String, Object> userProperties = new HashMap<>();

            for (FeatureFlag flag : eligibleFlags) {
                if (flag.enabled) {
                    // Enabled flags map their name to their string form; disabled ones add only
                    // their study id to the control list.
                    featureFlagsJson.put(flag.name, flag.toString());
                    userProperties.put(flag.name, flag.toString());
                }
                else {
                    featureFlagStudies.put(flag.studyId);
                }
            }
            // Only enabled flags reach the saved user properties.
            UserDataCleaner.saveFeatureFlags(appContext, userProperties);

            featureFlagsJson.put("plotlineControlFlags", featureFlagStudies);

            /**
             * Below code is used to keep a record of flags in local db.
             * Only those flags will be uploaded which are new or changed now.
             */
            JSONArray changedFlags = new JSONArray();
            FeatureFlagDao flagDao = Plotline.getInstance().getDb().getFeatureFlagDao();
            for (FeatureFlag flag : eligibleFlags) {
                // Flags marked excludeFromSync still appear in the JSON above but are never stored
                // or reported as changed.
                if (flag.excludeFromSync) continue;
                // Records are keyed by study id, so a flag renamed within the same study is
                // treated as changed and updated, not inserted.
                FeatureFlagRecord dbRecord = flagDao.findFlagByKey(flag.studyId);
                if (dbRecord == null) {
                    /**
                     * Flag is not being tracked. So add flag to db and also add it to flags being updated.
                     */
                    changedFlags.put(flag.toJson());
                    FeatureFlagRecord newRecord = new FeatureFlagRecord();
                    newRecord.studyId = flag.studyId;
                    newRecord.enabled = flag.enabled;
                    newRecord.name = flag.name;
                    newRecord.value = flag.value;
                    newRecord.variant = flag.variant;
                    newRecord.payload = flag.payload;
                    flagDao.insertFlag(newRecord);
                }
                else {
                    if (!isSameFlag(dbRecord, flag)) {
                        changedFlags.put(flag.toJson());
                        flagDao.updateFlag(flag.studyId, flag.name, flag.enabled, flag.variant, flag.value, flag.payload);
                    }
                }
            }
            // Sent even when changedFlags is empty, always together with the full flag JSON.
            APIHelper.updateFeatureFlags(changedFlags,featureFlagsJson);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        try {
            // Runs on the main thread after doInBackground; each listener's failure is logged so
            // the others still run.
            for (FeatureFlagsLoadedListener listener : Plotline.getInstance().getFeatureFlagsLoadedListeners()) {
                try {
                    listener.onLoaded();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
            // Listeners are one-shot: they are cleared before the loaded flag is set.
            Plotline.getInstance().clearFeatureFlagsLoadedListeners();
            Plotline.getInstance().setIsFeatureFlagsLoaded(true);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
