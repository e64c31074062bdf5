/*
 * Runs the shared and convention checks on Struts 6.4, adding none.
 */
package org.zeroturnaround.javarebel.integration.struts2;

public class Struts64Test extends ConventionLineTest {
}
