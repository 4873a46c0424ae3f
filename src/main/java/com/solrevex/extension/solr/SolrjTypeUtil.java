/*
 * Maps a Solr field description to a host attribute type from Ontology, using fixed sets of Solr
 * type names that are filled once in the static block.
 */
package com.solrevex.extension.solr;

import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;

import java.util.HashSet;
import java.util.Set;

/**
 * Type provider and util methods for Solr operators.
 * 
 */
public enum SolrjTypeUtil {
	
	INSTANCE;
	

	public static final String MAPPING_FALSE_VALUE = "false";
	public static final String MAPPING_TRUE_VALUE = "true";

	private static final Set<String> BINOMINAL_SOLR_TYPES;
	private static final Set<String> DATE_SOLR_TYPES;
	private static final Set<String> IGNORE_SOLR_TYPES;
	private static final Set<String> INTEGER_SOLR_TYPES;
	private static final Set<String> REAL_SOLR_TYPES;

	static {

		BINOMINAL_SOLR_TYPES = new HashSet<String>();
		BINOMINAL_SOLR_TYPES.add("boolean");

		DATE_SOLR_TYPES = new HashSet<String>();
		DATE_SOLR_TYPES.add("date");
		DATE_SOLR_TYPES.add("tdate");

		IGNORE_SOLR_TYPES = new HashSet<String>();
		IGNORE_SOLR_TYPES.add("binary");
		IGNORE_SOLR_TYPES.add("random");

		INTEGER_SOLR_TYPES = new HashSet<String>();
		INTEGER_SOLR_TYPES.add("int");
		INTEGER_SOLR_TYPES.add("tint");

		REAL_SOLR_TYPES = new HashSet<String>();
		REAL_SOLR_TYPES.add("float");
		REAL_SOLR_TYPES.add("tfloat");
		REAL_SOLR_TYPES.add("long");
		REAL_SOLR_TYPES.add("tlong");
		REAL_SOLR_TYPES.add("double");
		REAL_SOLR_TYPES.add("tdouble");

	}

	/**
	 * Static fields are judged by their flags first. Multi-valued gives NOMINAL whatever the type
	 * name, so a multi-valued int is NOMINAL, and a binary field throws. Dynamic fields skip the
	 * flags. The type name is then matched against the sets in order, so a dynamic tint field
	 * gives INTEGER and long gives REAL. A name in no set, such as text_general, or a null name,
	 * falls back to NOMINAL.
	 */
	public int getAttributeType(SolrFieldInfo solrFieldInfo) throws UnsupportedSolrTypeException {
	    
	    if(solrFieldInfo == null) {
	        throw new IllegalArgumentException(I18N.getErrorMessage("error.solr.argument_not_set", "solrFieldInfo"));

	    }

		String solrType = solrFieldInfo.getFieldType();

		if (!solrFieldInfo.isDynamic()) {
			if (solrFieldInfo.isMultiValued()) {
				return Ontology.NOMINAL;
			} else if (solrFieldInfo.isBinary()) {
				throw new UnsupportedSolrTypeException(I18N.getErrorMessage("error.solr.type_not_supported", solrType), solrType);
			}
		} 
		
		if (BINOMINAL_SOLR_TYPES.contains(solrType)) {
			return Ontology.BINOMINAL;
		} else if (DATE_SOLR_TYPES.contains(solrType)) {
			return Ontology.DATE_TIME;
		} else if (IGNORE_SOLR_TYPES.contains(solrType)) {
			throw new UnsupportedSolrTypeException(I18N.getErrorMessage("error.solr.type_not_supported", solrType), solrType);
		} else if (INTEGER_SOLR_TYPES.contains(solrType)) {
			return Ontology.INTEGER;
		} else if (REAL_SOLR_TYPES.contains(solrType)) {
			return Ontology.REAL;
		} // fall back is single value nominal

		return Ontology.NOMINAL;

	}
	
	/**
	 * Returns the same set getAttributeType consults, not a copy; it holds date and tdate.
	 */
	public static Set<String> getSolrDateTypes() {
	    return DATE_SOLR_TYPES;
	}

}
