/*
 * Read-only JAXB type for a concept surface form: the matched string, its score and its offset,
 * which JAXB sets straight into the fields because no setters exist.
 */
package com.fendedex.textapi.responses;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "conceptSurfaceForm")
@XmlAccessorType(XmlAccessType.FIELD)
public class SurfaceForm {

    private String string;
    private double score;
    private int offset;

    public String getString() { return string; }

    public double getScore() { return score; }

    public int getOffset() { return offset; }

}
