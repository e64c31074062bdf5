/*
 * Runs the shared 2.x checks on Struts 2.5 and adds three of its own. Validator files must be read
 * again only after a check interval. The JBoss file manager must turn a vfsfile URL into a plain
 * file URL. OgnlHandler.clearOgnlCache must empty OGNL's property descriptor cache.
 */
package org.zeroturnaround.javarebel.integration.struts2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.List;

import ognl.OgnlRuntime;

import org.junit.Test;

public class Struts25Test extends Struts2xLineTest {

  String filterClass() {
    return "org.apache.struts2.dispatcher.filter.StrutsPrepareAndExecuteFilter";
  }

  /**
   * A regex: the dot is escaped, so it matches only a literal dot.
   */
  String version() {
    return "2\\.5";
  }

  String jsonWriterClass() {
    return "org.apache.struts2.json.DefaultJSONWriter";
  }

  /**
   * Builds a validators file with one requiredstring validator per field name, so the size of the
   * validator list equals the number of names given.
   */
  static String validation(String... fields) {
    StringBuilder sb = new StringBuilder("<!DOCTYPE validators PUBLIC \"-//Apache Struts//XWork Validator 1.0.3//EN\" \"http://struts.apache.org/dtds/xwork-validator-1.0.3.dtd\"><validators>");
    for (String f : fields) {
      sb.append("<field name=\"").append(f).append("\"><field-validator type=\"requiredstring\"><message>m</message></field-validator></field>");
    }
    return sb.append("</validators>").toString();
  }

  @Test
  public void validatorsAreReadAgainOnceTheCheckIntervalHasPassed() throws Exception {
    Live app = new Live();
    app.struts("");
    app.compile("demo.Form", "package demo; public class Form { }");
    // Placed next to demo/Form.class, so the file is found by the class's own name.
    app.write("demo/Form-validation.xml", validation("a"));
    app.start();
    Object container = app.container();
    // Looked up by bean name; the calls below pass a null context and a null method to
    // getValidators.
    Object manager = Live.call(container, "getInstance", Class.forName("com.opensymphony.xwork2.validator.ActionValidatorManager"), "no-annotations");
    Object stack = Live.call(Live.call(container, "getInstance", Class.forName("com.opensymphony.xwork2.util.ValueStackFactory")), "createValueStack");
    Class<?> actionContext = Class.forName("com.opensymphony.xwork2.ActionContext");
    // An ActionContext built from a new value stack's context is set on this thread before any
    // validators are read.
    Live.call(actionContext, "setContext", actionContext.getConstructor(java.util.Map.class).newInstance(Live.call(stack, "getContext")));
    // Loaded through the folder's class loader that Live set on this thread, because demo.Form is
    // not on the test class path.
    Class<?> form = Class.forName("demo.Form", true, Thread.currentThread().getContextClassLoader());
    assertEquals(1, ((List<?>) Live.call(manager, "getValidators", form, null, null)).size());

    app.write("demo/Form-validation.xml", validation("a", "b"));
    // The file has changed, but the earlier list is still returned until the interval has passed.
    assertEquals("looked up again within the check interval", 1, ((List<?>) Live.call(manager, "getValidators", form, null, null)).size());
    Live.pause();
    assertEquals(2, ((List<?>) Live.call(manager, "getValidators", form, null, null)).size());
  }

  @Test
  public void fileUrlsBypassJBossVfs() throws Exception {
    System.setProperty("jboss.vfs.forceVfsJar", "true");
    File file = File.createTempFile("vfs", ".xml");
    // The handler refuses to open a connection, so the test fails if the manager tries to read
    // through the vfsfile URL instead of mapping it to the file path.
    URL vfs = new URL("vfsfile", "", -1, file.getPath(), new URLStreamHandler() {
      protected java.net.URLConnection openConnection(URL u) {
        throw new UnsupportedOperationException();
      }
    });
    Object manager = Class.forName("org.apache.struts2.util.fs.JBossFileManager").getConstructor().newInstance();
    // The result is copied into an ArrayList, so it compares by elements with the singleton list
    // whatever collection type came back.
    assertEquals(Collections.singletonList(file.toURI().toURL()), new java.util.ArrayList<Object>((java.util.Collection<?>) Live.call(manager, "getAllPhysicalUrls", vfs)));
  }

  @Test
  public void clearOgnlCacheEmptiesTheRuntimeCaches() throws Exception {
    // Filling the cache first shows that the later zero comes from the clear.
    OgnlRuntime.getPropertyDescriptors(Bean.class);
    Field cache = OgnlRuntime.class.getDeclaredField("_propertyDescriptorCache");
    cache.setAccessible(true);
    assertNotEquals(0, Live.call(cache.get(null), "getSize"));
    OgnlHandler.clearOgnlCache();
    assertEquals(0, Live.call(cache.get(null), "getSize"));
  }
}
