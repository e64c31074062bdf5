/*
 * Makes the static content loader recover its HostConfig when findStaticResource runs before
 * setHostConfig has run on that instance. Every setHostConfig call records its argument twice: in
 * a map keyed by the current Dispatcher, and as the last value set. The patch in
 * FilterDispatcherCBP and InitOperationsCBP sets Dispatcher.setInstance before the HostConfig is
 * applied, so the map key is the dispatcher that owns that configuration.
 */
package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DefaultStaticContentLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.apache.struts2.dispatcher");
    cp.importPackage("org.apache.struts2.dispatcher.ng");
    // The WeakHashMap keys do not keep a dispatcher reachable. The map is synchronized because
    // static content can be served on several threads at the same time.
    ctClass.addField(CtField.make("private static final Map __configuration = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    ctClass.addField(CtField.make("private static volatile HostConfig __lastHostConfig;", ctClass));
    // The code is inserted after the body, so the original setHostConfig has already applied the
    // configuration before it is recorded.
    ctClass.getDeclaredMethod("setHostConfig")
        .insertAfter("{" +
          "  __configuration.put(Dispatcher.getInstance(), $1);" +
          "  __lastHostConfig = $1;" +
          "}");
    // A thread with no Dispatcher (2.5 serves static files before assigning it) takes the HostConfig
    // set last. If none is found, the lookup goes on with pathPrefixes still null.
    ctClass.getDeclaredMethod("findStaticResource")
        .insertBefore("{                                                                                 " + 
                      "  if (this.pathPrefixes == null) {                                                  " +
                      "    HostConfig hc = (HostConfig)__configuration.get(Dispatcher.getInstance());      " +
                      "    if (hc == null) {                                                                 " +
                      "      hc = __lastHostConfig;                                                          " +
                      "    }                                                                                 " +
                      "    if (hc != null) {                                                                 " +
                      "      setHostConfig(hc);                                                            " +
                      "    }                                                                                 " +
                      "  }                                                                                 " +
                      "}                                                                                   ");
  }

}
