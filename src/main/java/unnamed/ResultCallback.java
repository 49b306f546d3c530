package unnamed;

import java.util.List;

/**
 * Receives a loaded list and its loader. The list may be null.
 */
public interface ResultCallback<T> {
    void deliver(List<T> list, Loader<T> loader);
}
