/* Stand-in for the class-reloading host that loads the plug-in: not the real host, only what the plug-in calls. */
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs the before-reload checks from one daemon thread, once every check interval. */
public class Reloader {
  private final List<Runnable> checks = new CopyOnWriteArrayList<Runnable>();
  private Thread thread;

  public synchronized void addBeforeReloadCheck(Runnable check) {
    checks.add(check);
    if (thread == null) {
      thread = new Thread("reload-checks") {
        public void run() {
          while (true) {
            try {
              Thread.sleep(ConfigurationFactory.getInstance().getCheckInterval());
            } catch (InterruptedException e) {
              return;
            }
            for (Runnable r : checks) {
              try {
                r.run();
              } catch (RuntimeException e) {
                LoggerFactory.getInstance().error(e);
              }
            }
          }
        }
      };
      thread.setDaemon(true);
      thread.start();
    }
  }

  public void removeBeforeReloadCheck(Runnable check) {
    checks.remove(check);
  }
}
