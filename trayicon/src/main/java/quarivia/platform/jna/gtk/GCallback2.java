package quarivia.platform.jna.gtk;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

/**
 * GTK signal handler taking the emitting widget and the user data pointer.
 */
public interface GCallback2 extends Callback {

  int callback(Pointer widget, Pointer data);

}
