/*
 * Adds change tracking for the configuration files that the file manager loads. loadFile stores a
 * MonitoredResource for each loaded URL in a static map that every instance shares, keyed by the
 * URL's string form. fileNeedsReloading keeps the original answer when it is already true and only
 * logs it. When the answer is false, it asks the monitored resource whether the file was modified
 * and returns that instead. As a result, a file is only checked this way if the name passed in
 * equals the string under which loadFile stored it.
 */
package org.zeroturnaround.javarebel.integration.struts2.cbp;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Monitors loaded configuration files and marks the configuration as needing reloading when
 * one of them changes. With <code>rebel.enable_test_hacks=true</code> the modification time lookups are logged.
 */
public class FileManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.struts2");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
    cp.importPackage("com.opensymphony.xwork2.util");

    cp.importPackage("java.util");
    // Both inserted snippets use this logger. The infoEcho call is used only for the "needs
    // reloading" message.
    ctClass.addField(CtField.make("private static final Logger logger = LoggerFactory.getLogger(\"Struts2\");", ctClass));
    
    addFieldForMonitoredFiles(ctClass);
    
    patchLoadFileMethod(cp, ctClass);
    patchFileNeedsReloadingMethod(cp, ctClass);
  }
  
  private void addFieldForMonitoredFiles(CtClass ctClass) throws CannotCompileException,
      NotFoundException {
    // Holds the URL string mapped to its MonitoredResource. Loading the same URL again replaces
    // the entry with a fresh resource.
    ctClass.addField(CtField.make("private static Map __monitoredFiles = Collections.synchronizedMap(new HashMap());", ctClass));
  }

  private void patchLoadFileMethod(ClassPool cp, CtClass ctClass)
      throws CannotCompileException {
    // The two-argument loadFile(URL, boolean) is preferred. The single-argument form is tried only
    // when it is absent, and if neither exists, loading is left unpatched.
    CtMethod loadFileMethod = null;
    try {
      loadFileMethod = ctClass.getDeclaredMethod("loadFile", new CtClass[] {
          cp.get(URL.class.getName()), CtClass.booleanType
      });
    } catch (NotFoundException nfe) {
      // fall back to the single-argument variant below
    }
    if (loadFileMethod == null) {
      try {
        loadFileMethod = ctClass.getDeclaredMethod("loadFile", new CtClass[] { cp.get(URL.class.getName())});
      } catch (NotFoundException nfe) {
        // just no loadFile to patch
      }
    }
    if (loadFileMethod != null) {
      // The code runs after the body, so a file is registered only when loadFile returns normally.
      // A null URL is skipped.
      loadFileMethod.insertAfter(
          "if ($1 != null) {" +
          "  String fileName = $1.toString();" +
          "  __monitoredFiles.put(fileName, new MonitoredResource(new URLResource($1)));" +
          "}");
    }
  }

  private void patchFileNeedsReloadingMethod(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    CtClass paramTypes[] = new CtClass[] {cp.get(String.class.getName())};
    // Unlike loadFile, this method is required. A missing fileNeedsReloading(String) throws
    // NotFoundException out of process.
    CtMethod m = ctClass.getDeclaredMethod("fileNeedsReloading", paramTypes);
    // For example, if the original returns false for a monitored file whose modified() is true,
    // the method returns true and logs the change. If the file is not in the map, the original
    // false is kept.
    m.insertAfter(
        "if ($_) {" +
        "  logger.info(\"Detected change in {}\", $1);" +
        "} else {" +
        "  MonitoredResource m = (MonitoredResource)__monitoredFiles.get($1);" +
        "     if (m != null) {                                                          " +
        "      boolean needsReloading = m.modified();                                 " +
        "      if (needsReloading) {                                                    " +
        "        logger.infoEcho(\"Marking configuration as 'needs reloading' due to updates to configuration-file \" + m.toString());" +
        "    }                                                                        " +
        "    $_ = needsReloading;                                                    " +
        "  }                                                                         " +
        "}");
    // This option only adds logging. Every getLastModified or lastModified call inside
    // fileNeedsReloading still returns its original value.
    if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("getLastModified")
            || m.getMethodName().equals("lastModified")) {
            // log the full timestamp, including milliseconds, of each modification time lookup
            m.replace("{" +
                      "  $_ = $proceed($$);" +
                      "  logger.info(\"File "+ m.getMethodName() + " at \" + " +
                      "    (new java.text.SimpleDateFormat(\"yyyy-MM-dd HH:mm:ss.SSS\")).format(new java.util.Date($_)));" +
                      "}");
          }
        }
      });
    }
  }

}
