/* Stand-in for the class-reloading host that loads the plug-in: not the real host, only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.support;

import javassist.ClassPool;

/** The stand-in caches no bytecode, so the policy is only asked for, never applied. */
public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  public enum CachingPolicy { ALWAYS, NEVER }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.ALWAYS;
  }
}
