/*
 * Produces image bytes for one file path, used for the page's /img/ thumbnails. getThumbnail picks
 * a method from FileTypeUtils' checks on the path. Videos get a scaled PNG of an early frame,
 * audio files their embedded picture, images the raw file bytes, and APKs their icon as JPEG.
 * Other types get the bundled default icon. If video, audio or APK extraction fails, a bundled
 * mipmap icon is rendered to JPEG instead. A missing path or file returns null.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
* 根据文件类型生成缩略图数据
* */
public class ThumbnailLoader {
    private String filePath;

    public ThumbnailLoader(String filePath) {
        this.filePath = filePath;
    }

    /*
    * 加载缩略图
    * */
    public byte[] getThumbnail(int width, int height) throws IOException {
        // A null or nonexistent path returns null rather than an icon, so the caller chooses the
        // fallback; serveThumbnail uses getDefaultIcon.
        if (filePath == null) {
            return null;
        }
        if (!new File(filePath).exists()) {
            return null;
        }
        // Types are tested in the order video, audio, image, APK. Only the video branch uses width
        // and height.
        if (FileTypeUtils.isVideo(filePath)) {
            return getVideoThumbnail(width, height, filePath);
        } else if (FileTypeUtils.isAudio(filePath)) {
            return getAlbumArt(filePath);
        } else if (FileTypeUtils.isImage(filePath)) {
            return readFileBytes(width, height, filePath);
        } else if (FileTypeUtils.isApk(filePath)) {
            return getApkIcon(filePath);
        } else {
            //显示默认图标
            return getDefaultIcon();
        }
    }

    /*
        * 获得默认的图标使用png格式
        * */
    public byte[] getDefaultIcon() {
        // Copies the raw img_file1 resource into memory on every call.
        InputStream is = App.getInstance().getResources().openRawResource(R.raw.img_file1);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        CacheDirectoryProvider.copyStream(is, os);
        Closer.closeQuietly(is);
        return os.toByteArray();
    }

    /*
    *
    * 加载视频缩略图
    * */
    private byte[] getVideoThumbnail(int width, int height, String filePath) throws IOException {
        // The retriever is released in finally whether or not extraction succeeds. Any exception,
        // including an unreadable file, falls through to the video mipmap icon.
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(filePath);
            Bitmap bitmap =
            ThumbnailUtils.extractThumbnail(media.getFrameAtTime(0), width, height);
            if (bitmap != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                return bos.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            media.release();
        }
        //显示默认缩略图
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Drawable drawable = App.getInstance().getResources().getDrawable(R.mipmap.icon_video_rect);
        Bitmap bitmap = drawableToBitmap(drawable);
        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        }
        return bos.toByteArray();
    }

    /*
    * 获得音乐icon
    * */
    private byte[] getAlbumArt(String filePath) throws IOException {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(filePath);
            // Embedded cover art is returned as stored, in whatever image format the file holds,
            // without resizing.
            byte[] bytes = media.getEmbeddedPicture();
            if (bytes != null) {
                return bytes;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            media.release();
        }
        //显示默认缩略图
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Drawable drawable = App.getInstance().getResources().getDrawable(R.mipmap.img_music);
        Bitmap bitmap = drawableToBitmap(drawable);
        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        }
        return bos.toByteArray();
    }

    /**
     * Returns the whole image file unscaled, ignoring width and height. Any Throwable, including
     * running out of memory on a large file, yields null.
     */
    private byte[] readFileBytes(int width, int height, String filePath) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            FileInputStream fis = new FileInputStream(new File(filePath));
            byte[] buf = new byte[1024];
            int len;
            while ((len = fis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            fis.close();
            return bos.toByteArray();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An APK whose icon cannot be loaded or drawn gets the bundled img_apk icon instead.
     */
    private byte[] getApkIcon(String filePath) {
        Drawable drawable = ApkUtils.loadApkIcon(filePath);
        Bitmap bitmap = drawableToBitmap(drawable);
        if (bitmap == null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            drawable = App.getInstance().getResources().getDrawable(R.mipmap.img_apk);
            bitmap = drawableToBitmap(drawable);
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            }
            return bos.toByteArray();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        return bos.toByteArray();
    }

    /**
     * Renders a drawable at its intrinsic size. It uses RGB_565 only when the drawable reports
     * itself fully opaque and ARGB_8888 otherwise; for example, an opaque 96x96 icon gives a 96x96
     * RGB_565 bitmap. A drawable with no intrinsic size (-1) makes createBitmap throw.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Bitmap.Config config =
        drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 :
        Bitmap.Config.RGB_565;
        Bitmap bitmap =
        Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), config);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
