package org.welrano.pitchbox.utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Look and feel and window placement helpers.
 */
public class AwtTools {

	/**
	 * @return false when Nimbus is not installed or cannot be set
	 */
	public static boolean switchToNimbusLookAndFeel() {
		for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
			if ("Nimbus".equals(info.getName())) {
				try {
					UIManager.setLookAndFeel(info.getClassName());
					return true;
				} catch (Exception ex) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * The system's look and feel; the current one stays when it cannot be set.
	 */
	public static void switchToNativeLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void centerWindowOnScreen(Window window) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		window.setLocation((screen.width - window.getWidth()) / 2, (screen.height - window.getHeight()) / 2);
	}

	public static void centerWindowOn(Window window, Component component) {
		window.setLocationRelativeTo(component);
	}

	/**
	 * The window holding the component, or the component itself when it is a window.
	 */
	public static Window getWindow(Component component) {
		if (component instanceof Window) {
			return (Window) component;
		}
		return SwingUtilities.getWindowAncestor(component);
	}
}
