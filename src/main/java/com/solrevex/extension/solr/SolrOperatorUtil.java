package com.solrevex.extension.solr;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.solr.connection.SolrConnection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.request.LukeRequest;
import org.apache.solr.client.solrj.response.CoreAdminResponse;
import org.apache.solr.client.solrj.response.LukeResponse;
import org.apache.solr.common.luke.FieldFlag;
import org.apache.solr.common.params.CoreAdminParams;
import org.apache.solr.common.util.NamedList;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Util class for Solr operators.
 * 
 */
public abstract class SolrOperatorUtil {
	
	private static final String SCORE_KEY = "score";
	private static final String SCORE_TYPE = "double";
	
	private static final String I18N_LUKE_DYN = I18N.getGUIMessage("gui.solr.request_luke_dynammic");
	private static final String I18N_LUKE_STATIC = I18N.getGUIMessage("gui.solr.request_luke_static");

	private static final String I18N_ERR_ARG_SOLR_SERVER = I18N.getErrorMessage("error.solr.argument_not_set", "solrServer");
	private static final String I18N_ERR_ARG_OPERATOR = I18N.getErrorMessage("error.solr.argument_not_set", "operator");
	private static final String I18N_ERR_UNEXPECTED_LIST = I18N.getErrorMessage("error.solr.unexpected_list");

	private SolrOperatorUtil() {}
	
	/**
	 * Returns all collections from the Solr server.
	 * @param solrClient The Solr server to connect.
	 * @return a list of {@link String} the available collections
	 * @throws SolrServerException Thrown if an error occurs when invoking SolrJ
	 * @throws IOException Thrown if an error occurs when reading Solr data.
	 */
	public static List<String> getCollections(SolrClient solrClient) throws SolrServerException, IOException {

		if (solrClient == null) {
			throw new IllegalArgumentException(I18N_ERR_ARG_SOLR_SERVER);
		}

		CoreAdminRequest coreAdminRequest = new CoreAdminRequest();
		coreAdminRequest.setAction(CoreAdminParams.CoreAdminAction.STATUS);
		// indexInfoNeeded = false, otherwise data size is calculated (time
		// consumption)
		coreAdminRequest.setIndexInfoNeeded(false);
		CoreAdminResponse coreAdminResponse = coreAdminRequest.process(solrClient);
		NamedList<NamedList<Object>> coreStatus = coreAdminResponse.getCoreStatus();
		List<String> collections = new LinkedList<>();
		// Each core status entry is keyed by core name. A server with no cores gives an empty
		// list.
		for (Map.Entry<String, NamedList<Object>> entry : coreStatus) {
			collections.add(entry.getKey());
		}
		// Sorted by name so the order does not depend on the server's response order.
		Collections.sort(collections);
		return collections;
	}

	/**
	 * Requests the index fields of the Solr server via a Luke request.
	 * 
	 * @param solrClient
	 *            Solr server
	 * @param addDynamicFields
	 *            add Solr dynamic fields
	 * @return index fields
	 * @throws SolrServerException
	 *             if an error occurs
	 * @throws IOException
	 *             if an error occurs
	 */
	public static Map<String, SolrFieldInfo> requestSolrFields(SolrClient solrClient, boolean addDynamicFields) throws SolrServerException, IOException {

		if (solrClient == null) {
			throw new IllegalArgumentException(I18N_ERR_ARG_SOLR_SERVER);
		}

		Map<String, SolrFieldInfo> fieldInfoMap = new HashMap<>();

		LukeRequest lukeRequest = new LukeRequest();

		if (addDynamicFields) {
			// Schema request is not allowed
			lukeRequest.setShowSchema(false);
			LogService.getRoot().info(I18N_LUKE_DYN);
		} else {
			// Schema request needed to request static fields
			lukeRequest.setShowSchema(true);
			LogService.getRoot().info(I18N_LUKE_STATIC);
		}

		LukeResponse lukeResponse = lukeRequest.process(solrClient);


		// Every field in the Luke response becomes one map entry keyed by field name.
		Set<String> keys = lukeResponse.getFieldInfo().keySet();

		for (Iterator<String> it = keys.iterator(); it.hasNext();) {
			String key = it.next();

			if (addDynamicFields) {
				SolrFieldInfo solrFieldInfo = new SolrFieldInfo();
				LukeResponse.FieldInfo fieldInfo = lukeResponse.getFieldInfo(key);
				solrFieldInfo.setFieldType(fieldInfo.getType());

				// dynamic fields are treated as multi valued, non binary fields
				solrFieldInfo.setDynamic(true);
				solrFieldInfo.setBinary(false);
				solrFieldInfo.setMultiValued(true);

				fieldInfoMap.put(key, solrFieldInfo);
			} else {
				SolrFieldInfo solrFieldInfo = new SolrFieldInfo();
				LukeResponse.FieldInfo fieldInfo = lukeResponse.getFieldInfo(key);
				solrFieldInfo.setFieldType(fieldInfo.getType());

				// here --> dynamicField == false --> static field
				solrFieldInfo.setDynamic(false);
				EnumSet<FieldFlag> flags = fieldInfo.getFlags();
				
				if (flags.contains(FieldFlag.BINARY)) {
					solrFieldInfo.setBinary(true);
				} else {
					solrFieldInfo.setBinary(false);
				}
				if (flags.contains(FieldFlag.MULTI_VALUED)) {
					solrFieldInfo.setMultiValued(true);
				} else {
					solrFieldInfo.setMultiValued(false);
				}
				fieldInfoMap.put(key, solrFieldInfo);
			}
		}
		
		// A synthetic single-valued double "score" entry is added after the loop. It replaces any
		// field of the same name from the response.
		if(addDynamicFields) {
			SolrFieldInfo solrFieldInfo = new SolrFieldInfo();
			solrFieldInfo.setDynamic(true);
			solrFieldInfo.setFieldType(SCORE_TYPE);
			solrFieldInfo.setBinary(false);
			solrFieldInfo.setMultiValued(false);
			fieldInfoMap.put(SCORE_KEY, solrFieldInfo);
		}
		
		return fieldInfoMap;
	}

	/**
	 * Incoming one item lists on Solr operator inputs, can lead to wrong
	 * results. If someone uses the operators flexible, they can pass one item
	 * list JSON data.
	 * 
	 * The unboxing can throw an exception, if multiple elements are stored
	 * inside the list.
	 * 
	 * @param object
	 *            a JSON array, a java list or a plain value
	 * @return the single list item, or the object itself if it is no list
	 * @throws UnexpectedListException
	 *             if the list does not contain exactly one item
	 */
	public static Object parseOutputOneItemList(Object object) throws UnexpectedListException {
		try {
			// toString is called before any check, so a null argument throws NullPointerException
			// rather than UnexpectedListException.
			JSONArray jsonArray = new JSONArray(object.toString());
			// For example, "[5]" yields 5, while "[]" and "[1,2]" both throw.
			if (jsonArray.length() != 1) {
				throw new UnexpectedListException(I18N_ERR_UNEXPECTED_LIST);
			} else {
				// This returns the parsed JSON element, so the input string "[\"x\"]" yields x.
				return jsonArray.get(0);
			}
		} catch (JSONException e) {
			// Not a JSON array -> check if it is a java list
			if (object instanceof List<?>) {
				List<?> list = (List<?>) object;
				if (list.size() == 1) {
					return list.get(0);
				} else {
					throw new UnexpectedListException(I18N_ERR_UNEXPECTED_LIST);
				}
			} else {
				return object;
			}
		}
	}

	/**
	 * The incoming data can be a java list or a JSON representation. Guaranties
	 * that data are a valid JSON array again.
	 * 
	 * @param object
	 *            java list with one JSONArray element or a plain list
	 * @return JSON array string, or the unchanged object if it is no list
	 */
	public static Object parseInputLists(Object object) {
		// Values that are not lists, including strings that already hold JSON, are returned
		// unchanged.
		if (object instanceof List<?>) {
			List<?> list = (List<?>) object;
			if (list.size() == 1) {
				// A single element that itself parses as a JSON array is returned as the original
				// element, not as the re-serialized string. For example, a list holding "[1,2]"
				// returns "[1,2]".
				boolean isEmbeddedJsonArray = true;
				try {
					new JSONArray(list.get(0).toString());
				} catch (JSONException e) {
					isEmbeddedJsonArray = false;
				}

				if (isEmbeddedJsonArray) {
					// One item list with JSON content (example: JSONArray as
					// string inside a java list)
					return list.get(0);
				}
			}
			try {
				// a plain java list
				object = new JSONArray(object.toString()).toString();
			} catch (JSONException e) {
				// Array List is value
				JSONArray ja = new JSONArray();
				for (Object value : list) {
					ja.put(value);
				}
				object = ja.toString();
			}
		}
		return object;
	}
	
	/**
	 * Returns a Solr connection.
	 * @param operator the operator holding the connection parameter
	 * @return {@link SolrConnection}
	 * @throws OperatorException if the connection is not configured correctly
	 */
	public static SolrConnection getSolrConnection(Operator operator) throws OperatorException {
		if (operator == null) {
			throw new IllegalArgumentException(I18N_ERR_ARG_OPERATOR);
		}
		SolrConnection connection = null;
		try {
			// Reads the operator parameter "connection". Configuration problems are turned into a
			// UserError attached to this operator.
			connection = (SolrConnection) ConnectionAdapterHandler.getAdapter(operator, "connection", PluginInitSolr.SOLR_NAMESPACE);
		} catch (ConfigurationException e) {
			throw new UserError(operator, e, "solr.configuration_error");
		}
		return connection;
	}
}
