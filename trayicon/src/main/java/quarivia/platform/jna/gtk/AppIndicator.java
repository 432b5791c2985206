/*
 * Binds the libappindicator3 C functions as static native methods, so a tray indicator can be
 * created and given an icon, a status, a menu and a title, all through pointers to native objects.
 */
package quarivia.platform.jna.gtk;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Direct-mapped JNA binding for libappindicator3, preferring the Ayatana fork that Debian ships.
 */
public final class AppIndicator {

  /** APP_INDICATOR_CATEGORY_APPLICATION_STATUS from the AppIndicatorCategory enum. */
  public static final int APP_INDICATOR_CATEGORY_APPLICATION_STATUS = 0;

  /** Values of the AppIndicatorStatus enum. */
  public static final int APP_INDICATOR_STATUS_PASSIVE = 0;
  public static final int APP_INDICATOR_STATUS_ACTIVE = 1;

  static {
    try {
      // Registration runs once, on first use of the class; if the Ayatana library cannot be
      // loaded, the plain appindicator3 library is tried, and a failure there is not caught.
      Native.register(AppIndicator.class, "ayatana-appindicator3");
    } catch (UnsatisfiedLinkError e) {
      Native.register(AppIndicator.class, "appindicator3");
    }
  }

  private AppIndicator() {
  }

  public static native Pointer app_indicator_new(String id, String iconName, int category);

  public static native void app_indicator_set_icon(Pointer indicator, String iconName);

  public static native void app_indicator_set_status(Pointer indicator, int status);

  public static native void app_indicator_set_menu(Pointer indicator, Pointer menu);

  public static native void app_indicator_set_title(Pointer indicator, String title);

}
