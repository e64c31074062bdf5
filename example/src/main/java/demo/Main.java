package demo;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/** Serves the Struts filter on http://localhost:PORT/ (8080 by default), with the classes folder as the web root. */
public class Main {

  public static void main(String[] args) throws Exception {
    Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/");
    context.setResourceBase(Main.class.getResource("/").toString());
    context.addFilter(filterClass(), "/*", EnumSet.of(DispatcherType.REQUEST));
    server.setHandler(context);
    server.start();
    server.join();
  }

  /** The Struts filter of the line on the class path: 2.5 and later, else 2.3. */
  static String filterClass() {
    try {
      return Class.forName("org.apache.struts2.dispatcher.filter.StrutsPrepareAndExecuteFilter").getName();
    } catch (ClassNotFoundException e) {
      return "org.apache.struts2.dispatcher.ng.filter.StrutsPrepareAndExecuteFilter";
    }
  }
}
