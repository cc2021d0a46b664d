/*
 * Returns a value of type T when asked; MediaUtils holds one that is typed for Activity.
 */
package raltalix.core;

public interface ActivityProvider<T>
{
    T get();
}
