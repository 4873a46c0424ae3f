package com.solrevex.extension.indatabase;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.object.ColumnExpr;
import com.solrevex.extension.indatabase.metadata.DbMetaDataTools;
import com.solrevex.extension.indatabase.operator.Nest;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.provider.QueryRunner;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Various additional tools and helper classes that don't fit anywhere else.
 *
 */
public class DbTools {

	/**
	 * The maximum length of error messages displayed to the user.
	 */
	public static final int MAX_EX_MSG_LENGTH = 230;

	/**
	 * The maximum length of error messages in the log.
	 */
	private static final int MAX_EX_MSG_LOG_LENGTH = 1000;

	/**
	 * (ms) How often it is checked while waiting for a query result if the operator has been stopped.
	 */
	private static final long STATEMENT_POLLING_INTERVAL_MS = 300;

	/**
	 * LinkedHashMap with limited size. In addition to LinkedHashMap functionality, it will remove
	 * the oldest entries (put earlier than the newest) if the size of the map is exceeding the
	 * predefined size limit after a put() operation. E.g. for use as cache.
	 *
	 */
	public static class LimitedSizeHashMap<K, V> extends LinkedHashMap<K, V> {

		private static final long serialVersionUID = -312217979379485278L;
		private final int sizeLimit;

		/**
		 * Creates a LimitedSizeHashMap with the specified size limit. The recommended way to use
		 * this class:
		 *
		 * <pre>
		 * map = new LimitedSizeHashMap&lt;&gt;(sizeLimit);
		 * </pre>
		 */
		public LimitedSizeHashMap(int sizeLimit) {
			this.sizeLimit = sizeLimit;
		}

		/**
		 * Called by LinkedHashMap after every put; returning true drops the eldest entry, so the
		 * map never holds more than sizeLimit entries. The default constructor keeps insertion
		 * order, so putting an existing key again neither refreshes its position nor triggers a
		 * removal. With a limit of 0 or less, every put at once removes the entry it just added.
		 */
		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			return size() > sizeLimit;
		}

		/**
		 * Two maps with the same entries but different limits are not equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!super.equals(obj)) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			LimitedSizeHashMap other = (LimitedSizeHashMap) obj;
			return sizeLimit == other.sizeLimit;
		}

		@Override
		public int hashCode() {
			// Mixes in sizeLimit so hashCode stays consistent with equals.
			return 31 * super.hashCode() + sizeLimit;
		}
	}

	/**
	 * DateFormat (MM/dd/yyyy h:mm:ss a) used by SolreVex. Format non thread-safe, so a ThreadLocal
	 * instance is created.
	 */
	public static final ThreadLocal<DateFormat> SOLREVEX_FORMAT_DATE_TIME = ThreadLocal.withInitial(
			() -> new SimpleDateFormat("MM/dd/yyyy h:mm:ss a", Locale.ENGLISH));
	/**
	 * Default database DateFormat (yyyy-MM-dd HH:mm:ss). Format non thread-safe, so a ThreadLocal
	 * instance is created.
	 */
	public static final ThreadLocal<DateFormat> DEFAULT_DB_FORMAT_DATE_TIME = ThreadLocal.withInitial(
			() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH));
	/**
	 * DateFormat (MM/dd/yyyy) used by SolreVex. Format non thread-safe, so a ThreadLocal instance
	 * is created.
	 */
	private static final ThreadLocal<DateFormat> SOLREVEX_FORMAT_DATE = ThreadLocal.withInitial(
			() -> new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH));
	/**
	 * Default database DateFormat (yyyy-MM-dd). Format non thread-safe, so a ThreadLocal instance is
	 * created.
	 */
	private static final ThreadLocal<DateFormat> DEFAULT_DB_FORMAT_DATE = ThreadLocal.withInitial(
			() -> new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH));
	/**
	 * DateFormat (h:mm:ss a) used by SolreVex. Format non thread-safe, so a ThreadLocal instance
	 * is created.
	 */
	private static final ThreadLocal<DateFormat> SOLREVEX_FORMAT_TIME = ThreadLocal.withInitial(
			() -> new SimpleDateFormat("h:mm:ss a", Locale.ENGLISH));
	/**
	 * Default database time format.
	 */
	private static final String DEFAULT_TIME_FORMAT_PATTERN = "HH:mm:ss";
	/**
	 * Default database DateFormat (HH:mm:ss). Format non thread-safe, so a ThreadLocal instance is
	 * created.
	 */
	private static final ThreadLocal<DateFormat> DEFAULT_DB_FORMAT_TIME = ThreadLocal.withInitial(
			() -> new SimpleDateFormat(DEFAULT_TIME_FORMAT_PATTERN, Locale.ENGLISH));

	private DbTools() {
	}

	/**
	 * Transforms the input value from the SolreVex formatting style to the default database
	 * style, so that it can be recognized as a date value by the database.
	 *
	 * @param sDate
	 *            the date value to be transformed
	 * @param datatype
	 *            the data type of the value
	 * @return sDate if the data type is not a date type or if its format conversion has failed,
	 *         otherwise the converted date String (the converted format)
	 */
	public static String defaultFormat(String sDate, int datatype) {
		// Only ParseException is caught, and it returns the input unchanged. SimpleDateFormat is
		// lenient by default, so "02/30/2022" becomes "2022-03-02" rather than failing. Example: a
		// date-time value "02/21/2022 4:30:00 PM" becomes "2022-02-21 16:30:00".
		try {
			Date d;
			// Date and time are tested before date-time, so a type that matches more than one
			// check uses the first matching format. All other types pass through unchanged.
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(datatype, Ontology.DATE)) {
				d = SOLREVEX_FORMAT_DATE.get().parse(sDate);
				return DEFAULT_DB_FORMAT_DATE.get().format(d);
			} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(datatype, Ontology.TIME)) {
				d = SOLREVEX_FORMAT_TIME.get().parse(sDate);
				return DEFAULT_DB_FORMAT_TIME.get().format(d);
			} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(datatype, Ontology.DATE_TIME)) {
				d = SOLREVEX_FORMAT_DATE_TIME.get().parse(sDate);
				return DEFAULT_DB_FORMAT_DATE_TIME.get().format(d);
			}
		} catch (ParseException e) {
			return sDate;
		}
		return sDate;
	}

	/**
	 * Gives back a smaller string with the exception message for displaying to the user.
	 *
	 * @param t
	 *            the error
	 * @return the exception message
	 */
	public static String formatErrorMessage(Throwable t) {
		// A null or empty message falls back to toString, which still names the exception class.
		String details = t.getMessage();
		if ((details == null) || details.isEmpty()) {
			details = t.toString();
		}
		// Messages over 230 characters are cut to 230 plus "...", which is 233 in all. The full
		// text goes to the log at fine level, capped at 1000 characters plus "...".
		if (details.length() > MAX_EX_MSG_LENGTH) {
			// The lambda needs an effectively final copy because details is reassigned below.
			final String fullMessage = details;
			LogService.getRoot().fine(() -> String.format("%s%s", fullMessage.substring(0, Math.min(fullMessage.length(), MAX_EX_MSG_LOG_LENGTH)),
					fullMessage.length() > MAX_EX_MSG_LOG_LENGTH ? "..." : ""));
			details = details.substring(0, MAX_EX_MSG_LENGTH) + "...";
		}
		return details;
	}

	/**
	 * Gives back a human readable root cause of a throwable.
	 *
	 * @param t
	 *            the thrown exception
	 * @return the message of the root cause
	 */
	public static String getReadableRootCause(Throwable t) {
		// Follows getCause to the innermost throwable and returns its message, or null if it has
		// none.
		Throwable rootCause = t;
		while (rootCause.getCause() != null) {
			rootCause = rootCause.getCause();
		}
		String errorMessage = rootCause.getMessage();
		if (errorMessage != null) {
			// If the message holds a field such as "error_description": "Token expired", only that
			// value is returned, ending at its first double quote. Otherwise the whole message is
			// returned.
			Pattern pattern = Pattern.compile(".*\"error_description\"\\s*:\\s*\"([^\"]*?)\".*");
			Matcher matcher = pattern.matcher(errorMessage);

			if(matcher.find()) {
				errorMessage = matcher.group(1);
			}
		}

		return errorMessage;
	}

	/**
	 * Returns a sorted list of strings from a collection.
	 *
	 * @param s
	 *            the collection to be sorted
	 * @return the sorted list of strings
	 */
	public static List<String> sortedList(Collection<String> s) {
		// Returns a new list in natural, case-sensitive String order and leaves the input
		// collection as it is.
		List<String> res = new ArrayList<>(s.size());
		res.addAll(s);
		Collections.sort(res);
		return res;
	}

	/**
	 * Waits for the result of the future, regularly checking if the operator has been stopped. If
	 * it has, the query and the future are cancelled.
	 *
	 * @param nest
	 *            the operator that executed the query
	 * @param queryRunner
	 *            the object that executes the database part of the query
	 * @param future
	 *            the result of execution
	 * @return the result of execution, method will return as soon as the result is available
	 * @throws SQLException
	 *             the exception executing the query
	 * @throws InterruptedException
	 *             the exception caused by interruption of the thread
	 * @throws ExecutionException
	 *             the exception thrown during execution
	 * @throws ProcessStoppedException
	 *             the exception thrown if the process is stopped
	 */
	public static <T> T pollForResult(Nest nest, QueryRunner queryRunner, Future<T> future) throws SQLException, InterruptedException, ExecutionException, ProcessStoppedException {
		T result = null;
		while (!future.isDone()) {
			try {
				// Blocks at most 300 ms per call, so the stop flag is checked about that often.
				result = future.get(STATEMENT_POLLING_INTERVAL_MS, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				try {
					nest.checkForStop();
				} catch (ProcessStoppedException pse) {
					// On stop, the database statement is cancelled as well as the future, so the
					// query does not go on running after the operator quits. The stop exception is
					// then rethrown.
					queryRunner.cancel();
					future.cancel(true);
					throw pse;
				}
			}
		}
		// Null here means the loop got no value: either the future was already done on entry or
		// its task returned null. The future is done, so this get returns at once, or throws
		// ExecutionException or CancellationException for a failed or cancelled task.
		if (result == null) {
			result = future.get();
		}
		return result;
	}

	/**
	 * Create a column expression where its content are the first non-null expression between the
	 * two columns. For example, firstNonNull(Null, 'a') will give out a.
	 *
	 * @param provider
	 *            the provider determining the DB dialect
	 * @param c1
	 *            column 1
	 * @param c2
	 *            column 2
	 * @return new Column object
	 */
	public static Column buildFirstNonNullExpr(DatabaseProvider provider, Column c1, Column c2) {
		// The result keeps c1's destination name and takes the more general SQL type of the two
		// columns.
		return new ColumnExpr(provider.generateFirstNonNullExpr(c1.toSql(provider), c2.toSql(provider)), c1.getDestCol(),
				DbMetaDataTools.getTheMoreGeneralSqlType(c1.getType(), c2.getType()));
	}

	/**
	 * Adds a suffix (underscore) to the newName so that it is unique, i.e. it does not appear in
	 * columnList as an alias or column name.
	 *
	 * @param newName
	 *            the alias to be made unique
	 * @param columnList
	 *            the list of columns against whose aliases it has to be unique
	 * @return the unique alias
	 */
	public static String newUniqueAlias(String newName, List<String> columnList) {
		// Appends one underscore per clash, comparing case-insensitively. After each change it
		// rescans the whole list, because the longer name may match an entry already passed.
		// Example: "id" against ["ID", "id_"] gives "id__". An empty list returns newName
		// unchanged.
		String result = newName;
		boolean unique;
		do {
			unique = true;
			for (String element : columnList) {
				if (result.equalsIgnoreCase(element)) {
					result += "_";
					unique = false;
					break;
				}
			}
		} while (!unique);
		return result;
	}

	/**
	 * Calls {@link #newUniqueAlias(String, List)} with the String list being created from a
	 * {@code List<Column>} of column aliases or names (the DbObject names).
	 *
	 * @param columnList
	 *            the list of DbObjects the new name should be compared with
	 * @param newName
	 *            the name which needs to be unique
	 * @return the unique alias
	 */
	public static String newUniqueAlias(List<Column> columnList, String newName) {
		// Only destination column names are compared.
		List<String> columns = columnList.stream().map(Column::getDestCol).collect(Collectors.toList());
		return newUniqueAlias(newName, columns);
	}

	/**
	 * Returns whether the given attribute is a valid date. The date format depends on the data type
	 * of the attribute. The input parameter attrType must match one of the data type constants of
	 * the DateTime ontology class of SolreVex.
	 *
	 * @param attrType
	 *            the data type of the attribute
	 * @param dateStr
	 *            the date value to be validated
	 * @return {@code true} if value can be successfully parsed otherwise {@code false}
	 */
	public static boolean isDateValid(int attrType, String dateStr) {
		// Only the exact constants TIME, DATE and DATE_TIME are checked, not subtypes as in
		// defaultFormat; any other type counts as valid. STRICT resolving rejects impossible dates
		// such as 02/30/2022. It uses uuuu, the proleptic year, which resolves without an era
		// field. The whole string must match, so trailing text fails.
		try {
			DateTimeFormatter dateFormatter;
			if (attrType == Ontology.TIME) {
				dateFormatter = DateTimeFormatter.ofPattern("h:mm:ss a", Locale.ENGLISH).withResolverStyle(ResolverStyle.STRICT);
			} else if (attrType == Ontology.DATE) {
				dateFormatter = DateTimeFormatter.ofPattern("MM/dd/uuuu", Locale.ENGLISH).withResolverStyle(ResolverStyle.STRICT);
			} else if (attrType == Ontology.DATE_TIME) {
				dateFormatter = DateTimeFormatter.ofPattern("MM/dd/uuuu h:mm:ss a", Locale.ENGLISH).withResolverStyle(ResolverStyle.STRICT);
			} else {
				return true;
			}
			dateFormatter.parse(dateStr);
			return true;
		} catch (DateTimeParseException e) {
			return false;
		}
	}

	/**
	 * Creates an error message for invalid date formats with placeholder description for the actual
	 * format of the date which depends on the data type of the attribute and a main part general
	 * message. The input parameter attrType must match one of the data type constants of the
	 * DateTime ontology class of SolreVex.
	 *
	 * @param provider
	 *            the SQL statement builder
	 * @param attrType
	 *            the data type of the attribute
	 * @param filterValue
	 *            the value of the filter with wrong date format
	 * @param attName
	 *            the name of the attribute
	 * @return error message for invalid date values. The message describes in a human-readable way
	 *         how should be entered.
	 */
	public static String notValidDateErrorMessage(DatabaseProvider provider, int attrType, String filterValue, String attName) {
		// The placeholders are filled in this order: value, attribute name, pattern, SolreVex
		// example, database example.
		String errorMessage = "The filter value '%s' for the attribute '%s' is not in a valid format (e.g. a valid format is: '%s'). " +
				"Formatting example: '%s' or '%s'";
		String validFormat;
		String validFormatExample1;
		if (attrType == Ontology.TIME) {
			validFormat = "h:mm:ss a";
			validFormatExample1 = "4:30:00 PM";
		} else if (attrType == Ontology.DATE) {
			validFormat = "MM/dd/yyyy";
			validFormatExample1 = "02/21/2022";
		} else if (attrType == Ontology.DATE_TIME) {
			validFormat = "MM/dd/yyyy h:mm:ss a";
			validFormatExample1 = "02/21/2022 4:30:00 PM";
		} else {
			// Types other than the three date kinds get the short message without format hints.
			return String.format("The filter value '%s' for the attribute '%s' is not in a valid format", filterValue, attName);
		}

		// The second example is the first one passed through the provider's own formatting for a
		// column of this type.
		String validFormatExample2 = provider.format(validFormatExample1, new Column("dummy1", attrType));
		return String.format(errorMessage, filterValue, attName, validFormat, validFormatExample1, validFormatExample2);
	}

}
