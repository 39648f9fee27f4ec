package org.welrano.pitchbox.utils;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads icons from class resources.
 */
public class IconLoader {

	/**
	 * The icon of the resource beside the class, scaled to width and height (-1 keeps the size,
	 * or the aspect when the other is given); null when there is no such resource.
	 */
	public static ImageIcon createImageIcon(Class<?> forClass, String name, int width, int height) {
		URL url = forClass.getResource(name);
		if (url == null) {
			return null;
		}
		ImageIcon icon = new ImageIcon(url);
		if (width < 0 && height < 0) {
			return icon;
		}
		return new ImageIcon(icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
	}
}
