/*
 * Turns the documents returned by a Solr query into an ExampleSet with one attribute per supported
 * field of the collection's schema. Both getGeneratedMetaData and extractResults read the schema
 * through getSolrFields and map each field's Solr type to an attribute value type with
 * SolrjTypeUtil, skipping unsupported types. Both order fields by name, so design-time metadata
 * and the produced data share the same columns. extractResults fills one double row per result,
 * storing nominal values as mapping indices, dates as epoch milliseconds and absent values as NaN.
 * Schema failures become user errors at run time, while metadata computation falls back to
 * inherited metadata instead.
 */
package com.solrevex.extension.solr.operator;

import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.solr.SolrFieldInfo;
import com.solrevex.extension.solr.SolrOperatorUtil;
import com.solrevex.extension.solr.SolrjTypeUtil;
import com.solrevex.extension.solr.UnsupportedSolrTypeException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.config.ConfigurationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.lang.ArrayUtils;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrException.ErrorCode;

/**
 * Operator used to query a solr server for its results.
 *
 */
public class SearchSolrToExampleSetOperator extends AbstractSearchSolrOperator<ExampleSet>
        implements ConnectionSelectionProvider {

    /**
     * Resolved once when the class loads and used as the message detail when the server answers
     * with an unauthorized status.
     */
    private static final String I18N_ERR_UNATHORIZED = I18N.getErrorMessage("error.solr.server_unauthorized");

    /**
     * Connection chosen for this operator; it is null until setConnectionSelector is called, and
     * getConnectionSelector returns it unchanged.
     */
    private ConnectionInformationSelector connectionInformationSelector;

    public SearchSolrToExampleSetOperator(OperatorDescription description) {
        super(description, ExampleSet.class);

        // Adds to this operator's transformer a process setup rule that ConnectionAdapterHandler
        // builds for this operator.
        getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
    }

    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        return connectionInformationSelector;
    }

    @Override
    public void setConnectionSelector(ConnectionInformationSelector selector) {
        this.connectionInformationSelector = selector;
    }

    @Override
    public OperatorVersion[] getIncompatibleVersionChanges() {
        // Appends the connection-management marker to the inherited incompatible versions.
        // ArrayUtils.add keeps the input array's component type, so the cast holds.
        return (OperatorVersion[]) ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
    }

    @Override
    public MetaData getGeneratedMetaData() {
        // Contacts Solr for the schema so that the declared columns match what extractResults
        // produces.
        try {
            ExampleSetMetaData exampleSetMetaData = new ExampleSetMetaData();

            Map<String, SolrFieldInfo> solrFieldsMap = getSolrFields();

            Set<String> solrFieldNames = solrFieldsMap.keySet();
            List<String> solrFieldNamesSorted = new ArrayList<>(solrFieldNames);
            Collections.sort(solrFieldNamesSorted);

            // Name order here matches the column order extractResults builds, which keeps declared
            // and produced attributes aligned.
            for (String solrField : solrFieldNamesSorted) {
                int solrType = 0;
                try {
                    SolrFieldInfo solrFiledInfo = solrFieldsMap.get(solrField);
                    // An unsupported type drops this field from the metadata; it is logged only
                    // when the general debug-mode property is true.
                    solrType = SolrjTypeUtil.INSTANCE.getAttributeType(solrFiledInfo);
                } catch (UnsupportedSolrTypeException e) {
                    if (Boolean.parseBoolean(ParameterService.getParameterValue(SolreVex.PROPERTY_SOLREVEX_GENERAL_DEBUGMODE))) {
                        LogService.getRoot().log(Level.INFO, I18N.getGUIMessage("gui.solr.unsupported_type", solrType, solrField));
                    }
                    continue;
                }
                AttributeMetaData attrMetaData = new AttributeMetaData(solrField, solrType);
                exampleSetMetaData.addAttribute(attrMetaData);
            }
            // The declared example count is the value of the limit parameter, not a count of
            // actual hits.
            exampleSetMetaData.setNumberOfExamples(getParameterAsInt("limit"));
            return exampleSetMetaData;
        } catch (SolrException | SolrServerException | IOException | ConfigurationException | OperatorException | IllegalArgumentException e) {
            // Any of the caught schema, connection or parameter failures falls back to the
            // inherited metadata, and to an empty MetaData if that also throws.
            try {
                return super.getGeneratedMetaData();
            } catch (OperatorException e1) {
                return new MetaData();
            }
        }
    }


    @Override
    @SuppressWarnings("unchecked")
    protected ExampleSet extractResults(SolrDocumentList results) throws OperatorException {

        Map<String, SolrFieldInfo> solrFieldsToTypes;
        try {
            // The schema decides which fields become attributes and how each value is converted.
            solrFieldsToTypes = getSolrFields();
        } catch (SolrException e) {
            // Codes are compared against SolrJ's ErrorCode constants: 401 unauthorized, 400 bad
            // request, 404 for an unknown collection, and any other code is reported with its
            // number.
            if (e.code() == ErrorCode.UNAUTHORIZED.code) {
                throw new UserError(this, e, "solr.server_error", I18N_ERR_UNATHORIZED);
            } else if (e.code() == ErrorCode.BAD_REQUEST.code) {
                throw new UserError(this, e, "solr.server_bad_request");
            } else if (e.code() == ErrorCode.NOT_FOUND.code) {
                throw new UserError(this, "solr.server_error",
                        I18N.getErrorMessage("error.solr.collection.unknown", getParameterAsString("collection")));
            } else {
                throw new UserError(this, e, "solr.server_error",
                        I18N.getErrorMessage("error.solr.server_error_code", e.code()));
            }
        } catch (SolrServerException | IOException | ConfigurationException e) {
            // Transport, I/O and configuration failures become a user error that carries the
            // cause's localized message.
            throw new UserError(this, e, "solr.server_error", e.getLocalizedMessage());
        }

        // Maps each supported schema field to the attribute that holds it. HashMap iteration order
        // is arbitrary, so the ordering steps below are needed to fix column positions.
        Map<String, Attribute> solrFieldsToAttributes = new HashMap<>();

        for (Map.Entry<String, SolrFieldInfo> solrFieldToType : solrFieldsToTypes.entrySet()) {
            String solrType = null;
            String solrField = null;
            int valueType = 0;
            try {
                SolrFieldInfo solrFieldInfo = solrFieldToType.getValue();
                solrField = solrFieldToType.getKey();
                // An unsupported Solr type leaves the field out of the example set; it is logged
                // only in debug mode.
                valueType = SolrjTypeUtil.INSTANCE.getAttributeType(solrFieldInfo);
            } catch (UnsupportedSolrTypeException e) {
                if (Boolean.parseBoolean(ParameterService.getParameterValue(SolreVex.PROPERTY_SOLREVEX_GENERAL_DEBUGMODE))) {
                    LogService.getRoot().log(Level.INFO, I18N.getGUIMessage("gui.solr.unsupported_type", solrType, solrField));
                }
                continue;
            }
            // The attribute is named after the Solr field, so sorting attributes by name is the
            // same as sorting fields by name.
            Attribute attribute = AttributeFactory.createAttribute(solrFieldToType.getKey(), valueType);
            solrFieldsToAttributes.put(solrFieldToType.getKey(), attribute);
        }

        List<Attribute> orderedAttributes = new ArrayList<>(solrFieldsToAttributes.values());
        Collections.sort(orderedAttributes, Comparator.comparing(Attribute::getName));

        // The builder's column order is the sorted attribute order, and each row array must follow
        // it.
        ExampleSetBuilder builder = ExampleSets.from(orderedAttributes);

        List<String> orderedKeys = new ArrayList<>(solrFieldsToAttributes.keySet());
        // Orders keys by the position of their attribute so that the row index matches the
        // builder's column. For example, fields title, id and price give columns id, price, title,
        // so data[0] holds id.
        Collections.sort(orderedKeys, Comparator.comparingInt(keyA -> orderedAttributes.indexOf(solrFieldsToAttributes.get(keyA))));

        for (SolrDocument result : results) {
            // a solr example
            double[] data = new double[solrFieldsToAttributes.size()];
            int index = 0;
            for (String solrField : orderedKeys) {

                int valueType = 0;
                try {
                    // The type is resolved again for each value to choose the conversion; every
                    // key reaching this point already resolved once when its attribute was
                    // created.
                    valueType = SolrjTypeUtil.INSTANCE.getAttributeType(solrFieldsToTypes.get(solrField));
                } catch (UnsupportedSolrTypeException e) {
                    continue;
                }

                Object fieldValue = result.getFieldValue(solrField);
                if (fieldValue == null) {
                    // A field absent from this result is stored as NaN rather than skipped, so
                    // later columns keep their positions.
                    data[index] = Double.NaN;
                } else {
                    Attribute attribute = solrFieldsToAttributes.get(solrField);
                    switch (valueType) {
                        case Ontology.BINOMINAL:
                            if (Boolean.parseBoolean(fieldValue.toString())) {
                                // Stores the index of "true" or "false" in the attribute's nominal
                                // mapping rather than the text; parseBoolean treats anything
                                // except a case-insensitive "true" as false.
                                data[index] = attribute.getMapping().mapString("true");
                            } else {
                                data[index] = attribute.getMapping().mapString("false");
                            }
                            break;
                        case Ontology.NOMINAL:
                            fieldValue = SolrOperatorUtil.parseInputLists(fieldValue);
                            // The row holds the mapping index of the string form produced by
                            // parseInputLists.
                            data[index] = attribute.getMapping().mapString(fieldValue.toString());
                            break;
                        case Ontology.REAL:
                            // A non-numeric string throws NumberFormatException here, which this
                            // method does not catch.
                            data[index] = Double.parseDouble(fieldValue.toString());
                            break;
                        case Ontology.INTEGER:
                            // parseInt rejects values such as "2.0" or numbers beyond int range;
                            // the resulting int is widened to double.
                            data[index] = Integer.parseInt(fieldValue.toString());
                            break;
                        case Ontology.DATE_TIME:
                            try {
                                // Dates are stored as milliseconds since the epoch; a value that
                                // is not a Date fails the cast and becomes an OperatorException.
                                data[index] = ((Date) fieldValue).getTime();
                            } catch (Exception e) {
                                throw new OperatorException(I18N.getErrorMessage("error.solr.date_parsing",
                                        fieldValue.toString()), e);
                            }
                            break;
                        default:
                            // A type code outside the five handled cases stops the whole
                            // extraction rather than skipping the field.
                            throw new OperatorException(
                                    I18N.getErrorMessage("error.solr.unknown_ontology_type", valueType));
                    }
                }
                // Advances after every column, including NaN ones, which keeps index aligned with
                // orderedKeys.
                index++;
            }
            builder.addRow(data);
        }

        // The example set has one row per returned document, in result order.
        return builder.build();
    }

}
