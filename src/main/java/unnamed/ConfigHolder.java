/*
 * Hands every caller the same static Registry, created when the class loads.
 */
package unnamed;

public class ConfigHolder {

    private static Registry instance = new Registry();

    public static class Entry {
        
    }
    public static Registry getInstance() {
        return instance;
    }
}
