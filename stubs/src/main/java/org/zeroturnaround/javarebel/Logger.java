/* Stand-in for the class-reloading host that loads the plug-in: not the real host, only what the plug-in calls. */
package org.zeroturnaround.javarebel;

/** Writes to standard out; trace lines only when rebel.log.trace is true. Each "{}" takes the next argument. */
public class Logger {
  private final String name;

  public Logger(String name) {
    this.name = name;
  }

  public void info(String msg) {
    print(msg);
  }

  public void info(String msg, Object arg) {
    info(msg, arg, null);
  }

  public void info(String msg, Object arg1, Object arg2) {
    StringBuilder sb = new StringBuilder();
    Object[] args = { arg1, arg2 };
    int used = 0;
    int from = 0;
    for (int at = msg.indexOf("{}"); at >= 0 && used < args.length; at = msg.indexOf("{}", from)) {
      sb.append(msg, from, at).append(args[used++]);
      from = at + 2;
    }
    print(sb.append(msg.substring(from)).toString());
    for (int i = used; i < args.length; i++) {
      if (args[i] instanceof Throwable) {
        ((Throwable) args[i]).printStackTrace(System.out);
      }
    }
  }

  public void trace(String msg) {
    if (Boolean.getBoolean("rebel.log.trace")) {
      print(msg);
    }
  }

  public void log(String msg) {
    print(msg);
  }

  public void echo(String msg) {
    System.out.println(msg);
  }

  public void infoEcho(String msg) {
    print(msg);
  }

  public void error(Throwable t) {
    error("Error", t);
  }

  public void error(String msg, Throwable t) {
    print(msg);
    t.printStackTrace(System.out);
  }

  private void print(String msg) {
    System.out.println("[" + name + "] " + msg);
  }
}
