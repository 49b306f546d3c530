// Stand-in for the promotion/consent SDK that AdInitializer starts (an ad service, not rebuilt
// here): it shows no promotion; a message is a plain toast and the privacy policy a plain dialog
// with its links.
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

public class SdkManager
{
    private static final SdkManager instance = new SdkManager();

    public static SdkManager getInstance()
    {
        return instance;
    }

    public void init(Activity activity, String key)
    {
    }

    /**
     * Shows a message (MainActivity's welcome on the first launch). The icon and colour style the
     * SDK's own message view, not rebuilt here; the listener is null at the call site.
     */
    public void showMessage(Activity activity, int iconRes, String message, int color, Object listener)
    {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the privacy policy (SettingActivity.openPolicy): a dialog with the contact address and
     * both policy links. The colours style the SDK's own policy view, not rebuilt here.
     */
    public static void showPolicy(Activity activity, String title, int color1, int color2, String email,
                                  String euPolicyUrl, String policyUrl)
    {
        SpannableString text = new SpannableString(euPolicyUrl + "\n\n" + policyUrl + "\n\n" + email);
        Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }
}
