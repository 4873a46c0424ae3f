package com.solrevex.extension.solr;

/**
 * Denotes that the incoming Solr type can not be handled by the plugin.
 * 
 */
public class UnsupportedSolrTypeException extends Exception {

	/** Explicitly define serial version UID */
	private static final long serialVersionUID = 1L;
	
	private String solrType;
	
	/**
	 * Keeps the raw Solr type name so callers can report which type was rejected, separately from
	 * the localized message.
	 */
	public UnsupportedSolrTypeException(String message, String solrType) {
		super(message);
		this.solrType = solrType;
	}
	
	public String getSolrType() {
		return solrType;
	}
}
