/*
 * Chooses a tray icon by detected operating system: AppIndicator on Linux, the Windows
 * implementation on Windows, and a RuntimeException otherwise.
 */
package quarivia.platform.trayicon;

import quarivia.platform.util.OperatingSystem;

public class TrayIconFactory {

  public static TrayIcon create(String title, Runnable openRequest, Runnable quitRequest) {
    OperatingSystem os = OperatingSystem.detect();
    if (os == OperatingSystem.LINUX) {
      return new AppIndicatorTrayIcon(openRequest, quitRequest);
    } else if (os == OperatingSystem.WINDOWS) {
      // Only this branch uses the title.
      return new WindowsTrayIcon(title, openRequest, quitRequest);
    } else {
      throw new RuntimeException("Support for operating system " + os.name() + " not implemented");
    }
  }

}
