package unnamed;

/**
 * Loads one kind of list in the background and hands it to the callback on the main thread.
 */
public interface Loader<T> {
    void load(ResultCallback<T> callback);
}
