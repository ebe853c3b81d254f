package de.cm.osm2po.misc;

import de.cm.osm2po.Config;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Small helpers shared by all parts: number and date formatting, memory figures, argument
 * parsing, file lookup and conversions.
 */
public class Utils {

	private Utils() {
	}

	/**
	 * A whole number with thousands separators, e.g. 1,234,567.
	 */
	public static String DF(long n) {
		// DecimalFormat is not thread-safe, so each call makes its own; Locale.US fixes comma as
		// grouping and point as decimal sign.
		return new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US)).format(n);
	}

	/**
	 * A number with thousands separators and at most three decimals, e.g. 1,234.568.
	 */
	public static String DF(double d) {
		return new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.US)).format(d);
	}

	public static String DF(Date date) {
		// In the default time zone of the JVM.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * The memory in use and the maximum, e.g. "120 MB of 1,024 MB".
	 */
	public static String MB() {
		Runtime rt = Runtime.getRuntime();
		// Bytes to whole megabytes, rounded down.
		long used = (rt.totalMemory() - rt.freeMemory()) / (1024L * 1024L);
		return DF(used) + " MB of " + DF(rt.maxMemory() / (1024L * 1024L)) + " MB";
	}

	public static double roundE5(double d) {
		// Five decimals are about one meter of latitude; e.g. 52.5200066 gives 52.52001.
		return Math.round(d * 1E5) / 1E5;
	}

	public static double roundE7(double d) {
		// Seven decimals are about one centimeter of latitude.
		return Math.round(d * 1E7) / 1E7;
	}

	/**
	 * Every "key=value" argument becomes a property; other arguments are skipped.
	 */
	public static Properties readArgsIntoProps(String[] args) {
		Properties props = new Properties();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			// eq > 0 skips arguments without '=' and those that start with it; the value keeps
			// later '=' signs, e.g. "a=b=c" sets a to "b=c".
			if (eq > 0) {
				props.setProperty(arg.substring(0, eq).trim(), arg.substring(eq + 1).trim());
			}
		}
		return props;
	}

	/**
	 * Looks in the current directory, then in the directory of the program's jar; null if the
	 * name is not found there as a file (isFile) or a directory.
	 */
	public static File findFileOrDir(String name, boolean isFile) {
		// The current directory comes first, so a file there wins over the one beside the jar.
		File[] candidates = { new File(name), null == getJarDir() ? null : new File(getJarDir(), name) };
		for (File file : candidates) {
			if (file != null && (isFile ? file.isFile() : file.isDirectory())) {
				return file;
			}
		}
		return null;
	}

	/**
	 * The directory that holds the jar this class was loaded from, or null when it was not
	 * loaded from a jar.
	 */
	public static File getJarDir() {
		try {
			URL url = Utils.class.getProtectionDomain().getCodeSource().getLocation();
			File file = new File(url.toURI());
			// Run from a directory of classes, the location is a directory and there is no jar
			// directory.
			return file.isFile() ? file.getAbsoluteFile().getParentFile() : null;
		} catch (Exception e) {
			return null;
		}
	}

	public static String getJavaVersion() {
		return System.getProperty("java.version");
	}

	/**
	 * A new empty file in the given directory, deleted when the program ends.
	 */
	public static File createTmpFile(File dir) {
		try {
			// The result is ignored; a directory that cannot be made shows up as the IOException
			// of createTempFile.
			dir.mkdirs();
			File file = File.createTempFile("osm2po_", ".tmp", dir);
			file.deleteOnExit();
			return file;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static byte[] hexToBytes(String hex) {
		// Two hex digits per byte, and an odd last digit is dropped; e.g. "0aff" gives {10, -1}.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Escapes the characters that XML does not allow in text and attribute values.
	 */
	public static String stringToXmlUTF8(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A JDBC connection from the keys db.url (e.g. jdbc:postgresql://127.0.0.1:5432/osm), db.user
	 * and db.password.
	 */
	public static Connection openDbConnection(Config config) throws Exception {
		return DriverManager.getConnection(config.getProperty("db.url"),
				config.getProperty("db.user"), config.getProperty("db.password"));
	}
}
