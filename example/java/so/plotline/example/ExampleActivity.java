package so.plotline.example;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Plotline;
import so.plotline.insights.R;

/** The example host app: one screen with a widget and buttons that call the SDK (a FragmentActivity: the story viewer needs one). */
public class ExampleActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.example_activity);
        // the endpoint setting: -Dplotline.endpoint=URL, else the string resource example_endpoint
        String endpoint = System.getProperty("plotline.endpoint", getString(R.string.example_endpoint));
        Plotline.init(this, "example-api-key", "example-user", endpoint);

        findViewById(R.id.example_track).setOnClickListener(v -> Plotline.track("Purchase"));
        findViewById(R.id.example_identify).setOnClickListener(v -> {
            try {
                Plotline.identify(new JSONObject().put("plan", "pro").put("city", "Pune"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        findViewById(R.id.example_story).setOnClickListener(v -> Plotline.showStory(this, "story-1", "slide-1"));
        findViewById(R.id.example_logout).setOnClickListener(v -> Plotline.logout(this));
    }
}
