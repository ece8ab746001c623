/*
 * Contract of a screen view: it takes its presenter and a click listener.
 */
package base;

import util.OnSingClickListener;

/**
 * Base of the screens' views
 */
public interface BaseView<T> {

    void setPresenter(T presenter);

    void setOnSingClickListener(OnSingClickListener listener);
}
