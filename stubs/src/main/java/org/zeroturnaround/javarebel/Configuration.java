/* Stand-in for the class-reloading host that loads the plug-in: not the real host, only what the plug-in calls. */
package org.zeroturnaround.javarebel;

/** Settings read from system properties. */
public class Configuration {
  /** Milliseconds between reload checks, from rebel.check_interval (1000 when unset). */
  public long getCheckInterval() {
    return Long.getLong("rebel.check_interval", 1000L);
  }

  public boolean getBoolean(String name) {
    return Boolean.getBoolean(name);
  }
}
