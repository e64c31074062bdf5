/* Stand-in for the class-reloading host that loads the plug-in: not the real host, only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.util;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class JavassistUtil {

  /** The method of that name declared by the class, or null. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name) {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        return m;
      }
    }
    return null;
  }

  /** The method of that name and parameter types declared by the class, or null. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name, Class<?>[] params) {
    try {
      CtClass[] types = new CtClass[params.length];
      for (int i = 0; i < params.length; i++) {
        types[i] = ctClass.getClassPool().get(params[i].getName());
      }
      return ctClass.getDeclaredMethod(name, types);
    } catch (NotFoundException e) {
      return null;
    }
  }

  public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
    return getDeclaredMethod(ctClass, name) != null;
  }

  public static boolean hasClass(ClassPool cp, String name) {
    return cp.getOrNull(name) != null;
  }

  public static void removeFinalModifer(CtClass ctClass, String fieldName) throws NotFoundException {
    CtField f = ctClass.getDeclaredField(fieldName);
    f.setModifiers(Modifier.clear(f.getModifiers(), Modifier.FINAL));
  }

  /** Replaces each call of the named method with the given code. */
  public static class MethodCallReplaceEditor extends ExprEditor {
    private final String method;
    private final String code;

    public MethodCallReplaceEditor(String method, String code) {
      this.method = method;
      this.code = code;
    }

    public void edit(MethodCall m) throws CannotCompileException {
      if (method.equals(m.getMethodName())) {
        m.replace(code);
      }
    }
  }
}
