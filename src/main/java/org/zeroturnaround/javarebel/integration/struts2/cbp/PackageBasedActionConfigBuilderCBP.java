/*
 * Rewrites a Struts 2 package-based action config builder with Javassist so its configuration is
 * rebuilt when action classes are added or removed. process adds four fields: a logger, a scan
 * helper, the set of known class names and the last scan time. It then patches methods that read
 * and write these fields. buildConfiguration records the baseline names and time, and needsReload
 * rescans through findActions to compare against it. Constructors force dev mode and reload on,
 * and the builder's own reload class loader is disabled in favour of getClassLoader().
 */
package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.struts2.JrStrutsUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.struts.ScanHelper;

public class PackageBasedActionConfigBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// Imports let the source strings compiled below use simple names such as Logger, Set,
		// ScanHelper and JrStrutsUtil.
		cp.importPackage("java.util");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage(ScanHelper.class.getName());
		cp.importPackage(JrStrutsUtil.class.getName());
		ctClass.addField(CtField.make("private static final Logger logger = LoggerFactory.getLogger(\"Struts2\");", ctClass));
		ctClass.addField(CtField.make("private final ScanHelper scanHelper = new ScanHelper();", ctClass));
		// volatile so that values written by buildConfiguration and needsReload are visible to
		// other threads that call needsReload.
		ctClass.addField(CtField.make("private volatile Set knownClasses = new HashSet();", ctClass));
		ctClass.addField(CtField.make("private volatile long lastScanTime = System.currentTimeMillis();", ctClass));
		
		// The fields must be added before these patches, because their injected source refers to
		// them.
		patchConstructors(ctClass);
		patchSetters(ctClass);
		patchInitReloadClassLoader(ctClass);
		patchClassLoaderMethods(ctClass);
		patchBuildConfiguration(ctClass);
		patchNeedsReload(ctClass);

	}

	private void patchClassLoaderMethods(CtClass ctClass) throws CannotCompileException, NotFoundException {
		CtMethod m = null;
		try {
			// The newer method name is tried first; a NotFoundException is swallowed so the lookup
			// can fall back to the older name.
			m = ctClass.getDeclaredMethod("getClassLoaderInterface");
		} catch (NotFoundException e) {
		}
		if (m == null) {
			// fall back to the older method name
			try {
				m = ctClass.getDeclaredMethod("getClassLoaderForFinder");
			} catch (NotFoundException e) {
			}
		}
		if (m != null) {
			m.instrument(new ExprEditor() {
				public void edit(FieldAccess f) throws CannotCompileException {
					if ("reloadingClassLoader".equals(f.getFieldName()) && f.isReader()) {
						// Each read of reloadingClassLoader becomes a call to getClassLoader(),
						// which matters because initReloadClassLoader is emptied below.
						f.replace("$_ = getClassLoader();");
					}
				}
			});
		}
		// Unlike the lookups above, this method must exist; a NotFoundException here escapes
		// process.
		ctClass.getDeclaredMethod("createActionConfig").instrument(new ExprEditor() {
			// if the lookup by simple name returns null, retry with the binary class file name
			public void edit(MethodCall m) throws CannotCompileException {
				if (m.getMethodName().equals("getResource")) {
					// For example, a nested a.b.Outer$FooAction is looked up as "FooAction.class",
					// which is null, and retried with "Outer$FooAction.class".
					m.replace("$_ = $proceed($$);" +
									"if ($_ == null) {" +
									"  String name = actionClass.getName();" +
									"  $_ = $proceed(name.substring(name.lastIndexOf('.') + 1) + \".class\");" +
									"  logger.info(\"Fix {} url from null to {}\", name, $_); }");
				}
			}
		});
	}

	private void patchSetters(CtClass ctClass) throws CannotCompileException, NotFoundException {

		// The new bodies ignore their argument, so any value passed turns dev mode and reload on.
		ctClass.getDeclaredMethod("setDevMode").setBody("this.devMode = true;");
		ctClass.getDeclaredMethod("setReload").setBody("this.reload = true;");

	}

	private void patchInitReloadClassLoader(CtClass ctClass) throws CannotCompileException, NotFoundException {
		// An empty body means no reload class loader is ever created.
		ctClass.getDeclaredMethod("initReloadClassLoader").setBody("{}");
	}

	private void patchConstructors(CtClass ctClass) throws CannotCompileException {
		CtConstructor[] constructors = ctClass.getConstructors();
		for (int i=0;i<constructors.length;i++) {
			CtConstructor constructor = constructors[i];
			// Runs at the end of every constructor; with the setters patched, the string arguments
			// have no effect.
			constructor.insertAfter("setDevMode(\"true\");" +
							"setReload(\"true\");");
		}
	}

	private void patchNeedsReload(CtClass ctClass) throws CannotCompileException, NotFoundException {
		CtMethod m = ctClass.getDeclaredMethod("needsReload");

		// Example with a check interval of 1000 ms: a call 1500 ms after the last scan, with the
		// helper dirty, runs findActions. If the class set changed, it returns true without
		// updating lastScanTime, so the next call rescans again. Otherwise it stamps the time, and
		// the original logic follows.
		m.insertBefore("if (lastScanTime + ConfigurationFactory.getInstance().getCheckInterval() < System.currentTimeMillis()" +
						" && scanHelper.isDirty()) { " +
						"  if (JrStrutsUtil.shouldReload(knownClasses, findActions())) {" +
						"    logger.info(\"Marking configuration as 'needs reloading' due to new action-classes being added or old ones deleted\");" +
						"    return true;" +
						"  }" +
						"  lastScanTime = System.currentTimeMillis();" +
						"}");
		m.instrument(new ExprEditor() {
			public void edit(MethodCall mc) {
				// Adds a log line before the original isDebugEnabled check; a failed replace is
				// swallowed and leaves the call unchanged.
				if (mc.getMethodName().equals("isDebugEnabled")) {
					try {
						mc.replace("logger.log(\"Marking configuration as 'needs reloading' due to changes in known action classes\");" +
										"$_ = LOG.isDebugEnabled();");
					} catch (CannotCompileException x) {}
				}
			}
		});
		CtMethod findActions = ctClass.getDeclaredMethod("findActions");
		findActions.insertBefore("scanHelper.enter();");
		// The true flag makes exit run as a finally block, so enter and exit stay paired even if
		// findActions throws.
		findActions.insertAfter("scanHelper.exit();", true);

	}

	private void patchBuildConfiguration(CtClass ctClass) throws CannotCompileException, NotFoundException {
		// Sets the baseline that needsReload compares against, at the start of every configuration
		// build.
		ctClass.getDeclaredMethod("buildConfiguration").insertBefore("knownClasses = JrStrutsUtil.getClassNames(classes);" +
						"lastScanTime = System.currentTimeMillis();");
	}

}
