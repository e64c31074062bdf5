/*
 * Throttles the configuration manager's conditionalReload. The original body is copied to
 * __conditionalReload, and the original becomes a wrapper that returns early unless the configured
 * check interval has passed since the last check. When no action context is bound to the thread,
 * the wrapper builds one from a fresh value stack for the call and clears it afterwards. The copy
 * is further instrumented to log each provider's needsReload result.
 */
package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.struts2.Struts2Plugin;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ConfigurationManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger(Struts2Plugin.PRODUCT_PREFIX);

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Classes without conditionalReload are left untouched.
    CtMethod conditionalReloadMethod = JavassistUtil.getDeclaredMethod(ctClass, "conditionalReload");
    if (conditionalReloadMethod == null) {
      return;
    }

    int version = Struts2CBPUtil.detectStrutsVersion(cp, ctClass);
    
    log.info("ConfigurationManagerCBP detected version {}", version);
    
    
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    // ValueStack, ValueStackFactory and ActionContext are imported from whichever package layout
    // the manager itself lives in.
    if (ctClass.getPackageName().startsWith("org.apache.struts2.config")) {
      cp.importPackage("org.apache.struts2.util.ValueStack");
      cp.importPackage("org.apache.struts2.util.ValueStackFactory");
      cp.importPackage("org.apache.struts2.ActionContext");
    } else {
      cp.importPackage("com.opensymphony.xwork2.util.ValueStack");
      cp.importPackage("com.opensymphony.xwork2.util.ValueStackFactory");
      cp.importPackage("com.opensymphony.xwork2.ActionContext");      
    }


    ctClass.addField(CtField.make("private static final Logger logger = LoggerFactory.getLogger(\""+Struts2Plugin.PRODUCT_PREFIX+"\");", ctClass));                                 
    // Starts at zero, so the first call is not skipped for any ordinary interval; volatile makes
    // the latest time visible across threads.
    ctClass.addField(CtField.make("private volatile long lastConditionalReloadCheck = 0L;", ctClass));

    // The copy must be taken before setBody replaces the original, because it carries the original
    // logic under the new name.
    CtMethod copyMethod = CtNewMethod.copy(conditionalReloadMethod, "__conditionalReload", ctClass, null);
    ctClass.addMethod(copyMethod);
    
    // From 6.0.0 the context is built with ActionContext.of and bound and cleared with bind and
    // clear; earlier versions use the constructor and setContext.
    String codeSetContextFromValueStack = version >= Struts2CBPUtil.V_6_0_0 ?
    		"ActionContext context = ActionContext.of(vs.getContext()); ActionContext.bind(context); " : 
    		"ActionContext context = new ActionContext(vs.getContext()); ActionContext.setContext(context); ";
    String codeClearContext = version >= Struts2CBPUtil.V_6_0_0 ?
    		"ActionContext.clear(); " : 
    		"ActionContext.setContext(null); ";
    // With a 5000 ms interval and a last check at 100000, a call at 105000 is skipped and one at
    // 105001 proceeds. The timestamp is written before reloading, so callers that already see it
    // are skipped, and the finally clears only a context this call created.
    conditionalReloadMethod.setBody("{"
        + "  long now = System.currentTimeMillis();"
        + "  if (lastConditionalReloadCheck + ConfigurationFactory.getInstance().getCheckInterval() >= now) {"
        + "    logger.trace(\"Skipped \" + MiscUtil.identityToString(this) + \", too little time elapsed from last check\");"
        + "    return;"
        + "  }"
        + "  logger.trace(\"Reloading struts configuration \" + MiscUtil.identityToString(this));"
        + "  lastConditionalReloadCheck = now;"
        + "  boolean contextSet = false;"
        + "  if (ActionContext.getContext() == null) {"
        + "    contextSet = true;"
        + "    ValueStack vs = ((ValueStackFactory)this.configuration.getContainer().getInstance(ValueStackFactory.class)).createValueStack();"
        		+codeSetContextFromValueStack
        + "  }"
        + "  try {"
        + "    return __conditionalReload($$);"
        + "  }"
        + "  finally {"
        + "    if (contextSet)"
          +codeClearContext
        + "  }"
        + "}");
    
    
    // Only the copy is instrumented, so the logging sits inside the throttled path; each
    // needsReload result is passed through unchanged.
    copyMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("needsReload".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);" +
          		"logger.trace(\"provider \" + MiscUtil.identityToString($0) + \" needs reload: \" + $_);");
        } 
      }      
    });
  }

}
