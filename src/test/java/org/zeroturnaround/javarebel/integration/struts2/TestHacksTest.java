package org.zeroturnaround.javarebel.integration.struts2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

/** Run with -Drebel.enable_test_hacks=true. */
public class TestHacksTest {

  @Test
  public void testHacksLogAndDropNullUrls() throws Exception {
    Live app = new Live();
    String log = Live.logOf(() -> {
      app.struts("<package name=\"p\" extends=\"struts-default\"><action name=\"first\"/></package>");
      app.start();
      app.actions();
      app.struts("<package name=\"p\" extends=\"struts-default\"><action name=\"second\"/></package>");
      Live.pause();
      app.actions();
    });
    assertTrue(log.contains("StrutsXmlConfigurationProvider can reload"));
    assertTrue(log.contains("at com.opensymphony.xwork2.ActionContext.setContext"));

    Object urls = Class.forName("com.opensymphony.xwork2.util.finder.UrlSet").getConstructor(Collection.class)
        .newInstance(new ArrayList<>(Arrays.asList(new URL("file:/a/"), null)));
    assertEquals(1, ((List<?>) Live.call(urls, "getUrls")).size());
  }
}
