/*
 * Puts an icon in the Windows notification area, backed by a hidden STATIC window whose message
 * loop runs on its own thread. show starts that thread, waits on a latch until the window exists
 * and its procedure is replaced, then adds the icon; updateIcon changes only the icon; hide posts
 * WM_QUIT, removes the icon and destroys every cached icon handle. PNG files become HICONs through
 * a 32-bit DIB section, cached by absolute path.
 */
package quarivia.platform.trayicon;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.GDI32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinGDI;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.PointerByReference;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quarivia.platform.jna.windows.NOTIFYICONDATA;
import quarivia.platform.jna.windows.Shell32;
import quarivia.platform.jna.windows.User32;

public class WindowsTrayIcon implements TrayIcon {

  private static final Logger log = LoggerFactory.getLogger(WindowsTrayIcon.class);

  private final User32 user32 = User32.INSTANCE;
  private final Shell32 shell32 = Shell32.INSTANCE;
  private final GDI32 gdi32 = GDI32.INSTANCE;

  /**
   * Private message ID, WM_USER plus one, that the shell sends to the window when the tray icon
   * gets mouse input.
   */
  final int WM_CUSTOM_MESSAGE_ID = WinUser.WM_USER + 1;

  private final String title;
  private final Runnable openRequest;
  private final Runnable quitRequested;

  /**
   * HICONs keyed by absolute path; each handle lives until hide destroys it.
   */
  private final Map<String, WinDef.HICON> icons = new HashMap<>();

  /**
   * A fresh latch per show, counted down by the loop thread once the window procedure is in place.
   */
  private CountDownLatch eventLoopInitialized;
  private Thread eventLoopThread = null;
  private WinDef.HWND windowHandle;
  // Held for the loop's lifetime: JNA frees a callback's native code once its object is collected.
  private WinUser.WindowProc windowProc;

  public WindowsTrayIcon(String title, Runnable openRequest, Runnable quitRequested) {
    this.title = title;
    this.openRequest = openRequest;
    this.quitRequested = quitRequested;
  }

  @Override
  public void show(Path iconPath) throws IOException {
    log.debug("Showing tray icon " + iconPath.toString());

    if (eventLoopThread != null) {
      throw new IllegalStateException("Already initialized");
    }

    eventLoopInitialized = new CountDownLatch(1);
    eventLoopThread = new Thread(() -> {
      runEventLoop();
      // Cleared when the loop returns, so updateIcon and hide then report not initialized and show
      // may run again.
      eventLoopThread = null;
    }, "tray-event-loop");
    eventLoopThread.start();

    try {
      // Waiting here means windowHandle, written by the loop thread, is set before it goes into
      // the notify data.
      eventLoopInitialized.await();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }

    NOTIFYICONDATA notifyIconData = new NOTIFYICONDATA();
    notifyIconData.hWnd = windowHandle;
    // NIF_MESSAGE routes mouse events to WM_CUSTOM_MESSAGE_ID; NIF_ICON and NIF_TIP make hIcon and
    // szTip take effect.
    notifyIconData.uFlags = NOTIFYICONDATA.NIF_MESSAGE | NOTIFYICONDATA.NIF_ICON | NOTIFYICONDATA.NIF_TIP;
    notifyIconData.hIcon = getIcon(iconPath);
    notifyIconData.szTip = title.getBytes();
    notifyIconData.uCallbackMessage = WM_CUSTOM_MESSAGE_ID;
    notifyIconData.cbSize = notifyIconData.size();

    // 0 = NIM_ADD
    if (!shell32.Shell_NotifyIconA(0, notifyIconData)) {
      throw new RuntimeException("Failed to add tray icon. " + Kernel32Util.getLastErrorMessage());
    }
  }

  @Override
  public void updateIcon(Path iconPath) throws IOException {
    if (log.isTraceEnabled()) {
      log.trace("Updating tray icon to " + iconPath.toString());
    }
    
    if (eventLoopThread == null) {
      throw new IllegalStateException("Not initialized");
    }

    if (Files.notExists(iconPath)) {
      throw new IllegalArgumentException("Icon does not exist " + iconPath);
    }

    NOTIFYICONDATA notifyIconData = new NOTIFYICONDATA();
    notifyIconData.hWnd = windowHandle;
    // Only NIF_ICON is set, so the tooltip and callback message from show stay as they were; the
    // icon is matched by the same hWnd.
    notifyIconData.uFlags = NOTIFYICONDATA.NIF_ICON;
    notifyIconData.hIcon = getIcon(iconPath);
    notifyIconData.cbSize = notifyIconData.size();

    // 1 = NIM_MODIFY
    if (!shell32.Shell_NotifyIconA(1, notifyIconData)) {
      throw new RuntimeException("Failed to update tray icon. " + Kernel32Util.getLastErrorMessage());
    }
  }

  @Override
  public void hide() {
    log.debug("Hiding tray icon");

    if (eventLoopThread == null) {
      throw new IllegalStateException("Not initialized");
    }

    // WM_QUIT makes GetMessageA return 0 on the loop thread, which then leaves the loop and
    // destroys the window there.
    if (!user32.PostMessageA(windowHandle, WinUser.WM_QUIT, new WinDef.WPARAM(0), new WinDef.LPARAM(0))) {
      throw new RuntimeException("Failed to post quit message. " + Kernel32Util.getLastErrorMessage());
    }

    NOTIFYICONDATA notifyIconData = new NOTIFYICONDATA();
    notifyIconData.hWnd = windowHandle;
    notifyIconData.cbSize = notifyIconData.size();

    // 2 = NIM_DELETE
    if (!shell32.Shell_NotifyIconA(2, notifyIconData)) {
      throw new RuntimeException("Failed to remove tray icon. " + Kernel32Util.getLastErrorMessage());
    }

    // Icon handles are destroyed only after the shell has dropped the tray icon, and the cache is
    // cleared so no destroyed handle is handed out again.
    icons.values().forEach(hIcon -> {
      if (!user32.DestroyIcon(hIcon)) {
        throw new RuntimeException("Failed to remove tray icon. " + Kernel32Util.getLastErrorMessage());
      }
    });

    icons.clear();
  }

  private void runEventLoop() {
    // Style 0 leaves the window hidden; it serves only as the target for the shell's callback
    // message and for WM_QUIT.
    windowHandle = user32.CreateWindowExA(0, "STATIC", title, 0, 0, 0, 0, 0, null, null, null, null);

    if (windowHandle == null) {
      throw new RuntimeException("Failed to create window. " + Kernel32Util.getLastErrorMessage());
    }

    windowProc = (hWnd, uMsg, wParam, lParam) -> {
      // The shell passes the icon's mouse message in lParam; only a left-button release triggers
      // openRequest, everything else goes to DefWindowProcA.
      if (uMsg == WM_CUSTOM_MESSAGE_ID) {
        // 514 = WM_LBUTTONUP
        if (lParam.intValue() == 514) {
          openRequest.run();
          return new WinDef.LRESULT(0);
        }
      }
      return user32.DefWindowProcA(hWnd, uMsg, wParam, lParam);
    };

    // SetWindowLongPtrA returns the previous procedure, so 0 is taken as failure; the latch opens
    // only after this succeeds.
    if (user32.SetWindowLongPtrA(windowHandle, WinUser.GWL_WNDPROC, windowProc) == 0) {
      throw new RuntimeException("Failed to SetWindowLongPtrA" + Kernel32Util.getLastErrorMessage());
    }

    eventLoopInitialized.countDown();

    log.debug("Tray event loop starting");

    WinUser.MSG msg = new WinUser.MSG();
    while (user32.GetMessageA(msg, null, 0, 0) != 0) {
      user32.TranslateMessage(msg);
      user32.DispatchMessageA(msg);
    }

    log.debug("Tray event loop stopped");

    // DestroyWindow runs here because a window can only be destroyed by the thread that created
    // it.
    if (!user32.DestroyWindow(windowHandle)) {
      throw new RuntimeException("Failed to destroy window. " + Kernel32Util.getLastErrorMessage());
    }
  }

  private WinDef.HICON getIcon(Path pngFile) throws IOException {
    String key = pngFile.toAbsolutePath().toString();

    // A path seen before, given relative or absolute, reuses the first HICON even if the file has
    // changed since.
    if (icons.containsKey(key)) {
      return icons.get(key);
    }

    WinDef.HICON icon = createHIconFromPng(pngFile);
    icons.put(key, icon);

    return icon;
  }

  private WinDef.HICON createHIconFromPng(Path pngFile) throws IOException {
    if (log.isTraceEnabled()) {
      log.trace("Loading PNG icon " + pngFile);
    }
    BufferedImage image = ImageIO.read(pngFile.toFile());

    WinDef.HBITMAP bitmap = createBitmap(image);
    WinGDI.ICONINFO iconInfo = createIconInfoFromBitmap(bitmap);

    // CreateIconIndirect copies the bitmap, so the DIB section is deleted right after and only the
    // icon handle is kept.
    WinDef.HICON hIcon = user32.CreateIconIndirect(iconInfo);

    gdi32.DeleteObject(bitmap);

    return hIcon;
  }

  private WinGDI.ICONINFO createIconInfoFromBitmap(WinDef.HBITMAP hBitmap) {
    WinGDI.ICONINFO iconInfo = new WinGDI.ICONINFO();
    // fIcon true marks an icon rather than a cursor; the same 32-bit bitmap serves as both mask
    // and color.
    iconInfo.fIcon = true;
    iconInfo.hbmMask = hBitmap;
    iconInfo.hbmColor = hBitmap;

    return iconInfo;
  }

  private WinDef.HBITMAP createBitmap(BufferedImage image) {
    int w = image.getWidth(null);
    int h = image.getHeight(null);

    // The screen DC only seeds a compatible memory DC; both are released in the finally block
    // while the bitmap goes back to the caller.
    WinDef.HDC screenDC = user32.GetDC(null);
    WinDef.HDC memDC = gdi32.CreateCompatibleDC(screenDC);
    WinDef.HBITMAP hBitmap = null;

    try {
      // Drawing into a premultiplied ARGB buffer fixes the raster band order to R, G, B, A for the
      // reads below.
      BufferedImage buf = new BufferedImage(w, h,
          BufferedImage.TYPE_INT_ARGB_PRE);

      Graphics2D g = (Graphics2D) buf.getGraphics();
      g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
      g.drawImage(image, 0, 0, w, h, null);

      WinGDI.BITMAPINFO bmi = new WinGDI.BITMAPINFO();
      bmi.bmiHeader.biWidth = w;
      // A positive height marks a bottom-up DIB. A 16x16 icon needs 16*16*4 = 1024 bytes.
      bmi.bmiHeader.biHeight = h;
      bmi.bmiHeader.biPlanes = 1;
      bmi.bmiHeader.biBitCount = 32;
      bmi.bmiHeader.biCompression = WinGDI.BI_RGB;
      bmi.bmiHeader.biSizeImage = w * h * 4;

      Memory memory = new Memory(w * h * 32 * 4);

      PointerByReference pointerRef = new PointerByReference(memory);
      hBitmap = gdi32.CreateDIBSection(memDC, bmi, WinGDI.DIB_RGB_COLORS,
          pointerRef, null, 0);


      // CreateDIBSection stores the address of the section's pixel memory in pointerRef; when it
      // is null the bitmap is returned without pixels.
      Pointer pointerToBits = pointerRef.getValue();
      if (pointerToBits == null) {
        log.error("The image was invalid", Kernel32Util.getLastErrorMessage());
      } else {
        Raster raster = buf.getData();
        int[] pixel = new int[4];
        int[] bits = new int[w * h];

        // bottom-up rows with red and blue swapped for the DIB
        for (int y = 0; y < h; y++) {
          for (int x = 0; x < w; x++) {
            // Destination row y reads source row h - y - 1, so for h = 16 row 0 takes the image's
            // last row.
            raster.getPixel(x, h - y - 1, pixel);

            int red   = (pixel[2] & 0xFF) << 0;
            int green = (pixel[1] & 0xFF) << 8;
            int blue  = (pixel[0] & 0xFF) << 16;
            int alpha = (pixel[3] & 0xFF) << 24; 

            // Example: samples R 0x10, G 0x20, B 0x30, A 0xFF give 0xFF102030, stored
            // little-endian as bytes 30 20 10 FF, the blue-green-red-alpha order of a 32-bit DIB.
            bits[x + y * w] = alpha | red | green | blue;
          }
        }
        pointerToBits.write(0, bits, 0, bits.length);
      }

      return hBitmap;
    } finally {
      user32.ReleaseDC(null, screenDC);
      gdi32.DeleteDC(memDC);
    }
  }

  private WinGDI.BITMAPINFO createBitmapInfo(BufferedImage image) {
    WinGDI.BITMAPINFO bmi = new WinGDI.BITMAPINFO();
    bmi.bmiHeader.biWidth = image.getWidth();
    bmi.bmiHeader.biHeight = -image.getHeight();
    bmi.bmiHeader.biPlanes = 1;
    bmi.bmiHeader.biBitCount = 32;
    bmi.bmiHeader.biCompression = WinGDI.BI_RGB;

    return bmi;
  }

}
