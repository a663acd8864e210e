package dortanix.hidden;

/**
 * Base of the native APIs. The one instance is made on first use: the class named by the system
 * property dortanix.nativeapi where it is set, else the native library is loaded and a
 * JWWindowsNativeAPI made.
 */
public abstract class JWNativeAPI{
  private static JWNativeAPI instance;

  public static synchronized JWNativeAPI getInstance(){
    if(instance == null){
      String className = System.getProperty("dortanix.nativeapi");
      if(className != null){
        try{
          instance = (JWNativeAPI) Class.forName(className).getDeclaredConstructor().newInstance();
        }catch(ReflectiveOperationException ex){
          throw new IllegalStateException("Unable to create the native API " + className, ex);
        }
      }else{
        System.loadLibrary("jwnative");
        instance = new JWWindowsNativeAPI();
      }
    }
    return instance;
  }
}
