package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Process;

import java.util.List;

/**
 * Starts and binds the app's services.
 */
public class ServiceStarter {
    private boolean bound;

    public void start(Context context, Intent intent) {
        context.startService(intent);
    }

    public void bind(Context context, Intent intent, ServiceConnection connection) {
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public boolean isBound() {
        return bound;
    }

    /**
     * From Android O a background app may not start a service, so this holds only while the app's
     * process is visible.
     */
    public static boolean canStart(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    return process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
                }
            }
        }
        return false;
    }
}
