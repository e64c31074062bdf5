/*
 * Reports the Struts major and minor version, read from the struts2-core Maven metadata, after the
 * constructors that insertAfterLeafCtors selects. It uses the same snippet as FilterDispatcherCBP.
 */
package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MetricsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.util");

    CBPs.process(cp, ctClass)
    .insertAfterLeafCtors("new VersionStats(\"struts\", new MajorMinorOnlyFrameworkVersion(" +
        "  new MavenVersionDetector(getClass(), \"org.apache.struts\", \"struts2-core\"))).report();")
  ;

  }

}
