package unnamed;

import android.widget.Toast;

import share_files.com.sharesdk.AppContext;

public class ToastUtil {

    public static void show(int resId) {
        Toast.makeText(AppContext.getContext(), resId, Toast.LENGTH_SHORT).show();
    }
}
