/*
 * Runs against a live Dispatcher with the convention plug-in. An action class compiled or deleted
 * after start must appear in, or vanish from, the action list after one check interval. devMode
 * and class reloading must be on even when struts.xml sets them false.
 */
package org.zeroturnaround.javarebel.integration.struts2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

/** The lines with the convention plug-in. */
public abstract class ConventionLineTest extends StrutsLineTest {

  @Test
  public void conventionActionAddedOrRemovedIsSeenWithoutRestart() throws Exception {
    Live app = new Live();
    // An empty body leaves only the exclude-packages constant, and it does not cover demo.actions.
    app.struts("");
    app.compile("demo.actions.HelloAction", "package demo.actions; public class HelloAction { public String execute() { return \"success\"; } }");
    app.start();
    assertTrue(app.actions().contains("/hello"));

    app.compile("demo.actions.ByeAction", "package demo.actions; public class ByeAction { public String execute() { return \"success\"; } }");
    // Waits one check interval plus 100 ms, so the next lookup checks the folder again.
    Live.pause();
    assertTrue(app.actions().contains("/bye"));

    // Deleting the class file must drop /bye while /hello stays.
    assertTrue(app.classFile("demo.actions.ByeAction").delete());
    Live.pause();
    assertFalse(app.actions().contains("/bye"));
    assertTrue(app.actions().contains("/hello"));
  }

  @Test
  public void devModeAndConventionClassReloadAreForcedOn() throws Exception {
    Live app = new Live();
    // Both are set false to show that the forced values win.
    app.struts("<constant name=\"struts.devMode\" value=\"false\"/><constant name=\"struts.convention.classes.reload\" value=\"false\"/>");
    app.start();
    Object builder = Live.call(app.container(), "getInstance", Class.forName("org.apache.struts2.convention.ActionConfigBuilder"), "convention");
    assertEquals(true, Live.field(builder, "devMode"));
    assertEquals(true, Live.field(builder, "reload"));

    // A bootstrap container built with an empty provider list must still answer "true" for
    // struts.devMode.
    Object bootstrap = Live.call(Live.call(app.configuration(), "createBootstrapContainer", new ArrayList<>()), "getInstance", String.class, "struts.devMode");
    assertEquals("true", bootstrap);
  }
}
