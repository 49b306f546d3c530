/*
 * Declares the typed, keyed, titled entry that selections and lists store.
 */
package unnamed;

public interface Item {

    int getType();

    String getKey();

    CharSequence getTitle();
}
