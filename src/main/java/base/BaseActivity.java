/*
 * Gives the app's activities a shared base: a Repository created on first use, a flag telling
 * whether the activity came back from saved state, and default handlers for confirm dialogs.
 * Subclasses must handle view clicks. Declining a dialog closes the activity unless a subclass
 * overrides onDecline.
 */
package base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Base of the app's activities
 */
public abstract class BaseActivity extends Activity {

    private Repository repository;
    private boolean recreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so isRecreated already answers correctly for code that runs
        // inside the superclass's onCreate.
        recreated = savedInstanceState != null;
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns the repository of the app's data. Usable before onCreate.
     */
    public Repository getRepository() {
        if (repository == null) {
            repository = new Repository(getApplicationContext());
        }
        return repository;
    }

    /**
     * True when the activity was recreated from a saved state
     */
    public boolean isRecreated() {
        return recreated;
    }

    protected abstract void onViewClicked(View view);

    /**
     * Called when the user accepts a confirm dialog
     */
    public void onAccept(Object data) {
    }

    public Object getAcceptData() {
        return null;
    }

    /**
     * Called when the user declines a confirm dialog: closes the activity
     */
    public void onDecline(Object data) {
        finish();
    }

    public Object getDeclineData() {
        return null;
    }
}
