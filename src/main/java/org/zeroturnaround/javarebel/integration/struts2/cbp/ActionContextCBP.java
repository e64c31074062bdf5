/*
 * Rewrites the action context class so that its hashCode delegates to the superclass
 * implementation. Under the test-hacks flag it also logs the thread name and a stack trace
 * whenever setContext or the Map-taking of method is called.
 */
package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.struts2.Struts2Plugin;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ActionContextCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger(Struts2Plugin.PRODUCT_PREFIX);

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected source name LoggerFactory without a package prefix.
    cp.importPackage("org.zeroturnaround.javarebel");

  //test hacks
    if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
      try {
        // $1 is the argument of setContext; the new Exception only supplies a stack trace for the
        // log call and is not thrown.
        ctClass.getDeclaredMethod("setContext").insertBefore("LoggerFactory.getLogger(\"Struts2\").info(Thread.currentThread().getName() + \" \" + $1, new Exception());");
      } catch (Exception e) { 
        log.info("did not find 'setContext' method");
      }

      try {
    ctClass.getDeclaredMethod("of", new CtClass[] { cp.get("java.util.Map")} ).insertBefore("LoggerFactory.getLogger(\"Struts2\").info(Thread.currentThread().getName() + \" calling ActionContext.of from\", new Exception());");
      } catch (NotFoundException e) {
        log.info("did not find 'of' method");        
      }
 
    }
    
    try {
      // A missing hashCode is only logged; process still completes normally.
      ctClass.getDeclaredMethod("hashCode").setBody("{  return super.hashCode(); }");
    } catch (NotFoundException e) {
      log.info("did not find 'hashCode' method");
    }
  }
}
