package so.plotline.insights;

public class CoachmarkListener {
    public final ElementViewReadyListener elementViewReadyListener;

    public CoachmarkListener(ElementViewReadyListener elementViewReadyListener) {
        this.elementViewReadyListener = elementViewReadyListener;
    }

    // A tap on the highlighted element ends the step
    public void onTargetClick() {
        if (elementViewReadyListener.actionListener != null) {
            elementViewReadyListener.actionListener.onAction(elementViewReadyListener.flowStep.stepId, null, null, null, null, true, false);
        }
    }

    // A tap outside the highlight dismisses the step and runs its dismiss action
    public void onDismiss() {
        if (elementViewReadyListener.actionListener != null) {
            elementViewReadyListener.actionListener.onAction(elementViewReadyListener.flowStep.stepId, null, null, null, null, true, true);
        }
    }
}
