/* Stand-in for the class-reloading host that loads the plug-in: not the real host, only what the plug-in calls. */
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  private static final Logger DEFAULT = new Logger("Host");

  public static Logger getInstance() {
    return DEFAULT;
  }

  public static Logger getLogger(String name) {
    return new Logger(name);
  }
}
