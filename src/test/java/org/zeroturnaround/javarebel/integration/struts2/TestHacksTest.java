/*
 * With test hacks on, a start, a struts.xml edit and a reload must log the provider's reload check
 * and a stack trace through ActionContext.setContext.
 */
package org.zeroturnaround.javarebel.integration.struts2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Run with -Drebel.enable_test_hacks=true. */
public class TestHacksTest {

  @Test
  public void testHacksLogReloadChecksAndContexts() throws Exception {
    Live app = new Live();
    // logOf captures only System.out, so the expected text must be printed there.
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
  }
}
