/* Stand-in for the class-reloading host that loads the plug-in: not the real host, only what the plug-in calls. */
package org.zeroturnaround.javarebel;

public class IntegrationFactory {
  private static final Integration INSTANCE = new Integration();

  public static Integration getInstance() {
    return INSTANCE;
  }
}
