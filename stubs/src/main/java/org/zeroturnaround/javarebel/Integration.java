/* Stand-in for the class-reloading host that loads the plug-in: not the real host, only what the plug-in calls. */
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Holds the processors registered per class name, in registration order. */
public class Integration {
  private final Map<String, List<JavassistClassBytecodeProcessor>> processors = new ConcurrentHashMap<String, List<JavassistClassBytecodeProcessor>>();
  private final Map<ClassLoader, List<ClassLoaderDestructionListener>> destructionListeners = Collections.synchronizedMap(new WeakHashMap<ClassLoader, List<ClassLoaderDestructionListener>>());

  public void addIntegrationProcessor(ClassLoader cl, String className, JavassistClassBytecodeProcessor processor) {
    List<JavassistClassBytecodeProcessor> list = processors.get(className);
    if (list == null) {
      list = new CopyOnWriteArrayList<JavassistClassBytecodeProcessor>();
      processors.put(className, list);
    }
    list.add(processor);
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, JavassistClassBytecodeProcessor processor) {
    for (String className : classNames) {
      addIntegrationProcessor(cl, className, processor);
    }
  }

  /** Kept for the life of the loader; a plain JVM destroys no class loader, so none is called here. */
  public void addClassLoaderDestructionListener(ClassLoader cl, ClassLoaderDestructionListener listener) {
    synchronized (destructionListeners) {
      List<ClassLoaderDestructionListener> list = destructionListeners.get(cl);
      if (list == null) {
        list = new ArrayList<ClassLoaderDestructionListener>();
        destructionListeners.put(cl, list);
      }
      list.add(listener);
    }
  }

  public List<JavassistClassBytecodeProcessor> getProcessors(String className) {
    List<JavassistClassBytecodeProcessor> list = processors.get(className);
    return list == null ? Collections.<JavassistClassBytecodeProcessor>emptyList() : list;
  }
}
