/*
 * Rewrites the class finder used for classpath scanning so that scans go through ScanHelper:
 * directory scans are recorded, jar scan results are cached and reused, and jar URLs ScanHelper
 * already knows fail with IOException before opening. It also lets a vfsfile protocol match where
 * file is compared, clears a WEB-INF.classes. package name before directory scans, and returns
 * early when a class resource is missing. Optional targets are skipped when absent, while the file
 * and jar methods are required.
 */
package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.struts.ScanHelper;

public class ClassFinderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    
    // Interfaces among the registered names have no bodies to rewrite.
    if (ctClass.isInterface()) {
      return;
    }

    // The finder package prefix depends on version: 7.0.0 and later use org.apache.struts2.
    String packageName = Struts2CBPUtil.detectStrutsVersion(cp, ctClass) >= Struts2CBPUtil.V_7_0_0 ? "org.apache.struts2" : "com.opensymphony.xwork2";

    try {
      // Only the constructor taking a ClassLoaderInterface, a Collection, a boolean and a Set is
      // instrumented; if it is absent, this step is skipped silently.
      CtConstructor c = ctClass.getDeclaredConstructor(new CtClass[] { cp.get(packageName+".util.finder.ClassLoaderInterface"), cp.get("java.util.Collection"), CtClass.booleanType, cp.get("java.util.Set") });
      c.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getClassName().equals("java.lang.String") && m.getMethodName().equals("equals")) {
            // Every String.equals in that constructor also passes when the receiver is file and
            // the argument is vfsfile, so "file".equals("vfsfile") yields true.
            m.replace("{  $_ = $proceed($$) || (\"file\".equals($0) && \"vfsfile\".equals($1));}");
          } else if ("openConnection".equals(m.getMethodName())) {
            // Before each openConnection, the jar file URL is extracted from the receiver; if
            // ScanHelper reports it as known, IOException is thrown, otherwise the call proceeds.
            m.replace("if ("+ScanHelper.class.getName()+".isKnownFileUrl(ResourceUtils.extractJarFileURL($0)))  throw new IOException();$_ = $proceed($$);");
          }
        }
      });
    } catch (NotFoundException e) {
    }

    try {
        // packageName is the scanDir parameter; only the exact value WEB-INF.classes. is replaced
        // with the empty string.
        ctClass.getDeclaredMethod("scanDir").insertBefore("if (\"WEB-INF.classes.\".equals(packageName)) packageName = \"\";");
    } catch (NotFoundException e) {
    }

    try {
        CtMethod method = ctClass.getDeclaredMethod("readClassDef");
        method.instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
              if (m.getClassName().equals(packageName+".util.finder.ClassLoaderInterface") && m.getMethodName().equals("getResource")) {
                // A null resource makes readClassDef return at once instead of going on with it.
                m.replace("{  $_ = $proceed($$);  if ($_ == null) return;}");
              }
          }
        });
    } catch (NotFoundException e) {
    }

    // Unlike the steps above, a missing file or jar method is not caught and propagates out of
    // process.
    CtMethod fileMethod = ctClass.getDeclaredMethod("file");
    
    // Each file call is reported to ScanHelper with its first argument before the body runs.
    fileMethod.insertBefore(ScanHelper.class.getName()+".recordFileScan($1);");

    fileMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
          // After each scanDir call inside file, its first argument is passed to
          // ScanHelper.addDir.
          if ("scanDir".equals(m.getMethodName()))
        	  m.replace("$_ = $proceed($$);"+ScanHelper.class.getName()+".addDir($1);");
      }
    });

    CtMethod jarMethod = ctClass.getDeclaredMethod("jar");
    // $_ is the list jar computed, stored under the jar argument.
    jarMethod.insertAfter(ScanHelper.class.getName()+".recordJarScan($1, $_);");
    // A cached list for the same argument is returned before the original body runs, skipping the
    // scan.
    jarMethod.insertBefore("List list = "+ScanHelper.class.getName()+".getCachedJarScan($1);"+
                           "if (list != null)  return list;");    
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.NEVER;
  }

}
