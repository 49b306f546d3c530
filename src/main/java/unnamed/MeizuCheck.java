/*
 * Reports whether Build.MANUFACTURER matches one fixed vendor name, ignoring case.
 */
package unnamed;

import android.os.Build;

public class MeizuCheck {

	public static boolean isMeizu() {
		return "Meizu".equalsIgnoreCase(Build.MANUFACTURER);
	}
	
}
