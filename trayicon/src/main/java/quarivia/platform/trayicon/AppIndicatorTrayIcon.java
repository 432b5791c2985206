/*
 * Shows a Linux tray indicator with an Open and a Quit menu item, passing each native call to one
 * GtkSession. show starts the session's event loop, builds the menu and indicator in init, then
 * sets the icon; updateIcon swaps the icon file; hide sets the indicator passive, releases it and
 * quits the session. appIndicator stays null until show has run, so updateIcon and hide depend on
 * show coming first.
 */
package quarivia.platform.trayicon;

import com.sun.jna.Pointer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quarivia.platform.jna.gtk.AppIndicator;
import quarivia.platform.jna.gtk.GCallback2;
import quarivia.platform.jna.gtk.GObject;
import quarivia.platform.jna.gtk.Gtk;
import quarivia.platform.jna.gtk.GtkSession;

public class AppIndicatorTrayIcon implements TrayIcon {

  private static final Logger log = LoggerFactory.getLogger(AppIndicatorTrayIcon.class);

  private final GtkSession gtkSession = new GtkSession();

  /**
   * Kept in fields so the JNA callbacks stay reachable while the menu items may invoke them; each
   * runs its Runnable and returns 1.
   */
  private final GCallback2 openCallback;
  private final GCallback2 quitCallback;

  /**
   * Assigned inside init's session task and read by updateIcon and hide.
   */
  private Pointer appIndicator;

  public AppIndicatorTrayIcon(Runnable openRequest, Runnable quitRequested) {
    openCallback = (widget, data) -> { openRequest.run(); return 1; };
    quitCallback = (widget, data) -> { quitRequested.run(); return 1; };
  }

  @Override
  public void show(Path iconPath) {
    log.debug("Showing tray icon " + iconPath.toString());
    init();
    updateIcon(iconPath);
  }

  @Override
  public void updateIcon(final Path iconPath) {
    if (log.isTraceEnabled()) {
      log.trace("Updating tray icon to " + iconPath.toString());
    }

    // A missing file is rejected before any native call; the icon path is then passed on in
    // absolute form.
    if (Files.notExists(iconPath)) {
      throw new IllegalArgumentException("Icon does not exist " + iconPath);
    }

    gtkSession.run(gtk ->
      AppIndicator.app_indicator_set_icon(appIndicator, iconPath.toAbsolutePath().toString())
    );
  }

  @Override
  public void hide() {
    gtkSession.run(gtk ->
      AppIndicator.app_indicator_set_status(appIndicator, AppIndicator.APP_INDICATOR_STATUS_PASSIVE)
    );
    // The reference is released only after the status change, and the session is quit last because
    // both earlier steps go through it.
    gtkSession.run(gtk -> GObject.g_object_unref(appIndicator));
    gtkSession.quit();
  }

  private void init() {
    gtkSession.startEventLoop();

    gtkSession.run(gtk -> {
      Pointer menu = gtk.gtk_menu_new();
      gtk.gtk_menu_shell_append(menu, createMenuItem("Open", openCallback, gtk));
      gtk.gtk_menu_shell_append(menu, createMenuItem("Quit", quitCallback, gtk));
      gtk.gtk_widget_show_all(menu);
      appIndicator = AppIndicator.app_indicator_new("quarivia",
          "",
          AppIndicator.APP_INDICATOR_CATEGORY_APPLICATION_STATUS);
      AppIndicator.app_indicator_set_menu(appIndicator, menu);
      AppIndicator.app_indicator_set_title(appIndicator, "Quarivia");
      AppIndicator.app_indicator_set_status(appIndicator, AppIndicator.APP_INDICATOR_STATUS_ACTIVE);
    });
  }

  private Pointer createMenuItem(String text, GCallback2 callback, Gtk gtk) {
    // created with an empty mnemonic, the label is set afterwards
    Pointer menuItem = gtk.gtk_image_menu_item_new_with_mnemonic("");
    GObject.g_signal_connect_object(menuItem, "activate", callback, null, 0);
    gtk.gtk_menu_item_set_label(menuItem, text);
    return menuItem;
  }

}
