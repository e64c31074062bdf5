/*
 * Runs the shared and convention checks on Struts 7.0, whose ActionContext lives in
 * org.apache.struts2, and checks that its hashCode is the identity hash.
 */
package org.zeroturnaround.javarebel.integration.struts2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.HashMap;

import org.junit.Test;

public class Struts70Test extends ConventionLineTest {

  /** 7.0 is the line whose ActionContext declares a hashCode of its own. */
  @Test
  public void actionContextHashCodeIsIdentityBased() throws Exception {
    Class<?> type = Class.forName("org.apache.struts2.ActionContext");
    Object a = Live.call(type, "of", new HashMap<>());
    Object b = Live.call(type, "of", new HashMap<>());
    assertEquals(System.identityHashCode(a), a.hashCode());
    // Two contexts over equal empty maps must still hash differently.
    assertNotEquals(a.hashCode(), b.hashCode());
  }
}
