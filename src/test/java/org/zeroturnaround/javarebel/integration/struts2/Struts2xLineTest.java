/*
 * Adds three checks shared by 2.3 and 2.5; each subclass names its filter class, JSON writer class
 * and version pattern. The version must be logged once per filter made. Static files must still be
 * looked up after a struts.xml reload. The JSON writer's bean info caches must be emptied by the
 * reload checks.
 */
package org.zeroturnaround.javarebel.integration.struts2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/** The lines with a static content loader and the JSON plug-in: 2.3 and 2.5. */
public abstract class Struts2xLineTest extends ConventionLineTest {

  /**
   * A one-property bean that the JSON writer and OGNL cache tests inspect.
   */
  public static class Bean {
    public int getX() {
      return 1;
    }
  }

  abstract String filterClass();

  abstract String jsonWriterClass();

  abstract String version();

  @Test
  public void versionIsReportedOncePerFilter() throws Exception {
    String log = Live.logOf(() -> Class.forName(filterClass()).getConstructor().newInstance());
    // split with limit -1 keeps trailing empty parts, so the piece count minus one equals the
    // number of matches; \b keeps "2.3" from matching inside "2.30".
    assertEquals(log, 1, log.split("struts version " + version() + "\\b", -1).length - 1);
  }

  @Test
  public void staticFilesAreStillServedAfterAConfigurationReload() throws Exception {
    Live app = new Live();
    app.struts("<package name=\"p\" extends=\"struts-default\"><action name=\"first\"/></package>");
    app.startFilter(filterClass());
    // Rewritten after start; the pause lets the reload check see the change.
    app.struts("<package name=\"p\" extends=\"struts-default\"><action name=\"second\"/></package>");
    Live.pause();
    assertTrue(app.actions().contains("/second"));

    Object loader = Live.call(app.container(), "getInstance", Class.forName("org.apache.struts2.dispatcher.StaticContentLoader"));
    Object request = Live.stub(Class.forName("javax.servlet.http.HttpServletRequest"));
    Object response = Live.stub(Class.forName("javax.servlet.http.HttpServletResponse"));
    // Runs on another thread as a request would; the loader's path prefixes must be set
    // afterwards.
    Live.onNewThread(() -> Live.call(loader, "findStaticResource", "/static/none.js", request, response));
    assertNotNull(Live.field(loader, "pathPrefixes"));
  }

  @Test
  public void jsonBeanInfoCachesAreEmptiedBeforeEachReloadCheck() throws Exception {
    Object writer = Class.forName(jsonWriterClass()).getConstructor().newInstance();
    Live.call(writer, "write", new Bean());
    Map<?, ?> cache = (Map<?, ?>) Live.field(writer, "BEAN_INFO_CACHE");
    Map<?, ?> ignoringHierarchy = (Map<?, ?>) Live.field(writer, "BEAN_INFO_CACHE_IGNORE_HIERARCHY");
    // Writing the bean must leave an entry in at least one of the two caches.
    assertFalse(cache.isEmpty() && ignoringHierarchy.isEmpty());
    // Waits two check intervals before reading the caches again.
    Live.pause();
    Live.pause();
    assertTrue(cache.isEmpty() && ignoringHierarchy.isEmpty());
  }
}
