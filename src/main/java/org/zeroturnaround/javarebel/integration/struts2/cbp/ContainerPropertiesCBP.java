/*
 * Turns XML configuration reloading on by setting both reload property names at the start of
 * setConstants.
 */
package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ContainerPropertiesCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The settings run before the rest of setConstants; a missing setConstants makes process
    // throw.
    ctClass.getDeclaredMethod("setConstants").insertBefore(
    		"setProperty(\"struts.configuration.xml.reload\", \"true\"); " +
    		"setProperty(\"reloadXmlConfiguration\", \"true\"); ");
  }
}
