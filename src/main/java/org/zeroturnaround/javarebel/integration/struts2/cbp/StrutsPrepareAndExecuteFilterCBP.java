/*
 * Rewrites the doFilter method of a servlet filter class so that, on each request, the Dispatcher
 * held by the filter's prepare helper is passed to StrutsReloaderListener. This happens after the
 * action context, thread-bound dispatcher, encoding and locale are set up, and before the request
 * is mapped. Javassist compiles the new body as Java source against the processed class, so the
 * packages imported on the pool and the class's own prepare and execute members must resolve. A
 * request with no action mapping is tried as a static resource and otherwise passed down the
 * chain; a mapped request is executed as an action.
 */
package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StrutsPrepareAndExecuteFilterCBP extends JavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

        LoggerFactory.getInstance().echo("JavaRebel-Struts2: Integration to Struts 2.1 --- processing " +
                                         "StrutsPrepareAndExecuteFilter");

        // These imports let the compiled source use short names such as Field, Dispatcher,
        // HttpServletRequest and ActionMapping; without them setBody fails with
        // CannotCompileException.
        cp.importPackage("java.lang.reflect");
        cp.importPackage("org.apache.struts2.dispatcher");
        cp.importPackage("javax.servlet.http");
        cp.importPackage("org.apache.struts2.dispatcher.mapper");
        try {
            // getDeclaredMethod looks only at methods declared on this class itself, so a doFilter
            // that is only inherited raises NotFoundException.
            CtMethod m = ctClass.getDeclaredMethod("doFilter");

            // Replacement doFilter: reads the private dispatcher from PrepareOperations via reflection
            // and hands it to the reloader before the request is mapped and executed.
            String body =
                    " {" +
                    "        HttpServletRequest request = (HttpServletRequest) $1; " +
                    "       HttpServletResponse response = (HttpServletResponse) $2; " +
                    "       try { " +
                    "           prepare.createActionContext(request, response);" +
                    "            prepare.assignDispatcherToThread();" +
                    "            prepare.setEncodingAndLocale(request, response);" +
                    " " +
                    "            Class clazz = org.apache.struts2.dispatcher.ng.PrepareOperations.class;" +
                    "           Field dispatcherField = clazz.getDeclaredField(\"dispatcher\"); " +
                    "           dispatcherField.setAccessible(true);" +
                    "           Dispatcher dispatcher = (Dispatcher) dispatcherField.get(prepare);" +
                    "           org.zeroturnaround.javarebel.integration.struts2.StrutsReloaderListener.executeStrutsPlugin(dispatcher);" +
                    " " +
                    "           request = prepare.wrapRequest(request); " +
                    "            ActionMapping mapping = prepare.findActionMapping(request, response);" +
                    "            if (mapping == null) { " +
                    "                boolean handled = execute.executeStaticResourceRequest(request, response);" +
                    "                if (!handled) { " +
                    "                    $3.doFilter(request, response);" +
                    "                } " +
                    "            } else { " +
                    "                execute.executeAction(request, response, mapping);" +
                    "            }" +
                    "        } finally {" +
                    "           prepare.cleanupRequest(request);" +
                    "       }" +
                    " }";
            // In the body, $1, $2 and $3 are doFilter's request, response and chain parameters.
            // cleanupRequest sits in finally, so it runs even when the reflective dispatcher
            // lookup or the action throws.
            m.setBody(body);
        }
        catch (NotFoundException e) {
            // Both failures are rethrown unchecked under the same label, with the Javassist
            // exception kept as the cause.
            throw new RuntimeException("Struts 2.1 Integration", e);
        }
        catch (CannotCompileException e) {
            throw new RuntimeException("Struts 2.1 Integration", e);
        }
    }
}
