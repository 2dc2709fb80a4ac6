/*
 * A callback receiving a view, question index, last-question flag and answer strings.
 */
package so.plotline.insights.Listeners;

import android.view.View;

import java.util.List;

public interface OnAnswerListener {
    void onAnswer(View view, int questionIndex, boolean isLast, List<String> answer);
}
