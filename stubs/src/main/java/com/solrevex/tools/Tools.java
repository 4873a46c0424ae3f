// Stand-in for the SolreVex Studio core: general helpers (resources, formatting) as the parts call them.
package com.solrevex.tools;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Tools {

	private static final List<ResourceSource> RESOURCE_SOURCES = new CopyOnWriteArrayList<>();

	static {
		RESOURCE_SOURCES.add(new ResourceSource(Tools.class.getClassLoader()));
	}

	private Tools() {}

	public static void addResourceSource(ResourceSource source) {
		RESOURCE_SOURCES.add(source);
	}

	/** The resource of the prefix (a folder path) and name through the class loader. */
	public static URL getResource(ClassLoader loader, String prefix, String name) {
		return loader.getResource(prefix + name);
	}

	/** Looks the resource up in every registered source, newest first. */
	public static URL getResource(String name) {
		for (int i = RESOURCE_SOURCES.size() - 1; i >= 0; i--) {
			URL url = RESOURCE_SOURCES.get(i).getResource(name);
			if (url != null) {
				return url;
			}
		}
		return null;
	}

	/** Whether a file of the name can be made in this file system (a valid name in the temporary folder). */
	public static boolean canFileBeStoredOnCurrentFilesystem(String name) {
		if (name == null || name.isEmpty() || name.contains("/") || name.contains(java.io.File.separator)) {
			return false;
		}
		try {
			java.nio.file.Paths.get(System.getProperty("java.io.tmpdir")).resolve(name);
			return true;
		} catch (java.nio.file.InvalidPathException e) {
			return false;
		}
	}

	public static String getLineSeparator() {
		return System.lineSeparator();
	}

	public static String getLineSeparators(int number) {
		return System.lineSeparator().repeat(number);
	}

	/** An integer value without decimals, else the value as is. */
	public static String formatIntegerIfPossible(double value) {
		if (Double.isNaN(value)) {
			return "?";
		}
		if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15) {
			return String.valueOf((long) value);
		}
		return String.valueOf(value);
	}

	public static boolean isEqual(double d1, double d2) {
		return Double.compare(d1, d2) == 0 || Math.abs(d1 - d2) < 1e-10;
	}

	/** The text with every line separator (\r\n, \r, \n) turned into this system's. */
	public static String transformAllLineSeparators(String text) {
		return text.replaceAll("\r\n|\r|\n", java.util.regex.Matcher.quoteReplacement(System.lineSeparator()));
	}

	/** Copies the stream to the output, closing both when asked to. */
	public static void copyStreamSynchronously(java.io.InputStream in, java.io.OutputStream out, boolean closeOutputStream)
			throws java.io.IOException {
		try {
			in.transferTo(out);
			out.flush();
		} finally {
			if (closeOutputStream) {
				in.close();
				out.close();
			}
		}
	}

	/** The share as a percentage with at most two fraction digits (0.1234 as 12.34%). */
	public static String formatPercent(double value) {
		java.text.NumberFormat format = java.text.NumberFormat.getPercentInstance(java.util.Locale.US);
		format.setMaximumFractionDigits(2);
		return format.format(value);
	}

	/** The number with at most three fraction digits, as plain text (e.g. 0.333, 1200). */
	public static String formatNumber(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return String.valueOf(value);
		}
		return new java.math.BigDecimal(value).setScale(3, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	/** The date and time as yyyy-MM-dd HH:mm:ss in local time. */
	public static String formatDateTime(java.util.Date date) {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/** All bytes of the stream, which is closed. */
	public static byte[] readInputStream(java.io.InputStream in) throws java.io.IOException {
		try (java.io.InputStream input = in) {
			return input.readAllBytes();
		}
	}

	/** Reads the whole stream as UTF-8 text and closes it. */
	public static String readTextFile(java.io.InputStream in) throws java.io.IOException {
		return new String(readInputStream(in), java.nio.charset.StandardCharsets.UTF_8);
	}

	/** Reads the whole reader's text and closes it. */
	public static String readTextFile(java.io.Reader reader) throws java.io.IOException {
		try (java.io.BufferedReader in = new java.io.BufferedReader(reader)) {
			StringBuilder text = new StringBuilder();
			char[] buffer = new char[8192];
			for (int n; (n = in.read(buffer)) >= 0;) {
				text.append(buffer, 0, n);
			}
			return text.toString();
		}
	}

	/** The stream's lines (UTF-8) joined by line breaks, without a trailing one; closed at the end where asked. */
	public static String parseInputStreamToString(java.io.InputStream in, boolean closeStream) throws java.io.IOException {
		java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
		try {
			return reader.lines().collect(java.util.stream.Collectors.joining(System.lineSeparator()));
		} finally {
			if (closeStream) {
				reader.close();
			}
		}
	}

	/** Writes the text to the file as UTF-8, replacing what it held. */
	public static void writeTextFile(java.io.File file, String text) throws java.io.IOException {
		java.nio.file.Files.writeString(file.toPath(), text, java.nio.charset.StandardCharsets.UTF_8);
	}

	/** The boolean the text names, or the default where the text is null. */
	public static boolean booleanValue(String text, boolean defaultValue) {
		return text == null ? defaultValue : Boolean.parseBoolean(text.trim());
	}

	/** As formatIntegerIfPossible(double, int), with grouping of thousands when asked for. */
	public static String formatIntegerIfPossible(double value, int numberOfDigits, boolean groupingCharacters) {
		if (!groupingCharacters || Double.isNaN(value) || Double.isInfinite(value)) {
			return formatIntegerIfPossible(value, numberOfDigits);
		}
		java.text.NumberFormat format = java.text.NumberFormat.getInstance(java.util.Locale.US);
		format.setMaximumFractionDigits(value == Math.rint(value) ? 0 : numberOfDigits);
		return format.format(value);
	}

	/** As formatIntegerIfPossible(double), with at most the given number of fraction digits for other numbers. */
	public static String formatIntegerIfPossible(double value, int numberOfDigits) {
		if (Double.isNaN(value) || (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15)) {
			return formatIntegerIfPossible(value);
		}
		java.text.NumberFormat format = java.text.NumberFormat.getInstance(java.util.Locale.US);
		format.setMaximumFractionDigits(numberOfDigits);
		format.setGroupingUsed(false);
		return format.format(value);
	}

	private static String[] timeZoneIds;

	/** "SYSTEM" (the platform's time zone) followed by the known time zone ids, sorted. */
	public static synchronized String[] getAllTimeZones() {
		if (timeZoneIds == null) {
			String[] ids = java.util.TimeZone.getAvailableIDs();
			java.util.Arrays.sort(ids);
			timeZoneIds = new String[ids.length + 1];
			timeZoneIds[0] = "SYSTEM";
			System.arraycopy(ids, 0, timeZoneIds, 1, ids.length);
		}
		return timeZoneIds;
	}

	/** The index of the time zone used by default: the platform's. */
	public static int getPreferredTimeZoneIndex() {
		return 0;
	}

	public static java.util.TimeZone getTimeZone(int index) {
		return index == 0 ? java.util.TimeZone.getDefault() : java.util.TimeZone.getTimeZone(getAllTimeZones()[index]);
	}

	/**
	 * Waits until the external process ends (stopping it when the operator's process is stopped) and returns its exit
	 * code; a code other than 0 is a user error naming the program.
	 */
	public static int waitForProcess(com.solrevex.operator.Operator operator, Process process, String name)
			throws com.solrevex.operator.OperatorException {
		try {
			while (!process.waitFor(100, java.util.concurrent.TimeUnit.MILLISECONDS)) {
				if (operator != null) {
					try {
						operator.checkForStop();
					} catch (com.solrevex.operator.ProcessStoppedException e) {
						process.destroyForcibly();
						throw e;
					}
				}
			}
		} catch (InterruptedException e) {
			process.destroyForcibly();
			Thread.currentThread().interrupt();
			throw new com.solrevex.operator.UserError(operator, e, 306, name, e.getMessage());
		}
		int exitCode = process.exitValue();
		if (exitCode != 0) {
			throw new com.solrevex.operator.UserError(operator, 306, name, exitCode);
		}
		return exitCode;
	}

	/** Whether the value is zero up to a small tolerance. */
	public static boolean isZero(double value) {
		return Math.abs(value) < 1e-10;
	}

	/** The time zone used by default. */
	public static java.util.TimeZone getPreferredTimeZone() {
		return getTimeZone(getPreferredTimeZoneIndex());
	}
}
