/*
 * Patches the filter dispatcher to report the Struts version after construction and to fix the
 * dispatcher and action context state around init. Inside init, each setHostConfig call is
 * preceded by Dispatcher.setInstance(this.dispatcher), so the HostConfig map in
 * DefaultStaticContentLoaderCBP is keyed by this filter's dispatcher. If init makes no setContext
 * call, the action context is cleared at the end of init. The clearing uses ActionContext.clear()
 * from version 6.0.0 on and setContext(null) before it.
 */
package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FilterDispatcherCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    int version = Struts2CBPUtil.detectStrutsVersion(cp, ctClass);
    String packageName = version >= Struts2CBPUtil.V_7_0_0 ? "org.apache.struts2" : "com.opensymphony.xwork2";

    cp.importPackage("org.apache.struts2.dispatcher");
    // The imported package is where ActionContext is resolved for the snippet inserted after init.
    cp.importPackage(packageName);
    cp.importPackage("org.zeroturnaround.javarebel.util");

    CBPs.process(cp, ctClass)
      .insertAfterLeafCtors("new VersionStats(\"struts\", new MajorMinorOnlyFrameworkVersion(" +
      		"  new MavenVersionDetector(getClass(), \"org.apache.struts\", \"struts2-core\"))).report();")
    ;

    // clear the action context after init unless init already calls setContext
    final boolean[] found = new boolean[1];
    // The one-element array lets the anonymous editor record its result, because a local boolean
    // could not be assigned from inside it.
    ctClass.getDeclaredMethod("init").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("setHostConfig".equals(m.getMethodName())) {
          m.replace("{" +
              "  Dispatcher.setInstance(this.dispatcher);" +
              "  $proceed($$);" +
              "}");
        } else if ("setContext".equals(m.getMethodName())) {
          found[0] = true;
        }
      }
    });
    if (!found[0]) {
      // With the second argument true, the clearing runs as a finally block, so it also runs when
      // init throws.
      ctClass.getDeclaredMethod("init")
              .insertAfter(version >= Struts2CBPUtil.V_6_0_0 ? "ActionContext.clear(); " : "ActionContext.setContext(null); ", true);
    }
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
	return CachingPolicy.NEVER;
  }
}
