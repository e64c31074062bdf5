/*
 * Injects logging at the start of the Struts XML configuration provider's needsReload. The log
 * reports whether reloading is allowed: true when there is no ActionContext or the context holds
 * nothing under reloadKey. The value is only logged, and the original method body still runs.
 * ActionContext is imported from the package chosen by the detected Struts version.
 */
package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class StrutsXmlConfigurationProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		String packageName = "com.opensymphony.xwork2";
		if (Struts2CBPUtil.detectStrutsVersion(cp, ctClass) >= Struts2CBPUtil.V_7_0_0) {
			packageName = "org.apache.struts2";
		}
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage(packageName);
		ctClass.getDeclaredMethod("needsReload").insertBefore(
						"ActionContext ctx = ActionContext.getContext();"+
						"boolean canReload = (ctx == null) || (ctx.get(this.reloadKey) == null);"+
						"LoggerFactory.getLogger(\"Struts2\").info(\"StrutsXmlConfigurationProvider can reload \" + canReload + \" \" + Thread.currentThread().getName() + \" \" + ctx);");
	}

	// DONT CACHE THIS!
    @Override
	protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
		// With NEVER, transformed bytes are not reused from a cache, so process and its version
		// detection run again for each load.
		return CachingPolicy.NEVER;
	}
}
