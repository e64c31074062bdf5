package org.zeroturnaround.javarebel.integration.struts2;

public class Struts23Test extends ConventionLineTest {
}
