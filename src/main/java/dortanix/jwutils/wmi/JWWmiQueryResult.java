package dortanix.jwutils.wmi;

import java.util.Properties;

import dortanix.general.winutils.WMIResults;

/**
 * What the native WMI query answers: one Properties per instance found.
 */
public class JWWmiQueryResult implements WMIResults{
  private final Properties[] properties;

  public JWWmiQueryResult(Properties[] properties){
    this.properties = properties;
  }

  @Override
  public Properties[] getProperties(){
    return properties;
  }

  @Override
  public boolean hasProperties(){
    return properties.length > 0;
  }
}
