/* Stand-in for the class-reloading host that loads the plug-in: not the real host, only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Field;

public class ReflectionUtil {
  /** The field declared by the class, made accessible; throws when it is absent. */
  public static Field getDeclaredField(Class<?> klass, String name) throws NoSuchFieldException {
    Field f = klass.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
