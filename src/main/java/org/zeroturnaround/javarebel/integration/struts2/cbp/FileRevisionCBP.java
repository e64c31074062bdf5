package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FileRevisionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Make sure a file is set before checking if it needs reloading.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // A class without needsReloading is left unpatched; a revision with no file then never reports
    // a change.
    try {
      ctClass.getDeclaredMethod("needsReloading").insertBefore(
        "{" +
        "  if (this.file == null)" +
        "    return false;" +
        "}");
    } catch (NotFoundException nfe) {
      // just patch what we can
    }
  }

}
