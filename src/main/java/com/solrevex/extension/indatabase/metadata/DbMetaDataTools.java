/*
 * Turns a database step into table metadata and back again, and maps between SQL type codes and
 * the platform's value types. buildTableMetaData derives one attribute per step column and then
 * attaches a DbTableColumnMetaData to the first column through writeColumnMetaData.
 * readColumnMetaData and resetColumnMetaData later find that entry by scanning columns in label
 * order. The type helpers rank two SQL types by mapping both to value types and asking the
 * ontology which one is the subtype.
 */
package com.solrevex.extension.indatabase.metadata;

import com.solrevex.extension.indatabase.data.DbTableExampleSet;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.GeneratedDbStep;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.operator.ports.metadata.ToTableMetaDataConverter;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.tools.Ontology;

import java.sql.Types;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

/**
 * Tools to handle DB tables as metadata
 */
public class DbMetaDataTools {

	/** An MDInteger that will just always return true for unknown() */
	public static final MDInteger UNKNOWN_MDINTEGER = new MDInteger() {

		private static final long serialVersionUID = -6254206196392709548L;

		{
			this.setUnkown();
		}
	};

	/**
	 * The step is normalized with GeneratedDbStep.of before its columns are read, so the
	 * attributes and the attached step come from the same object. Missing-value counts and the row
	 * count are set to unknown, because no rows are counted here.
	 */
	public static TableMetaData buildTableMetaData(DatabaseProvider provider, DbStep dbStep) {
		ExampleSetMetaData md = new ExampleSetMetaData(DbTableExampleSet.class);
		dbStep = GeneratedDbStep.of(provider, dbStep);

		for (AttributeMetaData amd : dbStep.getColumns(provider).stream().map(c -> {
			AttributeMetaData amd1 = new AttributeMetaData(c.getDestCol(), getSolreVexTypeIndex(c.getType()));
			amd1.setNumberOfMissingValues(UNKNOWN_MDINTEGER);
			return amd1;
		}).collect(Collectors.toList())) {
			md.addAttribute(amd);
		}

		md.getNumberOfExamples().setUnkown();
		TableMetaData convertedMD = ToTableMetaDataConverter.convert(md);

		TableMetaDataBuilder builder = new TableMetaDataBuilder(convertedMD);
		// The step travels inside the metadata, so a later operator's transformation rule can read
		// it back with readColumnMetaData.
		writeColumnMetaData(builder, new DbTableColumnMetaData(provider, dbStep));

		return builder.build();

	}


	/**
	 * The entry goes onto the first label only; with no columns, iterator().next() throws and
	 * nothing is attached, so readColumnMetaData later returns null. The height is set to unknown
	 * in both cases.
	 */
	public static void writeColumnMetaData(TableMetaDataBuilder builder, DbTableColumnMetaData md) {
		try {
			String firstName = builder.labels().iterator().next();
			builder.addColumnMetaData(firstName, md);
		} catch (NoSuchElementException e) {
			// No column to attach the metadata to
		}

		builder.updateHeight(DbTableColumnMetaData.UNKNOWN_MDINTEGER);
	}

	/**
	 * Labels are scanned in order and the first entry found wins; null means no step is attached,
	 * which NestedPrecondition reports as an input error.
	 */
	public static DbTableColumnMetaData readColumnMetaData(TableMetaData md) {
		for (String c : md.labels()) {
			DbTableColumnMetaData dbcmd = md.getFirstColumnMetaData(c, DbTableColumnMetaData.class);
			if (dbcmd != null) {
				return dbcmd;
			}
		}
		return null;
	}

	/**
	 * Only the first column holding an entry loses it, matching writeColumnMetaData, which
	 * attaches a single one.
	 */
	public static void resetColumnMetaData(TableMetaDataBuilder builder) {
		for (String c : builder.labels()) {
			DbTableColumnMetaData dbcmd = builder.getFirstColumnMetaData(c, DbTableColumnMetaData.class);
			if (dbcmd != null) {
				builder.removeColumnMetaData(c, DbTableColumnMetaData.class);
				return;
			}
		}
	}

	/* Convertor functions */

	public static int getSolreVexTypeIndex(int sqlType) {
		// Special handling in case of missing metadata column type information
		if (sqlType == Types.NULL) {
			// Types.NULL marks a column with no type information, so it gets the general
			// ATTRIBUTE_VALUE type instead of going to the handler's mapping.
			return Ontology.ATTRIBUTE_VALUE;
		}

		return DatabaseHandler.getSolreVexTypeIndex(sqlType);
	}

	/**
	 * Inverse of getSolreVexTypeIndex for the listed value types: ATTRIBUTE_VALUE maps back to
	 * Types.NULL, and any unlisted type falls back to VARCHAR.
	 */
	public static int getSqlType(int solreVexType) {
		switch (solreVexType) {
			case Ontology.ATTRIBUTE_VALUE:
				return Types.NULL;
			case Ontology.NOMINAL:
				return Types.VARCHAR;
			case Ontology.NUMERICAL:
				return Types.NUMERIC;
			case Ontology.INTEGER:
				return Types.INTEGER;
			case Ontology.REAL:
				return Types.DOUBLE;
			case Ontology.STRING:
				return Types.LONGVARCHAR;
			case Ontology.DATE_TIME:
				return Types.TIMESTAMP;
			case Ontology.DATE:
				return Types.DATE;
			case Ontology.TIME:
				return Types.TIME;
			default:
				return Types.VARCHAR;
		}
	}

	/**
	 * A result of -1 or 0 keeps type1, so unrelated types and ties go to the first argument; only
	 * 1 returns type2.
	 */
	public static int getTheMoreGeneralSqlType(int type1, int type2) {
		switch (compareSqlTypesForGenerality(type1, type2)) {
			case -1:
				return type1;
			case 0:
				return type1;
			case 1:
			default:
				return type2;
		}
	}

	/**
	 * Returns -1 when type2's value type is a subtype of type1's, 1 in the reverse case, and 0
	 * when neither holds. The -1 test runs first, so if both hold the result is -1.
	 */
	public static int compareSqlTypesForGenerality(int type1, int type2) {
		int rmType1 = getSolreVexTypeIndex(type1);
		int rmType2 = getSolreVexTypeIndex(type2);
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(rmType2, rmType1) ? -1
				: (Ontology.ATTRIBUTE_VALUE_TYPE.isA(rmType1, rmType2) ? 1 : 0);
	}
}
