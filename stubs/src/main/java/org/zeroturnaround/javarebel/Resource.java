/* Stand-in for the class-reloading host that loads the plug-in: not the real host, only what the plug-in calls. */
package org.zeroturnaround.javarebel;

public interface Resource {
  /** Milliseconds since the epoch, 0 when unknown. */
  long lastModified();
}
