/*
 * Runs each entry point as its own process through JavaProcess and checks its printed lines.
 * server starts StandInGameServer on port 0 with the tile, the login interface and an optional
 * login response; port waits for the server's "listening on" line and turns the bound port into
 * the -Dsoloscape.gamePort option, which each client process gets first, so every client reaches
 * its own server. The assertions then wait for marker lines in the order the programs print them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/** Each start run as a process, the clients against the stand-in server. */
public class ProgramStartsTest {
	private static final String APPLET = "SoloScapeLegacyWebApplet: ";

	private static JavaProcess server(String... args) throws Exception {
		// Two slots more than args, for the class name and port 0; args follow as tileX, tileY,
		// interfaceId and the optional response.
		String[] command = new String[args.length + 2];
		command[0] = "StandInGameServer";
		command[1] = "0";
		System.arraycopy(args, 0, command, 2, args.length);
		return new JavaProcess(command);
	}

	private static String port(JavaProcess server) throws Exception {
		String line = server.await("listening on");
		return "-Dsoloscape.gamePort=" + line.substring(line.lastIndexOf(':') + 1);
	}

	@Test
	public void probeSaysWhetherTheGamePortAnswers() throws Exception {
		int closedPort;
		try (ServerSocket listening = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			try (JavaProcess probe = new JavaProcess("-Dsoloscape.gamePort=" + listening.getLocalPort(), "WebclientSocketProbe")) {
				assertEquals(0, probe.exitCode());
				assertTrue(probe.output(), probe.output().startsWith("SOLOSCAPE_SOCKET_OK game 127.0.0.1:" + listening.getLocalPort()));
			}
			// Taken after the inner probe ends but before the listener closes; once the try closes
			// it, the same port refuses, so the second probe must fail with exit code 2.
			closedPort = listening.getLocalPort();
		}
		try (JavaProcess probe = new JavaProcess("-Dsoloscape.gamePort=" + closedPort, "WebclientSocketProbe")) {
			assertEquals(2, probe.exitCode());
			assertTrue(probe.output(), probe.output().startsWith("SOLOSCAPE_SOCKET_FAIL game 127.0.0.1:" + closedPort));
		}
	}

	@Test
	public void webMainReportsTheSceneWaitingForItsModel() throws Exception {
		try (JavaProcess server = server("3222", "3218", "-1");
				JavaProcess client = new JavaProcess(port(server), "-Dsoloscape.cacheTarget=stubs/cache", "SoloScapeWebMain")) {
			// Tile (3222, 3218) gives region (3222 >> 6) << 8 | (3218 >> 6) = 50 << 8 | 50 =
			// 12850; without HD, model 42 of that region is still missing, so the scene is not
			// ready.
			String state = client.await("SOLOSCAPE_CLIENT_STATE tick=1 ");
			assertTrue(state, state.contains(" ax=true ") && state.contains(" loginState=2 "));
			assertTrue(state, state.contains("sceneReady=false,sceneFailed=1,sceneIds=[12850],missingModels=[12850:42=[42]]"));
			assertTrue(client.output().contains("SOLOSCAPE_AUDIO_FIELD_MUTED name=soundDevice type=client.Class5"));
			assertTrue(client.output().contains("SOLOSCAPE_AUDIO_FIELD_MUTED name=musicDevice type=client.Class56"));
			// The server formats the six address bytes the client sends; the name is user.name,
			// which both processes share.
			server.await("login name=" + System.getProperty("user.name") + " hardwareAddress=02:00:00:00:00:01");
		}
	}

	@Test
	public void webMainInHdLoadsTheHdModelAndTheSceneTurnsReady() throws Exception {
		try (JavaProcess server = server("3222", "3218", "-1");
				JavaProcess client = new JavaProcess(port(server), "-Dsoloscape.cacheTarget=stubs/cache", "-Dsoloscape.webclient.hd=true", "SoloScapeWebMain")) {
			client.await("SOLOSCAPE_HD_MODEL_LOADED path=stubs/cache/hdmod/Models/42.gz");
			// " ey=2 " appears only once the region files are loaded and every region has its
			// models.
			String state = client.await(" ey=2 ");
			assertTrue(state, state.contains("sceneReady=true,sceneFailed=0"));
		}
	}

	@Test
	public void appletClosesTheWelcomeThenSwitchesToResizableAndHd() throws Exception {
		// Tile (3222, 3282) is region 12851, and interface 15244 opens at login; deferHd keeps HD
		// off until the runtime switch, and the zero delays let both runtime switches follow
		// gameplay-ready at once.
		try (JavaProcess server = server("3222", "3282", "15244");
				JavaProcess applet = new JavaProcess(port(server), "-Dsoloscape.cacheTarget=stubs/cache",
						"-Dsoloscape.webclient.autocloseWelcome=true", "-Dsoloscape.webclient.resizable=true",
						"-Dsoloscape.webclient.hd=true", "-Dsoloscape.webclient.deferHd=true",
						"-Dsoloscape.webclient.runtimeResizableDelayMs=0", "-Dsoloscape.webclient.runtimeHdDelayMs=0",
						"-Dsoloscape.webclient.runtimeHdAfterResizableDelayMs=0", "SoloScapeLegacyWebApplet")) {
			applet.await(APPLET + "suppressing post-login welcome gO=15244 ");
			// The applet line right after the suppression notice must already report in-game.
			assertTrue(applet.await(APPLET).startsWith(APPLET + "playable-in-game ax=true"));
			// The client's close of interfaces writes byte 1 to the server.
			server.await("close-interfaces byte=1");
			applet.await(APPLET + "post-login welcome suppressed");
			assertFalse(applet.await(APPLET + "gameplay-ready").contains("fallback"));
			applet.await(APPLET + "runtime resizable allowed");
			assertTrue(applet.await(APPLET + "runtime HD switch applied").contains(" hd=true "));
		}
	}

	@Test
	public void appletStaysOutWhenTheLoginIsRefused() throws Exception {
		// Response 3 makes the server send only that byte, so the client stops before it sets ax.
		try (JavaProcess server = server("3222", "3282", "15244", "3");
				JavaProcess applet = new JavaProcess(port(server), "-Dsoloscape.webclient.autocloseWelcome=true", "SoloScapeLegacyWebApplet")) {
			applet.await("Client: login refused, response 3");
			// Still false ten ticks later, and the applet never reaches its in-game or welcome
			// handling.
			assertTrue(applet.await("SOLOSCAPE_CLIENT_STATE tick=10 ").contains(" ax=false "));
			assertFalse(applet.output(), applet.output().contains("playable-in-game"));
			assertFalse(applet.output(), applet.output().contains("welcome"));
		}
	}
}
