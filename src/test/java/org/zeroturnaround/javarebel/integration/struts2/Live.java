package org.zeroturnaround.javarebel.integration.struts2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.tools.ToolProvider;

/** A running Struts application for a test: its classes and configuration live in a folder it may edit. */
class Live {
  static final String DOCTYPE = "<!DOCTYPE struts PUBLIC \"-//Apache Software Foundation//DTD Struts Configuration 2.0//EN\" \"http://struts.apache.org/dtds/struts-2.0.dtd\">";
  static final long INTERVAL = Long.getLong("rebel.check_interval");

  private static int writes;

  final File dir;
  Object dispatcher;

  Live() throws Exception {
    dir = Files.createTempDirectory("live").toFile();
    Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { dir.toURI().toURL() }, Live.class.getClassLoader()));
  }

  /** Writes a file with a last-modified time later than any written before. */
  File write(String name, String text) throws Exception {
    File f = new File(dir, name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    f.setLastModified(System.currentTimeMillis() + 2000 * (++writes));
    return f;
  }

  File struts(String body) throws Exception {
    return write("struts.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + DOCTYPE + "<struts><constant name=\"struts.convention.exclude.packages\" value=\"org.*,com.*,javax.*\"/>" + body + "</struts>");
  }

  /** Compiles one class into the folder. */
  void compile(String className, String source) throws Exception {
    File src = write("src/" + className.replace('.', '/') + ".java", source);
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-cp", cp, "-d", dir.getPath(), src.getPath()) != 0) {
      throw new IllegalStateException("cannot compile " + className);
    }
  }

  File classFile(String className) {
    return new File(dir, className.replace('.', '/') + ".class");
  }

  static void pause() throws InterruptedException {
    Thread.sleep(INTERVAL + 100);
  }

  /** A stand-in for a servlet API interface: empty answers, and stand-ins for the servlet objects it hands out. */
  static Object stub(Class<?> type) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (proxy, m, args) -> {
      Class<?> t = m.getReturnType();
      if (t == java.util.Enumeration.class) return Collections.emptyEnumeration();
      if (t == boolean.class) return false;
      if (t == int.class) return 0;
      if (t.isInterface() && t.getName().contains(".servlet.")) return stub(t);
      return m.getName().matches("toString|getServerInfo") ? "stand-in/1.0" : null;
    });
  }

  /** A stand-in ServletContext, the javax or jakarta one, whichever is here. */
  static Object servletContext() throws Exception {
    try {
      return stub(Class.forName("javax.servlet.ServletContext"));
    } catch (ClassNotFoundException e) {
      return stub(Class.forName("jakarta.servlet.ServletContext"));
    }
  }

  /** Starts a Dispatcher with these init parameters, name and value in turn. */
  Object start(String... initParams) throws Exception {
    Map<String, String> params = new HashMap<>();
    for (int i = 0; i < initParams.length; i += 2) {
      params.put(initParams[i], initParams[i + 1]);
    }
    Object context = servletContext();
    dispatcher = Class.forName("org.apache.struts2.dispatcher.Dispatcher").getConstructor(context.getClass().getInterfaces()[0], Map.class).newInstance(context, params);
    call(dispatcher, "init");
    return dispatcher;
  }

  /** Creates and initialises a Struts filter, and takes its Dispatcher. */
  Object startFilter(String filterClass) throws Exception {
    Object filter = Class.forName(filterClass).getConstructor().newInstance();
    call(filter, "init", stub(Class.forName("javax.servlet.FilterConfig")));
    try {
      dispatcher = field(filter, "dispatcher");
    } catch (NoSuchFieldException e) {
      dispatcher = field(field(filter, "prepare"), "dispatcher");
    }
    return filter;
  }

  /** The Container of the running configuration. */
  Object container() throws Exception {
    return call(configuration(), "getContainer");
  }

  /** The value of the field of that name, declared by the class or a superclass; a static one when the target is a Class. */
  static Object field(Object target, String name) throws Exception {
    for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** The Configuration, through the ConfigurationManager's reload check, on a new thread as a request would. */
  Object configuration() throws Exception {
    return onNewThread(() -> call(call(dispatcher, "getConfigurationManager"), "getConfiguration"));
  }

  static Object onNewThread(Callable<Object> task) throws Exception {
    FutureTask<Object> run = new FutureTask<>(task);
    new Thread(run).start();
    return run.get();
  }

  /** namespace/name of each action in the running configuration. */
  Set<String> actions() throws Exception {
    Set<String> result = new TreeSet<>();
    Map<?, ?> byNamespace = (Map<?, ?>) call(call(configuration(), "getRuntimeConfiguration"), "getActionConfigs");
    for (Map.Entry<?, ?> e : byNamespace.entrySet()) {
      for (Object name : ((Map<?, ?>) e.getValue()).keySet()) {
        result.add(e.getKey() + "/" + name);
      }
    }
    return result;
  }

  /** Calls the method of that name and argument count, declared by the class or a superclass. */
  static Object call(Object target, String name, Object... args) throws Exception {
    for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
          m.setAccessible(true);
          return m.invoke(target instanceof Class ? null : target, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static boolean accepts(Class<?>[] types, Object[] args) {
    for (int i = 0; i < types.length && types.length == args.length; i++) {
      if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
        return false;
      }
    }
    return types.length == args.length;
  }

  /** What the plug-in logged while the task ran. */
  static String logOf(Task task) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try {
      task.run();
    } finally {
      System.setOut(out);
    }
    return bytes.toString();
  }

  interface Task {
    void run() throws Exception;
  }
}
