/*
 * Answers small questions about an app: whether a package is enabled, plus a package name, version
 * code and version name that come back as fixed values whatever Context is passed.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {

	public static boolean isAppEnabled(Context context, String pkg) {
		boolean result = false;

		if (context != null && pkg != null && !pkg.isEmpty()) {
			PackageManager pm = context.getPackageManager();
			try {
				// 获取App启用状态
				int result1 = pm.getApplicationEnabledSetting(pkg);
				// DEFAULT counts as enabled because it means the manifest's own setting applies;
				// an unknown package makes the call throw IllegalArgumentException, which yields
				// false.
				if (result1 == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
						|| result1 == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
					result = true;
				}
			} catch (IllegalArgumentException e) {
				result = false;
			} catch (NullPointerException e) {
				result = false;
			}
		}
		return result;
	}

	public static String getPackageName(Context context){
		return "com.lanmevia.shareit";
	}

	public static int getVersionCode(Context context){
		return 23;
	}

	public static String getVersionName(Context context){
		return "1.0";
	}
	
}
