/*
 * Runs the shared 2.x checks on Struts 2.3 with its filter, version pattern and JSON writer.
 */
package org.zeroturnaround.javarebel.integration.struts2;

public class Struts23Test extends Struts2xLineTest {

  String filterClass() {
    return "org.apache.struts2.dispatcher.FilterDispatcher";
  }

  String version() {
    return "2\\.3";
  }

  String jsonWriterClass() {
    return "org.apache.struts2.json.JSONWriter";
  }
}
