package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.ViewUtils;
import so.plotline.insights.Listeners.OnAnswerListener;

public class ThankYouView extends LinearLayout {
    public static final long DISPLAY_TIME_MS = 3000;

    public ThankYouView(Context context, int questionIndex, String thankYouText, OnAnswerListener listener,
                        Boolean hidePlotline, String imageUrl, int imageWidth) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackground(PlotlineUtils.createRoundedDrawable(16, Color.WHITE));
        ViewUtils.applyPadding(this, ColorHelper.backgroundPadding);

        if (imageUrl != null && !imageUrl.isEmpty()) {
            ImageView imageView = new ImageView(context);
            imageView.setAdjustViewBounds(true);
            int width = imageWidth > 0 ? DimensionUtils.dpToPx(imageWidth) : ViewGroup.LayoutParams.WRAP_CONTENT;
            addView(imageView, new LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            ViewUtils.applyMargins(imageView, ColorHelper.imageMargin);
            Glide.with(context).load(imageUrl).into(imageView);
        }

        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        addView(text, QuestionView.matchWidth());
        ViewUtils.setTextOfType(text, thankYouText, QuestionView.TITLE_COLOR, "TEXT_TYPE_TITLE");
        ViewUtils.applyMargins(text, ColorHelper.titleMargin);

        if (!hidePlotline) {
            addView(QuestionView.buildPoweredBy(context), QuestionView.matchWidth());
        }

        postDelayed(() -> listener.onAnswer(this, questionIndex, true, new ArrayList<>()), DISPLAY_TIME_MS);
    }
}
