/*
 * Mutable holder for one Solr field's type name and its binary, dynamic and multi-valued flags;
 * each value stays null or false until set, and SolrOperatorUtil.requestSolrFields fills them from
 * a Luke response.
 */
package com.solrevex.extension.solr;

public class SolrFieldInfo {

	private String fieldType;
	private boolean isBinary;
	private boolean isDynamic;
	private boolean isMultiValued;

	public String getFieldType() {
		return fieldType;
	}

	public boolean isBinary() {
		return isBinary;
	}

	public boolean isDynamic() {
		return isDynamic;
	}

	public boolean isMultiValued() {
		return isMultiValued;
	}

	public void setBinary(boolean binary) {
		isBinary = binary;
	}

	public void setDynamic(boolean dynamic) {
		isDynamic = dynamic;
	}

	public void setFieldType(String type) {
		fieldType = type;
	}

	public void setMultiValued(boolean multiValued) {
		isMultiValued = multiValued;
	}
}
