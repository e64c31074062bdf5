package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JBossFileManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    // Bypass VFS for URLs that are file based.
    // NB! If don't use String api to access the actual Files we have to use
    //     java.net.URI to support spaces.
    ctClass.getDeclaredMethod("getAllJBossPhysicalUrls").insertBefore(
      "if (ResourceUtils.isFileURL($1)) {" +
      "  List result = new ArrayList();  " +
      "  result.add(ResourceUtils.getFile($1).toURI().toURL());" +
      "  return result;" +
      "}");
    // Same shortcut for a single URL: a file URL is rebuilt from the File through toURI, which
    // escapes spaces, instead of going through VFS.
    ctClass.getDeclaredMethod("getJBossPhysicalUrl").insertBefore(
      "if (ResourceUtils.isFileURL($1)) {" +
      "  return ResourceUtils.getFile($1).toURI().toURL();" +
      "}");
  }

}
