package org.zeroturnaround.javarebel.struts;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Remembers what a convention action scan read: the class folders it walked, so that the next
 * needsReload can tell whether a class file was added or removed since, and the jars it read, so
 * that their class lists are reused.
 */
public class ScanHelper {

  private static final ThreadLocal<ScanHelper> scanning = new ThreadLocal<ScanHelper>();
  private static final Set<String> fileUrls = Collections.synchronizedSet(new HashSet<String>());
  private static final Map<String, List> jarScans = Collections.synchronizedMap(new HashMap<String, List>());

  /** Each folder tree read by the last scan, with the class files it held then. */
  private Map<File, Set<String>> dirs = new HashMap<File, Set<String>>();

  /** Starts a scan on this thread: the folders it reads replace those of the last scan. */
  public void enter() {
    synchronized (this) {
      dirs = new HashMap<File, Set<String>>();
    }
    scanning.set(this);
  }

  public void exit() {
    scanning.remove();
  }

  /** True once a class file was added to or removed from a folder tree read by the last scan. */
  public synchronized boolean isDirty() {
    for (Map.Entry<File, Set<String>> dir : dirs.entrySet()) {
      if (!classFiles(dir.getKey()).equals(dir.getValue())) {
        return true;
      }
    }
    return false;
  }

  /** Records a folder tree for the scan running on this thread; none running, nothing is recorded. */
  public static void addDir(File dir) {
    ScanHelper helper = scanning.get();
    if (helper != null) {
      Set<String> files = classFiles(dir);
      synchronized (helper) {
        helper.dirs.put(dir, files);
      }
    }
  }

  public static void recordFileScan(URL url) {
    fileUrls.add(url.toString());
  }

  /** True for a URL already scanned as a folder, and so not a jar. */
  public static boolean isKnownFileUrl(URL url) {
    return fileUrls.contains(url.toString());
  }

  public static void recordJarScan(URL url, List classNames) {
    jarScans.put(url.toString(), classNames);
  }

  /** The class names an earlier scan of this jar found, or null. */
  public static List getCachedJarScan(URL url) {
    return jarScans.get(url.toString());
  }

  private static Set<String> classFiles(File dir) {
    Set<String> result = new HashSet<String>();
    File[] files = dir.listFiles();
    if (files != null) {
      for (File f : files) {
        if (f.isDirectory()) {
          result.addAll(classFiles(f));
        } else if (f.getName().endsWith(".class")) {
          result.add(f.getPath());
        }
      }
    }
    return result;
  }
}
