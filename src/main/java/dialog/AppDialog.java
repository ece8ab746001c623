/*
 * Dialog built in code, not from a layout file. A vertical container holds the optional message
 * lines followed by a horizontal button row, and addButton appends to that row after construction.
 * Buttons carry their own click listeners, and the dialog cannot be cancelled by back or outside
 * taps.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's dialog: an optional title, a message and buttons in the order they are added
 */
public class AppDialog extends Dialog {

    private final LinearLayout content;
    private final LinearLayout buttons;

    public AppDialog(Context context, String title, String message, String subMessage, int gravity) {
        super(context);
        // requestWindowFeature only works before content is set, which is why it comes ahead of
        // setContentView below.
        if (title == null) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            setTitle(title);
        }
        // The intro waits for an answer, so the dialog closes only through its buttons.
        setCancelable(false);
        // 16 dp converted to pixels: on a screen with a density of 2.0 this gives 32 px of padding
        // on every side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        // Both texts go through addText, which skips null, so a dialog may have zero, one or two
        // lines.
        addText(message, gravity);
        addText(subMessage, gravity);
        buttons = new LinearLayout(context);
        // Added after the texts, so buttons always sit below them whenever addButton is called.
        content.addView(buttons);
        setContentView(content);
    }

    private void addText(String text, int gravity) {
        if (text != null) {
            TextView view = new TextView(getContext());
            view.setText(text);
            view.setGravity(gravity);
            content.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void addButton(String text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        // Width 0 with weight 1 gives every button an equal share of the row: two buttons take
        // half each.
        buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
}
