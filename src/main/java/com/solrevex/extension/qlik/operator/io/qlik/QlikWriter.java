/*
 * Serializes an example set to a QVX stream: an XML table header describing each attribute, then a
 * zero byte, then one binary record per example. The header and the records both walk
 * allAttributes in the same order, so fields and values line up by position. Text is
 * zero-terminated UTF-8, numbers are big-endian, and dates and timestamps become fractional day
 * counts.
 */
package com.solrevex.extension.qlik.operator.io.qlik;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.XMLException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QlikWriter {

    /**
     * Epoch of OLE Automation dates, 30 December 1899 (month 11 is December in GregorianCalendar),
     * in milliseconds relative to the Java epoch, so it is negative; it is built in the JVM
     * default time zone.
     */
    private static final long OLE_TIME_OFFSET_IN_RM_TIME =
            new GregorianCalendar(1899,11,30).getTimeInMillis();

    /**
     * Writes the header and every example to out, then flushes it without closing it. An empty
     * example set still yields the full header followed by the zero byte.
     */
    public void write(OutputStream out, ExampleSet eSet, String tableName) throws OperatorException, XMLException, IOException {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        DateFormat timeFormat = new SimpleDateFormat("HH:mm");
        Document doc = XMLTools.createDocument();
        if(doc == null) {
            throw new OperatorException("Failed to prepare Qlik document generation!");
        }

        Element root = doc.createElement("QvxTableHeader");
        doc.appendChild(root);

        XMLTools.setTagContents(root, "MajorVersion", "1");
        XMLTools.setTagContents(root, "MinorVersion", "0");
        XMLTools.setTagContents(root, "CreateUtcTime", dateFormat.format(new Date()));
        XMLTools.setTagContents(root, "TableName", tableName);
        XMLTools.setTagContents(root, "UsesSeparatorByte", "0");
        XMLTools.setTagContents(root, "BlockSize", "0");
        // Field headers follow allAttributes order, which the record loop repeats; an attribute of
        // an unsupported type makes makeFieldHeader throw here, before anything reaches the
        // stream.
        Element fields = XMLTools.addTag(root, "Fields");
        Iterator<Attribute> iAtt = eSet.getAttributes().allAttributes();
        while (iAtt.hasNext()) { // prepare header for each column
            Attribute att = iAtt.next();
            Element fieldHeader = makeFieldHeader(doc, att);
            fields.appendChild(fieldHeader);
        }

        // The XML header goes out first, directly on out; the binary part that follows is written
        // through a wrapper on the same stream.
        XMLTools.stream(doc, out, StandardCharsets.UTF_8);

        // Now write binary data to the stream
        DataOutputStream dataOut = new DataOutputStream(out);

        // write table data
        dataOut.write(0);
        // One record per example: for each attribute a flag byte, then the value unless the flag
        // is 1.
        for (Example ex : eSet) {
            iAtt = eSet.getAttributes().allAttributes();
            while (iAtt.hasNext()) {
                Attribute att = iAtt.next();

                // Missing values are NaN; for them only the flag byte 1 is written, matching the
                // suppress-data null representation declared in the header.
                if (Double.isNaN(ex.getValue(att))) {
                    dataOut.write(1);
                } else {
                    dataOut.write(0);

                    // Branch order matches makeFieldHeader: nominal first, then integer before
                    // general numerical, so each value uses the encoding its header declared.
                    if (att.isNominal()) {
                        dataOut.write(ex.getValueAsString(att).getBytes(StandardCharsets.UTF_8));
                        dataOut.write(0); // null termination
                    } else if (att.getValueType() == Ontology.INTEGER) {
                        // Four-byte big-endian int; the cast drops any fraction, e.g. 3.9 is
                        // written as 3.
                        dataOut.writeInt((int) ex.getValue(att));
                    } else if (att.isNumerical()) {
                        dataOut.writeDouble(ex.getValue(att));
                    } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.DATE_TIME)) {
                        if (att.getValueType() == Ontology.TIME) {
                            // The stored value is taken as epoch milliseconds and printed as hours
                            // and minutes, e.g. 09:05, with seconds dropped.
                            Date time = new Date((long) ex.getValue(att));
                            dataOut.write(timeFormat.format(time).getBytes(StandardCharsets.UTF_8));
                            dataOut.write(0); // null termination
                        } else {
                            // for DATE, DATE_TIME
                            dataOut.writeDouble(toOLEAutomationDate(ex.getValue(att)));
                        }
                    } else {
                        throw new OperatorException("Cannot write values of type " + Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(att.getValueType()));
                    }
                }
            }
        }

        // Flushes both the wrapper and the underlying stream; closing out is left to the caller.
        dataOut.flush();
        out.flush();
    }
    /**
     * Builds one QvxFieldHeader declaring how write encodes the attribute: zero-terminated text
     * for nominal and time values, a 4-byte signed integer for integers, and an 8-byte IEEE double
     * for other numerical, date and timestamp values. Other value types throw OperatorException.
     */
    private Element makeFieldHeader(Document doc, Attribute att) throws OperatorException {
        Element fieldHeader = doc.createElement("QvxFieldHeader");
        XMLTools.setTagContents(fieldHeader, "FieldName", att.getName());
        XMLTools.setTagContents(fieldHeader, "NullRepresentation", "QVX_NULL_FLAG_SUPPRESS_DATA");
        XMLTools.setTagContents(fieldHeader, "BigEndian", "1");
		if (att.isNominal()) {
			XMLTools.setTagContents(fieldHeader, "Type", "QVX_TEXT");
			XMLTools.setTagContents(fieldHeader, "Extent", "QVX_ZERO_TERMINATED");
		} else if (att.getValueType() == Ontology.INTEGER) {
			XMLTools.setTagContents(fieldHeader, "Type", "QVX_SIGNED_INTEGER");
			XMLTools.setTagContents(fieldHeader, "Extent", "QVX_FIX");
			XMLTools.setTagContents(fieldHeader, "ByteWidth", "4");
		}
		else if (att.isNumerical()) {
			XMLTools.setTagContents(fieldHeader, "Type", "QVX_IEEE_REAL");
			XMLTools.setTagContents(fieldHeader, "Extent", "QVX_FIX");
			XMLTools.setTagContents(fieldHeader, "ByteWidth", "8");
		} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.DATE_TIME)) {
			Element format = XMLTools.addTag(fieldHeader, "FieldFormat");
			if (att.getValueType() == Ontology.DATE) {
				XMLTools.setTagContents(format, "Type", "DATE");
				XMLTools.setTagContents(fieldHeader, "Type", "QVX_IEEE_REAL");
				XMLTools.setTagContents(fieldHeader, "Extent", "QVX_FIX");
				XMLTools.setTagContents(fieldHeader, "ByteWidth", "8");
			} else if (att.getValueType() == Ontology.TIME) {
				XMLTools.setTagContents(format, "Type", "TIME");
				XMLTools.setTagContents(format, "Fmt", "hh:mm");
				XMLTools.setTagContents(fieldHeader, "Type", "QVX_TEXT");
				XMLTools.setTagContents(fieldHeader, "Extent", "QVX_ZERO_TERMINATED");
			} else {
				// for Ontology.DATE_TIME
				XMLTools.setTagContents(format, "Type", "TIMESTAMP");
				XMLTools.setTagContents(fieldHeader, "Type", "QVX_IEEE_REAL");
				XMLTools.setTagContents(fieldHeader, "Extent", "QVX_FIX");
				XMLTools.setTagContents(fieldHeader, "ByteWidth", "8");
			} 
        } else {
        	throw new OperatorException("Cannot write values of type " + Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(att.getValueType()));
        }
        return fieldHeader;
    }

    /**
     * Converts epoch milliseconds to days since the OLE epoch, fractions included; e.g. a value 36
     * hours after OLE_TIME_OFFSET_IN_RM_TIME gives 129600000 / 86400000 = 1.5.
     */
    private static double toOLEAutomationDate(double rmTimeInMs) {
    	double millisAfterOffset = rmTimeInMs - OLE_TIME_OFFSET_IN_RM_TIME;
    	return millisAfterOffset / ((double)1000 * 60 * 60 * 24);
    }
}
