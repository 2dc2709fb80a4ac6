/*
 * Handles the reply to a campaign trigger request. Both the success and failure paths clear the
 * study-shown flag on the Plotline singleton, but only when concurrent triggers are disallowed,
 * which lets a later trigger go ahead. The JsonCallback runs only when a body arrives and parses
 * as JSON, and it gets the whole top-level object rather than a data field.
 */
package so.plotline.insights.Network;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class TriggerCampaignCallback implements Callback<ResponseBody> {
    public final JsonCallback callback;

    public TriggerCampaignCallback(JsonCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        DebugHelper.log("[PL_TRACE] APIHelper.triggerCampaign onResponse code=" + response.code() + " hasBody=" + (response.body() != null));
        // The reset comes first so the flag is cleared even when the body is missing or cannot be
        // parsed.
        if (!Plotline.getInstance().getShouldAllowConcurrentTriggers()) {
            Plotline.getInstance().setStudyShown(false);
        }

        // Retrofit also returns a null body for non-2xx replies, so HTTP errors end here as well,
        // without notifying the callback.
        if (response.body() == null) {
            DebugHelper.log("[PL_TRACE] APIHelper.triggerCampaign onResponse EARLY-RETURN null body -> callback not invoked");
            return;
        }
        try {
            String res = response.body().string();
            JSONObject data = new JSONObject(res);
            DebugHelper.log("[PL_TRACE] APIHelper.triggerCampaign onResponse parsed, invoking callback topLevelKeys=" + data.length());
            callback.onResult(data);
        } catch (IOException | JSONException e) {
            DebugHelper.log("[PL_TRACE] APIHelper.triggerCampaign onResponse parse THREW " + e.getClass().getName() + ": " + e.getMessage());
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        DebugHelper.log("[PL_TRACE] APIHelper.triggerCampaign onFailure " + (t != null ? t.toString() : "null throwable"));
        if (!Plotline.getInstance().getShouldAllowConcurrentTriggers()) {
            Plotline.getInstance().setStudyShown(false);
        }
    }
}
