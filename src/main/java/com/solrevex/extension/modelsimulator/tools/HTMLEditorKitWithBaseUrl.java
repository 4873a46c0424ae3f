package com.solrevex.extension.modelsimulator.tools;

import com.solrevex.gui.tools.ExtendedHTMLEditorKit;

import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * An editor kit which uses an {@link AtomicReference} to supply the base URL to be used by the
 * documents.
 *
 */
class HTMLEditorKitWithBaseUrl extends ExtendedHTMLEditorKit {

	/**
	 * This is read on every document and view creation, so a URL set after construction still
	 * applies; null means no base is set.
	 */
	private final AtomicReference<URL> baseURLRef;

	/**
	 * Creates an editor kit which uses the supplied {@code baseURLRef} to set the base URL for
	 * created documents.
	 *
	 * @param baseURLRef
	 * 		the base URL reference, not {@code null}
	 */
	HTMLEditorKitWithBaseUrl(AtomicReference<URL> baseURLRef) {
		super();
		this.baseURLRef = baseURLRef;
	}

	@Override
	public Document createDefaultDocument() {
		// The cast relies on the superclass creating an HTMLDocument.
		HTMLDocument defaultDocument = (HTMLDocument) super.createDefaultDocument();
		URL baseUrl = baseURLRef.get();
		if (baseUrl != null) {
			defaultDocument.setBase(baseUrl);
		}
		return defaultDocument;
	}

	@Override
	public ViewFactory getViewFactory() {
		// A new factory is returned on every call, and each one reads the shared reference.
		return new HTMLEditorKit.HTMLFactory() {

			@Override
			public View create(Element elem) {
				URL baseURL = baseURLRef.get();
				if (baseURL != null && elem.getDocument() instanceof HTMLDocument) {
					HTMLDocument htmlDoc = (HTMLDocument) elem.getDocument();
					AttributeSet attrs = elem.getAttributes();
					Object elementName = attrs.getAttribute("$ename");
					// Elements carrying an "$ename" attribute are never treated as images here.
					Object nameAttribute = elementName != null ? null : attrs.getAttribute(StyleConstants.NameAttribute);
					if (nameAttribute == HTML.Tag.IMG) {
						// The document base is set again just before an image view is created, so
						// a relative image source resolves against the current reference value.
						htmlDoc.setBase(baseURL);
					}
				}
				return super.create(elem);
			}
		};
	}

}
