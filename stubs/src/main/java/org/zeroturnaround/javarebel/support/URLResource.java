/* Stand-in for the class-reloading host that loads the plug-in: not the real host, only what the plug-in calls. */
package org.zeroturnaround.javarebel.support;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.zeroturnaround.javarebel.Resource;

public class URLResource implements Resource {
  private final URL url;

  public URLResource(URL url) {
    this.url = url;
  }

  public long lastModified() {
    if (ResourceUtils.isFileURL(url)) {
      return ResourceUtils.getFile(url).lastModified();
    }
    try {
      URLConnection c = url.openConnection();
      c.setUseCaches(false);
      return c.getLastModified();
    } catch (IOException e) {
      return 0;
    }
  }

  public String toString() {
    return url.toString();
  }
}
