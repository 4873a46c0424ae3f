// Stand-in for the SolreVex Studio core: converts a legacy connection entry into a stored connection.
package com.solrevex.connection.legacy;

import com.solrevex.connection.ConnectionInformation;

public interface ConversionService<T> {

	boolean canConvert(Object oldConnectionEntry);

	ConnectionInformation convert(T oldConnectionEntry) throws ConversionException;
}
