/*
 * Embedded HTTP server on port 9956 that returns a thumbnail for a shared transfer task. A request
 * whose URI contains /icon and that has query parameters is resolved by its id parameter to a task
 * in TaskGroupRegistry. The task's path picks the source: a frame of a video, embedded artwork of
 * an audio file, the image file itself, or an APK's icon. Generated images are written to a
 * per-task file in an icon cache directory and streamed from there; an icon request that matches
 * nothing yields null, and other requests fall through to the base server.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;

import com.lanmevia.shareit.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import share_files.com.sharesdk.task.Task;
import share_files.com.sharesdk.task.TaskGroup;
import share_files.com.sharesdk.task.TaskGroupRegistry;

public class IconResponder extends HttpServer {
  public IconResponder() {
    super(9956);
  }

  @Override
  public Response serve(Request request) {
    Map<String, List<String>> params = request.getParameters();
    // With no query parameters there can be no id, so such a request goes straight to the base
    // handler.
    if (params != null && !params.isEmpty()) {
        String uri = request.getUri();
        if (uri != null && uri.contains("/icon")) {
            return serveIcon(request);
        }
    }

    return super.serve(request);
  }

  private String getIdParam(Request request) {
    String id = null;
    Map<String, List<String>> paramsMap = request.getParameters();
    if (paramsMap != null) {
        // Takes the first value of the id parameter; other parameters are ignored.
        for (Map.Entry<String, List<String>> entry : paramsMap.entrySet()) {
            if (entry.getKey().equals("id")) {
                id = entry.getValue().get(0);
                break;
            }
        }
    }
    return id;
  }

  private Response serveIcon(Request request) {
    String id = getIdParam(request);
    // A null response is returned for a missing id, a null group list or an unknown id.
    if (id == null) return null;
    ArrayList<TaskGroup> groups = TaskGroupRegistry.getInstance().getGroups();
    if (groups == null) return null;

    for (TaskGroup group : groups) {
      ArrayList<Task> tasks = group.getTasks();
      if (tasks != null && !tasks.isEmpty()) {
          for (Task task : tasks) {
              // If loading a matching task's icon throws, the error is logged and the search goes
              // on through the remaining tasks, ending in null if no other task matches.
              if (id.equals(task.getId())) {
                  try {
                      Response res = loadTaskIcon(task, request);
                      return res;
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
              }
          }
      }
    }
    return null;
  }

  private Response loadTaskIcon(Task task, Request request) throws IOException {
    // Only tasks of type 1 get icons; the file-type checks run in order video, audio, image, APK,
    // so the first match wins.
    if (task != null && task.getType() == 1) {
      String path = task.getPath();

      if (FileTypeUtils.isVideo(path)) {
        return serveVideoFrame(task);
      } else if (FileTypeUtils.isAudio(path)) {
        return extractEmbeddedArt(task);
      } else if (FileTypeUtils.isImage(path)) {
        return serveFile(task);
      } else if (FileTypeUtils.isApk(path)) {
        return serveAppIcon(task);
      }
    }
    return null;
  }

  private Response extractEmbeddedArt(Task task) throws IOException {
    String path = task.getPath();

    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    retriever.setDataSource(path);
    byte[] artwork = retriever.getEmbeddedPicture();
    retriever.release();
    // An audio file without an embedded picture ends in a null response.
    if (artwork == null) return null;

    // The cache file is named by task id, so each request rewrites the same file with fresh
    // content.
    File iconFile = new File(getIconCacheDir(), task.getId());
    if (!iconFile.exists()) {
      iconFile.createNewFile();
    }
    
    FileOutputStream out = new FileOutputStream(iconFile);
    out.write(artwork);
    out.flush();
    out.close();

    FileInputStream iconIn = new FileInputStream(iconFile);
    // The response length is whatever available() reports for the just-opened cache file.
    return new Response(Response.Status.OK, "image/png", iconIn, iconIn.available());
  }

  private Response serveFile(Task task) throws IOException {
    String path = task.getPath();
    File file = new File(path);
    // Image tasks are streamed from their own path without copying into the cache.
    FileInputStream iconIn = new FileInputStream(file);
    return new Response(Response.Status.OK, "image/png", iconIn, iconIn.available());
  }

  private Response serveAppIcon(Task task) throws IOException {
    Bitmap bitmap = drawableToBitmap(ApkUtils.loadApkIcon(task.getPath()));
    // drawableToBitmap gives null when the APK icon could not be loaded.
    if (bitmap == null) return null;

    File iconFile = new File(getIconCacheDir(), task.getId());
    if (!iconFile.exists()) {
      iconFile.createNewFile();
    }
    
    FileOutputStream out = new FileOutputStream(iconFile);
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();

    FileInputStream iconIn = new FileInputStream(iconFile);
    return new Response(Response.Status.OK, "image/png", iconIn, iconIn.available());
  }

  public Bitmap drawableToBitmap (Drawable drawable) {
      Bitmap bitmap = null;

      if (drawable == null) {
          return null;
      }

      // Translucent drawables need an alpha channel; fully opaque ones use RGB_565, which takes
      // half the bytes per pixel.
      if (drawable.getOpacity() != PixelFormat.OPAQUE) {
          bitmap = Bitmap.createBitmap(
                  drawable.getIntrinsicWidth(),
                  drawable.getIntrinsicHeight(),
                  Bitmap.Config.ARGB_8888);
      } else {
          bitmap = Bitmap.createBitmap(
                  drawable.getIntrinsicWidth(),
                  drawable.getIntrinsicHeight(),
                  Bitmap.Config.RGB_565);
      }
      Canvas canvas = new Canvas(bitmap);
      // Bounds must be set before draw, otherwise the drawable paints into its default empty
      // bounds.
      drawable.setBounds(0, 0,
              drawable.getIntrinsicWidth(),
              drawable.getIntrinsicHeight());
      drawable.draw(canvas);
      return bitmap;
  }

  private Response serveVideoFrame(Task task) throws IOException{
    String path = task.getPath();
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    retriever.setDataSource(path);
    // Asks for the frame at or near time 0, the start of the video.
    Bitmap artwork = retriever.getFrameAtTime(0);
    retriever.release();

    if (artwork == null) return null;

    File iconFile = new File(getIconCacheDir(), task.getId());
    if (!iconFile.exists()) {
      iconFile.createNewFile();
    }
    
    FileOutputStream out = new FileOutputStream(iconFile);
      
    artwork.compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();

    FileInputStream iconIn = new FileInputStream(iconFile);
    return new Response(Response.Status.OK, "image/png", iconIn, iconIn.available());
  }

  private File getIconCacheDir() {
    // Falls back from external cache to internal cache to the files directory, then uses a
    // .icon_cache subfolder, creating it if needed.
    File dir = App.getInstance().getExternalCacheDir();
    if (dir == null) {
        dir = App.getInstance().getCacheDir();
    }

    if (dir == null) {
        dir = App.getInstance().getFilesDir();
    }
    dir = new File(dir, ".icon_cache");
    if (!dir.exists()) {
        dir.mkdirs();
    }
    return dir;
  }
}
