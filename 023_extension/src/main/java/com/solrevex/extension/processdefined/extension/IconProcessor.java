package com.solrevex.extension.processdefined.extension;

import com.solrevex.tools.Tools;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

/**
 * Handles the user icons and the provided additional icons
 *
 */
enum IconProcessor {
	/**
	 * An enum without constants cannot be instantiated and serves only as a holder for static
	 * methods.
	 */
	;

	private static final String ICONS_LOCATION = "com/solrevex/resources/icons/";

	/**
	 * Adds all icons from the given folder ({@code additionalIcons}) to the jar.
	 *
	 * @param additionalIcons
	 * 		the folder with custom icons
	 * @param jarOut
	 * 		the jar file stream
	 * @return {@code null} if successful, the error otherwise
	 */
	static ExtensionCreator.CreationError addIcons(Path additionalIcons, JarOutputStream jarOut) {
		// A null or missing folder is an error, not a no-op; the first failing icon stops the
		// loop.
		if (additionalIcons != null && (Files.exists(additionalIcons) && Files.isDirectory(additionalIcons))) {
			try {
				for (Path path : ExtensionCreationHelper.getAllContent(additionalIcons, ".png")) {
					// put each icon with all its scales
					ExtensionCreator.CreationError error = storeScaledImages(jarOut, path);
					if (error != null) {
						return error;
					}
				}
			} catch (IOException e) {
				return new ExtensionCreator.CreationError("Failed to read from additional icons folder", e);
			}
		} else {
			return new ExtensionCreator.CreationError("Additional icons folder does not exist", null);
		}
		return null;
	}

	/**
	 * Copies the selected icon to the extension
	 *
	 * @param iconName
	 * 		the icon name, without a scaling suffix, but with potential folder
	 * @param additionalIcons
	 * 		the optional folder containing further icons
	 * @param jarOut
	 * 		the output stream
	 * @return the error or {@code null} if successful
	 */
	static ExtensionCreator.CreationError copyExtensionIcon(String iconName, Path additionalIcons,
															ZipOutputStream jarOut) {
		// prepare icon name
		String adjustedIconName = iconName;
		if (!adjustedIconName.endsWith(".png")) {
			adjustedIconName += ".png";
		}
		// E.g. "sub/x" is looked up as "icons/24/@2x/sub/x.png", the 48 pixel standard variant.
		adjustedIconName = "icons/24/@2x/" + adjustedIconName;

		// first try to find in standard icons
		URL resource = Tools.getResource(adjustedIconName);
		if (resource == null) {
			// try additional icons
			if (additionalIcons == null) {
				return new ExtensionCreator.CreationError("Icon " + iconName + " not found", null);
			} else {
				// The additional folder is searched with the original name, without the
				// "icons/24/@2x/" prefix.
				return addIconFromAdditionals(additionalIcons, iconName, jarOut);
			}
		} else {
			// copy the standard icon as extension icon
			try (InputStream inputStream = resource.openStream()) {
				// Standard icons are copied byte for byte without scaling; additional icons are
				// scaled to 48 pixels instead.
				jarOut.putNextEntry(new ZipEntry("META-INF/icon.png"));
				IOUtils.copy(inputStream, jarOut);
			} catch (IOException e) {
				return new ExtensionCreator.CreationError("Failed to copy extension icon", e);
			}
		}
		return null;
	}

	/**
	 * Creates the different image scales for the given image and adds them into the specific folder.
	 *
	 * @param jarOut
	 * 		the output stream
	 * @param path
	 * 		the path to the icon file
	 * @return the creation error or {@code null} if successful
	 * @throws IOException
	 * 		thrown if reading goes wrong
	 */
	private static ExtensionCreator.CreationError storeScaledImages(JarOutputStream jarOut, Path path) throws IOException {
		// Only the file name is used, so icons with equal names in different sub folders map to
		// the same entries; the jar stream rejects the second one with an IOException.
		BufferedImage read = ImageIO.read(path.toFile());
		if (read == null) {
			return new ExtensionCreator.CreationError("Failed to read icon " + path.toString(), null);
		}
		String name = path.getFileName().toString();
		// 16
		BufferedImage image16 = getScaledImage(read, 16);
		// Each icon yields six entries: 16, 16/@2x (32), 24, 24/@2x (48), 48 (same 48 pixel image)
		// and 48/@2x (96).
		ExtensionCreator.CreationError error = storeIcon(image16, name, "16", jarOut);
		if (error != null) {
			return error;
		}
		BufferedImage image32 = getScaledImage(read, 32);
		error = storeIcon(image32, name, "16/@2x", jarOut);
		if (error != null) {
			return error;
		}
		// 24
		BufferedImage image24 = getScaledImage(read, 24);
		error = storeIcon(image24, name, "24", jarOut);
		if (error != null) {
			return error;
		}
		BufferedImage image48 = getScaledImage(read, 48);
		error = storeIcon(image48, name, "24/@2x", jarOut);
		if (error != null) {
			return error;
		}
		// 48
		error = storeIcon(image48, name, "48", jarOut);
		if (error != null) {
			return error;
		}
		BufferedImage image96 = getScaledImage(read, 96);
		error = storeIcon(image96, name, "48/@2x", jarOut);
		return error;
	}

	private static ExtensionCreator.CreationError storeIcon(BufferedImage image, String name, String size,
															JarOutputStream jarOut) {
		String location = ICONS_LOCATION + size + "/" + name;
		try {
			jarOut.putNextEntry(new ZipEntry(location));
			ImageIO.write(image, "png", jarOut);
		} catch (IOException e) {
			return new ExtensionCreator.CreationError("Failed to write icon", e);
		}
		return null;
	}

	private static ExtensionCreator.CreationError addIconFromAdditionals(Path additionalIcons, String iconName,
																		 ZipOutputStream jarOut) {
		// add .png suffix
		String iconWithPng = iconName;
		if (!iconWithPng.endsWith(".png")) {
			iconWithPng += ".png";
		}
		// resolve against additional icons
		Path potentialIconPath = additionalIcons.resolve(iconWithPng);
		// check existence
		if (!Files.exists(potentialIconPath)) {
			return new ExtensionCreator.CreationError("Icon " + iconName + " not found, neither in standard nor in additional icons", null);
		}
		BufferedImage image;
		try {
			// get image scaled to medium size
			image = ImageIO.read(potentialIconPath.toFile());
			if (image == null) {
				return new ExtensionCreator.CreationError("Failed to read icon " + potentialIconPath.toString(), null);
			}
			image = getScaledImage(image, 48);
		} catch (IOException e) {
			return new ExtensionCreator.CreationError("Failed to read icon " + potentialIconPath.toString(), e);
		}
		// copy image
		try {
			jarOut.putNextEntry(new ZipEntry("META-INF/icon.png"));
			ImageIO.write(image, "png", jarOut);
		} catch (IOException e) {
			return new ExtensionCreator.CreationError("Failed to write extension icon", e);
		}
		return null;
	}

	/**
	 * Always returns a square size by size ARGB image, so non-square sources are stretched and
	 * transparency is kept.
	 */
	private static BufferedImage getScaledImage(BufferedImage read, int size) {
		Image scaledInstance = read.getScaledInstance(size, size, Image.SCALE_SMOOTH);
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D bGr = image.createGraphics();
		bGr.drawImage(scaledInstance, 0, 0, null);
		bGr.dispose();
		return image;
	}
}
