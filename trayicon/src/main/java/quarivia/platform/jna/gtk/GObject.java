package quarivia.platform.jna.gtk;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Direct-mapped JNA binding for the GObject functions the tray icon uses.
 */
public final class GObject {

  static {
    Native.register(GObject.class, "gobject-2.0");
  }

  private GObject() {
  }

  public static native void g_object_unref(Pointer object);

  /** Returns the handler id (gulong). */
  public static native long g_signal_connect_object(Pointer instance, String signal, GCallback2 handler,
      Pointer gobject, int connectFlags);

}
