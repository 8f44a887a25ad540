import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the game's server, which is not part of this project. It answers the stand-in
 * client's login: the login response, then (when it is 2) the player's tile and the interface that
 * opens on login (-1 for none). Port 0 takes a free port; the line it prints names the port.
 *
 * java -cp target/classes StandInGameServer port tileX tileY interfaceId [loginResponse]
 */
public final class StandInGameServer {
	private StandInGameServer() {
	}

	public static void main(String[] args) throws IOException {
		final int tileX = Integer.parseInt(args[1]);
		final int tileY = Integer.parseInt(args[2]);
		final int interfaceId = Integer.parseInt(args[3]);
		final int response = args.length > 4 ? Integer.parseInt(args[4]) : 2;
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("StandInGameServer: listening on " + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort());
		while (true) {
			final Socket socket = server.accept();
			new Thread(new Runnable() {
				public void run() {
					serve(socket, tileX, tileY, interfaceId, response);
				}
			}, "StandInGameServer client").start();
		}
	}

	private static void serve(Socket socket, int tileX, int tileY, int interfaceId, int response) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			String name = in.readUTF();
			byte[] hardwareAddress = new byte[6];
			in.readFully(hardwareAddress);
			StringBuilder address = new StringBuilder();
			for (int i = 0; i < hardwareAddress.length; i++) {
				address.append(i == 0 ? "" : ":").append(String.format("%02x", Integer.valueOf(hardwareAddress[i] & 0xff)));
			}
			System.out.println("StandInGameServer: login name=" + name + " hardwareAddress=" + address + " response=" + response);
			out.write(response);
			if (response == 2) {
				out.writeInt(tileX);
				out.writeInt(tileY);
				out.writeInt(interfaceId);
			}
			out.flush();
			int value;
			while ((value = in.read()) != -1) {
				System.out.println("StandInGameServer: close-interfaces byte=" + value + " name=" + name);
			}
		} catch (IOException e) {
			System.out.println("StandInGameServer: connection ended: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}
}
