package quarivia.platform.jna.windows;

import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;
import com.sun.jna.platform.win32.WinDef;

/**
 * The ANSI NOTIFYICONDATA structure for Shell_NotifyIconA, up to and including szTip (the
 * original, version 1 layout; cbSize tells the shell which layout is passed).
 */
@FieldOrder({"cbSize", "hWnd", "uID", "uFlags", "uCallbackMessage", "hIcon", "szTip"})
public class NOTIFYICONDATA extends Structure {

  public static final int NIF_MESSAGE = 1;
  public static final int NIF_ICON = 2;
  public static final int NIF_TIP = 4;

  public int cbSize;
  public WinDef.HWND hWnd;
  public int uID;
  public int uFlags;
  public int uCallbackMessage;
  public WinDef.HICON hIcon;
  public byte[] szTip = new byte[64];

}
