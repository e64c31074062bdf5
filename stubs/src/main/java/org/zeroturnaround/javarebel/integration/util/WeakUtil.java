/* Stand-in for the class-reloading host that loads the plug-in: not the real host, only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;

public class WeakUtil {
  /** A listener that holds the given one weakly and forwards to it while it lives. */
  public static ClassLoaderDestructionListener weakCDL(ClassLoaderDestructionListener listener) {
    final WeakReference<ClassLoaderDestructionListener> ref = new WeakReference<ClassLoaderDestructionListener>(listener);
    return new ClassLoaderDestructionListener() {
      public void onDestroy(ClassLoader cl) {
        ClassLoaderDestructionListener l = ref.get();
        if (l != null) {
          l.onDestroy(cl);
        }
      }
    };
  }
}
