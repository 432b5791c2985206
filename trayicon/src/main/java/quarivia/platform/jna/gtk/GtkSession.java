package quarivia.platform.jna.gtk;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

/**
 * Runs the GTK main loop on a daemon thread and executes actions on it, waiting for each one.
 */
public class GtkSession {

  /** Minimal GLib binding, used to queue work onto the GTK loop. */
  private interface GLib extends Library {

    GLib INSTANCE = Native.load("glib-2.0", GLib.class);

    interface GSourceFunc extends Callback {
      int callback(Pointer data);
    }

    int g_idle_add(GSourceFunc function, Pointer data);

  }

  /** G_SOURCE_REMOVE: an idle callback returning it runs only once. */
  private static final int G_SOURCE_REMOVE = 0;

  /** Queued callbacks stay referenced here until they ran, so JNA cannot free them earlier. */
  private final Set<GLib.GSourceFunc> pending = ConcurrentHashMap.newKeySet();

  private volatile Thread thread;
  private volatile boolean running;

  /**
   * Starts the loop thread and returns once GTK is initialised; throws if initialisation failed,
   * e.g. because there is no display.
   */
  public void startEventLoop() {
    CompletableFuture<Boolean> init = new CompletableFuture<>();

    Thread loopThread = new Thread(() -> {
      try {
        // gtk_init_check, unlike gtk_init, reports a missing display instead of exiting the process.
        running = Gtk.INSTANCE.gtk_init_check(null, null);
        init.complete(running);
      } catch (Throwable t) {
        init.completeExceptionally(t);
      }
      if (running) {
        Gtk.INSTANCE.gtk_main();
        running = false;
      }
    }, "gtk-event-loop");
    loopThread.setDaemon(true);
    thread = loopThread;
    loopThread.start();

    boolean initialised;
    try {
      initialised = init.get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    } catch (ExecutionException e) {
      throw new IllegalStateException("GTK could not be initialised", e.getCause());
    }
    if (!initialised) {
      throw new IllegalStateException("GTK could not be initialised");
    }
  }

  /**
   * Runs the action on the GTK thread and waits for it; a failure of the action is rethrown here.
   */
  public void run(Consumer<Gtk> action) {
    if (Thread.currentThread() == thread) {
      // Already on the loop, e.g. from a menu callback; queuing and waiting would deadlock.
      action.accept(Gtk.INSTANCE);
      return;
    }
    if (!running) {
      throw new IllegalStateException("GTK event loop is not running");
    }

    CompletableFuture<Void> done = new CompletableFuture<>();
    GLib.GSourceFunc callback = new GLib.GSourceFunc() {
      @Override
      public int callback(Pointer data) {
        try {
          action.accept(Gtk.INSTANCE);
          done.complete(null);
        } catch (Throwable t) {
          done.completeExceptionally(t);
        } finally {
          pending.remove(this);
        }
        return G_SOURCE_REMOVE;
      }
    };
    pending.add(callback);
    GLib.INSTANCE.g_idle_add(callback, null);

    try {
      done.get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    } catch (ExecutionException e) {
      if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      }
      throw new RuntimeException(e.getCause());
    }
  }

  /** Ends the loop started by startEventLoop and waits for its thread to finish. */
  public void quit() {
    Thread loopThread = thread;
    run(Gtk::gtk_main_quit);
    running = false;
    if (loopThread != null && loopThread != Thread.currentThread()) {
      try {
        loopThread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new RuntimeException(e);
      }
    }
  }

}
