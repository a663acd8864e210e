package dortanix.general.winutils;

/**
 * Holds the one WMIProvider that WmiOp queries.
 */
public class WMIRegistry{
  private static volatile WMIProvider provider;

  public static WMIProvider getProvider(){
    return provider;
  }

  public static void setProvider(WMIProvider provider){
    WMIRegistry.provider = provider;
  }
}
