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
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

/**
 * Provides methods related to icons that should be included in extensions.
 *
 */
enum IconProcessor {

	/**
	 * An enum without constants, used only to hold static methods.
	 */
	;

	private static final String ICONS_LOCATION = "com/solrevex/resources/icons/";

	/**
	 * Writes all icons of the given folder to the Zip stream, scaled to each supported size.
	 *
	 * @param additionalIcons a path to the folder that contains the icons
	 * @param jarOut          the Zip stream that will receive the icons
	 * @return an error or {@code null} if it was successful
	 */
	static ExtensionCreator.CreationError addIcons(Path additionalIcons, JarOutputStream jarOut) {
		// A null or missing folder is an error here, whereas copyExtensionIcon accepts a null
		// folder.
		if (additionalIcons == null || !Files.isDirectory(additionalIcons)) {
			return new ExtensionCreator.CreationError("Additional icons folder does not exist", null);
		}
		try {
			// Each icon is stored under its bare file name. Equal names in different subfolders
			// therefore create duplicate zip entries, and that fails as "Failed to write icon".
			List<Path> allIcons = ExtensionCreationHelper.getAllContent(additionalIcons, ".png");

			for (Path path : allIcons) {
				ExtensionCreator.CreationError error = storeScaledImages(jarOut, path);
				if (error != null) {
					return error;
				}
			}
		} catch (IOException e) {
			return new ExtensionCreator.CreationError("Failed to read from additional icons folder", e);
		}
		return null;
	}

	/**
	 * Writes the extension icon for the given {@code iconName} to the Zip stream. The icon is looked up among the standard icons first and
	 * then, if given, in the additional icons folder.
	 *
	 * @param iconName        the name of the icon, with or without the .png suffix
	 * @param additionalIcons a path to the folder that contains the icons or {@code null}
	 * @param jarOut          the Zip stream that will receive the icon
	 * @return an error or {@code null} if it was successful
	 */
	static ExtensionCreator.CreationError copyExtensionIcon(String iconName, Path additionalIcons, ZipOutputStream jarOut) {
		// Looks up the bundled 24 @2x variant (48 px). The output entry is always
		// META-INF/icon.png, whichever source is used.
		String adjustedIconName = iconName;
		if (!adjustedIconName.endsWith(".png")) {
			adjustedIconName = adjustedIconName + ".png";
		}
		adjustedIconName = "icons/24/@2x/" + adjustedIconName;
		URL resource = Tools.getResource(adjustedIconName);
		if (resource == null) {
			if (additionalIcons == null) {
				//icon name does not mark an available icon
				return new ExtensionCreator.CreationError("Icon " + iconName + " not found", null);
			} else {
				// try read from the add-on icons
				return addIconFromAdditionals(additionalIcons, iconName, jarOut);
			}
		}

		try (InputStream inputStream = resource.openStream()) {
			jarOut.putNextEntry(new ZipEntry("META-INF/icon.png"));
			IOUtils.copy(inputStream, jarOut);
		} catch (IOException e) {
			return new ExtensionCreator.CreationError("Failed to copy extension icon", e);
		}
		return null;
	}

	private static ExtensionCreator.CreationError storeScaledImages(JarOutputStream jarOut, Path path) throws IOException {
		BufferedImage read = ImageIO.read(path.toFile());
		if (read == null) {
			return new ExtensionCreator.CreationError("Failed to read icon " + path.toString(), null);
		}
		String name = path.getFileName().toString();

		BufferedImage image16 = getScaledImage(read, 16);
		ExtensionCreator.CreationError error = storeIcon(image16, name, "16", jarOut);
		if (error != null) {
			return error;
		}
		BufferedImage image32 = getScaledImage(read, 32);
		error = storeIcon(image32, name, "16/@2x", jarOut);
		if (error != null) {
			return error;
		}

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

		error = storeIcon(image48, name, "48", jarOut);
		if (error != null) {
			return error;
		}
		BufferedImage image96 = getScaledImage(read, 96);
		error = storeIcon(image96, name, "48/@2x", jarOut);
		return error;
	}

	private static ExtensionCreator.CreationError storeIcon(BufferedImage image, String name, String size, JarOutputStream jarOut) {
		// For example, size "24/@2x" and name "gear.png" give
		// "com/solrevex/resources/icons/24/@2x/gear.png". The open entry is closed by the next
		// putNextEntry.
		String location = ICONS_LOCATION + size + "/" + name;
		try {
			jarOut.putNextEntry(new ZipEntry(location));
			ImageIO.write(image, "png", jarOut);
		} catch (IOException e) {
			return new ExtensionCreator.CreationError("Failed to write icon", e);
		}
		return null;
	}

	private static ExtensionCreator.CreationError addIconFromAdditionals(Path additionalIcons, String iconName, ZipOutputStream jarOut) {
		String iconWithPng = iconName;
		if (!iconWithPng.endsWith(".png")) {
			iconWithPng = iconWithPng + ".png";
		}
		// Resolved directly against the folder, unlike addIcons, which also searches subfolders.
		Path potentialIconPath = additionalIcons.resolve(iconWithPng);
		if (!Files.exists(potentialIconPath)) {
			return new ExtensionCreator.CreationError("Icon " + iconName + " not found, neither in standard nor in additional icons", null);
		}

		BufferedImage image;
		try {
			// image will be scaled to the highest SD resolution we support
			image = ImageIO.read(potentialIconPath.toFile());
			if (image == null) {
				return new ExtensionCreator.CreationError("Failed to read icon " + potentialIconPath.toString(), null);
			}
			image = getScaledImage(image, 48);
		} catch (IOException e) {
			return new ExtensionCreator.CreationError("Failed to read icon " + potentialIconPath.toString(), e);
		}
		try {
			jarOut.putNextEntry(new ZipEntry("META-INF/icon.png"));
			ImageIO.write(image, "png", jarOut);
		} catch (IOException e) {
			return new ExtensionCreator.CreationError("Failed to write extension icon", e);
		}
		return null;
	}

	/**
	 * Always square, so non-square sources are stretched to size x size. ARGB keeps transparency.
	 */
	private static BufferedImage getScaledImage(BufferedImage read, int size) {
		Image scaledInstance = read.getScaledInstance(size, size, Image.SCALE_SMOOTH);
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		graphics.drawImage(scaledInstance, 0, 0, null);
		graphics.dispose();
		return image;
	}

}
