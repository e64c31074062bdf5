package org.zeroturnaround.javarebel.integration.struts2;

import static org.junit.Assert.assertNull;

import org.junit.Test;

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

  @Test
  public void filterDispatcherInitLeavesNoActionContext() throws Exception {
    Live app = new Live();
    app.struts("");
    app.startFilter(filterClass());
    assertNull(Live.call(Class.forName("com.opensymphony.xwork2.ActionContext"), "getContext"));
  }
}
