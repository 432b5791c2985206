/*
 * Maps the ANSI user32 calls needed to run a hidden message window with its message loop, replace
 * its window procedure and build icons from bitmaps; ASCII_OPTIONS passes String arguments as ANSI
 * strings.
 */
package quarivia.platform.jna.windows;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinGDI;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * JNA binding for the user32 window, message and icon functions the Windows tray icon uses, in
 * their ANSI variants.
 */
public interface User32 extends StdCallLibrary {

  User32 INSTANCE = Native.load("user32", User32.class, W32APIOptions.ASCII_OPTIONS);

  WinDef.HWND CreateWindowExA(int dwExStyle, String lpClassName, String lpWindowName, int dwStyle,
      int x, int y, int nWidth, int nHeight, WinDef.HWND hWndParent, WinDef.HMENU hMenu,
      WinDef.HINSTANCE hInstance, Pointer lpParam);

  boolean DestroyWindow(WinDef.HWND hWnd);

  /** Returns the previous window procedure, or 0 on failure. */
  long SetWindowLongPtrA(WinDef.HWND hWnd, int nIndex, WinUser.WindowProc dwNewLong);

  WinDef.LRESULT DefWindowProcA(WinDef.HWND hWnd, int uMsg, WinDef.WPARAM wParam, WinDef.LPARAM lParam);

  boolean PostMessageA(WinDef.HWND hWnd, int msg, WinDef.WPARAM wParam, WinDef.LPARAM lParam);

  /**
   * Returns a positive value for a message, zero once WM_QUIT arrives and -1 on error, so a loop
   * must not treat the result as a boolean.
   */
  int GetMessageA(WinUser.MSG lpMsg, WinDef.HWND hWnd, int wMsgFilterMin, int wMsgFilterMax);

  boolean TranslateMessage(WinUser.MSG lpMsg);

  WinDef.LRESULT DispatchMessageA(WinUser.MSG lpMsg);

  WinDef.HICON CreateIconIndirect(WinGDI.ICONINFO piconinfo);

  boolean DestroyIcon(WinDef.HICON hIcon);

  /**
   * A device context obtained here must be given back with ReleaseDC for the same window.
   */
  WinDef.HDC GetDC(WinDef.HWND hWnd);

  int ReleaseDC(WinDef.HWND hWnd, WinDef.HDC hDC);

}
