/* Stand-in for the class-reloading host that loads the plug-in: not the real host, only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;

import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/** A chain of edits on one class; after a failed skipIfNoMethod the rest of the chain does nothing. */
public class CBPs {
  private final ClassPool cp;
  private final CtClass ctClass;
  private boolean skip;

  private CBPs(ClassPool cp, CtClass ctClass) {
    this.cp = cp;
    this.ctClass = ctClass;
  }

  public static CBPs process(ClassPool cp, CtClass ctClass) {
    return new CBPs(cp, ctClass);
  }

  public CBPs skipIfNoMethod(String name) {
    skip = skip || !JavassistUtil.hasDeclaredMethod(ctClass, name);
    return this;
  }

  public CBPs importClass(Class<?> klass) {
    if (!skip) {
      cp.importPackage(klass.getName());
    }
    return this;
  }

  public CBPs addLocalVariableTo(String method, Class<?> type, String name, String initExpr) throws NotFoundException, CannotCompileException {
    if (!skip) {
      CtMethod m = ctClass.getDeclaredMethod(method);
      m.addLocalVariable(name, cp.get(type.getName()));
      m.insertBefore(name + " = " + initExpr + ";");
    }
    return this;
  }

  public CBPs instrument(String method, ExprEditor editor) throws NotFoundException, CannotCompileException {
    if (!skip) {
      ctClass.getDeclaredMethod(method).instrument(editor);
    }
    return this;
  }

  /** Inserts after each constructor that calls super, not this, so the code runs once per object. */
  public CBPs insertAfterLeafCtors(String code) throws CannotCompileException {
    if (!skip) {
      for (CtConstructor c : ctClass.getDeclaredConstructors()) {
        if (c.callsSuper()) {
          c.insertAfter(code);
        }
      }
    }
    return this;
  }
}
