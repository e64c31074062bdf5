/*
 * Patches the Struts convention configuration provider so that dev mode and class reloading stay
 * on and the action config builder is fetched again each time packages load. The version check
 * picks the package that holds Container, and the imports let the inserted snippets compile
 * against Container and ActionConfigBuilder. The first argument passed to init is kept in a new
 * field, and loadPackages later reads the container from it. This means init must run before
 * loadPackages, because _configuration is only assigned in init. A missing init, setDevMode,
 * setReload, loadPackages or destroy method makes the processing throw.
 */
package org.zeroturnaround.javarebel.integration.struts2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ConventionClasspathConfigurationProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String packageName = Struts2CBPUtil.detectStrutsVersion(cp, ctClass) >= Struts2CBPUtil.V_7_0_0 ? "org.apache.struts2" : "com.opensymphony.xwork2";

    cp.importPackage("org.apache.struts2.convention");
    cp.importPackage("org.apache.struts2.xwork2.inject");
    cp.importPackage(packageName + ".inject");
    // The final modifier is removed so that the code inserted into loadPackages can assign
    // actionConfigBuilder after construction.
    JavassistUtil.removeFinalModifer(ctClass, "actionConfigBuilder");

    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // The inserted calls run after each constructor body. Together with the setter bodies
      // replaced below, they force both flags to true whatever string the container injected.
      constructor.insertAfter("setDevMode(\"true\");" +
          "setReload(\"true\");");
    }

    // make sure to set dev mode always
    ctClass.getDeclaredMethod("setDevMode").setBody("this.devMode = true;");

    // make sure to set reload always
    ctClass.getDeclaredMethod("setReload").setBody("this.reload = true;");

    // remember the configuration passed to init
    CtMethod init = ctClass.getDeclaredMethod("init");
    // The field's type is taken from init's first parameter, so the assignment compiles under
    // either package layout.
    CtField f = new CtField(init.getParameterTypes()[0], "_configuration", ctClass);
    ctClass.addField(f);
    init.insertBefore("_configuration = $1;");

    try {
      // Only the lookup matters here. A NotFoundException means the class has no Container
      // constructor, and that selects the unnamed lookup in the catch block.
      ctClass.getDeclaredConstructor(cp.get(new String[] { packageName + ".inject.Container" }));
      // constructor taking a Container: builder name is looked up from the container
      ctClass.getDeclaredMethod("loadPackages")
            .insertBefore("Container container = _configuration.getContainer();" +
                "this.actionConfigBuilder = (ActionConfigBuilder) container.getInstance(" +
                  "ActionConfigBuilder.class, " +
                  "(String) container.getInstance(String.class, \"struts.convention.actionConfigBuilder\")" +
                ");");
    } catch (NotFoundException e) {
      // no such constructor: use the default builder
      ctClass.getDeclaredMethod("loadPackages")
            .insertBefore("Container container = _configuration.getContainer();" +
                "this.actionConfigBuilder = (ActionConfigBuilder) container.getInstance(ActionConfigBuilder.class);");
    }

    // Appended after the destroy body, so the flag ends up false even though destroy has run.
    ctClass.getDeclaredMethod("destroy")
      .insertAfter("this.listeningToDispatcher = false;");
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
	return CachingPolicy.NEVER;
  }
}
