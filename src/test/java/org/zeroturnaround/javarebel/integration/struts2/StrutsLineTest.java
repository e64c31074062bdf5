package org.zeroturnaround.javarebel.integration.struts2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

/** The jobs that every Struts line shares; each line's test class runs them in its own JVM. */
public abstract class StrutsLineTest {

  @Test
  public void strutsXmlEditIsSeenAfterTheCheckInterval() throws Exception {
    Live app = new Live();
    app.struts("<package name=\"p\" extends=\"struts-default\"><action name=\"first\"/></package>");
    app.start();
    app.actions(); // the first request after start may build the configuration anew, unthrottled
    assertTrue(app.actions().contains("/first"));

    File edited = app.struts("<package name=\"p\" extends=\"struts-default\"><action name=\"second\"/></package>");
    edited.setLastModified(edited.lastModified() - 60000); // an older copy counts as a change too
    assertTrue("checked again within the check interval", app.actions().contains("/first"));
    Live.pause();
    assertEquals(new TreeSet<>(Arrays.asList("/second")), app.actions());
  }
}
