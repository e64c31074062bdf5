/*
 * Struts 2.0 checks: zero-config actions from actionPackages appear and disappear after a check
 * interval, and starting FilterDispatcher must leave the thread with no ActionContext.
 */
package org.zeroturnaround.javarebel.integration.struts2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Struts20Test extends StrutsLineTest {

  @Test
  public void zeroConfigActionAddedOrRemovedIsSeenWithoutRestart() throws Exception {
    Live app = new Live();
    app.struts("");
    app.compile("demo.HelloAction", "package demo; public class HelloAction extends com.opensymphony.xwork2.ActionSupport {}");
    // The init parameter names the package that the zero-config provider scans.
    app.start("actionPackages", "demo");
    assertTrue(app.actions().contains("/hello"));

    // A new ActionSupport subclass in the scanned package must show up as /bye.
    app.compile("demo.ByeAction", "package demo; public class ByeAction extends com.opensymphony.xwork2.ActionSupport {}");
    Live.pause();
    assertTrue(app.actions().contains("/bye"));

    // Deleting the class file changes the rescanned class list, which makes needsReload answer
    // true.
    assertTrue(app.classFile("demo.ByeAction").delete());
    Live.pause();
    assertFalse(app.actions().contains("/bye"));
  }

  @Test
  public void filterDispatcherInitLeavesNoActionContext() throws Exception {
    Live app = new Live();
    app.struts("");
    // init runs on this thread, so any context it set would still be there.
    app.startFilter("org.apache.struts2.dispatcher.FilterDispatcher");
    // read the thread's entry itself: getContext() would make a context when there is none
    assertNull(((ThreadLocal<?>) Live.field(Class.forName("com.opensymphony.xwork2.ActionContext"), "actionContext")).get());
  }
}
