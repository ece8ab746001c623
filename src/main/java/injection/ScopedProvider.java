/*
 * Marker interface: a Provider with no members of its own.
 */
package injection;

public interface ScopedProvider<T> extends javax.inject.Provider<T> {
}
