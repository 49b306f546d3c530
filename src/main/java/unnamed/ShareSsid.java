/*
 * Matches SSIDs carrying the share prefix, quoted or unquoted.
 */
package unnamed;

public class ShareSsid {

	public static boolean isShareSsid(String ssid) {
		return (ssid != null && (ssid.startsWith("\"AndroidShare_") || ssid.startsWith("AndroidShare_")));
	}
}
