/*
 * Checks WebWork 2.2 on XWork 1.x. Even though webwork.properties sets devMode and xml reload to
 * false, Configuration must answer true for both. An xwork.xml edit must then show on the very
 * next lookup after DispatcherUtils.initialize.
 */
package org.zeroturnaround.javarebel.integration.struts2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class WebWork22Test {

  static String xwork(String action) {
    return "<!DOCTYPE xwork PUBLIC \"-//OpenSymphony Group//XWork 1.1.1//EN\" \"http://www.opensymphony.com/xwork/xwork-1.1.1.dtd\">"
        + "<xwork><package name=\"p\"><action name=\"" + action + "\" class=\"com.opensymphony.xwork.ActionSupport\"/></package></xwork>";
  }

  /**
   * Each call fetches the configuration again from the static ConfigurationManager and reads the
   * action map of package p.
   */
  static Map<?, ?> actions() throws Exception {
    Object configuration = Live.call(Class.forName("com.opensymphony.xwork.config.ConfigurationManager"), "getConfiguration");
    return (Map<?, ?>) Live.call(Live.call(configuration, "getPackageConfig", "p"), "getActionConfigs");
  }

  @Test
  public void xworkXmlEditIsReloadedWhateverWebworkPropertiesSays() throws Exception {
    Live app = new Live();
    app.write("webwork.properties", "webwork.devMode=false\nwebwork.configuration.xml.reload=false\n");
    app.write("xwork.xml", xwork("first"));
    Class<?> configuration = Class.forName("com.opensymphony.webwork.config.Configuration");
    assertEquals("true", Live.call(configuration, "get", "webwork.devMode"));
    assertEquals("true", Live.call(configuration, "get", "webwork.configuration.xml.reload"));

    Live.call(Class.forName("com.opensymphony.webwork.dispatcher.DispatcherUtils"), "initialize", Live.servletContext());
    assertTrue(actions().containsKey("first"));
    app.write("xwork.xml", xwork("second"));
    // There is no pause: with reload forced on, the edit must be seen at once, and write's later
    // timestamp marks the file as changed.
    assertEquals(Collections.singleton("second"), actions().keySet());
  }
}
