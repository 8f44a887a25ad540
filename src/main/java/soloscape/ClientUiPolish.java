package soloscape;

import javax.swing.UIManager;

public final class ClientUiPolish {
	private ClientUiPolish() {
	}

	/**
	 * Gives the client's windows the system look and feel. A failure is printed and startup goes
	 * on with the default one.
	 */
	public static void install() {
		try {
			// Windows created before this call keep their earlier look.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Throwable t) {
			System.out.println("ClientUiPolish: look and feel not installed: " + t);
		}
	}
}
