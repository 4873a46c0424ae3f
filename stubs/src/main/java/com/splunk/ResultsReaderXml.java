// Stand-in for com.splunk, which no registry serves: reads the XML results of a search: the field names, then one event per result.
package com.splunk;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ResultsReaderXml implements Iterable<Event> {

	private final InputStream in;

	private final List<String> fields = new ArrayList<>();

	private XMLStreamReader reader;

	private Event next;

	/** Reads up to the end of the results' field list; an empty response has no fields and no events. */
	public ResultsReaderXml(InputStream in) throws IOException {
		this.in = in.markSupported() ? in : new BufferedInputStream(in);
		this.in.mark(1);
		if (this.in.read() < 0) {
			return;
		}
		this.in.reset();
		try {
			reader = XMLInputFactory.newInstance().createXMLStreamReader(this.in);
			while (reader.hasNext()) {
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT && "field".equals(reader.getLocalName())) {
					fields.add(reader.getElementText().trim());
				} else if (event == XMLStreamConstants.END_ELEMENT && "meta".equals(reader.getLocalName())) {
					break;
				}
			}
		} catch (XMLStreamException e) {
			throw new IOException("Unreadable search results: " + e.getMessage(), e);
		}
	}

	public Collection<String> getFields() {
		return fields;
	}

	@Override
	public Iterator<Event> iterator() {
		return new Iterator<>() {

			@Override
			public boolean hasNext() {
				if (next == null) {
					next = readEvent();
				}
				return next != null;
			}

			@Override
			public Event next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				Event event = next;
				next = null;
				return event;
			}
		};
	}

	/** The next result's field values (several values of one field joined by commas), or null after the last. */
	private Event readEvent() {
		if (reader == null) {
			return null;
		}
		try {
			while (reader.hasNext()) {
				if (reader.next() == XMLStreamConstants.START_ELEMENT && "result".equals(reader.getLocalName())) {
					Event event = new Event();
					String field = null;
					StringBuilder value = null;
					int depth = 0;
					while (reader.hasNext()) {
						int type = reader.next();
						if (type == XMLStreamConstants.START_ELEMENT) {
							String name = reader.getLocalName();
							if ("field".equals(name)) {
								field = reader.getAttributeValue(null, "k");
							} else if (("text".equals(name) || "v".equals(name)) && depth++ == 0) {
								value = value == null ? new StringBuilder() : value.append(',');
							}
						} else if (type == XMLStreamConstants.CHARACTERS || type == XMLStreamConstants.CDATA) {
							if (depth > 0) {
								value.append(reader.getText());
							}
						} else if (type == XMLStreamConstants.END_ELEMENT) {
							String name = reader.getLocalName();
							if ("text".equals(name) || "v".equals(name)) {
								depth--;
							} else if ("field".equals(name) && depth == 0) {
								event.put(field, value == null ? null : value.toString());
								value = null;
							} else if ("result".equals(name)) {
								return event;
							}
						}
					}
				}
			}
			return null;
		} catch (XMLStreamException e) {
			throw new SplunkException(0, "Unreadable search results: " + e.getMessage());
		}
	}

	public void close() throws IOException {
		try {
			if (reader != null) {
				reader.close();
			}
		} catch (XMLStreamException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			in.close();
		}
	}
}
