/*
 * Turns the resolve-widget HTTP reply into one FlowFetchCallback.onResult(stepData, aborted) call.
 * Success is judged by the statusCode field inside the JSON body rather than the HTTP status. Each
 * transport, parse or shape failure is reported as (null, false), so a caller sees an error the
 * same way as an empty answer.
 */
package so.plotline.insights.Network;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * Receives the /sdk/content/resolveWidget response and surfaces { stepData, aborted }
 * to the caller.
 */
public class ResolveWidgetCallback implements Callback<ResponseBody> {
    public final APIHelper.FlowFetchCallback callback;

    public ResolveWidgetCallback(APIHelper.FlowFetchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {
            if (response.body() == null) {
                callback.onResult(null, false);
                return;
            }
            String res = response.body().string();
            JSONObject resJson = new JSONObject(res);
            // optInt falls back to 0, so a body without statusCode counts as a failure.
            if (resJson.optInt("statusCode", 0) != 200) {
                callback.onResult(null, false);
                return;
            }
            JSONObject data = resJson.optJSONObject("data");
            if (data == null) {
                callback.onResult(null, false);
                return;
            }
            boolean aborted = data.optBoolean("aborted", false);
            // stepData may be null even on success; {"statusCode":200,"data":{"aborted":true}}
            // yields onResult(null, true).
            JSONObject stepData = data.optJSONObject("stepData");
            callback.onResult(stepData, aborted);
        } catch (Exception e) {
            DebugHelper.logException(e);
            callback.onResult(null, false);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        if (t != null) {
            APIHelper.logError("Resolve Widget Content API", t.toString());
        }
        callback.onResult(null, false);
    }
}
