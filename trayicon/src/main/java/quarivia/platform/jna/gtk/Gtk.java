package quarivia.platform.jna.gtk;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * JNA binding for the few GTK 3 functions the tray icon uses. All calls must be made on the GTK
 * thread, see {@link GtkSession}.
 */
public interface Gtk extends Library {

  Gtk INSTANCE = Native.load("gtk-3", Gtk.class);

  /** Returns false instead of ending the process when no display can be opened; both args may be null. */
  boolean gtk_init_check(IntByReference argc, PointerByReference argv);

  void gtk_main();

  void gtk_main_quit();

  Pointer gtk_menu_new();

  void gtk_menu_shell_append(Pointer menuShell, Pointer child);

  void gtk_widget_show_all(Pointer widget);

  Pointer gtk_image_menu_item_new_with_mnemonic(String label);

  void gtk_menu_item_set_label(Pointer menuItem, String label);

}
