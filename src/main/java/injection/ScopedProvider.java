package injection;

/**
 * Marker type; adds no members to the type it extends.
 */
public interface ScopedProvider<T> extends z3.a_2<T> {
}
