/*
 * Checks the small rules directly, without a running application. They cover when a changed set of
 * action class names calls for a reload and when ScanHelper reports a scanned folder as dirty.
 * They also cover how ScanHelper keeps jar scans and folder URLs, and which marker classes turn
 * the plug-in on.
 */
package org.zeroturnaround.javarebel.integration.struts2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.struts.ScanHelper;

/** The rules the jobs rest on. */
public class RulesTest {

  @Test
  public void shouldReloadWhenTheActionClassNamesDiffer() {
    List<String> known = Arrays.asList(String.class.getName(), Integer.class.getName());
    assertFalse("never for no classes", JrStrutsUtil.shouldReload(known, Collections.<Class<?>>emptyList()));
    // Order does not matter: the same two classes in another order give no reload.
    assertFalse(JrStrutsUtil.shouldReload(known, Arrays.<Class<?>>asList(Integer.class, String.class)));
    assertTrue("one added", JrStrutsUtil.shouldReload(known, Arrays.<Class<?>>asList(Integer.class, String.class, Long.class)));
    // Same count but one different member still counts as a change.
    assertTrue("one replaced", JrStrutsUtil.shouldReload(known, Arrays.<Class<?>>asList(Integer.class, Long.class)));
  }

  @Test
  public void scanHelperIsDirtyOnceAClassFileIsAddedOrRemovedBelowAScannedFolder() throws Exception {
    File dir = Files.createTempDirectory("scan").toFile();
    File other = Files.createTempDirectory("other").toFile();
    File a = new File(dir, "A.class");
    a.createNewFile();
    ScanHelper helper = new ScanHelper();
    // Only addDir calls between enter and exit on this thread are recorded, so dir is taken with
    // A.class in it.
    helper.enter();
    ScanHelper.addDir(dir);
    helper.exit();
    // After exit this thread has no scan, so other is never watched and O.class below changes
    // nothing.
    ScanHelper.addDir(other);
    new File(other, "O.class").createNewFile();
    // Files whose names do not end in .class are not counted.
    new File(dir, "notes.txt").createNewFile();
    assertFalse("no class file changed in a folder of the scan", helper.isDirty());

    new File(dir, "sub").mkdir();
    // classFiles walks subfolders, so a class file one level down changes the set.
    new File(dir, "sub/B.class").createNewFile();
    assertTrue("added in a folder below", helper.isDirty());

    // enter drops the old folder map, and the new addDir records the current contents: A.class and
    // sub/B.class.
    helper.enter();
    ScanHelper.addDir(dir);
    helper.exit();
    assertFalse("a new scan takes the folder as it is", helper.isDirty());
    a.delete();
    assertTrue("removed", helper.isDirty());
  }

  @Test
  public void scanHelperKeepsJarScansAndKnowsScannedFolders() throws Exception {
    // URLs are compared by their string form, so neither path needs to exist on disk.
    URL jar = new URL("file:/lib/x.jar");
    URL folder = new URL("file:/classes/");
    assertNull(ScanHelper.getCachedJarScan(jar));
    List<String> names = Arrays.asList("a.B");
    ScanHelper.recordJarScan(jar, names);
    // The very list passed in comes back, not an equal one.
    assertSame(names, ScanHelper.getCachedJarScan(jar));

    assertFalse(ScanHelper.isKnownFileUrl(folder));
    ScanHelper.recordFileScan(folder);
    assertTrue(ScanHelper.isKnownFileUrl(folder));
  }

  @Test
  public void pluginIsOnWhenAnyMarkerClassIsPresent() throws Exception {
    Struts2Plugin plugin = new Struts2Plugin();
    // A source that finds no class at all, with a null class loader, leaves the plug-in off.
    assertFalse(plugin.checkDependencies(null, name -> null));
    for (String marker : Arrays.asList("org.apache.struts2.dispatcher.Dispatcher", "org.apache.struts2.json.JSONWriter",
        "org.apache.struts2.convention.ClasspathConfigurationProvider", "com.opensymphony.xwork2.config.ConfigurationManager",
        "com.opensymphony.webwork.dispatcher.DispatcherUtils")) {
      // Resolves only this marker name to a non-null resource and gives null for every other name,
      // so each marker alone must be enough.
      ClassResourceSource only = name -> name.equals(marker) ? () -> 1L : null;
      assertTrue(marker, plugin.checkDependencies(null, only));
    }
  }
}
