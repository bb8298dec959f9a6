/*
 * Serializable bounding box given by its minimum and maximum x and y.
 */
package br.evvotec.gisagri.DTO;

import java.io.Serializable;

public class ExtentDTO implements Serializable{
    public double yMax;
    public double yMin;
    public double xMax;
    public double xMin;
}
