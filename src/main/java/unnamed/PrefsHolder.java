/*
 * Hands every caller the same static Registry; Entry carries one untyped public payload.
 */
package unnamed;

public class PrefsHolder {

    private static Registry instance = new Registry();

    public static class Entry {
        public Object payload;
    }
    public static Registry getInstance() {
        return instance;
    }
}
