/*
 * Runs WMI queries through whichever provider WMIRegistry currently holds and never returns null:
 * a missing provider or a null result becomes the shared empty results. queryWMIProps turns the
 * results into a stream of Properties rows, and queryAndProcessWMI feeds each row to a consumer;
 * both go through queryWMI, so the debug tracing covers all three.
 */
package dortanix.general.winutils;

import java.util.Arrays;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class WmiOp{

  public static final String WMI_NAMESPACE_SECURIY_CENTER_2 = "root\\SecurityCenter2";
  public static final String WMI_NAMESPACE_SECURIY_CENTER = "root\\SecurityCenter";
  /**
   * Public mutable switch read on every call; when true, queries and their rows go to standard
   * output.
   */
  public static boolean DEBUG_WMI_COMMAND_OUTPUT = false;

  public static WMIResults queryWMI(String namespace, String querystr){
    if(DEBUG_WMI_COMMAND_OUTPUT)System.out.println("[WmiOp] Asked to query " + querystr);
    WMIProvider provider = WMIRegistry.getProvider();
    if(provider != null){
      // Debug lines are collected and printed with a single println once the rows are known, so
      // the header and data stay together.
      final StringBuilder sb = new StringBuilder();
      if (DEBUG_WMI_COMMAND_OUTPUT) {
        sb.append("[WmiOp] Query results for: " + querystr).append('\n');
        sb.append("[WmiOp] - provider: " + provider.getClass().getName()).append('\n');
      }
      WMIResults wmiResults = provider.queryWMI(namespace, querystr);
      // A provider may return null; substituting the empty instance spares callers and the debug
      // loop below any null check.
      if (wmiResults == null) {
        wmiResults = emptyInstance;
      }
      if (DEBUG_WMI_COMMAND_OUTPUT) {
        Properties[] props = wmiResults.getProperties();
        for(Properties prop : props) {
          sb.append("[WmiOp] - data: " + prop).append('\n');
        }
        System.out.println(sb);
      }
      return wmiResults;
    }else{
      if(DEBUG_WMI_COMMAND_OUTPUT) System.out.println("[WmiOp] Query [" + querystr + "] failed - provider is null, returning no content for query [" + querystr + "]");
      return emptyInstance;
    }
  }

  public static Stream<Properties> queryWMIProps(String namespace, String querystr) {
    WMIResults wmiResults = queryWMI(namespace, querystr);
    if (wmiResults != null && wmiResults.hasProperties()) {
      return Arrays.stream(wmiResults.getProperties());
    }
    return Stream.empty();
  }

  public static void queryAndProcessWMI(String namespace, String querystr, Consumer<Properties> processor) {
    queryWMIProps(namespace, querystr).forEach(processor);
  }

  /**
   * Shared and stateless; getProperties builds a new zero-length array on each call.
   */
  public static final EmptyResults emptyInstance = new EmptyResults();
  
  private static class EmptyResults implements WMIResults {
    @Override
    public Properties[] getProperties() {
      return new Properties[0];
    }

    @Override
    public boolean hasProperties() {
      return false;
    }
  }
}
