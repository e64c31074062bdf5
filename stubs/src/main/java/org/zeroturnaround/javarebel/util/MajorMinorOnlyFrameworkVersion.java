/* Stand-in for the class-reloading host that loads the plug-in: not the real host, only what the plug-in calls. */
package org.zeroturnaround.javarebel.util;

/** Keeps the major.minor part of a detected version: 2.5.33 gives 2.5. */
public class MajorMinorOnlyFrameworkVersion {
  private final MavenVersionDetector detector;

  public MajorMinorOnlyFrameworkVersion(MavenVersionDetector detector) {
    this.detector = detector;
  }

  public String getVersion() {
    String v = detector.getVersion();
    if (v == null) {
      return null;
    }
    String[] parts = v.split("\\.");
    return parts.length < 2 ? v : parts[0] + "." + parts[1];
  }
}
