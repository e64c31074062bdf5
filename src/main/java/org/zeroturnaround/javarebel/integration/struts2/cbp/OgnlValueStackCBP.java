package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class OgnlValueStackCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // handleRuntimeException takes priority. The three-argument setValue is the fallback, and if
    // neither method exists, the class is left unchanged.
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "handleRuntimeException");

    if (m == null) {
      m = JavassistUtil.getDeclaredMethod(ctClass, "setValue", new Class[] {
          String.class, Object.class, boolean.class
      });
    }

    if (m == null)
      return;

    // skip the logging in the isWarnEnabled block
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("isWarnEnabled".equals(m.getMethodName())) {
          // Forcing isWarnEnabled() to return false means the block it guards never runs inside
          // the chosen method. Other isWarnEnabled calls outside that method are not affected.
          m.replace("$_ = false;");
        }
      }
    });
  }
}
