/*
 * Makes the validator manager decide on reloading from time elapsed per class rather than from its
 * own reload setting. A weak-keyed map records when getValidators last finished for each class.
 * Every read of the reloadingConfigs field and every isReloadingConfigs call inside getValidators
 * is replaced by a check of that timestamp against the configured check interval.
 */
package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.Expr;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AnnotationActionValidatorManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // Weak keys let entries drop once a class is unreachable; the synchronized wrapper lets
    // concurrent getValidators calls share the map.
    ctClass.addField(CtField.make("private final Map jrLastCheck = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    if (JavassistUtil.hasDeclaredMethod(ctClass, "getValidators")) {
	    CtMethod m = ctClass.getDeclaredMethod("getValidators",
	    			cp.get(new String[]{Class.class.getName(), String.class.getName(), String.class.getName()}));
	    // Stored after the original body, so the first call for a class finds no entry and its
	    // reload check yields false.
	    m.insertAfter("jrLastCheck.put(clazz, new Long(System.currentTimeMillis()));");
	    m.instrument(new ExprEditor() {
	      public void edit(FieldAccess f) throws CannotCompileException {
	    	  // Only reads are replaced; writes to the field stay as they were.
	    	  if ("reloadingConfigs".equals(f.getFieldName()) && f.isReader()) {
	    		  addReloadCheck(f); 
	    	  }
	      }
	      public void edit(MethodCall m) throws CannotCompileException {
	    	  if ("isReloadingConfigs".equals(m.getMethodName())) 
	    		  addReloadCheck(m); 
	      }
	      private void addReloadCheck(Expr e) throws CannotCompileException {
	    	  // Each call stores a fresh time, so the result is true only when the gap since the
	    	  // previous call for that class exceeds the interval: with 2000 ms and a stored
	    	  // 10000, a call at 12001 gives true and one at 12000 gives false.
	    	  e.replace("boolean result = false;"+
	    	                "Long lastCheck = (Long) jrLastCheck.get(clazz);"+
	    	                "if (lastCheck != null && (lastCheck.longValue() + ConfigurationFactory.getInstance().getCheckInterval() < System.currentTimeMillis())) { "+ 
	    	                "  result = true;"+
	    	                "}" +
	    	                "$_ = result;");
	      }
	    });
    }
  }
}
