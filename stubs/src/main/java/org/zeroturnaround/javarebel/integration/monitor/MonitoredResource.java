/* Stand-in for the class-reloading host that loads the plug-in: not the real host, only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.monitor;

import org.zeroturnaround.javarebel.Resource;

/** Tells, once per change, that the resource's last-modified time moved. */
public class MonitoredResource {
  private final Resource resource;
  private long lastModified;

  public MonitoredResource(Resource resource) {
    this.resource = resource;
    this.lastModified = resource.lastModified();
  }

  public synchronized boolean modified() {
    long now = resource.lastModified();
    if (now == lastModified) {
      return false;
    }
    lastModified = now;
    return true;
  }

  public String toString() {
    return resource.toString();
  }
}
