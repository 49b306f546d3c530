package unnamed;

import java.util.List;

/**
 * Receives a loaded list, never null, and its loader.
 */
public interface ResultCallback<T> {
    void deliver(List<T> list, Loader<T> loader);
}
