/*
 * Does the forcing work inside createBootstrapContainer. The method gets a local set of keys that
 * have already been defined. Each constant call for either key is redirected to "true", and its
 * key is recorded. Just before create, any key not recorded is added with "true". For example, an
 * explicit struts.devMode of "false" becomes "true" and is recorded, so at create only the reload
 * key still needs to be added.
 */
package org.zeroturnaround.javarebel.integration.struts2.cbp;

import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Forces <code>struts.devMode</code> and <code>struts.convention.classes.reload</code>
 * to <code>"true"</code> in the bootstrap container, adding them if they were not set.
 */
public class DefaultConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String reloadKey = "\"struts.convention.classes.reload\"";
    String devKey = "\"struts.devMode\"";
    String method = "createBootstrapContainer";
    // If the class has no createBootstrapContainer, it is left unchanged.
    CBPs.process(cp, ctClass)
    .skipIfNoMethod(method)
    .importClass(HashSet.class)
    .addLocalVariableTo(method, Set.class, "_addedKeys", "new HashSet()")
    .instrument(method, new JavassistUtil.MethodCallReplaceEditor("constant",
      "{" +
      "  if (" + devKey + ".equals($1) || " + reloadKey + ".equals($1)) {" +
      "    _addedKeys.add($1);" +
      "    $_ = $proceed($1, \"true\");" +
      "  } else {" +
      "    $_ = $proceed($$);" +
      "  }" +
      "}"))
    .instrument(method, new JavassistUtil.MethodCallReplaceEditor("create", 
      "{" + 
      "  if (!_addedKeys.contains(" + devKey + ")) {" +
      "    $0.constant(" + devKey + ", \"true\");" +
      "  }" +
      "  if (!_addedKeys.contains(" + reloadKey + ")) {" +
      "    $0.constant(" + reloadKey + ", \"true\");" +
      "  }" +
      "  $_ = $proceed($$);" +
      "}"))
    ;
  }

}
