/*
 * Makes the second argument of initStaticContentLoader the current Dispatcher before the method
 * body runs. As a result, the HostConfig recorded by the patched static content loader is stored
 * under that dispatcher.
 */
package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class InitOperationsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.apache.struts2.dispatcher");

    String method = "initStaticContentLoader";

    ctClass.getDeclaredMethod(method).insertBefore("{" +
        "  Dispatcher.setInstance($2);" +
        "}");
  }

}
