package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lanmevia.shareit.App;

public class ApkFileFilter {

    /**
     * Opens the user's e-mail app with the feedback to the maker's contact address: the subject,
     * then the title and the text as the body.
     */
    public static void sendFeedback(Activity activity, String text, String title, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@maker.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, title + "\n\n" + text);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * DhcpInfo holds addresses with the first byte lowest: 0x0100A8C0 gives "192.168.0.1".
     */
    public static String intToIp(int ip) {
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    /**
     * True for a title that does not start with a letter (a digit, a sign, or nothing): name-sorted
     * lists put those after the others.
     */
    public static boolean accept(String title) {
        return title == null || title.isEmpty() || !Character.isLetter(title.charAt(0));
    }

    /**
     * True when the package inside the APK file is installed on this device.
     */
    public static boolean isInstalled(String apkPath) {
        PackageManager pm = App.getInstance().getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, 0);
        if (archive == null) {
            return false;
        }
        try {
            pm.getPackageInfo(archive.packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
