package org.zeroturnaround.javarebel.integration.struts2;

public class Struts70Test extends ConventionLineTest {
}
