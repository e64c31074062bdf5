/*
 * Rewrites a servlet filter's doFilter so that each request gets its action context, thread-bound
 * dispatcher, encoding and locale prepared. The Dispatcher is then read reflectively from the
 * prepare helper and handed to StrutsReloaderListener. After wrapping the request and looking up
 * its action mapping, the body passes the request on through the filter chain and does not execute
 * an action itself. Javassist compiles the source against the processed class, whose prepare
 * member must resolve.
 */
package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StrutsPrepareFilterCBP extends JavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

        LoggerFactory.getInstance().echo("JavaRebel-Struts2: Integration to Struts 2.1 --- processing " +
                                         "StrutsPrepareFilter");

        // The imported packages let the body use short names like Field, Dispatcher and
        // HttpServletRequest when compiled.
        cp.importPackage("java.lang.reflect");
        cp.importPackage("org.apache.struts2.dispatcher");
        cp.importPackage("javax.servlet.http");
        cp.importPackage("org.apache.struts2.dispatcher.mapper");
        try {
            // Only a doFilter declared on this class is found; an inherited one raises
            // NotFoundException.
            CtMethod m = ctClass.getDeclaredMethod("doFilter");

            // Replacement doFilter: reads the private dispatcher from PrepareOperations via reflection
            // and hands it to the reloader before passing the request down the chain.
            String body =
                    " {" +
                    "     HttpServletRequest request = (HttpServletRequest) $1;" +
                    "    HttpServletResponse response = (HttpServletResponse) $2;" +
                    "    try {" +
                    "        prepare.createActionContext(request, response);" +
                    "        prepare.assignDispatcherToThread();" +
                    "        prepare.setEncodingAndLocale(request, response);" +
                    "        Class clazz = org.apache.struts2.dispatcher.ng.PrepareOperations.class;" +
                    "        Field dispatcherField = clazz.getDeclaredField(\"dispatcher\"); " +
                    "        dispatcherField.setAccessible(true);" +
                    "        Dispatcher dispatcher = (Dispatcher) dispatcherField.get(prepare);" +
                    "        org.zeroturnaround.javarebel.integration.struts2.StrutsReloaderListener.executeStrutsPlugin(dispatcher);" +
                    "        request = prepare.wrapRequest(request);" +
                    "        prepare.findActionMapping(request, response);" +
                    "        $3.doFilter(request, response);" +
                    "    } finally {" +
                    "        prepare.cleanupRequest(request);" +
                    "    }" +
                    " }";
            // $1, $2 and $3 are doFilter's request, response and chain; cleanupRequest in finally
            // runs even if reflection or the chain throws.
            m.setBody(body);
        }
        catch (NotFoundException e) {
            // Both failures become unchecked exceptions labelled identically, keeping the original
            // as cause.
            throw new RuntimeException("Struts 2.1 Integration", e);
        }
        catch (CannotCompileException e) {
            throw new RuntimeException("Struts 2.1 Integration", e);
        }
    }
}
