/*
 * Infers the Struts generation from classes on the class pool and returns one of three ascending
 * constants, so callers can test with >=.
 */
package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class Struts2CBPUtil {
	
	public static final int V_2 = 2000;
	public static final int V_6_0_0 = 6000;
	public static final int V_7_0_0 = 7000;
	
	public static int detectStrutsVersion(ClassPool cp, CtClass ctClass) {
        CtClass actionContext = cp.getOrNull("com.opensymphony.xwork2.ActionContext");
        // ActionContext.of on the xwork2 class is checked first, so that case yields V_6_0_0 even
        // if the org.apache.struts2 class is also present.
        if (actionContext != null && JavassistUtil.hasDeclaredMethod(actionContext, "of")) {
	        return V_6_0_0;
        }
        if (JavassistUtil.hasClass(cp, "org.apache.struts2.ActionContext")) {
        	return V_7_0_0;
        }
		return V_2;
	}

}
