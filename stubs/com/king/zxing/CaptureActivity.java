// Stand-in for ZXingLite's camera scanner screen (com.king.zxing.CaptureActivity, obfuscated;
// the camera is a device, not rebuilt here): it sets the subclass's layout as its content and
// offers the hooks QRScanActivity overrides. With no camera and decoder, a test hands the scanned
// text to a(String) as the decoder would.
package com.king.zxing;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class CaptureActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        int layoutId = a();
        if (a(layoutId))
        {
            setContentView(layoutId);
        }
    }

    /**
     * onResultCallback: receives the decoded text; true when the subclass has handled it.
     */
    public boolean a(String result)
    {
        return false;
    }

    /**
     * getLayoutId: the screen's layout.
     */
    public abstract int a();

    /**
     * isContentView: whether the layout layoutId is set as the content view.
     */
    public boolean a(int layoutId)
    {
        return true;
    }

    /**
     * getViewfinderViewId: the view the camera's viewfinder would draw in.
     */
    public abstract int b();

    /**
     * getSurfaceViewId: the view the camera's preview would show in.
     */
    public abstract int c();
}
