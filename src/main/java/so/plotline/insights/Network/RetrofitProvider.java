/*
 * Keeps two lazily built Retrofit instances for the endpoint that Plotline currently reports. Both
 * are dropped when that endpoint changes, so the next getter call rebuilds them against the new
 * base URL. The secondary instance is derived from the shared OkHttpClient with 30-second
 * timeouts. The getters are synchronized, so concurrent first calls still build only one instance
 * each.
 */
package so.plotline.insights.Network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import so.plotline.insights.Plotline;

public class RetrofitProvider {
    public static final OkHttpClient client = new OkHttpClient();

    public static String endpoint;
    public static Retrofit retrofit;
    public static Retrofit secondaryRetrofit;

    public static synchronized Retrofit getRetrofit() {
        resetOnEndpointChange();
        if (retrofit == null) {
            retrofit = build(client);
        }
        return retrofit;
    }

    // Longer timeouts for the heavier calls (init, page capture)
    public static synchronized Retrofit getSecondaryRetrofit() {
        resetOnEndpointChange();
        if (secondaryRetrofit == null) {
            secondaryRetrofit = build(client.newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build());
        }
        return secondaryRetrofit;
    }

    public static void resetOnEndpointChange() {
        String current = Plotline.getInstance().getEndpoint();
        if (!current.equals(endpoint)) {
            endpoint = current;
            retrofit = null;
            secondaryRetrofit = null;
        }
    }

    /**
     * Needs endpoint to have been set by resetOnEndpointChange first. A trailing slash is added
     * because Retrofit rejects base URLs without one, so .../api becomes .../api/.
     */
    public static Retrofit build(OkHttpClient okHttpClient) {
        return new Retrofit.Builder()
                .baseUrl(endpoint.endsWith("/") ? endpoint : endpoint + "/")
                .client(okHttpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
    }
}
