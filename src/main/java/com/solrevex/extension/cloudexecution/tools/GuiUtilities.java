package com.solrevex.extension.cloudexecution.tools;

import java.util.Locale;

/**
 * Formats storage sizes for the GUI.
 */
public final class GuiUtilities {

	/**
	 * A storage unit and its size in bytes.
	 */
	public enum StorageUnit {
		KB(1024L), MB(1024L * 1024), GB(1024L * 1024 * 1024);

		private final long factor;

		StorageUnit(long factor) {
			this.factor = factor;
		}

		public long getFactor() {
			return factor;
		}
	}

	/**
	 * Whether the unit follows the number.
	 */
	public enum StorageUnitFormat {
		NONE, NORMAL
	}

	private GuiUtilities() {
	}

	/**
	 * The byte count in the unit with one decimal ("1.5 GB", or "1.5" without the unit).
	 */
	public static String formatByte(long bytes, StorageUnit unit, StorageUnitFormat format) {
		String number = String.format(Locale.ENGLISH, "%.1f", (double) bytes / unit.getFactor());
		return format == StorageUnitFormat.NORMAL ? number + " " + unit.name() : number;
	}
}
