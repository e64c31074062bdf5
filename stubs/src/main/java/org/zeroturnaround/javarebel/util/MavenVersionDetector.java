/* Stand-in for the class-reloading host that loads the plug-in: not the real host, only what the plug-in calls. */
package org.zeroturnaround.javarebel.util;

import java.io.InputStream;
import java.util.Properties;

/** Reads the version from an artifact's pom.properties as the given class's loader sees it. */
public class MavenVersionDetector {
  private final Class<?> klass;
  private final String groupId;
  private final String artifactId;

  public MavenVersionDetector(Class<?> klass, String groupId, String artifactId) {
    this.klass = klass;
    this.groupId = groupId;
    this.artifactId = artifactId;
  }

  /** The version, or null when no pom.properties is found. */
  public String getVersion() {
    InputStream in = klass.getResourceAsStream("/META-INF/maven/" + groupId + "/" + artifactId + "/pom.properties");
    if (in == null) {
      return null;
    }
    try {
      Properties p = new Properties();
      p.load(in);
      in.close();
      return p.getProperty("version");
    } catch (Exception e) {
      return null;
    }
  }
}
