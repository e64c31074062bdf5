/*
 * Rewrites the Struts 2.0 class-path configuration provider with Javassist and adds three fields
 * that loading fills in. Calls inside loadPackages keep the resolver test and the action class
 * names that were found. needsReload then rescans the same packages, but only when it would
 * otherwise answer false and a test has been kept, and it compares the new class list with those
 * names. loadPackages must run first, because __actionTest starts null and until then the extra
 * check never fires.
 */
package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.struts2.JrStrutsUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Struts 2.0 zero-config: needsReload also answers true when, at most once per check interval,
 * the action classes found in the configured packages differ from those of the last load.
 */
public class ClasspathConfigurationProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("com.opensymphony.xwork2.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(JrStrutsUtil.class.getName());

    // Volatile, so a needsReload on a request thread sees the set that the last load wrote; it
    // holds whatever JrStrutsUtil.getClassNames returns.
    ctClass.addField(CtField.make("private volatile Set __actionClasses = new HashSet();", ctClass));
    ctClass.addField(CtField.make("private com.opensymphony.xwork2.util.ResolverUtil$Test __actionTest;", ctClass));
    // Starts at construction time, so the first extra rescan waits a full check interval after the
    // provider is made.
    ctClass.addField(CtField.make("private volatile long __lastActionCheck = System.currentTimeMillis();", ctClass));

    // Remembers the action test and the classes that the load found.
    ctClass.getDeclaredMethod("loadPackages", new CtClass[] { cp.get("java.lang.String[]") }).instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("find".equals(m.getMethodName())) {
          // $1 is the test passed to find; it is kept for needsReload, then the original call runs
          // with the same arguments.
          m.replace("__actionTest = $1; $proceed($$);");
        } else if ("getClasses".equals(m.getMethodName())) {
          // $_ gets the original result, which stays the method's return value; its names become
          // the baseline that later rescans are compared with.
          m.replace("$_ = $proceed($$); __actionClasses = JrStrutsUtil.getClassNames($_);");
        }
      }
    });

    // insertAfter code runs once needsReload's own answer is in $_, so a true from the normal
    // check is kept and the rescan is skipped; the time is stored before rescanning, so a rescan
    // that throws still waits out the interval.
    ctClass.getDeclaredMethod("needsReload").insertAfter(
        "long now = System.currentTimeMillis();" +
        "if (!$_ && __actionTest != null && __lastActionCheck + ConfigurationFactory.getInstance().getCheckInterval() < now) {" +
        "  __lastActionCheck = now;" +
        "  ResolverUtil resolver = new ResolverUtil();" +
        "  resolver.find(__actionTest, this.packages);" +
        "  $_ = JrStrutsUtil.shouldReload(__actionClasses, resolver.getClasses());" +
        "  if ($_) {" +
        "    LoggerFactory.getLogger(\"Struts2\").info(\"Marking configuration as 'needs reloading' due to new action-classes being added or old ones deleted\");" +
        "  }" +
        "}");
  }

}
