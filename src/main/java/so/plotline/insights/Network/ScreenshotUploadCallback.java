/*
 * Carries out the second half of a two-step screenshot upload. The first reply holds data.url, the
 * image at imagePath is PUT to that URL, and UploadCompleteCallback then deletes the file and
 * passes data on to the JsonCallback. When the chain stops before the PUT is enqueued, because of
 * a missing body, a failed call, or a JSON or IO error, the local file is deleted here instead.
 */
package so.plotline.insights.Network;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Tasks.DeleteFileTask;

/**
 * Receives an endpoint to upload a screenshot and triggers the upload
 * after which it deletes the screenshot from local storage.
 */
public class ScreenshotUploadCallback implements Callback<ResponseBody> {
    public final JsonCallback callback;
    public final String imagePath;

    public ScreenshotUploadCallback(String imagePath, JsonCallback callback) {
        this.imagePath = imagePath;
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.body() == null) {
            new DeleteFileTask(imagePath).execute();
            return;
        }
        try {
            String res = response.body().string();
            // getJSONObject and getString throw on a missing data or url key, which sends control
            // to the delete branch below.
            JSONObject data = new JSONObject(res).getJSONObject("data");

            SdkApi service = RetrofitProvider.getRetrofit().create(SdkApi.class);
            RequestBody file = RequestBody.create(MediaType.parse("image/*"), new File(imagePath));
            Call<ResponseBody> fileUploadCall = service.uploadFile(data.getString("url"), file);
            fileUploadCall.enqueue(new UploadCompleteCallback(this, data));
        } catch (JSONException e) {
            DebugHelper.logException(e);
            new DeleteFileTask(imagePath).execute();
        } catch (IOException e) {
            DebugHelper.logException(e);
            new DeleteFileTask(imagePath).execute();
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        new DeleteFileTask(imagePath).execute();
    }
}
