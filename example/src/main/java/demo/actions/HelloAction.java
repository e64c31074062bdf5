/*
 * Prints a fixed greeting to the servlet response and returns "none", so Struts renders no view.
 */
package demo.actions;

import org.apache.struts2.ServletActionContext;

/** A convention-plugin action: /hello. */
public class HelloAction {

  public String execute() throws Exception {
    ServletActionContext.getResponse().getWriter().print("hello from the convention plug-in");
    return "none";
  }
}
