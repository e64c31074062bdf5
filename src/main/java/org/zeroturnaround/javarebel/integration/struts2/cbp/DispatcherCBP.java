package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.struts2.OgnlHandler;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DispatcherCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // not to use full class names in generated java code everywhere
    cp.importPackage("org.zeroturnaround.javarebel.integration.struts2");
    
    // adds clearOgnlCache call at the start of wrapRequest method
    CtMethod m = ctClass.getDeclaredMethod("wrapRequest");
    // insertBefore places the call ahead of the existing body, so the OGNL caches are emptied each
    // time wrapRequest runs, before that request is wrapped.
    m.insertBefore(OgnlHandler.class.getName() + ".clearOgnlCache();");
  }

}
