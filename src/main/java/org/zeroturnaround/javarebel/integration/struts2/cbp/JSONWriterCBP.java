/*
 * Clears JSONWriter's static bean-info caches before each reload check. Every non-interface class
 * processed here gains a static cleaner field. Only a class that has BEAN_INFO_CACHE creates a
 * CacheCleaner in its static initializer. The cleaner reads both cache fields by reflection and
 * registers itself as a before-reload check. It also registers a listener on the class's loader so
 * it can remove that check when the loader is destroyed.
 */
package org.zeroturnaround.javarebel.integration.struts2.cbp;

import java.lang.reflect.Field;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Clears the static bean-introspection caches of the JSONWriter class before each reload check.
 * The cleaner unregisters itself when the JSONWriter class loader is destroyed.
 */

public class JSONWriterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (ctClass.isInterface()) {
      return; //nothing to do with interfaces
    }
    
    cp.importPackage("org.zeroturnaround.javarebel");

    final String cacheCleaner = "jrCacheCleaner";
    
    // The field is added even when the class has no cache field, and in that case it stays null.
    ctClass.addField(CtField.make("private static " + CacheCleaner.class.getName() + " " + cacheCleaner + ";", ctClass));
    
    // only classes that have the bean info cache field need a cleaner
    if (hasField(ctClass, "BEAN_INFO_CACHE")) {

      // The code goes at the end of the static initializer, so the cache maps have already been
      // created. Any exception is logged rather than thrown, so class initialization still
      // succeeds.
      ctClass.makeClassInitializer().insertAfter("{" +
          "try {" +
          "  " + cacheCleaner + " = new " + CacheCleaner.class.getName() + "(" + ctClass.getName() + ".class);" +
          "} catch (Exception e) {" +
            "  LoggerFactory.getLogger(\"Struts2\").error(\"Failed to initialize JSONWriter CacheCleaner\", e);" +
          "}}");
    }
  
  }

  /**
   * Converts Javassist's NotFoundException into a boolean.
   */
  private static boolean hasField(CtClass ctClass, String field) {
    try {
      ctClass.getField(field);
      return true;
    } catch (NotFoundException nfe) {
      return false;
    }  
  }


  static public class CacheCleaner implements Runnable, ClassLoaderDestructionListener {

    private Field beanCacheField;
    private Field beanCacheIgnoreHierarchyField;

    /**
     * Both cache fields must exist. If either lookup fails, the constructor throws before anything
     * is registered, and the static initializer logs the failure.
     */
    public CacheCleaner(Class<?> klass) throws Exception {
      beanCacheField = ReflectionUtil.getDeclaredField(klass, "BEAN_INFO_CACHE");
      beanCacheIgnoreHierarchyField = ReflectionUtil.getDeclaredField(klass, "BEAN_INFO_CACHE_IGNORE_HIERARCHY");
      ReloaderFactory.getInstance().addBeforeReloadCheck(this);
      IntegrationFactory.getInstance().addClassLoaderDestructionListener(klass.getClassLoader(), WeakUtil.weakCDL(this));
    } 

    /**
     * Runnable cannot throw checked exceptions, so reflection failures are rethrown as
     * RuntimeException.
     */
    public void run() {
      try {
        cleanMap(beanCacheField);
        cleanMap(beanCacheIgnoreHierarchyField);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    
    /**
     * The fields are static, so get(null) reads the map without needing an instance.
     */
    private static void cleanMap(Field mapField) throws Exception {
      Map cache = (Map) mapField.get(null);
      cache.clear();
    }

    //called when the classloader is destroyed; unregister the before-reload check
    public void onDestroy(ClassLoader cl) {
      ReloaderFactory.getInstance().removeBeforeReloadCheck(this);
    }
  }

}
