/* Stand-in for the class-reloading host that loads the plug-in: not the real host, only what the plug-in calls. */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class ResourceUtils {
  /** A plain file, whether named file: or vfsfile:. */
  public static boolean isFileURL(URL url) {
    return "file".equals(url.getProtocol()) || "vfsfile".equals(url.getProtocol());
  }

  /** The file a file URL names, with escapes such as %20 decoded. */
  public static File getFile(URL url) {
    try {
      return new File(url.toURI().getPath());
    } catch (URISyntaxException e) {
      return new File(url.getFile());
    }
  }

  /** For jar:file:/a.jar!/x the URL file:/a.jar; any other URL as it is. */
  public static URL extractJarFileURL(URL url) {
    String s = url.toString();
    int sep = s.indexOf("!/");
    if (!s.startsWith("jar:") || sep < 0) {
      return url;
    }
    try {
      return new URL(s.substring(4, sep));
    } catch (MalformedURLException e) {
      return url;
    }
  }
}
