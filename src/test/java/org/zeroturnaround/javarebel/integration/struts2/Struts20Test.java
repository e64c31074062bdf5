package org.zeroturnaround.javarebel.integration.struts2;

public class Struts20Test extends StrutsLineTest {
}
