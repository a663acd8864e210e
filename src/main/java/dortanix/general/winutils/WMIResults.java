package dortanix.general.winutils;

import java.util.Properties;

/**
 * The results of a WMI query: one Properties per instance found.
 */
public interface WMIResults{
  Properties[] getProperties();

  boolean hasProperties();
}
