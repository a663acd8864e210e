package dortanix.jwutils;

public class JWWindowsOS{
  /**
   * Filled in by the native library's getWindowsVersionInfo.
   */
  public static class OSVersionInfo{
  }
}
