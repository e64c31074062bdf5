/* Stand-in for the class-reloading host that loads the plug-in: not the real host, only what the plug-in calls. */
package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.LoggerFactory;

public class VersionStats {
  private final String framework;
  private final MajorMinorOnlyFrameworkVersion version;

  public VersionStats(String framework, MajorMinorOnlyFrameworkVersion version) {
    this.framework = framework;
    this.version = version;
  }

  public void report() {
    LoggerFactory.getInstance().info("Framework {} version {}", framework, version.getVersion());
  }
}
