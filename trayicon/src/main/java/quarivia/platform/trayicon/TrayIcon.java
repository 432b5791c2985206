/*
 * Common tray icon contract: show an icon file, swap it later, then hide it.
 */
package quarivia.platform.trayicon;

import java.io.IOException;
import java.nio.file.Path;

public interface TrayIcon {

  void show(Path iconPath) throws IOException;

  void updateIcon(Path iconPath) throws IOException;

  void hide();

}
