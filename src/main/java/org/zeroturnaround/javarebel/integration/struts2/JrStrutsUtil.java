/*
 * Compares remembered class names against a current class collection to decide whether something
 * must be reloaded.
 */
package org.zeroturnaround.javarebel.integration.struts2;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class JrStrutsUtil {

  public static Set<String> getClassNames(Collection<Class<?>> classes) {
    Set<String> result = new HashSet<String>();

    for (Class<?> c : classes)
      result.add(c.getName());

    return result;
  }

  public static boolean shouldReload(Collection<String> names, Collection<Class<?>> classes)
  {
    if (classes.size() == 0)
      return false;

    // Different sizes are enough; otherwise names must cover every current class name, so names
    // {A,B} with classes {A,C} gives true.
    if (names.size() != classes.size())
      return true;

    return !names.containsAll(getClassNames(classes));
  }
}
