/*
 * Writes an incoming object to a named container through a connection picked by the selector,
 * optionally with an expiry and extra metadata. write reads the connection and turns the
 * delete_after and delete_at parameters into nullable Long values. It then collects the metadata
 * list into a map, opens a client for the connection and hands everything to storeIOO. The
 * constructor wires the selector's default port transformation and a connection check rule. The
 * input object is returned unchanged after the selector's passDataThrough call.
 */
package com.solrevex.extension.yassos_connector.operator;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.yassos_connector.connection.YassosAccountHandler;
import com.solrevex.extension.yassos_connector.connection.YassosConnectorClient;
import com.solrevex.extension.yassos_connector.error.YassosConnectorException;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.io.AbstractWriter;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDateTimeString;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeLong;
import com.solrevex.parameter.ParameterTypeString;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Store a defined object within the defined container
 */
public class WriteObject extends AbstractWriter<IOObject> implements ConnectionSelectionProvider {

	/** The parameter name for &quot;The name of the object to retrieve&quot; */
	public static final String PARAMETER_OBJECT_NAME = "name";
	/** The parameter name for &quot;The container name the object resides in&quot; */
	public static final String PARAMETER_CONTAINER_NAME = "container_name";

	/** The parameter name for &quot;Optional date and time when this object is automatically deleted, e.g., 2011-12-03T10:15:30+01:00[Europe/Paris]); delete after takes precedence over this&quot; */
	public static final String PARAMETER_DELETE_AT = "delete_at";
	/** The parameter name for &quot;Optional time in seconds when this object is automatically deleted&quot; */
	public static final String PARAMETER_DELETE_AFTER = "delete_after";
	/** The parameter name for &quot;metadata item&quot; */
	public static final String PARAMETER_METADATA = "metadata";
	/** The parameter name for &quot;metadata item key&quot; */
	public static final String PARAMETER_METADATA_ITEM_KEY = "metadata_item_key";
	/** The parameter name for &quot;metadata item value&quot; */
	public static final String PARAMETER_METADATA_ITEM_value = "metadata_item_value";

	/**
	 * Selector for the connection type "yassos_connector:yassos", built once per operator;
	 * getConnectionSelector returns this same instance, because setConnectionSelector never
	 * replaces it.
	 */
	private ConnectionInformationSelector selector = new ConnectionInformationSelector(this, "yassos_connector:yassos");
	
	public WriteObject(final OperatorDescription description) {
		super(description, IOObject.class);
		// The default port transformation and the connection check rule are set up here, before
		// any write runs.
		this.selector.makeDefaultPortTransformation();
		this.getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
	}
	
	@Override
	public IOObject write(final IOObject ioobject) throws OperatorException {
		final ConnectionInformation connection = this.selector.getConnection();
		
		// Only values of 1 or more count. The default -1 and also 0 leave deleteAfter null, so no
		// relative expiry is passed. For example, 3600 gives deleteAfter 3600.
		final long deleteAfterParam = this.getParameterAsLong(WriteObject.PARAMETER_DELETE_AFTER);
		Long deleteAfter = null;
		if(deleteAfterParam >= 1) {
			deleteAfter = deleteAfterParam;
		}
		final String deleteAtParam = this.getParameterAsString(WriteObject.PARAMETER_DELETE_AT);
		Long deleteAt = null;
		// A blank or missing delete_at leaves deleteAt null.
		if(StringUtils.isNotBlank(deleteAtParam)) {
			try {
				// ISO_DATE_TIME allows the offset and zone to be left out, but Instant.from needs
				// one of them. A value without an offset or zone therefore throws
				// DateTimeException, which becomes an OperatorException.
				final TemporalAccessor temporal = DateTimeFormatter.ISO_DATE_TIME.parse(deleteAtParam);
				final Instant instant = Instant.from(temporal);
				// Integer division turns epoch millis into whole epoch seconds, e.g. 1234567 ms
				// gives 1234 s.
				deleteAt = instant.toEpochMilli() / 1000;
				
			} catch (final DateTimeException e) {
				throw new OperatorException(String.format("Failed to parse delete at. Reason: %s", e.getMessage()), e);
			}
		}
		
		// read in additional metadata
		final Map<String, String> additionalMetadata = new HashMap<>(0);
		// Each list entry is a key/value pair; with a repeated key, the later entry wins because
		// put overwrites.
		for(final String[] attributeValuePair : this.getParameterList(WriteObject.PARAMETER_METADATA)) {
			final String key = attributeValuePair[0];
			final String value = attributeValuePair[1];
			additionalMetadata.put(key, value);
		}
		
		// Try-with-resources closes the client when the block ends. A YassosConnectorException
		// from the store is wrapped in an OperatorException that keeps its message.
		try(final YassosConnectorClient client = YassosAccountHandler.getClient(connection, this)) {
			// deleteAfter and deleteAt are both passed, and either may be null, meaning that
			// expiry was not set.
			client.storeIOO(connection, this, this.getParameterAsString(WriteObject.PARAMETER_OBJECT_NAME), this.getParameterAsString(WriteObject.PARAMETER_CONTAINER_NAME), deleteAfter, deleteAt, additionalMetadata, ioobject);
		} catch (final YassosConnectorException e) {
			throw new OperatorException(String.format("Failed to write object. Reason: %s", e.getMessage()), e);
		} catch(final IOException e) {
			// ignored
		}
		
		this.selector.passDataThrough();
		return ioobject;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Each new parameter is inserted at the running index i, so these five appear first, in
		// this order, ahead of those inherited from AbstractWriter.
		final List<ParameterType> parameterTypes = super.getParameterTypes();
		int i = 0;
		parameterTypes.add(i++, new ParameterTypeString(WriteObject.PARAMETER_OBJECT_NAME, "The name of the object to retrieve", false));
		parameterTypes.add(i++, new ParameterTypeString(WriteObject.PARAMETER_CONTAINER_NAME, "The container name the object resides in", false));
		// Any long value is accepted and the default is -1; write treats values below 1 as no
		// expiry.
		parameterTypes.add(i++, new ParameterTypeLong(WriteObject.PARAMETER_DELETE_AFTER, "Optional time in seconds when this object is automatically deleted", Long.MIN_VALUE, Long.MAX_VALUE, -1, true));
		// The string is expected in ISO_DATE_TIME form, the same formatter write uses to parse it.
		parameterTypes.add(i++, new ParameterTypeDateTimeString(WriteObject.PARAMETER_DELETE_AT, "Optional date and time when this object is automatically deleted, e.g., 2011-12-03T10:15:30+01:00[Europe/Paris]); delete after takes precedence over this", true, true, DateTimeFormatter.ISO_DATE_TIME));
		
		// Optional list of string key/value pairs, read back in write as two-element String
		// arrays.
		parameterTypes.add(i++, new ParameterTypeList(WriteObject.PARAMETER_METADATA, "metadata item", 
				new ParameterTypeString(WriteObject.PARAMETER_METADATA_ITEM_KEY, "metadata item key", true, false),
				new ParameterTypeString(WriteObject.PARAMETER_METADATA_ITEM_value, "metadata item value", true, false)
				, true)
		);
		return parameterTypes;
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return this.selector;
	}

	@Override
	public void setConnectionSelector(ConnectionInformationSelector selector) {
		// the given selector is ignored
	}

}
