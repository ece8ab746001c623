package base;

/**
 * Base of the screens' presenters
 */
public interface BasePresenter<T> {
}
