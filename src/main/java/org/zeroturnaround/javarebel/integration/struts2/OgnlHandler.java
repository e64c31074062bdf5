package org.zeroturnaround.javarebel.integration.struts2;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import ognl.OgnlRuntime;

import org.zeroturnaround.javarebel.LoggerFactory;

public class OgnlHandler {

  private static final Method clearCacheMethod;
  static {
    Method foundClearCacheMethod = null;
    try {
      // Null parameter types select the public no-argument clearCache; if it is absent,
      // clearOgnlCache falls back to resetting fields.
      foundClearCacheMethod = OgnlRuntime.class.getMethod("clearCache", (Class[]) null);
    } catch (SecurityException ignore) {
      // we can't look it up then
    } catch (NoSuchMethodException ignore) {
      // this OgnlRuntime has no clearCache method, the caches are cleared one by one instead
    }
    clearCacheMethod = foundClearCacheMethod;
  }

  private static Object getNamedFieldValue(Class<?> clazz, String fieldName) {
    Field field;
    try {
      field = clazz.getDeclaredField(fieldName);
    } catch (NoSuchFieldException e) {
      // this is really not expected scenario
      throw new RuntimeException(e);
    }
    // The instance is null because the field is read as a static.
    return getFieldValue(null, field);
  }

  private static Object getFieldValue(Object instance, Field field) {
    // Lets get read fields not visible from here; without it get throws IllegalAccessException.
    field.setAccessible(true);

    try {
      return field.get(instance);
    } catch (IllegalAccessException e) {
      // this is really not expected scenario
      throw new RuntimeException(e);
    }
  }

  private static Object getNamedFieldValue(Object instance, String fieldName) {
    Field field;
    try {
      // Searches only the runtime class itself, so a field declared in a superclass is not found.
      field = instance.getClass().getDeclaredField(fieldName);
    } catch (NoSuchFieldException e) {
      // this is really not expected scenario
      throw new RuntimeException(e);
    }
    return getFieldValue(instance, field);
  }

  public static void clearClassCache(String fieldName) {
    Object ognlClassCache = getNamedFieldValue(OgnlRuntime.class, fieldName);
    clearOgnlClassCache(ognlClassCache);

  }

  // gets OgnlRuntime ClassCache instance as argument and clears it by setting to null all slots in its table
  private static void clearOgnlClassCache(Object ognlClassCache) {
    // Slots are nulled in place, so the cache keeps its table array. The cast fails if table is
    // not an Object array.
    Object[] table = (Object[]) getNamedFieldValue(ognlClassCache, "table");
    for (int i = 0; i < table.length; ++i) {
      table[i] = null;
    }
  }

  /**
   * Clears Ognl cache.
   * Uses clearCache method if it's available.
   * Otherwise resets all caches used by OgnlRuntime.
   */
  public static void clearOgnlCache() {
    if (clearCacheMethod != null) {
      try {
        // Failures are logged, not thrown, so the caller carries on with the caches left as they
        // were.
        clearCacheMethod.invoke(null, (Object[]) null);
      } catch (IllegalArgumentException e) {
        LoggerFactory.getInstance().error(e);
      } catch (IllegalAccessException e) {
        LoggerFactory.getInstance().error(e);
      } catch (InvocationTargetException e) {
        LoggerFactory.getInstance().error(e);
      }
    } else {
      // no clearCache method available, so the OgnlRuntime caches are reset directly

      clearClassCache("propertyDescriptorCache");
      clearClassCache("constructorCache");
      clearClassCache("staticMethodCache");
      clearClassCache("instanceMethodCache");
      clearClassCache("invokePermissionCache");
      clearClassCache("fieldCache");
      // Expects at least two entries; fewer throws ArrayIndexOutOfBoundsException.
      Object[] arr = (Object[]) getNamedFieldValue(OgnlRuntime.class, "declaredMethods");

      // declaredMethods holds two ClassCache instances
      clearOgnlClassCache(arr[0]);
      clearOgnlClassCache(arr[1]);
     
      ((List<?>) getNamedFieldValue(OgnlRuntime.class, "superclasses")).clear();

      ((Map<?, ?>) getNamedFieldValue(OgnlRuntime.class, "methodParameterTypesCache")).clear();
      ((Map<?, ?>) getNamedFieldValue(OgnlRuntime.class, "ctorParameterTypesCache")).clear();

    }
  }
}
