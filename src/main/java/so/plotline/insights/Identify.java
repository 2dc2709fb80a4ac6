package so.plotline.insights;

import org.json.JSONObject;

import so.plotline.insights.Database.AttributesUploadTask;
import so.plotline.insights.Tasks.TaskRunner;

public class Identify {
    // Stores the attributes, registers new names and reports them (AttributesUploadTask)
    public static void identify(JSONObject attributes) {
        TaskRunner.execute(new AttributesUploadTask(attributes));
    }
}
