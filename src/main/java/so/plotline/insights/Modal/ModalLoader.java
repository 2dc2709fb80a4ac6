package so.plotline.insights.Modal;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.ModalConfig;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

public class ModalLoader {
    public Dialog dialog;

    public ModalLoader(ModalConfig config) {
    }

    public void load() {
        try {
            Activity activity = Plotline.getInstance().getResumedActivity();
            if (activity == null || activity.isFinishing()) return;
            dialog = new Dialog(activity, R.style.plotline_dialog_transparent);
            dialog.setContentView(new ProgressBar(activity));
            dialog.show();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
