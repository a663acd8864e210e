package dortanix.general.ostools.win32;

/**
 * Windows version checks, read from the os.name system property at each call.
 */
public class OSWinJW{
	public static boolean isWindowsXpOr2003() {
		String os=System.getProperty("os.name");
		return "Windows XP".equals(os)||"Windows 2003".equals(os);
	}
	public static boolean isWindowsPreXp() {
		switch(String.valueOf(System.getProperty("os.name"))) {
			case "Windows 95":
			case "Windows 98":
			case "Windows Me":
			case "Windows NT":
			case "Windows 2000":
				return true;
			default:
				return false;
		}
	}
}
