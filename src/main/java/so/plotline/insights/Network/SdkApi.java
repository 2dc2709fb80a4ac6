/*
 * Declares the Retrofit endpoints the SDK calls, each returning an unexecuted Call whose raw
 * ResponseBody is parsed by a callback class, as ScreenshotUploadCallback does for uploadFile.
 * Most endpoints take per-call headers through a @HeaderMap plus a request body already serialized
 * to a String. Paths beginning with a slash resolve against the host root of the Retrofit base
 * URL, not against any path the base URL has.
 */
package so.plotline.insights.Network;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface SdkApi {
    /**
     * Unlike most POSTs here, initSdk declares no static Content-Type, so any content type must
     * come from the headers map or the Retrofit setup.
     */
    @POST("/sdk/init")
    Call<ResponseBody> initSdk(@HeaderMap Map<String, String> headers, @Body String body);

    @Headers({"Content-Type: application/json"})
    @POST("/sdk/event/register")
    Call<ResponseBody> registerEvent(@HeaderMap Map<String, String> headers, @Body String body);

    @Headers({"Content-Type: application/json"})
    @POST("/sdk/attribute/register")
    Call<ResponseBody> registerAttribute(@HeaderMap Map<String, String> headers, @Body String body);

    @Headers({"Content-Type: application/json"})
    @POST("/sdk/save-response")
    Call<ResponseBody> saveResponse(@HeaderMap Map<String, String> headers, @Body String body);

    /**
     * test-user-token goes out as its own header beside the map; Retrofit leaves the header out
     * when the argument is null.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/sdk/page/get-upload-url")
    Call<ResponseBody> getPageUploadUrl(@HeaderMap Map<String, String> headers, @Header("test-user-token") String testUserToken, @Body String body);

    @Headers({"Content-Type: application/json"})
    @POST("/sdk/page/register")
    Call<ResponseBody> registerPage(@HeaderMap Map<String, String> headers, @Body String body);

    @Headers({"Content-Type: application/json"})
    @POST("/sdk/campaign/trigger")
    Call<ResponseBody> triggerCampaign(@HeaderMap Map<String, String> headers, @Body String body);

    @Headers({"Content-Type: application/json"})
    @POST("/sdk/flow/save-action")
    Call<ResponseBody> saveFlowAction(@HeaderMap Map<String, String> headers, @Body String body);

    @Headers({"Content-Type: application/json"})
    @POST("/sdk/event/track")
    Call<ResponseBody> trackEvent(@HeaderMap Map<String, String> headers, @Body String body);

    @Headers({"Content-Type: application/json"})
    @POST("/sdk/push/token/register")
    Call<ResponseBody> registerPushToken(@HeaderMap Map<String, String> headers, @Body String body);

    @Headers({"Content-Type: application/json"})
    @POST("/sdk/push/save-action")
    Call<ResponseBody> savePushAction(@HeaderMap Map<String, String> headers, @Body String body);

    @Headers({"Content-Type: application/json"})
    @POST("/sdk/push/save-permission")
    Call<ResponseBody> savePushPermission(@HeaderMap Map<String, String> headers, @Body String body);

    /**
     * Like initSdk, this endpoint declares no Content-Type of its own.
     */
    @POST("/sdk/page/remove-page-capture-user")
    Call<ResponseBody> removePageCaptureUser(@HeaderMap Map<String, String> headers, @Body String body);

    @PUT
    Call<ResponseBody> uploadFile(@Url String url, @Body RequestBody body);

    @Headers({"Content-Type: application/json"})
    @POST("/sdk/feature-flag/save-action")
    Call<ResponseBody> saveFeatureFlagAction(@HeaderMap Map<String, String> headers, @Body String body);

    @Headers({"Content-Type: application/json"})
    @POST("/sdk/content/resolveWidget")
    Call<ResponseBody> resolveWidget(@HeaderMap Map<String, String> headers, @Body String body);

    @Headers({"Content-Type: application/json"})
    @POST("/sdk/session/chunk")
    Call<ResponseBody> uploadSessionChunk(@HeaderMap Map<String, String> headers, @Body String body);

    /**
     * A GET carrying only query parameters; sessionId "s1" and chunkIndex 3 produce
     * ?sessionId=s1&chunkIndex=3.
     */
    @GET("/sdk/session/upload-url")
    Call<ResponseBody> getSessionUploadUrl(@HeaderMap Map<String, String> headers, @Query("sessionId") String sessionId, @Query("chunkIndex") int chunkIndex);

    /**
     * Retrofit drops a null crashId from the query string rather than sending an empty value.
     */
    @GET("/sdk/crash/upload-url")
    Call<ResponseBody> getCrashUploadUrl(@HeaderMap Map<String, String> headers, @Query("crashId") String crashId);

    @Headers({"Content-Type: application/json"})
    @POST("/sdk/crash/report")
    Call<ResponseBody> reportCrash(@HeaderMap Map<String, String> headers, @Body String body);
}
