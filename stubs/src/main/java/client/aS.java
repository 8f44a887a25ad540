package client;

import java.awt.Frame;
import java.awt.Graphics;

/**
 * Stand-in for the game client's frame: a window that shows the shell's last frame.
 */
public class aS extends Frame {
    private final aQ shell;

    aS(aQ shell, int width, int height) {
        super("SoloScape");
        this.shell = shell;
        setSize(width, height);
        setVisible(true);
    }

    public void paint(Graphics graphics) {
        if (shell.A != null) {
            graphics.drawImage(shell.A.image, 0, 0, null);
        }
    }
}
