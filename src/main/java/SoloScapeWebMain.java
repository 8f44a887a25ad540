/*
 * Launches the client's own main method with diagnostics around it, and finds everything in the
 * client through reflection on client.Client. Before handing over, main installs a handler that
 * prints uncaught errors to standard output. It can start a daemon thread that keeps nulling
 * static fields of two named types, and it starts a daemon monitor thread. Every five seconds the
 * monitor finds a static Client instance and prints one state line built from named fields, map
 * buffer counts and a scene check, followed by thread summaries and periodic stack dumps. Failures
 * inside a report become short markers such as "?NoSuchFieldException", and each loop catches
 * whatever escapes, so logging keeps going.
 */
import client.Client;
import client.ae;
import client.ar;
import client.bi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;

public final class SoloScapeWebMain {
	private SoloScapeWebMain() {
	}

	public static void main(final String[] args) throws Exception {
		// The handler is installed first so that errors in the helper threads and in the client's
		// own threads are all printed, with their stack traces, to standard output instead of
		// standard error.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(final Thread thread, final Throwable throwable) {
				System.out.println("SOLOSCAPE_UNCAUGHT thread="
						+ thread.getName()
						+ " error="
						+ throwable.getClass().getName()
						+ ": "
						+ throwable.getMessage());
				throwable.printStackTrace(System.out);
			}
		});
		// Muting starts before Client.main so that it can clear audio fields as soon as the client
		// assigns them.
		startAudioMuteThread();
		final Thread monitor = new Thread(new Runnable() {
			public void run() {
				monitorClient();
			}
		}, "SoloScape webclient monitor");
		// As a daemon thread the monitor never keeps the JVM alive by itself. It runs until the
		// process exits.
		monitor.setDaemon(true);
		monitor.start();
		System.out.println("SOLOSCAPE_WEBMAIN starting client.Client.main");
		// Client.main runs on the calling thread, so the following line prints only once it
		// returns.
		Client.main(args);
		System.out.println("SOLOSCAPE_WEBMAIN client.Client.main returned");
	}

	private static void startAudioMuteThread() {
		// The default is "true", so muting is on unless the property is set to something
		// parseBoolean does not read as true, such as "false".
		if (!Boolean.parseBoolean(System.getProperty("soloscape.webclient.disableAudio", "true"))) {
			return;
		}
		final Thread audioThread = new Thread(new Runnable() {
			public void run() {
				int mutedFields = 0;
				while (true) {
					try {
						mutedFields += muteAudioFields();
						// The running total is printed only when it lands exactly on a positive
						// multiple of ten after a pass. If it goes from 9 to 11, nothing is
						// printed at 10.
						if (mutedFields > 0 && mutedFields % 10 == 0) {
							System.out.println("SOLOSCAPE_AUDIO_MUTED total=" + mutedFields);
						}
						Thread.sleep(100L);
					} catch (final Throwable throwable) {
						System.out.println("SOLOSCAPE_AUDIO_MUTE_ERROR " + throwable.getClass().getName() + ": " + throwable.getMessage());
						try {
							Thread.sleep(500L);
						} catch (final InterruptedException interruptedException) {
							return;
						}
					}
				}
			}
		}, "SoloScape webclient audio mute");
		audioThread.setDaemon(true);
		audioThread.start();
	}

	/**
	 * Nulls every static field declared on client.Client whose type is client.Class5 or
	 * client.Class56 and is currently non-null. It returns how many fields it changed on this
	 * pass, so a field that is reassigned is counted again on a later pass.
	 */
	private static int muteAudioFields() throws Exception {
		int mutedFields = 0;
		final Field[] fields = Class.forName("client.Client").getDeclaredFields();
		for (int index = 0; index < fields.length; index++) {
			final Field field = fields[index];
			if (!Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			final String fieldType = field.getType().getName();
			if (!"client.Class5".equals(fieldType) && !"client.Class56".equals(fieldType)) {
				continue;
			}
			field.setAccessible(true);
			if (field.get(null) != null) {
				field.set(null, null);
				mutedFields++;
				System.out.println("SOLOSCAPE_AUDIO_FIELD_MUTED name=" + field.getName() + " type=" + fieldType);
			}
		}
		return mutedFields;
	}

	private static void monitorClient() {
		int tick = 0;
		while (true) {
			try {
				// The sleep comes first, so the first report appears about five seconds after
				// start and tick 1 is the first one printed.
				Thread.sleep(5000L);
				tick++;
				// The class is looked up again on every tick, and the instance is searched for
				// again each time, so a newly assigned instance is picked up.
				final Class client = Class.forName("client.Client");
				final Object instance = findClientInstance(client);
				if (instance == null) {
					System.out.println("SOLOSCAPE_CLIENT_STATE tick=" + tick + " instance=null");
					printThreadSummary(tick);
				} else {
					System.out.println("SOLOSCAPE_CLIENT_STATE tick=" + tick
							+ " cS=" + read(client, instance, "cS")
							+ " ep=" + read(client, instance, "ep")
							+ " eo=" + read(client, instance, "eo")
							+ " en=" + read(client, instance, "en")
							+ " ey=" + read(client, instance, "ey")
							+ " ad=" + read(client, instance, "ad")
							+ " eO=" + read(client, null, "eO")
							+ " fM=" + read(client, null, "fM")
							+ " ax=" + read(client, null, "ax")
							+ " maps=" + mapStatus(client, instance)
							+ " ge=" + read(client, instance, "ge")
							+ " loginState=" + read(client, instance, "loginState")
							+ " g=" + read(client, instance, "g")
							+ " eX=" + read(client, instance, "eX"));
					printThreadSummary(tick);
					// Stacks are dumped on tick 1 and then on ticks 3, 6, 9 and so on, which keeps
					// the output smaller than a dump every five seconds.
					if (tick == 1 || tick % 3 == 0) {
						printThreadStacks(tick);
					}
				}
			} catch (final Throwable throwable) {
				System.out.println("SOLOSCAPE_CLIENT_STATE_ERROR " + throwable.getClass().getName() + ": " + throwable.getMessage());
				throwable.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Returns the value of the first non-null static field whose declared type is exactly
	 * client.Client. getDeclaredFields gives no fixed order, so if two such fields are set, either
	 * one may be returned. Any reflection error is logged and treated as no instance.
	 */
	private static Object findClientInstance(final Class client) {
		try {
			final Field[] fields = client.getDeclaredFields();
			for (int index = 0; index < fields.length; index++) {
				final Field field = fields[index];
				if (!Modifier.isStatic(field.getModifiers()) || !field.getType().equals(client)) {
					continue;
				}
				field.setAccessible(true);
				final Object value = field.get(null);
				if (value != null) {
					return value;
				}
			}
			return null;
		} catch (final Throwable throwable) {
			System.out.println("SOLOSCAPE_CLIENT_INSTANCE_ERROR " + throwable.getClass().getName() + ": " + throwable.getMessage());
			return null;
		}
	}

	/**
	 * Each failure turns into a marker string instead of an exception, so one missing or
	 * inaccessible field changes only its own entry in the state line.
	 */
	private static Object read(final Class client, final Object instance, final String name) {
		try {
			final Field field = findField(client, name);
			field.setAccessible(true);
			return field.get(instance);
		} catch (final Throwable throwable) {
			return "?" + throwable.getClass().getSimpleName();
		}
	}

	/**
	 * Checks each class in turn, from the given one up through its superclasses. getDeclaredField
	 * sees private fields, but only those of the class it is called on, which is why the walk is
	 * needed.
	 */
	private static Field findField(final Class type, final String name) throws NoSuchFieldException {
		Class current = type;
		while (current != null) {
			try {
				return current.getDeclaredField(name);
			} catch (final NoSuchFieldException ignored) {
				current = current.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * A slot counts as pending when its id is not -1 and its buffer is still null. Each loop stops
	 * at the shorter of the two arrays, so arrays of different lengths never index out of bounds.
	 * For example, mapIds {5,-1,7} with mapData {x,null,null} gives mapPending 1.
	 */
	private static String mapStatus(final Class client, final Object instance) {
		try {
			final int[] mapIds = (int[]) readRaw(client, instance, "aJ", int[].class);
			final int[] landIds = (int[]) readRaw(client, instance, "aK", int[].class);
			final byte[][] mapData = (byte[][]) readRaw(client, instance, "b", byte[][].class);
			final byte[][] landData = (byte[][]) readRaw(client, instance, "c", byte[][].class);
			if (mapIds == null || landIds == null || mapData == null || landData == null) {
				return "unready";
			}
			int mapPending = 0;
			int landPending = 0;
			for (int index = 0; index < mapIds.length && index < mapData.length; index++) {
				if (mapIds[index] != -1 && mapData[index] == null) {
					mapPending++;
				}
			}
			for (int index = 0; index < landIds.length && index < landData.length; index++) {
				if (landIds[index] != -1 && landData[index] == null) {
					landPending++;
				}
			}
			// The scene check is given the landData buffers, matched by index against the region
			// ids read from field aI.
			return "regions=" + mapData.length + ",mapPending=" + mapPending + ",landPending=" + landPending + ",mapIds=" + samplePending(mapIds, mapData) + ",landIds=" + samplePending(landIds, landData) + "," + sceneGateStatus(client, instance, regionIds(client, instance), landData);
		} catch (final Throwable throwable) {
			return "?" + throwable.getClass().getSimpleName();
		}
	}

	private static String sceneGateStatus(final Class client, final Object instance, final int[] regionIds, final byte[][] data) {
		try {
			// Boolean.TRUE.equals gives false for a null result, and the type filter in findField
			// guarantees that the value is a boxed boolean.
			final boolean replaceEmptyBase = Boolean.TRUE.equals(readRaw(client, instance, "az", boolean.class));
			final boolean applyCollision = Boolean.TRUE.equals(readRaw(client, instance, "ao", boolean.class));
			final int baseX = ((Integer) readRaw(client, instance, "eA", int.class)).intValue();
			final int baseY = ((Integer) readRaw(client, instance, "eB", int.class)).intValue();
			// The check is looked up and invoked reflectively. Its boolean result decides whether
			// a region counts as failed.
			final Method check = Class.forName("client.as").getDeclaredMethod("b", new Class[] { Integer.TYPE, byte[].class, Integer.TYPE });
			check.setAccessible(true);
			int failed = 0;
			final StringBuilder failedIds = new StringBuilder("[");
			for (int index = 0; index < regionIds.length && index < data.length; index++) {
				final byte[] map = data[index];
				if (map == null) {
					continue;
				}
				// The region id is split into a high byte and a low byte, and each is scaled by 64
				// before the base is subtracted. For example, id 12850 gives (12850>>8)=50 and
				// (12850&0xff)=50, so both become 3200, and with baseX 3168 originX is 32.
				int originX = (regionIds[index] >> 8 << 6) - baseX;
				int originY = ((regionIds[index] & 0xff) << 6) - baseY;
				if (replaceEmptyBase) {
					originX = 10;
					originY = 10;
				}
				final boolean ok = ((Boolean) check.invoke(null, new Object[] { Integer.valueOf(originX), map, Integer.valueOf(originY) })).booleanValue();
				if (!ok) {
					// Only the first six failing ids are listed, but failed counts all of them, so
					// sceneFailed can exceed the number of ids shown.
					if (failed < 6) {
						if (failed > 0) {
							failedIds.append(',');
						}
						failedIds.append(regionIds[index]);
					}
					failed++;
				}
			}
			failedIds.append(']');
			// The slower per-object model scan runs only when at least one region failed.
			final String missingModels = failed == 0 ? "[]" : missingSceneModels(regionIds, data, baseX, baseY, replaceEmptyBase);
			return "sceneReady=" + (failed == 0) + ",sceneFailed=" + failed + ",sceneIds=" + failedIds.toString() + ",missingModels=" + missingModels + ",ao=" + applyCollision + ",base=" + baseX + "/" + baseY;
		} catch (final Throwable throwable) {
			return "scene=?" + throwable.getClass().getSimpleName();
		}
	}

	private static String missingSceneModels(
			final int[] regionIds,
			final byte[][] data,
			final int baseX,
			final int baseY,
			final boolean replaceEmptyBase) {
		final StringBuilder missing = new StringBuilder("[");
		int count = 0;
		try {
			final Class as = Class.forName("client.as");
			final boolean lowMemory = readStaticBoolean(as, "ag");
			// The limit of 80 entries is checked in both the region loop and the object loop, so
			// the scan stops early once that many entries exist.
			for (int regionIndex = 0; regionIndex < regionIds.length && regionIndex < data.length && count < 80; regionIndex++) {
				final byte[] map = data[regionIndex];
				if (map == null) {
					continue;
				}
				int originX = (regionIds[regionIndex] >> 8 << 6) - baseX;
				int originY = ((regionIds[regionIndex] & 0xff) << 6) - baseY;
				if (replaceEmptyBase) {
					originX = 10;
					originY = 10;
				}
				final bi stream = new bi(map);
				int terrainObjectId = -1;
				int terrainObjectDelta;
				// Object ids are delta-coded starting from -1, so a first delta of 1 gives id 0. A
				// delta of 0 ends the list.
				while ((terrainObjectDelta = stream.F()) != 0 && count < 80) {
					terrainObjectId += terrainObjectDelta;
					int terrainObjectPosition = 0;
					boolean skipped = false;
					int positionDelta;
					// Each placement contributes one delta and one attribute byte. Both are read
					// even when skipped is set, so the stream stays aligned for the next object
					// id.
					while ((positionDelta = stream.F()) != 0) {
						final int terrainObjectAttributes = stream.readUnsignedByte();
						if (skipped) {
							continue;
						}
						// Positions are also delta-coded with an offset of one. From 0, a delta of
						// 201 gives 200, so territoryTileX = 200&63 = 8 and territoryTileY =
						// 200>>6 = 3.
						terrainObjectPosition += positionDelta - 1;
						final int territoryTileX = terrainObjectPosition & 0x3f;
						final int territoryTileY = (terrainObjectPosition >> 6) & 0x3f;
						final int terrainObjectType = terrainObjectAttributes >> 2;
						// The high six bits feed worldTileX and the low six bits feed worldTileY.
						// With the values above, worldTileX is 3+originX and worldTileY is
						// 8+originY.
						final int worldTileX = territoryTileY + originX;
						final int worldTileY = territoryTileX + originY;
						if (worldTileX <= 0 || worldTileY <= 0 || worldTileX >= 103 || worldTileY >= 103) {
							continue;
						}
						final ar objectDefinition = ar.a(terrainObjectId);
						// A type-22 placement is left out only when lowMemory is true and the
						// definition's bt and bl flags are both false. Every other in-range
						// placement is checked.
						if (terrainObjectType != 22 || !lowMemory || readBoolean(objectDefinition, "bt") || readBoolean(objectDefinition, "bl")) {
							if (!objectDefinition.i()) {
								final String requiredModels = missingModelList(objectDefinition);
								// A length over 2 means the list is more than the empty "[]".
								if (requiredModels.length() > 2) {
									if (count > 0) {
										missing.append(';');
									}
									missing.append(regionIds[regionIndex]).append(':').append(terrainObjectId).append('=').append(requiredModels);
									count++;
								}
							}
							// Once one in-range placement of an object has passed the filter, the
							// rest of that object's placements are only consumed, so each object
							// id is reported at most once per region.
							skipped = true;
						}
					}
				}
			}
		} catch (final Throwable throwable) {
			// Entries gathered before the error are kept, and the error is added as one more
			// "?Name" entry inside the brackets.
			if (missing.length() > 1) {
				missing.append(';');
			}
			missing.append('?').append(throwable.getClass().getSimpleName());
		}
		missing.append(']');
		return missing.toString();
	}

	/**
	 * Lists at most ten model ids from the definition's cl array for which ae.g returns false.
	 * Each id is masked to 16 bits, so -1 becomes 65535.
	 */
	private static String missingModelList(final ar objectDefinition) throws Exception {
		final int[] models = (int[]) readRaw(objectDefinition.getClass(), objectDefinition, "cl", int[].class);
		if (models == null) {
			return "[]";
		}
		final StringBuilder missing = new StringBuilder("[");
		int count = 0;
		for (int index = 0; index < models.length && count < 10; index++) {
			final int modelId = models[index] & 0xffff;
			if (!ae.g(modelId)) {
				if (count > 0) {
					missing.append(',');
				}
				missing.append(modelId);
				count++;
			}
		}
		missing.append(']');
		return missing.toString();
	}

	private static boolean readBoolean(final Object target, final String name) throws Exception {
		return Boolean.TRUE.equals(readRaw(target.getClass(), target, name, boolean.class));
	}

	private static boolean readStaticBoolean(final Class type, final String name) throws Exception {
		return Boolean.TRUE.equals(readRaw(type, null, name, boolean.class));
	}

	private static int[] regionIds(final Class client, final Object instance) throws Exception {
		return (int[]) readRaw(client, instance, "aI", int[].class);
	}

	private static Object readRaw(final Class client, final Object instance, final String name) throws Exception {
		final Field field = findField(client, name);
		field.setAccessible(true);
		return field.get(instance);
	}

	/**
	 * Unlike the name-only lookup, this one also requires an exact field type. That avoids picking
	 * up a same-named field of another type declared in a superclass.
	 */
	private static Object readRaw(final Class client, final Object instance, final String name, final Class type) throws Exception {
		final Field field = findField(client, name, type);
		field.setAccessible(true);
		return field.get(instance);
	}

	private static Field findField(final Class client, final String name, final Class type) throws NoSuchFieldException {
		Class current = client;
		while (current != null) {
			final Field[] fields = current.getDeclaredFields();
			for (int index = 0; index < fields.length; index++) {
				final Field field = fields[index];
				if (field.getName().equals(name) && field.getType().equals(type)) {
					return field;
				}
			}
			current = current.getSuperclass();
		}
		// The message carries both the name and the type, for example "aJ:[I", so the failure
		// marker shows which lookup missed.
		throw new NoSuchFieldException(name + ":" + type.getName());
	}

	/**
	 * Lists up to six ids whose slot is pending by the same rule as mapStatus, in array order.
	 */
	private static String samplePending(final int[] ids, final byte[][] data) {
		final StringBuilder result = new StringBuilder("[");
		int count = 0;
		for (int index = 0; index < ids.length && index < data.length && count < 6; index++) {
			if (ids[index] == -1 || data[index] != null) {
				continue;
			}
			if (count > 0) {
				result.append(',');
			}
			result.append(ids[index]);
			count++;
		}
		result.append(']');
		return result.toString();
	}

	private static void printThreadSummary(final int tick) {
		try {
			// getAllStackTraces takes a snapshot of the live threads. Threads started after this
			// call do not appear in this tick.
			final Map threads = Thread.getAllStackTraces();
			final StringBuilder summary = new StringBuilder();
			summary.append("SOLOSCAPE_THREADS tick=").append(tick).append(" count=").append(threads.size());
			final Iterator iterator = threads.keySet().iterator();
			while (iterator.hasNext()) {
				final Thread thread = (Thread) iterator.next();
				summary.append(" [")
						.append(thread.getName())
						.append(" state=")
						.append(thread.getState())
						.append(" daemon=")
						.append(thread.isDaemon())
						.append("]");
			}
			System.out.println(summary.toString());
		} catch (final Throwable throwable) {
			System.out.println("SOLOSCAPE_THREADS_ERROR " + throwable.getClass().getName() + ": " + throwable.getMessage());
		}
	}

	private static void printThreadStacks(final int tick) {
		try {
			final Iterator entries = Thread.getAllStackTraces().entrySet().iterator();
			while (entries.hasNext()) {
				final Map.Entry entry = (Map.Entry) entries.next();
				final Thread thread = (Thread) entry.getKey();
				// The monitor thread is skipped by its name, since its own stack only shows this
				// reporting code.
				if ("SoloScape webclient monitor".equals(thread.getName())) {
					continue;
				}
				final StackTraceElement[] stack = (StackTraceElement[]) entry.getValue();
				System.out.println("SOLOSCAPE_THREAD_STACK tick=" + tick
						+ " thread=" + thread.getName()
						+ " state=" + thread.getState()
						+ " depth=" + stack.length);
				// Only the top ten frames of each thread are printed, to keep each dump short.
				final int limit = Math.min(stack.length, 10);
				for (int index = 0; index < limit; index++) {
					System.out.println("SOLOSCAPE_THREAD_FRAME tick=" + tick
							+ " thread=" + thread.getName()
							+ " frame=" + index
							+ " at=" + stack[index].toString());
				}
			}
		} catch (final Throwable throwable) {
			System.out.println("SOLOSCAPE_THREAD_STACK_ERROR " + throwable.getClass().getName() + ": " + throwable.getMessage());
		}
	}
}
