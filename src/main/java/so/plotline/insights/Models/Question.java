/*
 * Models one survey question parsed from JSON and turns arrays of such objects into lists. The
 * optional type, image URL and layout are left null when absent. parseQuestions builds each
 * Question in input order, and getMockQuestions feeds it a fixed JSON array.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class Question {
    public String id = "";
    /**
     * Null when questionType is missing or JSON null, whereas title and description default to
     * empty strings.
     */
    public String questionType;
    public String title = "";
    public String description = "";
    public boolean mandatory = false;
    /**
     * Stays an empty array when the JSON has no options, as with the text question in
     * getMockQuestions.
     */
    public JSONArray options = new JSONArray();
    public JSONArray actions = new JSONArray();
    public String imageUrl;
    /**
     * Null unless a non-null layout object is present.
     */
    public StepLayout layout;

    public Question(JSONObject question) {
        try {
            this.id = question.optString("id", "");
            if (question.has("questionType") && !question.isNull("questionType"))
                this.questionType = question.getString("questionType");
            this.title = question.optString("title", "");
            this.description = question.optString("description", "");
            this.mandatory = question.optBoolean("mandatory", false);
            if (question.has("options") && !question.isNull("options"))
                this.options = question.getJSONArray("options");
            if (question.has("actions") && !question.isNull("actions"))
                this.actions = question.getJSONArray("actions");
            if (question.has("imageUrl") && !question.isNull("imageUrl"))
                this.imageUrl = question.getString("imageUrl");
            if (question.has("layout") && !question.isNull("layout"))
                this.layout = new StepLayout(question.getJSONObject("layout"));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * One pass over the array. An entry that is not a JSON object throws JSONException, is logged
     * and skipped, and the rest are still added; an empty array yields an empty list. A Question
     * whose own fields fail to parse is still added, since its constructor catches its own errors.
     */
    public static List<Question> parseQuestions(JSONArray questionsJson) {
        List<Question> questions = new ArrayList<>();
        for (int i = 0; i < questionsJson.length(); i++) {
            try {
                questions.add(new Question(questionsJson.getJSONObject(i)));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return questions;
    }

    /**
     * Parses three fixed questions: a mandatory single-choice one with four options, a mandatory
     * rating with five options, and an optional text question with no options. Returns an empty
     * list if parsing the literal fails.
     */
    public static List<Question> getMockQuestions() {
        try {
            return parseQuestions(new JSONArray("["
                    + "{\"id\":\"mock_q1\",\"questionType\":\"SINGLE_CHOICE\",\"title\":\"How did you hear about us?\","
                    + "\"description\":\"Pick one option\",\"mandatory\":true,\"options\":["
                    + "{\"id\":\"friends\",\"text\":\"Friends or family\"},{\"id\":\"social\",\"text\":\"Social media\"},"
                    + "{\"id\":\"search\",\"text\":\"Search engine\"},{\"id\":\"other\",\"text\":\"Other\"}]},"
                    + "{\"id\":\"mock_q2\",\"questionType\":\"RATING\",\"title\":\"How would you rate your experience?\","
                    + "\"description\":\"\",\"mandatory\":true,\"options\":["
                    + "{\"id\":\"1\",\"text\":\"1\"},{\"id\":\"2\",\"text\":\"2\"},{\"id\":\"3\",\"text\":\"3\"},"
                    + "{\"id\":\"4\",\"text\":\"4\"},{\"id\":\"5\",\"text\":\"5\"}]},"
                    + "{\"id\":\"mock_q3\",\"questionType\":\"TEXT\",\"title\":\"Anything else you would like to tell us?\","
                    + "\"description\":\"\",\"mandatory\":false}"
                    + "]"));
        } catch (JSONException e) {
            DebugHelper.logException(e);
            return new ArrayList<>();
        }
    }
}
