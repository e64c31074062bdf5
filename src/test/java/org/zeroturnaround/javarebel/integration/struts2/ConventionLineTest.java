package org.zeroturnaround.javarebel.integration.struts2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The lines with the convention plug-in. */
public abstract class ConventionLineTest extends StrutsLineTest {

  @Test
  public void conventionActionAddedOrRemovedIsSeenWithoutRestart() throws Exception {
    Live app = new Live();
    app.struts("");
    app.compile("demo.actions.HelloAction", "package demo.actions; public class HelloAction { public String execute() { return \"success\"; } }");
    app.start();
    assertTrue(app.actions().contains("/hello"));

    app.compile("demo.actions.ByeAction", "package demo.actions; public class ByeAction { public String execute() { return \"success\"; } }");
    Live.pause();
    assertTrue(app.actions().contains("/bye"));

    assertTrue(app.classFile("demo.actions.ByeAction").delete());
    Live.pause();
    assertFalse(app.actions().contains("/bye"));
    assertTrue(app.actions().contains("/hello"));
  }
}
