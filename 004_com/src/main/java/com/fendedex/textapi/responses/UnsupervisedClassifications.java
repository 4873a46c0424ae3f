/*
 * Maps an XML result element to the text plus the class elements under its classes wrapper, which
 * JAXB reads into an array of UnsupervisedClass through field access.
 */
package com.fendedex.textapi.responses;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Arrays;

@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class UnsupervisedClassifications {

    private String text;
    
    @XmlElementWrapper(name="classes")
    @XmlElement(name="class")
    private UnsupervisedClass[] classes;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    public UnsupervisedClass[] getClasses() { return classes; }
    public void setClasses(UnsupervisedClass[] classes) { this.classes = classes; }

    @Override
    public String toString() {
        return "UnsupervisedClassifications{" +
                "text='" + text + '\'' +
                ", classes=" + Arrays.toString(classes) +
                '}';
    }
}
