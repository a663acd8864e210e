/*
 * Windows binding of the native API, with JNI methods for COM-based WMI, the registry, environment
 * and folder lookups, session ids, shortcuts, process control and version information. Each
 * constructed instance hands itself to WMIRegistry.setProvider, the registry WmiOp reads its
 * provider from, and answers queryWMI by delegating to JWWmi.runQuery, which drives the COM
 * methods declared here.
 */
package dortanix.hidden;

import dortanix.general.winutils.WMIProvider;
import dortanix.general.winutils.WMIRegistry;
import dortanix.general.winutils.WMIResults;
import dortanix.jwutils.JWWindowsOS;
import dortanix.jwutils.JWWmi;
import dortanix.jwutils.wmi.JWWmiQueryResult;

public class JWWindowsNativeAPI extends JWNativeAPI implements WMIProvider{

  public JWWindowsNativeAPI(){
    // Registration happens in the constructor, so building an instance is what gives WMIRegistry
    // this provider.
    WMIRegistry.setProvider(this);
  }
  
  public static JWWindowsNativeAPI getInstance(){
    // The cast throws ClassCastException if the shared JWNativeAPI instance is some other
    // subclass.
    return (JWWindowsNativeAPI) JWNativeAPI.getInstance();
  }

  /**
   * JWWmi calls these on its single worker thread in the order init, query, disconnect, and
   * disconnects only after a successful init.
   */
  public native boolean initJWCom(String namespace);

  public native JWWmiQueryResult queryJWCom(String namespace, String query);

  public native JWWmiQueryResult queryJWComWithTimeout(String namespace, String query, int timeoutMillis);

  public native long getCurrentNativeThreadId();

  public native boolean cancelJWComCall(long nativeThreadId);

  public native void disconnectJWCom();

  /**
   * JWWmi.runQuery returns null for an empty, skipped, failed or timed-out query; WmiOp replaces
   * that null with its empty results.
   */
  @Override
  public WMIResults queryWMI(String namespace, String query) {
    return JWWmi.runQuery(namespace, query);
  }

  public native boolean regDeleteKey(String hkey, String subkey, String entry);

  public native boolean regSet(String hkey, String subkey, String entry, String data, String platform);

  public native String regGet(String hkey, String subkey, String entry);

  public native boolean regCreateKey(String hkey, String subkey);

  public native String getWindowsEnv(String name);

  public native String getWindowsUserProgramsFolder();

  public native String getWindowsAllProgramsFolder();
  
  public native String getEnvShortPath(String filePath);
  
  public native int getTsMySessionId();
  
  public native int getTsConsoleSessionId();

  public native boolean is32Bit();

  public native boolean setAppID(String appId);

  public native void  createShortcut(String destination_shortcut_path, String filepath, String iconpath, String showcmd, String wdir, int flags);
  
  public native void createShortcutWithID(String destination_shortcut_path, String filepath, String iconpath, String showcmd, String wdir, int flags, String appId);

  public native boolean terminateProcess(int pid);
  
  public native boolean setProcessPriorityHigh(int pid);
  
  public native boolean setProcessPriorityLow(int pid);
  
  public native boolean setProcessPriorityNormal(int pid);
  
  public native void getWindowsVersionInfo(JWWindowsOS.OSVersionInfo instance);
  
  public native boolean isProcessDPIAware();
}
