package dortanix.general.winutils;

/**
 * Answers WMI queries. May return null when a query gives nothing.
 */
public interface WMIProvider{
  WMIResults queryWMI(String namespace, String query);
}
