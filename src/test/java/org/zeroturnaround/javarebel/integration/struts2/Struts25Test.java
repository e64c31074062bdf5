package org.zeroturnaround.javarebel.integration.struts2;

public class Struts25Test extends ConventionLineTest {
}
