package demo;

import com.opensymphony.xwork2.ActionSupport;

/** The struts.xml action; GreetAction-validation.xml requires a name. */
public class GreetAction extends ActionSupport {
  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
