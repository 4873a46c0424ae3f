/*
 * Binds an XML result element with a tags wrapper of tag elements into a list of ImageTag objects,
 * which JAXB fills directly through the field, and toString prints that list.
 */
package com.fendedex.textapi.responses;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class ImageTags {
    
    @XmlElementWrapper(name = "tags")
 	@XmlElement(name = "tag")
    private List<ImageTag> tags;

    public List<ImageTag> getTags() { return tags; }
    public void setTags(List<ImageTag> tags) { this.tags = tags; }

    @Override
    public String toString() {
        return "ImageTags{" +
                "tags=" + tags +
                '}';
    }
}
