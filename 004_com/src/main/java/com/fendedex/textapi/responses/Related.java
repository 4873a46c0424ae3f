/*
 * Maps an XML result element to a phrase string plus the array of Phrase items under its related
 * wrapper, which JAXB fills directly through the fields.
 */
package com.fendedex.textapi.responses;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class Related {
	
	private String phrase;
    @XmlElementWrapper(name="related")
    @XmlElement(name="item")
    private Phrase[] phrases;

    public String getPhrase() { return phrase; }
    public void setPhrase(String phrase) { this.phrase = phrase; }

    public Phrase[] getPhrases() { return phrases; }
    public void setPhrases(Phrase[] phrases) { this.phrases = phrases; }

    @Override
    public String toString() {
        // Prints only the phrase, so the related items never appear in logs or string joins.
        return phrase;
    }
}
