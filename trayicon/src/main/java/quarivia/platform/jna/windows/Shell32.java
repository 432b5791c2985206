package quarivia.platform.jna.windows;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * JNA binding for the shell32 tray icon function.
 */
public interface Shell32 extends StdCallLibrary {

  Shell32 INSTANCE = Native.load("shell32", Shell32.class, W32APIOptions.DEFAULT_OPTIONS);

  /** dwMessage is NIM_ADD (0), NIM_MODIFY (1) or NIM_DELETE (2). */
  boolean Shell_NotifyIconA(int dwMessage, NOTIFYICONDATA lpData);

}
