/*
 * Static view helper that finds the activity behind a view by walking the chain of wrapped
 * contexts.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/**
 * View helpers
 */
public class ViewUtils {

    /**
     * Returns the activity hosting the view, unwrapping context wrappers, or null
     */
    public static Activity getActivity(View view) {
        Context context = view.getContext();
        // Activity is itself a ContextWrapper, so it is tested inside the loop. The loop ends with
        // null at a context that is not a wrapper, such as a plain base context. Example: a view
        // made with ContextThemeWrapper(activity) unwraps once and returns the activity.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
