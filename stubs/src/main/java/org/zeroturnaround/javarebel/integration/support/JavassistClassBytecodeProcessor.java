/* Stand-in for the class-reloading host that loads the plug-in: not the real host, only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

public abstract class JavassistClassBytecodeProcessor {

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  /** Rewrites one class file: a ClassPool over the loading class loader, then process. */
  public byte[] process(ClassLoader cl, byte[] bytecode) throws Exception {
    ClassPool cp = new ClassPool(true);
    cp.insertClassPath(new LoaderClassPath(getClass().getClassLoader()));
    if (cl != null) {
      cp.insertClassPath(new LoaderClassPath(cl));
    }
    CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
    process(cp, cl, ctClass);
    return ctClass.toBytecode();
  }
}
