/*
 * STAND-IN, not part of the library: replaces the Windows native library and its WMI service,
 * which this machine lacks. It overrides only the natives that JWWmi calls and answers WMI queries
 * from the instances added through addInstance. Chosen with -Ddortanix.nativeapi.
 */
package dortanix.hidden;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dortanix.jwutils.wmi.JWWmiQueryResult;

public class WindowsNativeAPIStandIn extends JWWindowsNativeAPI{
  /** SELECT * | p1, p2 FROM Class */
  private static final Pattern QUERY = Pattern.compile(
      "\\s*SELECT\\s+(\\*|\\w+(?:\\s*,\\s*\\w+)*)\\s+FROM\\s+(\\w+)\\s*",
      Pattern.CASE_INSENSITIVE);
  /** namespace -> class -> instances */
  private final Map<String, Map<String, List<Properties>>> namespaces = new ConcurrentHashMap<>();

  public void addInstance(String namespace, String wmiClass, Properties instance){
    namespaces.computeIfAbsent(namespace, n -> new ConcurrentHashMap<>())
        .computeIfAbsent(wmiClass, c -> new CopyOnWriteArrayList<>()).add(instance);
  }

  @Override
  public boolean initJWCom(String namespace){
    return namespaces.containsKey(namespace);
  }

  @Override
  public JWWmiQueryResult queryJWComWithTimeout(String namespace, String query, int timeoutMillis){
    return queryJWCom(namespace, query);
  }

  @Override
  public JWWmiQueryResult queryJWCom(String namespace, String query){
    Matcher m = QUERY.matcher(query);
    if(!m.matches()){
      return null;
    }
    List<Properties> found = new ArrayList<>();
    for(Properties instance : namespaces.getOrDefault(namespace, Map.of())
        .getOrDefault(m.group(2), List.of())){
      Properties selected = new Properties();
      if(m.group(1).equals("*")){
        selected.putAll(instance);
      }else{
        for(String name : m.group(1).split("\\s*,\\s*")){
          if(instance.getProperty(name) != null){
            selected.setProperty(name, instance.getProperty(name));
          }
        }
      }
      found.add(selected);
    }
    return new JWWmiQueryResult(found.toArray(new Properties[0]));
  }

  @Override
  public long getCurrentNativeThreadId(){
    return Thread.currentThread().getId();
  }

  @Override
  public boolean cancelJWComCall(long nativeThreadId){
    // Queries here answer at once, so there is never a call left to cancel.
    return false;
  }

  @Override
  public void disconnectJWCom(){
  }
}
