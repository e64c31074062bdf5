/* Stand-in for the class-reloading host that loads the plug-in: not the real host, only what the plug-in calls. */
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {
  private static final Configuration INSTANCE = new Configuration();

  public static Configuration getInstance() {
    return INSTANCE;
  }
}
