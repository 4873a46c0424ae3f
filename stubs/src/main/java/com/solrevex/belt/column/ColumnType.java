// Stand-in for the SolreVex Studio core: the type of a belt column (id, category, element type, capabilities).
package com.solrevex.belt.column;

import com.solrevex.belt.column.type.TextSet;
import com.solrevex.belt.column.type.TextList;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.time.Instant;
import java.time.LocalTime;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;

import com.solrevex.belt.column.Column.Capability;
import com.solrevex.belt.column.Column.Category;
import com.solrevex.belt.column.Column.TypeId;

public final class ColumnType<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final ColumnType<Void> REAL = new ColumnType<>(TypeId.REAL, Category.NUMERIC, Void.class, null,
			EnumSet.of(Capability.NUMERIC_READABLE, Capability.SORTABLE));
	public static final ColumnType<Void> INTEGER_53_BIT = new ColumnType<>(TypeId.INTEGER_53_BIT, Category.NUMERIC, Void.class,
			null, EnumSet.of(Capability.NUMERIC_READABLE, Capability.SORTABLE));
	public static final ColumnType<String> NOMINAL = new ColumnType<>(TypeId.NOMINAL, Category.CATEGORICAL, String.class,
			Comparator.naturalOrder(), EnumSet.of(Capability.NUMERIC_READABLE, Capability.OBJECT_READABLE, Capability.SORTABLE));
	public static final ColumnType<String> TEXT = new ColumnType<>(TypeId.TEXT, Category.OBJECT, String.class,
			Comparator.naturalOrder(), EnumSet.of(Capability.OBJECT_READABLE, Capability.SORTABLE));
	public static final ColumnType<Instant> DATETIME = new ColumnType<>(TypeId.DATE_TIME, Category.OBJECT, Instant.class,
			Comparator.naturalOrder(), EnumSet.of(Capability.OBJECT_READABLE, Capability.SORTABLE));
	public static final ColumnType<LocalTime> TIME = new ColumnType<>(TypeId.TIME, Category.OBJECT, LocalTime.class,
			Comparator.naturalOrder(), EnumSet.of(Capability.OBJECT_READABLE, Capability.SORTABLE));

	private final TypeId id;
	private final Category category;
	private final Class<T> elementType;
	private final transient Comparator<T> comparator;
	private final Set<Capability> capabilities;

	private ColumnType(TypeId id, Category category, Class<T> elementType, Comparator<T> comparator, Set<Capability> capabilities) {
		this.id = id;
		this.category = category;
		this.elementType = elementType;
		this.comparator = comparator;
		this.capabilities = capabilities;
	}

	/** The type for a type id; null for ids this stand-in has no columns for. */
	public static ColumnType<?> forId(TypeId id) {
		if (id == null) {
			return null;
		}
		switch (id) {
			case REAL:
				return REAL;
			case INTEGER_53_BIT:
				return INTEGER_53_BIT;
			case NOMINAL:
				return NOMINAL;
			case TEXT:
				return TEXT;
			case DATE_TIME:
				return DATETIME;
			case TIME:
				return TIME;
			case TEXT_LIST:
				return TEXTLIST;
			case TEXT_SET:
				return TEXTSET;
			case REAL_ARRAY:
				return REALARRAY;
			default:
				return null;
		}
	}

	public TypeId id() {
		return id;
	}

	public Category category() {
		return category;
	}

	public Class<T> elementType() {
		return elementType;
	}

	public Comparator<T> comparator() {
		return comparator;
	}

	public boolean hasCapability(Capability capability) {
		return capabilities.contains(capability);
	}

	private Object readResolve() throws ObjectStreamException {
		return forId(id);
	}

	@Override
	public String toString() {
		return id.toString();
	}

	public static final ColumnType<TextList> TEXTLIST = new ColumnType<>(TypeId.TEXT_LIST, Category.OBJECT, TextList.class,
			null, EnumSet.of(Capability.OBJECT_READABLE));
	public static final ColumnType<TextSet> TEXTSET = new ColumnType<>(TypeId.TEXT_SET, Category.OBJECT, TextSet.class,
			null, EnumSet.of(Capability.OBJECT_READABLE));
	public static final ColumnType<double[]> REALARRAY = new ColumnType<>(TypeId.REAL_ARRAY, Category.OBJECT, double[].class,
			null, EnumSet.of(Capability.OBJECT_READABLE));
}
