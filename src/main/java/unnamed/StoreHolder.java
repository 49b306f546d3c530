/*
 * Hands every caller the same static Registry; Info carries a single public text field.
 */
package unnamed;

public class StoreHolder {

    private static Registry instance = new Registry();

    public static class Info {
        public String text;
    }

    public static Registry getInstance() {
        return instance;
    }
}
