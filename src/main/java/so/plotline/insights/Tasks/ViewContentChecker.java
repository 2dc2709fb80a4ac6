/*
 * Walks a view tree depth-first, visiting each view before its children, and collects the non-null
 * identifiers that PlotlineUtils gives. A view without an identifier is skipped, but its children
 * are still visited, and an identifier shared by several views appears once per view.
 */
package so.plotline.insights.Tasks;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Helpers.PlotlineUtils;

public class ViewContentChecker {
    // Element identifiers of root and all its descendants
    public static List<String> collectElementIds(View root) {
        List<String> elementIds = new ArrayList<>();
        String elementId = PlotlineUtils.getElementIdentifier(root);
        if (elementId != null) {
            elementIds.add(elementId);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                elementIds.addAll(collectElementIds(group.getChildAt(i)));
            }
        }
        return elementIds;
    }
}
