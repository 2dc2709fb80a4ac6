/*
 * Bottom-sheet dialog that runs a study one question at a time. setup stores the study data and
 * calls showQuestions, which shows the first QuestionView and installs one listener shared by
 * every question view. On each answer the listener reads the question's action rules to choose the
 * next index and runs side effects such as tracking, identify, a redirect callback or a deep link.
 * It then submits the answer and swaps in the next QuestionView or the thank-you view. Static
 * helpers gather image URLs, custom fonts, preloadable webviews and Lottie URLs from the
 * questions, and dismissing always clears Plotline's study-shown flag.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Listeners.OnAnswerListener;
import so.plotline.insights.Models.FontRequest;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.StyleSettings;
import so.plotline.insights.Models.Study;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

public class StudyDialog extends BottomSheetDialog {
    public String studyId;
    public List<Question> questions;
    public Boolean showThankYouScreen;
    public String thankYouScreenText;
    public String thankYouImageUrl;
    public int thankYouImageWidth;
    public OnAnswerListener listener;
    /**
     * The view on screen, which the listener removes before adding the next one.
     */
    public QuestionView currentView;
    public Boolean hidePlotline;

    /**
     * Content is set here because showQuestions looks up the scroll view and dialog layout from
     * this inflated root.
     */
    public StudyDialog(@NonNull Context context) {
        super(context, R.style.plotline_study_bg);
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.plotline_dialog_layout, null);
        setContentView(rootView);

        this.setOnDismissListener(dialog -> Plotline.getInstance().setStudyShown(false));
    }

    /**
     * Gathers each question's image URL, then every option icon URL, then the thank-you image.
     * Options with no icon or a null icon are skipped, and duplicates are kept. A JSONException
     * (for example an icon without url) stops the scan and returns the URLs found so far.
     * thankYouImageUrl must be non-null.
     */
    public static List<String> collectImageUrls(List<Question> questions, String thankYouImageUrl) {
        List<String> imageUrls = new ArrayList<>();

        try {
            for (Question question : questions) {
                if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
                    imageUrls.add(question.imageUrl);
                }
                for (int i = 0; i < question.options.length(); ++i) {
                    JSONObject option = question.options.getJSONObject(i);
                    if (!option.has("icon") || option.isNull("icon")) continue;
                    String url = option.getJSONObject("icon").getString("url");
                    imageUrls.add(url);
                }
            }
            if (!thankYouImageUrl.isEmpty()) imageUrls.add(thankYouImageUrl);
        } catch(JSONException e) {
            DebugHelper.logException(e);
        }

        return imageUrls;
    }

    /**
     * Returns requests only for non-null styles that name a custom font, in the order title,
     * description, option, button.
     */
    public static List<FontRequest> getValidStyles() {
        List<FontRequest> fontStyles = new ArrayList<>();

        List<StyleSettings> styles = Arrays.asList(
                ColorHelper.titleStyle,
                ColorHelper.descriptionStyle,
                ColorHelper.optionStyle,
                ColorHelper.buttonStyle
        );

        for (StyleSettings style : styles) {
            if (style == null) continue;

            FontRequest request = new FontRequest(style);
            if (request.hasCustomFont()) {
                fontStyles.add(request);
            }
        }

        return fontStyles;
    }

    /**
     * Only WEBVIEW layouts with preloadWebview set are returned; Objects.equals lets a null
     * layoutType simply not match.
     */
    public static List<StepLayout> getWebViewContents(List<Question> questions) {
        List<StepLayout> webViewLayouts = new ArrayList<>();
        for (Question q : questions) {
            if (q.layout != null && Objects.equals(q.layout.layoutType, "WEBVIEW") && q.layout.preloadWebview) {
                webViewLayouts.add(q.layout);
            }
        }
        return webViewLayouts;
    }

    /**
     * Returns the value of each LOTTIE layout, in question order, without checking it.
     */
    public static List<String> getLottieUrls(List<Question> questions) {
        List<String> lottieUrls = new ArrayList<>();
        for (Question q : questions) {
            if (q.layout == null || !Objects.equals(q.layout.layoutType, "LOTTIE")) continue;
            lottieUrls.add(q.layout.value);
        }
        return lottieUrls;
    }

    /**
     * Builds and sets up the dialog but does not show it; the caller still calls show().
     */
    public static StudyDialog create(Context context,
                                     final String studyId,
                                     List<Question> questions,
                                     Boolean showThankYouScreen,
                                     final String thankYouScreenText,
                                     Boolean hidePlotline,
                                     final String thankYouImageUrl,
                                     int thankYouImageWidth) {

        StudyDialog studyDialog = new StudyDialog(context);
        studyDialog.setup(studyId, questions, showThankYouScreen,
                thankYouScreenText, hidePlotline, thankYouImageUrl,
                thankYouImageWidth);

        return studyDialog;
    }

    /**
     * Fields must be assigned before showQuestions, because it reads them at once to build the
     * first view.
     */
    public void setup(final String studyId,
                      List<Question> questions,
                      Boolean showThankYouScreen,
                      final String thankYouScreenText,
                      Boolean hidePlotline,
                      final String thankYouImageUrl,
                      int thankYouImageWidth) {
        this.studyId = studyId;
        this.questions = questions;
        this.showThankYouScreen = showThankYouScreen;
        this.thankYouScreenText = thankYouScreenText;
        this.hidePlotline = hidePlotline;
        this.thankYouImageUrl = thankYouImageUrl;
        this.thankYouImageWidth = thankYouImageWidth;

        showQuestions();
    }

    /**
     * Logs any failure from dismiss instead of throwing, since the listener calls this from
     * several paths.
     */
    public void dismissDialog() {
        try {
            dismiss();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Sets the background to transparent and creates a placeholder QuestionView, then defines the
     * answer listener. It then shows question 0, or dismisses the dialog if there is nothing to
     * show.
     */
    public void showQuestions() {
        final NestedScrollView scrollView = findViewById(R.id.plotline_scrollview);
        final LinearLayout llDialog = findViewById(R.id.ll_dialog_layout);
        llDialog.setBackgroundColor(Color.TRANSPARENT);

        currentView = new QuestionView();

        // Receives the answered question's index, a last-study flag and the answer strings. When
        // no action applies, the next question is the following index.
        listener = (view, questionIndex, isLastStudy, answer) -> {
            if (isLastStudy) {
                dismissDialog();
                return;
            }

            // Perform special questionnaire actions
            JSONArray actions = questions.get(questionIndex).actions;
            int questionToLoad = questionIndex + 1;

            String effect = null;
            String target = null;

            // Rules are scanned in order and later matches overwrite effect and target, so the
            // last match wins. A SUBMIT rule applies whatever the answer; any other rule applies
            // when its action equals one of the answer strings. Because && binds tighter than ||,
            // the ANDROID check covers only REDIRECT and CALLBACK. These targeted effects are
            // ignored without a target, while END needs none. A rule missing action, effect or
            // platform throws, which ends the scan but keeps what was already chosen.
            try {
                for (int j = 0; j < actions.length(); j++) {
                    JSONObject actionObject = actions.getJSONObject(j);
                    String origin = actionObject.getString("action");
                    String curEffect = actionObject.getString("effect");
                    String platform = actionObject.getString("platform");

                    if (origin.equals("SUBMIT")) {
                        if (curEffect.equals("SKIP") ||
                                curEffect.equals("TRACK_EVENT") || curEffect.equals("IDENTIFY_USER") ||
                                (curEffect.equals("REDIRECT") || curEffect.equals("CALLBACK")) && platform.equals("ANDROID")) {
                            if (actionObject.has("target")) {
                                effect = curEffect;
                                target = actionObject.getString("target");
                            }
                        } else if (curEffect.equals("END")) {
                            effect = curEffect;
                        }
                    } else {
                        for (String s : answer) {
                            if (origin.equals(s)) {
                                if (curEffect.equals("SKIP") ||
                                        curEffect.equals("TRACK_EVENT") || curEffect.equals("IDENTIFY_USER") ||
                                        (curEffect.equals("REDIRECT") || curEffect.equals("CALLBACK")) && platform.equals("ANDROID")) {
                                    if (actionObject.has("target")) {
                                        effect = curEffect;
                                        target = actionObject.getString("target");
                                    }
                                } else if (curEffect.equals("END")) {
                                    effect = curEffect;
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }

            if (effect != null) {
                switch (effect) {
                    case "SKIP":
                        if (target != null) {
                            // The target is a question id, and the last question with that id
                            // gives the index; an unknown id keeps index + 1.
                            for (Question question : questions) {
                                if (question.id.equals(target)) {
                                    questionToLoad = questions.indexOf(question);
                                }
                            }
                        }
                        break;
                    case "END":
                        // Setting the index to size marks the study complete and leads to the
                        // thank-you or dismiss branch below.
                        questionToLoad = questions.size();
                        break;
                    case "REDIRECT":
                        if (target != null) {
                            questionToLoad = questions.size();  // Jump to last so that study completes
                        }
                        break;
                    case "TRACK_EVENT":
                        if (target != null) {
                            try {
                                // The target is a JSON string with eventName and optional
                                // properties. A parse failure is logged, and navigation still
                                // moves to the next question.
                                JSONObject o = new JSONObject(target);
                                String eventName = o.getString("eventName");

                                JSONObject properties = new JSONObject();
                                if (o.has("properties")) {
                                    properties = o.getJSONObject("properties");
                                }

                                Plotline.track(eventName, properties);
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                        break;
                    case "IDENTIFY_USER":
                        if (target != null) {
                            try {
                                // The target string is parsed as the user-details object; failures
                                // are logged and the flow continues.
                                JSONObject userDetails = new JSONObject(target);
                                Plotline.identify(userDetails);
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                        break;
                    case "CALLBACK":
                        if (target != null) {
                            try {
                                // Calls the redirect listener only when one is registered, passing
                                // every top-level key of the target read as a string.
                                JSONObject o = new JSONObject(target);
                                if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                    HashMap<String, String> details = new HashMap<>();
                                    Iterator<String> keys = o.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        details.put(key, o.getString(key));
                                    }
                                    Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(details);
                                }
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                        break;
                }
            }

            if (!isLastStudy) {
                // Completion holds only when the next index equals size. With five questions,
                // answering index 4 with no rule gives 5, which is complete; END and a targeted
                // REDIRECT force it too.
                Boolean studyCompleting = (questionToLoad == questions.size());

                JSONArray jsonArr = new JSONArray();
                for(String ansStr : answer) {
                    jsonArr.put(ansStr);
                }

                // The answer is submitted before any navigation, including a redirect, so it is
                // recorded even if the dialog closes.
                APIHelper.submitStudyAnswer(studyId, questions.get(questionIndex).id, jsonArr, studyCompleting);

                if (studyCompleting) {
                    try {
                        // The study's labels are attached only when the study is found in the
                        // store; otherwise null is passed.
                        Study study = Plotline.getInstance().getStudyStore().studies.get(studyId);
                        JSONObject studyProperties = null;
                        if (study != null) {
                            studyProperties = study.labels;
                        }
                        JSONObject properties = new JSONObject();
                        properties.put("studyId", studyId);
                        PlotlineUtils.trackEvent("Plotline Study Completed", properties, studyProperties);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                }
            }

            // Deeplink after a redirect action
            try {
                // A targeted redirect dismisses the dialog and opens the target as a VIEW intent,
                // then returns without the thank-you view. If starting the activity throws, the
                // error is logged and flow falls through to the end-of-study branch, since the
                // index is already size.
                if (effect != null && effect.equals("REDIRECT") && target != null) {
                    dismissDialog();

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(target));
                    getContext().startActivity(intent);
                    return;
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }

            // Past the last question, the dialog closes unless a thank-you screen is wanted. If it
            // is, the current question view is replaced by a ThankYouView with a fade on Lollipop
            // and later, and currentView keeps the old question view.
            if (questionToLoad >= questions.size()) {
                if (!showThankYouScreen) {
                    dismissDialog();
                    return;
                }
                ThankYouView thankYouView = null;
                // Remove the current view
                llDialog.removeView(currentView.getView());
                // Create new view
                thankYouView = new ThankYouView(getContext(), questions.size()-1, thankYouScreenText, listener, hidePlotline, thankYouImageUrl, thankYouImageWidth);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    TransitionManager.beginDelayedTransition(llDialog, new Fade(Fade.IN));
                }
                llDialog.addView(thankYouView);
            } else {
                // Remove the current view
                llDialog.removeView(currentView.getView());

                // Create new view
                currentView = new QuestionView(getContext(), questionToLoad, questions, listener, hidePlotline);

                // Mandatory questions cannot be dismissed by touching outside or by back.
                setCanceledOnTouchOutside(!questions.get(questionToLoad).mandatory);
                setCancelable(!questions.get(questionToLoad).mandatory);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    TransitionManager.beginDelayedTransition(llDialog, new Fade(Fade.IN));
                }

                // A question that builds no view closes the dialog rather than leaving an empty
                // sheet. The scroll is reset so each new question starts at the top.
                if (currentView.getView() != null) {
                    llDialog.addView(currentView.getView());

                    try {
                        scrollView.scrollTo(0, 0);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                } else {
                    dismissDialog();
                }
            }
        };

        // The listener is assigned before this check, but a null or empty question list closes the
        // dialog before any view is added.
        if (questions == null || questions.size() == 0) {
            dismissDialog();
            return;
        }
        // Show the first question
        currentView = new QuestionView(getContext(), 0, questions, listener, hidePlotline);

        if (currentView.getView() != null) {
            llDialog.addView(currentView.getView());

            setCanceledOnTouchOutside(!questions.get(0).mandatory);
            setCancelable(!questions.get(0).mandatory);

            try {
                // Skipped with legacy material styling
                if (Plotline.getInstance().getShouldUseLegacyMaterial()) {
                    return;
                }

                // The sheet opens fully expanded. In landscape its width is capped at the
                // configured dp value, where -1 means no cap.
                getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                if (Plotline.getInstance().getStudyLandscapeWidth() != -1 && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    int maxWidth = DimensionUtils.dpToPx(Plotline.getInstance().getStudyLandscapeWidth());
                    getBehavior().setMaxWidth(maxWidth);
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        } else {
            dismissDialog();
        }
    }

}
