package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes WebWork's DefaultConfiguration answer <code>"true"</code> for <code>webwork.devMode</code>
 * and <code>webwork.configuration.xml.reload</code>, whatever webwork.properties says, so that
 * WebWork turns XWork's configuration file reloading on.
 */
public class WebworkDefaultConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String forced = "\"webwork.devMode\".equals($1) || \"webwork.configuration.xml.reload\".equals($1)";
    ctClass.getDeclaredMethod("getImpl").insertBefore("if (" + forced + ") return \"true\";");
    ctClass.getDeclaredMethod("isSetImpl").insertBefore("if (" + forced + ") return true;");
  }

}
