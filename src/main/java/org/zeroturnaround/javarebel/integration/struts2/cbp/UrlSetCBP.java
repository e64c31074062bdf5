/*
 * Keeps null URLs out of a URL set class. The Collection constructor and load(Collection) pass
 * their argument through filter, which strips nulls in place, before their own body runs. Inside
 * includeClassesUrl, toExternalForm on a null URL yields an empty string. Each of the three
 * patches is skipped independently when its target is not declared.
 */
package org.zeroturnaround.javarebel.integration.struts2.cbp;

import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * removes all null elements from all urls sets.
 */
public class UrlSetCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        try {
            CtConstructor c = ctClass.getDeclaredConstructor(cp.get(new String[]{Collection.class.getName()}));
            // $1 is the caller's collection, which is modified in place, so an unmodifiable
            // collection containing null would make the iterator's remove throw.
            c.insertBefore(UrlSetCBP.class.getName() + ".filter($1);");
        } catch (NotFoundException e) {
            // not present in every version
        }
        try {
            CtMethod m = ctClass.getDeclaredMethod("load", cp.get(new String[]{Collection.class.getName()}));
            m.insertBefore(UrlSetCBP.class.getName() + ".filter($1);");
        } catch (NotFoundException e) {
            // not present in every version
        }

        try {
            ctClass.getDeclaredMethod("includeClassesUrl").instrument(new ExprEditor() {
                @Override
                public void edit(MethodCall m) throws CannotCompileException {
                    if ("toExternalForm".equals(m.getMethodName())) {
                        // $0 is the call target; a null URL gives "" instead of a
                        // NullPointerException.
                        m.replace("if ($0 == null) {" +
                        		"  $_ = \"\";" +
                        		"} else {" +
                        		"  $_ = $proceed($$);" +
                        		"}");
                    }
                }
            });
        } catch (NotFoundException e) {
            // not present in every version
        }
    }

    /**
     * A null collection is left as is; for example, [u1, null, u2, null] becomes [u1, u2], with
     * order kept.
     */
    public static void filter(Collection<URL> c) {
        if (c != null) {
            Iterator<URL> i = c.iterator();
            while (i.hasNext()) {
                if (i.next() == null) {
                    i.remove();
                }
            }
        }
    }
}
