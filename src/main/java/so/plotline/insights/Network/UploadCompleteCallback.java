/*
 * Finishes the screenshot upload that ScreenshotUploadCallback began. The local image is deleted
 * whatever the outcome, and only a 2xx reply to the PUT forwards data, which is the object from
 * the earlier upload-URL reply, to the original JsonCallback.
 */
package so.plotline.insights.Network;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Tasks.DeleteFileTask;

/**
 * Receives the result of a file upload and then triggers deletion of the
 * local file
 */
public class UploadCompleteCallback implements Callback<ResponseBody> {
    public final JSONObject data;
    public final ScreenshotUploadCallback screenshotCallback;

    public UploadCompleteCallback(ScreenshotUploadCallback screenshotUploadCallback, JSONObject data) {
        this.screenshotCallback = screenshotUploadCallback;
        this.data = data;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Deletion runs first so the file is removed even for a non-2xx reply, which otherwise
        // reports nothing.
        new DeleteFileTask(screenshotCallback.imagePath).execute();
        if (response.isSuccessful()) {
            screenshotCallback.callback.onResult(data);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        new DeleteFileTask(screenshotCallback.imagePath).execute();
        APIHelper.logError("Screenshot Image Upload", t.toString());
    }
}
