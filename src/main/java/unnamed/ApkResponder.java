/*
 * Serves this app's own installed APK over HTTP: every request, whatever its path, gets the APK
 * file as an Android package archive with its length, or NOT_FOUND when the APK path is unknown or
 * the file cannot be opened.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ApkResponder extends HttpServer {
  public ApkResponder(int port) {
    super(port);
  }

  @Override
  public Response serve(Request request) {
    String sourceDir = ApkUtils.getInstalledApkPath();
    if (sourceDir != null) {
      try {
        File apk = new File(sourceDir);
        FileInputStream inputStream = new FileInputStream(apk);
        return new Response(Response.Status.OK, "application/vnd.android.package-archive", inputStream, apk.length());
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }
    }

    return new Response(Response.Status.NOT_FOUND, null, null, 0);
  }
}
