/* Stand-in for the class-reloading host that loads the plug-in: not the real host, only what the plug-in calls. */
package org.zeroturnaround.javarebel.host;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.List;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.support.URLResource;

/**
 * The -javaagent entry: the agent argument names the plug-in class. The plug-in is asked
 * checkDependencies, then preinit, and its processors rewrite the registered classes as they load.
 */
public class HostAgent {
  private static final Logger log = LoggerFactory.getInstance();

  public static void premain(String pluginClass, Instrumentation inst) throws Exception {
    final ClassLoader scl = ClassLoader.getSystemClassLoader();
    Plugin plugin = (Plugin) Class.forName(pluginClass, true, scl).getDeclaredConstructor().newInstance();
    ClassResourceSource source = new ClassResourceSource() {
      public Resource getClassResource(String className) {
        URL url = scl.getResource(className.replace('.', '/') + ".class");
        return url == null ? null : new URLResource(url);
      }
    };
    if (!plugin.checkDependencies(scl, source)) {
      log.info("Plugin {} is off: its dependencies are not on the class path", plugin.getId());
      return;
    }
    plugin.preinit();
    log.info("Plugin {} enabled", plugin.getId());
    inst.addTransformer(new ClassFileTransformer() {
      public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
        return internalName == null ? null : patch(loader, internalName.replace('/', '.'), bytes);
      }
    });
  }

  /** The class run through each processor registered for its name; null (unpatched) when one throws. */
  static byte[] patch(ClassLoader loader, String className, byte[] bytes) {
    List<JavassistClassBytecodeProcessor> processors = IntegrationFactory.getInstance().getProcessors(className);
    if (processors.isEmpty()) {
      return null;
    }
    try {
      for (JavassistClassBytecodeProcessor p : processors) {
        bytes = p.process(loader, bytes);
      }
    } catch (Throwable t) {
      log.error("Failed to patch " + className + ", it loads unpatched", t);
      return null;
    }
    log.info("Patched {}", className);
    return bytes;
  }
}
