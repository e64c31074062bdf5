/*
 * Rewrites a class that declares conditionalReload so the method only runs once the configured
 * check interval has passed since its last run. Classes without that method are left unchanged.
 */
package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WebworkConfigurationManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod needsReloadMethod;
    try {
      // Javassist throws when the class does not declare the method itself, so inherited versions
      // are not rewritten.
      needsReloadMethod = ctClass.getDeclaredMethod("conditionalReload");
    }
    catch (Exception e) {
      // No such method, return
      return;
    }

    // The field is static, so every instance of the rewritten class shares one timestamp.
    CtField field = CtField.make("private static long lastConditionalReloadCheck = 0L;", ctClass);
    ctClass.addField(field);
    // With an interval of 3000 and a last check at 10000, a call at 13000 returns at once, while
    // one at 13001 stores the new time and runs the original body.
    needsReloadMethod.insertBefore("{" +
        "  long now = System.currentTimeMillis();" +
        "  if (lastConditionalReloadCheck + "+ConfigurationFactory.class.getName()+".getInstance().getCheckInterval() >= now) {" +
        "    return;" +
        "  }" +
        "  lastConditionalReloadCheck = now;" +
        "}");
  }

}
