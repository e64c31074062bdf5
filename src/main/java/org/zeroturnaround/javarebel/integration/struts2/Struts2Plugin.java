/*
 * Registers bytecode processors with the integration, each tied to one or more Struts 2, XWork or
 * WebWork class names, so that those classes are rewritten with reload support. checkDependencies
 * decides whether the plugin applies by probing for a handful of marker classes, and preinit then
 * wires the processors by class name. Arrays of names let one processor cover the same class under
 * different package layouts. A few processors are added only when the rebel.enable_test_hacks
 * configuration flag is true. The remaining getters return fixed identity text.
 */
package org.zeroturnaround.javarebel.integration.struts2;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.struts2.cbp.ActionContextCBP;
import org.zeroturnaround.javarebel.integration.struts2.cbp.AnnotationActionValidatorManagerCBP;
import org.zeroturnaround.javarebel.integration.struts2.cbp.ClassFinderCBP;
import org.zeroturnaround.javarebel.integration.struts2.cbp.ClasspathConfigurationProviderCBP;
import org.zeroturnaround.javarebel.integration.struts2.cbp.ConfigurationManagerCBP;
import org.zeroturnaround.javarebel.integration.struts2.cbp.ContainerPropertiesCBP;
import org.zeroturnaround.javarebel.integration.struts2.cbp.ConventionClasspathConfigurationProviderCBP;
import org.zeroturnaround.javarebel.integration.struts2.cbp.DefaultConfigurationCBP;
import org.zeroturnaround.javarebel.integration.struts2.cbp.DefaultStaticContentLoaderCBP;
import org.zeroturnaround.javarebel.integration.struts2.cbp.FileManagerCBP;
import org.zeroturnaround.javarebel.integration.struts2.cbp.FileRevisionCBP;
import org.zeroturnaround.javarebel.integration.struts2.cbp.FilterDispatcherCBP;
import org.zeroturnaround.javarebel.integration.struts2.cbp.InitOperationsCBP;
import org.zeroturnaround.javarebel.integration.struts2.cbp.JBossFileManagerCBP;
import org.zeroturnaround.javarebel.integration.struts2.cbp.JSONWriterCBP;
import org.zeroturnaround.javarebel.integration.struts2.cbp.MetricsCBP;
import org.zeroturnaround.javarebel.integration.struts2.cbp.OgnlValueStackCBP;
import org.zeroturnaround.javarebel.integration.struts2.cbp.PackageBasedActionConfigBuilderCBP;
import org.zeroturnaround.javarebel.integration.struts2.cbp.StrutsXmlConfigurationProviderCBP;
import org.zeroturnaround.javarebel.integration.struts2.cbp.UrlSetCBP;
import org.zeroturnaround.javarebel.integration.struts2.cbp.WebworkDefaultConfigurationCBP;

public class Struts2Plugin implements Plugin {

  /**
   * Logger name shared by the processors in the cbp package.
   */
  public static final String PRODUCT_PREFIX = "Struts2";

  @Override
  public void preinit() {
    // Every registration below is made against the loader that loaded this plugin class.
    ClassLoader cl = Struts2Plugin.class.getClassLoader();

    Integration i = IntegrationFactory.getInstance();

    // With an array, a single processor instance is passed for all listed names, so the same
    // rewrite applies whether the class sits under com.opensymphony.xwork2 or org.apache.struts2.
    i.addIntegrationProcessor(cl, new String[]{"com.opensymphony.xwork2.config.ConfigurationManager", "org.apache.struts2.config.ConfigurationManager"}, new ConfigurationManagerCBP());
    i.addIntegrationProcessor(cl, new String[]{"com.opensymphony.xwork2.config.impl.DefaultConfiguration", "org.apache.struts2.config.impl.DefaultConfiguration"}, new DefaultConfigurationCBP());
    // The convention builder and both classpath configuration providers are registered by a single
    // name each; the two providers, one in the convention package and one in the config package,
    // get separate processors.
    i.addIntegrationProcessor(cl, "org.apache.struts2.convention.PackageBasedActionConfigBuilder", new PackageBasedActionConfigBuilderCBP());

    i.addIntegrationProcessor(cl, "org.apache.struts2.convention.ClasspathConfigurationProvider", new ConventionClasspathConfigurationProviderCBP());
    i.addIntegrationProcessor(cl, "org.apache.struts2.config.ClasspathConfigurationProvider", new ClasspathConfigurationProviderCBP());

    // Nested ContainerProperties class, written with $ as in binary names, listed under three
    // package layouts.
    i.addIntegrationProcessor(cl, new String[]{
        "com.opensymphony.xwork2.config.impl.DefaultConfiguration$ContainerProperties",
        "org.apache.struts2.xwork2.config.impl.DefaultConfiguration$ContainerProperties",
        "org.apache.struts2.config.impl.DefaultConfiguration$ContainerProperties"
    }, new ContainerPropertiesCBP());

    // FileManager and ClassFinder registrations list the interface name alongside the default
    // implementations, so the processors also receive interfaces.
    i.addIntegrationProcessor(cl, new String[] { "com.opensymphony.xwork2.util.FileManager", "com.opensymphony.xwork2.util.fs.DefaultFileManager","org.apache.struts2.util.fs.DefaultFileManager" }, new FileManagerCBP());
    i.addIntegrationProcessor(cl, "org.apache.struts2.util.fs.JBossFileManager", new JBossFileManagerCBP());
    i.addIntegrationProcessor(cl, new String[] { "com.opensymphony.xwork2.util.finder.ClassFinder", "com.opensymphony.xwork2.util.finder.DefaultClassFinder", "org.apache.struts2.convention.DefaultClassFinder" }, new ClassFinderCBP());

    // Dispatcher-side classes: the static content loader and the init operations helper, the
    // latter under two package layouts.
    i.addIntegrationProcessor(cl, "org.apache.struts2.dispatcher.DefaultStaticContentLoader", new DefaultStaticContentLoaderCBP());
    i.addIntegrationProcessor(cl, new String[] { "org.apache.struts2.dispatcher.ng.InitOperations", "org.apache.struts2.dispatcher.InitOperations" }, new InitOperationsCBP());
    // MetricsCBP is attached to both prepare-and-execute filter classes and to the settings
    // classes.
    i.addIntegrationProcessor(cl, new String[] { "org.apache.struts2.dispatcher.ng.filter.StrutsPrepareAndExecuteFilter", 
		    "org.apache.struts2.dispatcher.filter.StrutsPrepareAndExecuteFilter",
		    "org.apache.struts2.config.Settings", 
		    "org.apache.struts2.config.DefaultSettings" }, new MetricsCBP()); 
    i.addIntegrationProcessor(cl, "org.apache.struts2.dispatcher.FilterDispatcher", new FilterDispatcherCBP()); 

    // The file revision class appears as a nested FileManager class in one layout and as a
    // top-level class in the other.
    i.addIntegrationProcessor(cl, new String[] { "com.opensymphony.xwork2.util.FileManager$FileRevision", "org.apache.struts2.util.fs.FileRevision" }, new FileRevisionCBP());
    i.addIntegrationProcessor(cl, new String[] { "com.opensymphony.webwork.config.DefaultConfiguration", "com.opensymphony.xwork2.config.impl" }, new WebworkDefaultConfigurationCBP());
    
    // JSON writer interface and implementations share one processor, as do the annotation and
    // default validator managers.
    i.addIntegrationProcessor(cl, new String[] { "org.apache.struts2.json.JSONWriter","org.apache.struts2.json.DefaultJSONWriter", "org.apache.struts2.json.StrutsJSONWriter" }, new JSONWriterCBP());
    i.addIntegrationProcessor(cl, new String[] { "com.opensymphony.xwork2.validator.AnnotationActionValidatorManager", "com.opensymphony.xwork2.validator.DefaultActionValidatorManager", 
    											 "org.apache.struts2.validator.AnnotationActionValidatorManager","org.apache.struts2.validator.DefaultActionValidatorManager"}, new AnnotationActionValidatorManagerCBP());

    // ActionContextCBP is always registered; it checks the test-hacks flag itself for its extra
    // logging.
    i.addIntegrationProcessor(cl, new String[] { "com.opensymphony.xwork2.ActionContext","org.apache.struts2.ActionContext"}, new ActionContextCBP());
    // Test-only instrumentation, added only when the configuration flag is true.
    if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
      i.addIntegrationProcessor(cl, "org.apache.struts2.config.StrutsXmlConfigurationProvider", new StrutsXmlConfigurationProviderCBP());
      i.addIntegrationProcessor(cl, new String[] { "com.opensymphony.xwork2.util.finder.UrlSet", "org.apache.struts2.util.finder.UrlSet" }, new UrlSetCBP());
      i.addIntegrationProcessor(cl, new String[] { "com.opensymphony.xwork2.ognl.OgnlValueStack", "org.apache.struts2.ognl.OgnlValueStack"}, new OgnlValueStackCBP());
    }
  }

  /**
   * Returns true if any one of five marker classes is found as a resource in the source; checks
   * run in order and stop at the first hit.
   */
  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {

    // Struts 2 core dispatcher.
    if (crs.getClassResource("org.apache.struts2.dispatcher.Dispatcher") != null) {
      return true;
    }

    // JSON writer and convention provider count on their own, even without the core dispatcher.
    if (crs.getClassResource("org.apache.struts2.json.JSONWriter") != null) {
      return true;
    }

    if (crs.getClassResource("org.apache.struts2.convention.ClasspathConfigurationProvider") != null) {
      return true;
    }

    // XWork configuration manager or the WebWork dispatcher utilities also qualify.
    if (crs.getClassResource("com.opensymphony.xwork2.config.ConfigurationManager") != null) {
      return true;
    }

    if (crs.getClassResource("com.opensymphony.webwork.dispatcher.DispatcherUtils") != null) {
      return true;
    }

    // None of the markers was found, so the plugin does not apply.
    return false;
  }

  /**
   * Fixed identifier string for the plugin.
   */
  public String getId() {
    return "struts2_plugin";
  }

  public String getName() {
    return "Struts 2 plugin";
  }

  /**
   * Returns two HTML li items with no enclosing list element.
   */
  public String getDescription() {
    return "<li>Keeps track of XML configuration file updates and triggers the Struts2 configuration reloading when there are any.</li>"
        +"<li>Keeps track of annotated action-classes. If the set of action-classes has changed or there are changes" +
        " to any of the action-classes, trigger configuration reloading.</li>";
  }

  /**
   * No author or website is given; both getters return null.
   */
  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

}
