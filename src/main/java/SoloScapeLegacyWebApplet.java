/*
 * Runs a game client subclass as a browser wrapper: main schedules startup on the Swing event
 * thread, and init sets the client's static and inherited fields through reflection, builds the
 * drawing component and starts two daemon threads. Every 500 ms the monitor thread polls the
 * static flag ax and several instance fields to hold fixed mode, repaint, suppress a post-login
 * interface, log state, announce readiness and, after set delays, turn on runtime HD and resizable
 * sizing. The optional repaint pump thread only repaints. The per-instance volatile fields are the
 * state these threads share, and most one-shot steps are gated on timestamps recorded by earlier
 * steps. Settings come from WebclientConfig and from system properties named
 * soloscape.webclient.*.
 */
import client.Client;
import client.R;
import client.V;
import client.aQ;
import client.aY;
import client.bg;
import client.bh;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.URL;

import javax.swing.SwingUtilities;

import soloscape.ClientUiPolish;
import soloscape.WebclientConfig;

/**
 * Overrides getCodeBase and getParameter so host and ports come from WebclientConfig rather than
 * from an embedding page, and overrides init to run the reflective bootstrap.
 */
public final class SoloScapeLegacyWebApplet extends Client {
	private static final long serialVersionUID = 1L;

	/**
	 * Set once, on the first monitor tick where static ax reads true; the gameplay-ready fallback
	 * needs it.
	 */
	private volatile boolean playableAnnounced;
	private volatile boolean gameplayReadyAnnounced;
	private volatile boolean runtimeHdEnabled;
	/**
	 * Becomes true after three quiet ticks in maybeAutoCloseWelcome or when gameplay-ready is
	 * announced; runtime HD and runtime resizable both wait for it.
	 */
	private volatile boolean welcomeAutoClosed;
	/**
	 * Once any autoclose attempt throws, this stays true and autoclose is skipped for the rest of
	 * the run.
	 */
	private volatile boolean welcomeAutoCloseFailed;
	/**
	 * Counts ticks on which the reset fields were written; quiet ticks are counted only after at
	 * least one attempt.
	 */
	private volatile int welcomeAutoCloseAttempts;
	/**
	 * Reset to 0 when ax is false or an interface is still open; ticks that match neither rule
	 * leave it unchanged.
	 */
	private volatile int welcomeAutoCloseQuietTicks;
	/**
	 * Timestamps in milliseconds; 0 means the event has not happened, and every delay check treats
	 * 0 as not ready.
	 */
	private volatile long playableAnnouncedAt;
	private volatile long gameplayReadyAnnouncedAt;
	private volatile long runtimeResizableAllowedAt;
	/**
	 * Incremented on every monitor tick by maybeTraceClientState and printed as tick= in the trace
	 * lines.
	 */
	private volatile int stateTraceTick;
	/**
	 * Null until bootstrap builds the frame; repaint and resize skip the component while it is
	 * null.
	 */
	private volatile Component webclientComponent;

	public static void main(String[] args) {
		System.out.println("SoloScapeLegacyWebApplet: starting browser wrapper.");
		try {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					SoloScapeLegacyWebApplet.startApplet();
				}
			});
		} catch (Throwable t) {
			System.out.println("SoloScapeLegacyWebApplet: failed to schedule startup.");
			t.printStackTrace();
		}

		// Keeps the main thread alive forever; interrupts are ignored, so main never returns.
		while (true) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Runs on the event thread and prints startup errors instead of rethrowing them. The 765x503
	 * size set here matches the fixed size bootstrap uses.
	 */
	private static void startApplet() {
		try {
			ClientUiPolish.install();
			SoloScapeLegacyWebApplet applet = new SoloScapeLegacyWebApplet();
			applet.setPreferredSize(new Dimension(765, 503));
			applet.setSize(765, 503);
			applet.init();
			System.out.println("SoloScapeLegacyWebApplet: startup returned.");
		} catch (Throwable t) {
			System.out.println("SoloScapeLegacyWebApplet: startup failed.");
			t.printStackTrace();
		}
	}

	/**
	 * Writes Client statics before anything else in bootstrap. m, n, o and p all follow
	 * WebclientConfig.hdMode, and ch/ci/cj get the 0/765/503 triple that
	 * enforceFixedModeWhenNeeded later checks for and restores. A missing field is only logged, so
	 * startup goes on.
	 */
	private static void forceSoloScapeDefaults() {
		boolean hdUi = WebclientConfig.hdMode();

		setStaticInt("cu", 474);
		setStaticBoolean("J", true);
		setStaticBoolean("m", hdUi);
		setStaticBoolean("n", hdUi);
		setStaticBoolean("o", hdUi);
		setStaticBoolean("p", hdUi);
		setStaticBoolean("q", false);
		setStaticBoolean("r", true);
		setStaticBoolean("I", false);
		setStaticBoolean("H", false);
		setStaticInt("ch", 0);
		setStaticInt("ci", 765);
		setStaticInt("cj", 503);
	}

	/**
	 * bh.bf and bh.bg run first, then bh.m and bh.n are copied into Client's static bg[] fields a
	 * and b. A failure is logged and bootstrap continues without these arrays.
	 */
	private static void loadCustomSprites() {
		try {
			bh.bf();
			bh.bg();
			setStaticField("a", bg[].class, bh.m);
			setStaticField("b", bg[].class, bh.n);
			System.out.println("SoloScapeLegacyWebApplet: custom sprites loaded.");
		} catch (Throwable t) {
			System.out.println("SoloScapeLegacyWebApplet: failed to load custom sprites.");
			t.printStackTrace();
		}
	}

	/**
	 * The order is aY.nE, then aY.a with the resolved host address, then Client.p, then the static
	 * o. InetAddress.getByName can block on a name lookup; if it throws, the later steps in this
	 * method are skipped and only a log line shows it.
	 */
	private static void preBootstrapClientRuntime() {
		try {
			aY.nE = 32;
			aY.a(InetAddress.getByName(WebclientConfig.host()));
			Client.p();

			// Runs the client's private static bootstrap routine by reflection.
			invokeClientStatic("o");

			System.out.println("SoloScapeLegacyWebApplet: client runtime pre-bootstrap complete.");
		} catch (Throwable t) {
			System.out.println("SoloScapeLegacyWebApplet: client runtime pre-bootstrap failed.");
			t.printStackTrace();
		}
	}

	/**
	 * Invokes the first declared static zero-argument method of Client with this name; non-static
	 * or overloaded matches are skipped. It throws NoSuchMethodException if none matches, and
	 * errors raised inside the method come back wrapped in InvocationTargetException.
	 */
	private static void invokeClientStatic(String methodName) throws Exception {
		Method[] methods = Client.class.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			if (!methodName.equals(method.getName()) || method.getParameterTypes().length != 0) {
				continue;
			}
			if (!Modifier.isStatic(method.getModifiers())) {
				continue;
			}
			method.setAccessible(true);
			method.invoke(null);
			return;
		}

		throw new NoSuchMethodException(methodName);
	}

	private static void setStaticBoolean(String fieldName, boolean value) {
		setStaticField(fieldName, boolean.class, Boolean.valueOf(value));
	}

	private static void setStaticInt(String fieldName, int value) {
		setStaticField(fieldName, int.class, Integer.valueOf(value));
	}

	/**
	 * Matches a static field by name and by exact declared type, so two fields that share a name
	 * are told apart by type. For example, b of type bg[] gets the sprite array, and b of type
	 * Client gets this instance. It never throws; a missing field or a failed write is only
	 * logged.
	 */
	private static void setStaticField(String fieldName, Class type, Object value) {
		try {
			Field[] fields = Client.class.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				if (!fieldName.equals(field.getName()) || !field.getType().equals(type)) {
					continue;
				}
				if (!Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				field.setAccessible(true);
				field.set(null, value);
				return;
			}

			System.out.println("SoloScapeLegacyWebApplet: static field not found: " + fieldName);
		} catch (Throwable t) {
			System.out.println("SoloScapeLegacyWebApplet: failed to set field " + fieldName);
			t.printStackTrace();
		}
	}

	@Override
	public URL getCodeBase() {
		try {
			// Uses a fixed http URL on port 80 under /webclient-legacy/; if building the URL
			// throws, the inherited code base is returned.
			return new URL("http", WebclientConfig.host(), 80, "/webclient-legacy/");
		} catch (Exception ignored) {
			return super.getCodeBase();
		}
	}

	@Override
	public String getParameter(String name) {
		// A null name returns null before any alias check, so no comparison is made against null.
		if (name == null) {
			return null;
		}
		// Several alias names map to the same WebclientConfig value; any other name falls through
		// to the inherited lookup.
		if ("server".equals(name) || "host".equals(name) || "game_host".equals(name) || "server_host".equals(name)) {
			return WebclientConfig.host();
		}
		if ("port".equals(name) || "game_port".equals(name) || "server_port".equals(name)) {
			return String.valueOf(WebclientConfig.gamePort());
		}
		if ("file_port".equals(name) || "cache_port".equals(name)) {
			return String.valueOf(WebclientConfig.filePort());
		}
		if ("modewhat".equals(name) || "modewhere".equals(name)) {
			return "0";
		}
		return super.getParameter(name);
	}

	@Override
	public void init() {
		System.out.println("SoloScapeLegacyWebApplet: init.");
		bootstrapAppletRuntime();
	}

	/**
	 * The order matters: defaults and dT/dU are set before the static J runs, af and the
	 * pre-bootstrap come next, then sprites, and only then the instance fields and the call
	 * a(this, 1). If any step throws, the monitor and pump threads are never started.
	 */
	private void bootstrapAppletRuntime() {
		try {
			forceSoloScapeDefaults();
			setStaticInt("dT", 10);
			setStaticInt("dU", 0);
			invokeClientStatic("J");
			setStaticBoolean("af", true);
			preBootstrapClientRuntime();
			loadCustomSprites();

			// Stores this instance in Client's static field b of type Client, which is told apart
			// by type from the bg[] field b written during sprite loading.
			setStaticField("b", Client.class, this);

			int width = 765;
			int height = 503;
			Component frame = (Component) createWebclientFrame(width, height);
			this.webclientComponent = frame;

			setInheritedField(this, "c", V.class, V.a_6());
			setInheritedField(this, "mq", int.class, Integer.valueOf(width));
			setInheritedField(this, "mr", int.class, Integer.valueOf(height));
			// Field a is written twice with different types: the frame's runtime class here and
			// Graphics on the next line. setInheritedField needs an exact type match, so a field
			// declared as a supertype of the frame class would not be found.
			setInheritedField(this, "a", frame.getClass(), frame);
			// Component.getGraphics returns null while the component is not displayable.
			// maybeResizeRuntimeSurface writes this field again on each resizable tick.
			setInheritedField(this, "a", Graphics.class, frame.getGraphics());
			setInheritedField(this, "A", R.class, new R(width, height));
			a(this, 1);

			// Both threads start only after every field above is written, so their first reads see
			// the bootstrapped state.
			startWebclientMonitor();
			startWebclientRepaintPump();
			System.out.println("SoloScapeLegacyWebApplet: applet thread started.");
		} catch (Throwable t) {
			System.out.println("SoloScapeLegacyWebApplet: applet bootstrap failed.");
			t.printStackTrace();
		}
	}

	/**
	 * Loads client.aS by name and calls its (aQ, int, int) constructor with this and the size. The
	 * result is cast to Component by the caller.
	 */
	private Object createWebclientFrame(int width, int height) throws Exception {
		Class frameClass = Class.forName("client.aS");
		Constructor constructor = frameClass.getDeclaredConstructor(new Class[] { aQ.class, int.class, int.class });
		constructor.setAccessible(true);
		return constructor.newInstance(new Object[] { this, Integer.valueOf(width), Integer.valueOf(height) });
	}

	private void startWebclientMonitor() {
		Thread monitor = new Thread(new Runnable() {
			@Override
			public void run() {
				// Each tick runs its steps in a fixed order. Runtime HD is checked before runtime
				// resizable is allowed, so in resizable mode HD always comes on at least one tick
				// after that allowance. Any throw is logged, and the loop waits 1000 ms instead of
				// 500 ms before the next try.
				while (true) {
					try {
						enforceFixedModeWhenNeeded();
						refreshBrowserGraphics();
						maybeAutoCloseWelcome();
						maybeTraceClientState();
						// One-shot: the first tick with ax true records the time used by the
						// gameplay-ready fallback.
						if (!playableAnnounced && getStaticBoolean("ax")) {
							playableAnnounced = true;
							playableAnnouncedAt = System.currentTimeMillis();
							System.out.println("SoloScapeLegacyWebApplet: playable-in-game " + clientStateSummary());
						}
						maybeAnnounceGameplayReady();
						maybeEnableRuntimeHd();
						maybeAllowRuntimeResizable();
						maybeResizeRuntimeSurface();
						Thread.sleep(500L);
					} catch (Throwable t) {
						System.out.println("SoloScapeLegacyWebApplet: monitor tick failed.");
						t.printStackTrace();
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}, "SoloScape legacy webclient monitor");
		monitor.setDaemon(true);
		monitor.start();
	}

	private void startWebclientRepaintPump() {
		Thread pump = new Thread(new Runnable() {
			@Override
			public void run() {
				// The default of 0 makes the thread return at once, so the pump only runs when the
				// property is set. Values are clamped to 0..60.
				int repaintFps = intProperty("soloscape.webclient.repaintFps", 0, 0, 60);
				if (repaintFps <= 0) {
					return;
				}

				// For example, 30 fps gives 1000/30 = 33 ms between repaints, and 60 gives 16 ms;
				// the outer max keeps the delay at least 1 ms.
				long repaintDelayMs = Math.max(1L, 1000L / Math.max(1, repaintFps));
				while (true) {
					try {
						refreshBrowserGraphics();
						Thread.sleep(repaintDelayMs);
					} catch (Throwable t) {
						System.out.println("SoloScapeLegacyWebApplet: repaint pump tick failed.");
						t.printStackTrace();
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}, "SoloScape legacy webclient repaint pump");
		pump.setDaemon(true);
		try {
			// Math.min with MAX_PRIORITY (10) keeps the value at 6; a refusal to set priority is
			// ignored and the thread still starts.
			pump.setPriority(Math.min(Thread.MAX_PRIORITY, 6));
		} catch (Throwable ignored) {
		}
		pump.start();
	}

	private void maybeAutoCloseWelcome() {
		// Off unless the autocloseWelcome property is set, and off for good after any failure.
		if (welcomeAutoCloseFailed || !booleanProperty("soloscape.webclient.autocloseWelcome")) {
			return;
		}

		try {
			if (!getStaticBoolean("ax")) {
				welcomeAutoCloseQuietTicks = 0;
				return;
			}

			int currentInterfaceId = getInheritedInt(this, "gO", -1);
			int openSidebarId = getInheritedInt(this, "dc", -1);
			int lastLoginResponse = getInheritedInt(this, "fY", 0);
			// Any one of three cases counts as open: gO equals 15244, dc equals 3559, or fY is
			// non-zero while dc is not -1. For example, fY=5 with dc=12 counts as open, but fY=5
			// with dc=-1 does not.
			boolean gameplayInterfaceStillOpen = currentInterfaceId == 15244
					|| openSidebarId == 3559
					|| (lastLoginResponse != 0 && openSidebarId != -1);
			if (!gameplayInterfaceStillOpen) {
				// Quiet ticks count only after at least one attempt and only when gO and dc are -1
				// and fY is 0. At three such ticks welcomeAutoClosed is set and a single log line
				// is printed.
				if (welcomeAutoCloseAttempts > 0
						&& currentInterfaceId == -1
						&& openSidebarId == -1
						&& lastLoginResponse == 0) {
					welcomeAutoCloseQuietTicks++;
					if (!welcomeAutoClosed && welcomeAutoCloseQuietTicks >= 3) {
						welcomeAutoClosed = true;
						System.out.println("SoloScapeLegacyWebApplet: post-login welcome suppressed; interfaces stable closed");
					}
				}
				return;
			}
			welcomeAutoCloseQuietTicks = 0;

			// Each open tick writes all the fields below again, so an interface that reopens is
			// reset again on the next tick.
			welcomeAutoCloseAttempts++;

			setInheritedField(this, "fY", int.class, Integer.valueOf(0));
			setInheritedField(this, "dc", int.class, Integer.valueOf(-1));
			setInheritedField(this, "gO", int.class, Integer.valueOf(-1));
			setStaticField("fE", int.class, Integer.valueOf(0));
			setInheritedField(this, "cL", int.class, Integer.valueOf(-1));
			setInheritedField(this, "gt", int.class, Integer.valueOf(-1));

			trySetInheritedBoolean(this, "D", false);
			trySetInheritedBoolean(this, "E", true);
			trySetInheritedBoolean(this, "B", true);
			setStaticBoolean("J", true);
			// Writes null into a String field c; the earlier write of c in bootstrap used type V,
			// so this targets a different field.
			trySetInheritedString(this, "c", null);
			setInheritedField(this, "gE", int.class, Integer.valueOf(-1));
			setInheritedField(this, "eI", int.class, Integer.valueOf(-1));
			setInheritedField(this, "gi", int.class, Integer.valueOf(0));

			// Calls the private no-argument S found by walking up from this class; if it is
			// missing, NoSuchMethodException ends up in the catch below and turns autoclose off.
			invokePrivateNoArg(this, "S");
			refreshBrowserGraphics();
			// Throttles the log to attempts 1 to 3 and then every 20th, such as 20 and 40, and
			// stops logging once welcomeAutoClosed is true.
			if (!welcomeAutoClosed && (welcomeAutoCloseAttempts <= 3 || welcomeAutoCloseAttempts % 20 == 0)) {
				System.out.println("SoloScapeLegacyWebApplet: suppressing post-login welcome gO=" + currentInterfaceId
						+ " dc=" + openSidebarId + " lastLogin=" + lastLoginResponse
						+ " attempts=" + welcomeAutoCloseAttempts);
			}
		} catch (Throwable t) {
			welcomeAutoCloseFailed = true;
			System.out.println("SoloScapeLegacyWebApplet: post-login welcome autoclose failed.");
			t.printStackTrace();
		}
	}

	private void refreshBrowserGraphics() {
		try {
			// No repaint happens until ax is true and the component exists; errors are swallowed
			// so a pump tick never fails here.
			if (!getStaticBoolean("ax")) {
				return;
			}
			Component component = this.webclientComponent;
			if (component == null) {
				return;
			}
			component.repaint();
		} catch (Throwable ignored) {
		}
	}

	private void maybeAnnounceGameplayReady() {
		if (gameplayReadyAnnounced) {
			return;
		}

		try {
			if (!getStaticBoolean("ax")) {
				return;
			}

			int currentInterfaceId = getInheritedInt(this, "gO", -1);
			int openSidebarId = getInheritedInt(this, "dc", -1);
			int interfaceState = getInheritedInt(this, "ey", -1);
			// The normal path needs gO and dc both -1 and ey equal to 2.
			boolean noWelcomeInterface = currentInterfaceId == -1 && openSidebarId == -1;
			boolean gameplayVisible = noWelcomeInterface && interfaceState == 2;

			boolean fallback = false;
			if (!gameplayVisible) {
				// In requested resizable mode there is no fallback unless
				// allowWelcomeResizeFallback is set; the method waits for the normal condition
				// instead.
				if (WebclientConfig.requestedResizableMode()
						&& !booleanProperty("soloscape.webclient.allowWelcomeResizeFallback")) {
					return;
				}
				if (!playableAnnounced || !getStaticBoolean("ax") || interfaceState != 2) {
					return;
				}

				long fallbackMs = 3500L;
				try {
					// Long.getLong returns the default when the property is absent or not a
					// number; the catch covers a refused property read.
					fallbackMs = Long.getLong("soloscape.webclient.gameplayReadyFallbackMs", fallbackMs);
				} catch (Throwable ignored) {
				}
				if (fallbackMs < 0L) {
					fallbackMs = 0L;
				}
				// For example, with playable at 10000 ms and the default 3500 ms, a tick at 13000
				// returns and a tick at 13500 or later announces. Negative settings are clamped to
				// 0 above.
				if (playableAnnouncedAt == 0L || System.currentTimeMillis() - playableAnnouncedAt < fallbackMs) {
					return;
				}
				fallback = true;
			}

			gameplayReadyAnnounced = true;
			// Setting welcomeAutoClosed here unblocks HD and resizable even when autoclose never
			// ran.
			welcomeAutoClosed = true;
			gameplayReadyAnnouncedAt = System.currentTimeMillis();
			System.out.println("SoloScapeLegacyWebApplet: gameplay-ready " + (fallback ? "fallback " : "")
					+ clientStateSummary());
		} catch (Throwable ignored) {
		}
	}

	private void maybeAllowRuntimeResizable() {
		try {
			if (!WebclientConfig.requestedResizableMode()) {
				return;
			}
			// One-shot: once WebclientConfig reports runtime resizable as allowed, this returns at
			// once.
			if (WebclientConfig.runtimeResizableAllowed()) {
				return;
			}
			if (!welcomeAutoClosed || !gameplayReadyAnnounced) {
				return;
			}
			long readyAt = gameplayReadyAnnouncedAt;
			long delayMs = 250L;
			try {
				delayMs = Long.getLong("soloscape.webclient.runtimeResizableDelayMs", delayMs);
			} catch (Throwable ignored) {
			}
			if (delayMs < 0L) {
				delayMs = 0L;
			}
			// With the default 250 ms and 500 ms ticks, the allowance usually lands on the next
			// tick after gameplay-ready. The logged delayMs is the real elapsed time, not the
			// setting.
			if (readyAt == 0L || System.currentTimeMillis() - readyAt < delayMs) {
				return;
			}

			WebclientConfig.allowRuntimeResizable();
			runtimeResizableAllowedAt = System.currentTimeMillis();
			System.out.println("SoloScapeLegacyWebApplet: runtime resizable allowed " + clientStateSummary()
					+ " delayMs=" + (runtimeResizableAllowedAt - readyAt));
		} catch (Throwable ignored) {
		}
	}

	private void maybeEnableRuntimeHd() {
		// Checked only once: runtimeHdEnabled is set on success and also in the catch, so a failed
		// switch is never retried.
		if (runtimeHdEnabled) {
			return;
		}

		try {
			if (!WebclientConfig.requestedHdMode() || !WebclientConfig.deferredHdMode()) {
				return;
			}
			if (!getStaticBoolean("ax")) {
				return;
			}
			if (!welcomeAutoClosed || !gameplayReadyAnnounced) {
				return;
			}

			int currentInterfaceId = getInheritedInt(this, "gO", -1);
			int openSidebarId = getInheritedInt(this, "dc", -1);
			// HD waits while gO or dc is not -1.
			if (currentInterfaceId != -1 || openSidebarId != -1) {
				return;
			}

			long now = System.currentTimeMillis();
			long delayMs = 8000L;
			try {
				delayMs = Long.getLong("soloscape.webclient.runtimeHdDelayMs", delayMs);
			} catch (Throwable ignored) {
			}
			// The delay has a floor of 1000 ms, so a setting of 0 still waits 1 s after
			// gameplay-ready; the default is 8000 ms.
			if (delayMs < 1000L) {
				delayMs = 1000L;
			}
			if (gameplayReadyAnnouncedAt == 0L || now - gameplayReadyAnnouncedAt < delayMs) {
				return;
			}
			// In resizable mode HD also waits for the resizable allowance plus its own delay
			// (default 5000 ms, floor 1000 ms). For example, with ready at 0 and the allowance at
			// 500 ms, both waits pass at 8000 ms, so HD applies on the first tick at or after
			// 8000.
			if (WebclientConfig.requestedResizableMode()) {
				long resizableDelayMs = 5000L;
				try {
					resizableDelayMs = Long.getLong("soloscape.webclient.runtimeHdAfterResizableDelayMs", resizableDelayMs);
				} catch (Throwable ignored) {
				}
				if (resizableDelayMs < 1000L) {
					resizableDelayMs = 1000L;
				}
				if (!WebclientConfig.runtimeResizableAllowed()
						|| runtimeResizableAllowedAt == 0L
						|| now - runtimeResizableAllowedAt < resizableDelayMs) {
					return;
				}
			}
			// If WebclientConfig refuses, the method returns without setting runtimeHdEnabled, so
			// the switch is tried again on the next tick.
			if (!WebclientConfig.enableRuntimeHd()) {
				return;
			}

			// The same static flags forceSoloScapeDefaults sets when hdUi is true, here forced on.
			// The inherited flags after them are written with trySet, and a missing field only
			// produces a log line from setInheritedField.
			setStaticBoolean("m", true);
			setStaticBoolean("n", true);
			setStaticBoolean("o", true);
			setStaticBoolean("p", true);
			setStaticBoolean("q", false);
			setStaticBoolean("r", true);
			setStaticBoolean("I", false);
			trySetInheritedBoolean(this, "as", true);
			trySetInheritedBoolean(this, "aD", true);
			trySetInheritedBoolean(this, "ap", true);
			trySetInheritedBoolean(this, "aE", true);
			trySetInheritedBoolean(this, "aH", true);
			runtimeHdEnabled = true;
			System.out.println("SoloScapeLegacyWebApplet: runtime HD switch applied " + clientStateSummary());
		} catch (Throwable t) {
			runtimeHdEnabled = true;
			System.out.println("SoloScapeLegacyWebApplet: runtime HD switch failed.");
			t.printStackTrace();
		}
	}

	private void maybeResizeRuntimeSurface() {
		try {
			// Runs every tick while resizable mode is active, so the sizes follow changes to
			// WebclientConfig.
			if (!WebclientConfig.resizableMode()) {
				return;
			}

			int width = WebclientConfig.webclientWidth();
			int height = WebclientConfig.webclientHeight();
			// The size never goes below 765x503; for example, 640x480 becomes 765x503, and
			// 1280x400 becomes 1280x503.
			if (width < 765) {
				width = 765;
			}
			if (height < 503) {
				height = 503;
			}

			setStaticBoolean("H", false);
			setPreferredSize(new Dimension(width, height));
			setSize(width, height);
			setInheritedField(this, "mq", int.class, Integer.valueOf(width));
			setInheritedField(this, "mr", int.class, Integer.valueOf(height));

			Component component = this.webclientComponent;
			if (component != null) {
				Dimension size = new Dimension(width, height);
				component.setPreferredSize(size);
				component.setSize(size);
				component.setBounds(0, 0, width, height);
				try {
					// The component's Graphics changes with its size, so field a of type Graphics
					// is written again after each resize.
					setInheritedField(this, "a", Graphics.class, component.getGraphics());
				} catch (Throwable ignored) {
				}
			}
		} catch (Throwable ignored) {
		}
	}

	private void enforceFixedModeWhenNeeded() {
		try {
			// Only fixed mode is held here; in resizable mode maybeResizeRuntimeSurface owns the
			// size.
			if (WebclientConfig.resizableMode()) {
				return;
			}

			int interfaceMode = safeStaticInt("ch");
			int width = safeStaticInt("ci");
			int height = safeStaticInt("cj");
			// safeStaticInt returns -999 for an unreadable field, which never matches, so such a
			// field causes a write attempt and a log line on every tick.
			if (interfaceMode == 0 && width == 765 && height == 503) {
				return;
			}

			setStaticInt("ch", 0);
			setStaticInt("ci", 765);
			setStaticInt("cj", 503);
			setStaticBoolean("H", false);
			// cl is written only in this recovery path and is not part of the check above.
			setStaticInt("cl", 600);
			System.out.println("SoloScapeLegacyWebApplet: enforced fixed webclient mode " + clientStateSummary());
		} catch (Throwable ignored) {
		}
	}

	private void maybeTraceClientState() {
		try {
			stateTraceTick++;
			// Without debugAnimation a line is printed only on ticks that are multiples of 10 (10,
			// 20, ...), about every 5 s at 500 ms per tick. With it, a line is printed every tick.
			if (!booleanProperty("soloscape.webclient.debugAnimation")
					&& (stateTraceTick == 1 || stateTraceTick % 10 != 0)) {
				return;
			}

			StringBuilder line = new StringBuilder();
			int interfaceState = getInheritedInt(this, "ey", -1);
			// Uses the same test as maybeAnnounceGameplayReady: ey equals 2 and gO and dc both -1.
			boolean gameplayVisible = interfaceState == 2
					&& getInheritedInt(this, "gO", -1) == -1
					&& getInheritedInt(this, "dc", -1) == -1;
			line.append("SOLOSCAPE_CLIENT_STATE tick=").append(stateTraceTick);
			line.append(" cS=").append(getInheritedInt(this, "cS", -999));
			line.append(" eo=").append(getInheritedInt(this, "eo", -999));
			line.append(" en=").append(getInheritedInt(this, "en", -999));
			line.append(" ey=").append(interfaceState);
			line.append(" eO=").append(safeStaticInt("eO"));
			line.append(" fM=").append(safeStaticInt("fM"));
			line.append(" ax=").append(safeStaticBoolean("ax"));
			line.append(" sceneReady=").append(gameplayVisible);
			// missingModels is always printed as an empty list.
			line.append(" missingModels=[] ");
			line.append(clientStateSummary());
			System.out.println(line.toString());
			maybeTraceLocalPlayerAnimation();
		} catch (Throwable ignored) {
		}
	}

	private void maybeTraceLocalPlayerAnimation() {
		// Returns unless debugAnimation is set; maybeTraceClientState calls it after every trace
		// line, but the line is printed only in debug mode.
		if (!booleanProperty("soloscape.webclient.debugAnimation")) {
			return;
		}

		try {
			Object player = localPlayer();
			if (player == null) {
				System.out.println("SOLOSCAPE_PLAYER_ANIM tick=" + stateTraceTick + " local=null");
				return;
			}

			StringBuilder line = new StringBuilder();
			line.append("SOLOSCAPE_PLAYER_ANIM");
			line.append(" tick=").append(stateTraceTick);
			line.append(" name=").append(readObjectField(player, "name"));
			// Missing or non-int fields print as -999; every label comes from this code, and each
			// value is the raw field named beside it.
			line.append(" x=").append(readIntField(player, "x", -999));
			line.append(" y=").append(readIntField(player, "y", -999));
			line.append(" path=").append(readIntField(player, "ih", -999));
			line.append(" delay=").append(readIntField(player, "iw", -999));
			line.append(" hY=").append(readIntField(player, "hY", -999));
			line.append(" hZ=").append(readIntField(player, "hZ", -999));
			line.append(" ia=").append(readIntField(player, "ia", -999));
			line.append(" stand=").append(readIntField(player, "hV", -999));
			line.append(" turn=").append(readIntField(player, "hW", -999));
			line.append(" walk=").append(readIntField(player, "iF", -999));
			line.append(" walkBack=").append(readIntField(player, "iG", -999));
			line.append(" walkLeft=").append(readIntField(player, "iH", -999));
			line.append(" walkRight=").append(readIntField(player, "iI", -999));
			line.append(" run=").append(readIntField(player, "hT", -999));
			line.append(" orient=").append(readIntField(player, "hU", -999));
			line.append(" facing=").append(readIntField(player, "iE", -999));
			line.append(" seq=").append(readIntField(player, "ii", -999));
			line.append(" seqFrame=").append(readIntField(player, "ij", -999));
			line.append(" seqDelay=").append(readIntField(player, "il", -999));
			line.append(" forced=").append(readIntField(player, "ib", -999));
			line.append(" visible=").append(readBooleanField(player, "bA", false));
			// Reads hY again with fallback -1 so that a missing field gives "none" rather than a
			// lookup of -999.
			int poseFrame = readIntField(player, "hY", -1);
			line.append(" poseFrame=").append(sequenceFrameSummary(poseFrame, readIntField(player, "hZ", 0)));
			System.out.println(line.toString());
		} catch (Throwable t) {
			System.out.println("SOLOSCAPE_PLAYER_ANIM_ERROR " + t.getClass().getName() + ": " + t.getMessage());
		}
	}

	/**
	 * Returns the value of the first static Client field whose type is client.aL, or null if none
	 * exists or reading fails. getDeclaredFields has no defined order, so with several such fields
	 * the one chosen is not fixed.
	 */
	private static Object localPlayer() {
		try {
			Field[] fields = Client.class.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				if (!Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				if (!field.getType().getName().equals("client.aL")) {
					continue;
				}
				field.setAccessible(true);
				return field.get(null);
			}
		} catch (Throwable ignored) {
		}
		return null;
	}

	/**
	 * Maps frameId through the static e.b(int) to a sequence id and looks it up in the static
	 * array e.a. An id outside the array or a null entry gives "frameId->id:missing".
	 */
	private static String sequenceFrameSummary(int frameId, int frameIndex) {
		if (frameId < 0) {
			return "none";
		}

		try {
			Class sequenceClass = Class.forName("client.e");
			Method getter = sequenceClass.getDeclaredMethod("b", new Class[] { int.class });
			getter.setAccessible(true);
			int sequenceId = ((Integer) getter.invoke(null, new Object[] { Integer.valueOf(frameId) })).intValue();

			Field cacheField = sequenceClass.getDeclaredField("a");
			cacheField.setAccessible(true);
			Object[] cache = (Object[]) cacheField.get(null);
			Object sequence = cache == null || sequenceId < 0 || sequenceId >= cache.length ? null : cache[sequenceId];
			if (sequence == null) {
				return frameId + "->" + sequenceId + ":missing";
			}

			int count = readIntField(sequence, "K", -1);
			int[] frames = (int[]) readObjectField(sequence, "b");
			int animationFrame = -1;
			// An index outside the frames array leaves animationFrame at -1, which prints group=-1
			// and loaded=true.
			if (frames != null && frameIndex >= 0 && frameIndex < frames.length) {
				animationFrame = frames[frameIndex];
			}
			return frameId + "->" + sequenceId
					+ ":count=" + count
					+ ",idx=" + frameIndex
					+ ",frame=" + animationFrame
					+ ",group=" + (animationFrame < 0 ? -1 : (animationFrame >> 16))
					+ ",loaded=" + animationFrameLoaded(animationFrame);
		} catch (Throwable t) {
			// Any reflective failure is reported with the exception class name instead of being
			// thrown.
			return frameId + ":error=" + t.getClass().getName();
		}
	}

	/**
	 * Treats a negative id as loaded. Otherwise it looks for a method a(int) on client.o returning
	 * client.o, calls it with a null receiver, and reports whether the result is non-null. No
	 * match or any failure gives false.
	 */
	private static boolean animationFrameLoaded(int frameId) {
		if (frameId < 0) {
			return true;
		}
		try {
			Class frameClass = Class.forName("client.o");
			Method[] methods = frameClass.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				Method method = methods[i];
				Class[] parameters = method.getParameterTypes();
				if (!"a".equals(method.getName())
						|| parameters.length != 1
						|| !parameters[0].equals(int.class)
						|| !method.getReturnType().getName().equals("client.o")) {
					continue;
				}
				method.setAccessible(true);
				return method.invoke(null, new Object[] { Integer.valueOf(frameId) }) != null;
			}
		} catch (Throwable ignored) {
		}
		return false;
	}

	/**
	 * Reads everything defensively: unreadable statics give false or -999, and missing instance
	 * ints give -999, so building the summary never throws.
	 */
	private String clientStateSummary() {
		return "ax=" + safeStaticBoolean("ax")
				+ " cS=" + getInheritedInt(this, "cS", -999)
				+ " ey=" + getInheritedInt(this, "ey", -999)
				+ " eX=" + getInheritedInt(this, "eX", -999)
				+ " gO=" + getInheritedInt(this, "gO", -999)
				+ " dc=" + getInheritedInt(this, "dc", -999)
				+ " fX=" + getInheritedInt(this, "fX", -999)
				+ " ch=" + safeStaticInt("ch")
				+ " ci=" + safeStaticInt("ci")
				+ " cj=" + safeStaticInt("cj")
				+ " hd=" + safeStaticBoolean("p")
				+ " hdf=" + safeStaticBoolean("r")
				+ " H=" + safeStaticBoolean("H");
	}

	private static boolean booleanProperty(String name) {
		// An absent property reads as an empty string and gives false; only "1", "true" and "yes"
		// count, the last two in any case, so "TRUE" is true and "on" is false.
		String raw = System.getProperty(name, "");
		return "1".equals(raw) || "true".equalsIgnoreCase(raw) || "yes".equalsIgnoreCase(raw);
	}

	/**
	 * An unparsable value keeps the fallback, then the result is clamped; for example, "120" gives
	 * 60, "-5" gives 0 and "abc" gives the fallback.
	 */
	private static int intProperty(String name, int fallback, int min, int max) {
		int value = fallback;
		try {
			value = Integer.parseInt(System.getProperty(name, String.valueOf(fallback)));
		} catch (Throwable ignored) {
		}
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	private static Object readObjectField(Object target, String fieldName) {
		if (target == null) {
			return null;
		}
		Class type = target.getClass();
		while (type != null) {
			try {
				// Searches from the runtime class up through its superclasses; a field found lower
				// down hides one of the same name higher up. Primitive values come back boxed.
				Field field = type.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException ignored) {
				type = type.getSuperclass();
			} catch (Throwable ignored) {
				return null;
			}
		}
		return null;
	}

	private static int readIntField(Object target, String fieldName, int fallback) {
		Object value = readObjectField(target, fieldName);
		// Only a boxed Integer counts; a long or short field of that name gives the fallback.
		return value instanceof Integer ? ((Integer) value).intValue() : fallback;
	}

	private static boolean readBooleanField(Object target, String fieldName, boolean fallback) {
		Object value = readObjectField(target, fieldName);
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : fallback;
	}

	/**
	 * Looks only at fields declared directly on Client and throws if the field is missing or not
	 * boolean; safeStaticBoolean turns any failure into false.
	 */
	private static boolean getStaticBoolean(String fieldName) throws Exception {
		Field field = Client.class.getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.getBoolean(null);
	}

	private static boolean safeStaticBoolean(String fieldName) {
		try {
			return getStaticBoolean(fieldName);
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static int safeStaticInt(String fieldName) {
		try {
			Field field = Client.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			// Field.getInt also widens byte, short and char values; any failure gives -999, the
			// same sentinel the summaries print.
			return field.getInt(null);
		} catch (Throwable ignored) {
			return -999;
		}
	}

	/**
	 * Walks up the hierarchy to the first declared no-argument method with this name. Exceptions
	 * thrown by the method arrive wrapped in InvocationTargetException, and access errors also
	 * propagate to the caller.
	 */
	private static void invokePrivateNoArg(Object target, String methodName) throws Exception {
		Class type = target.getClass();
		while (type != null) {
			try {
				Method method = type.getDeclaredMethod(methodName);
				method.setAccessible(true);
				method.invoke(target);
				return;
			} catch (NoSuchMethodException ignored) {
				type = type.getSuperclass();
			}
		}
		throw new NoSuchMethodException(methodName);
	}

	private static void trySetInheritedBoolean(Object target, String fieldName, boolean value) {
		try {
			setInheritedField(target, fieldName, boolean.class, Boolean.valueOf(value));
		} catch (Throwable ignored) {
		}
	}

	private static void trySetInheritedString(Object target, String fieldName, String value) {
		try {
			setInheritedField(target, fieldName, String.class, value);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Takes the first int field with this name from the most derived class upward. Static fields
	 * are not skipped, and for them getInt ignores the target. A read failure returns the fallback
	 * rather than continuing the search.
	 */
	private static int getInheritedInt(Object target, String fieldName, int fallback) {
		Class type = target.getClass();
		while (type != null) {
			Field[] fields = type.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				if (!fieldName.equals(field.getName()) || !field.getType().equals(int.class)) {
					continue;
				}
				try {
					field.setAccessible(true);
					return field.getInt(target);
				} catch (Throwable ignored) {
					return fallback;
				}
			}
			type = type.getSuperclass();
		}
		return fallback;
	}

	/**
	 * Unlike setStaticField, this skips static fields and searches superclasses, using the first
	 * non-static field with the exact name and type. It never throws: a failed write or a missing
	 * field is only logged, and a null value for a primitive type fails the write and is logged.
	 */
	private static void setInheritedField(Object target, String fieldName, Class type, Object value) {
		Class currentType = target.getClass();
		while (currentType != null) {
			Field[] fields = currentType.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				if (!fieldName.equals(field.getName()) || !field.getType().equals(type)) {
					continue;
				}
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}

				try {
					field.setAccessible(true);
					field.set(target, value);
					return;
				} catch (Throwable t) {
					System.out.println("SoloScapeLegacyWebApplet: failed to set instance field " + fieldName);
					t.printStackTrace();
					return;
				}
			}
			currentType = currentType.getSuperclass();
		}

		System.out.println("SoloScapeLegacyWebApplet: instance field not found: " + fieldName);
	}
}
