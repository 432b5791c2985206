package quarivia.platform.util;

/**
 * The operating system families the platform code distinguishes, detected from the os.name system
 * property.
 */
public enum OperatingSystem {
  LINUX,
  WINDOWS,
  MAC,
  OTHER;

  public static OperatingSystem detect() {
    String name = System.getProperty("os.name", "").toLowerCase();
    if (name.contains("linux")) {
      return LINUX;
    } else if (name.startsWith("windows")) {
      return WINDOWS;
    } else if (name.contains("mac") || name.contains("darwin")) {
      return MAC;
    } else {
      return OTHER;
    }
  }

}
