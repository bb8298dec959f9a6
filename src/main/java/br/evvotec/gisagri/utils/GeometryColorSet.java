/*
 * Holds the colors for drawing one geometry's symbols as packed ARGB ints: point marker, line,
 * polygon fill, polygon outline and text. Each color can be set as a packed int or from red, green
 * and blue parts. Every color except the marker can also be set from a color string. Fields stay
 * null until set.
 */
package br.evvotec.gisagri.utils;

import android.graphics.Color;

public class GeometryColorSet {

    private Integer simpleMarkerColor;
    private Integer lineSymbolColor;
    private Integer fillSymbolColor;
    private Integer fillSymbolOutlinelColor;
    private Integer textSymbolColor;

    /**
     * Leaves every color null, so readers must handle unset colors.
     */
    public GeometryColorSet() {
    }

    public GeometryColorSet(Integer simpleMarkerColor, Integer lineSymbolColor, Integer fillSymbolColor, Integer fillSymbolOutlinelColor, Integer textSymbolColor) {
        this.simpleMarkerColor = simpleMarkerColor;
        this.lineSymbolColor = lineSymbolColor;
        this.fillSymbolColor = fillSymbolColor;
        this.fillSymbolOutlinelColor = fillSymbolOutlinelColor;
        this.textSymbolColor = textSymbolColor;
    }

    public Integer getSimpleMarkerColor() {
        return simpleMarkerColor;
    }

    public void setSimpleMarkerColor(Integer simpleMarkerColor) {
        this.simpleMarkerColor = simpleMarkerColor;
    }

    /**
     * Color.rgb packs the parts with full alpha, so rgb(255, 0, 0) gives 0xFFFF0000.
     */
    public void setSimpleMarkerColor(int red, int green, int blue) {
        this.simpleMarkerColor = Color.rgb(red, green, blue);
    }

    public Integer getLineSymbolColor() {
        return lineSymbolColor;
    }

    public void setLineSymbolColor(Integer lineSymbolColor) {
        this.lineSymbolColor = lineSymbolColor;
    }
    public void setLineSymbolColor(int red, int green, int blue) {
        this.lineSymbolColor = Color.rgb(red, green, blue);
    }
    /**
     * Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
     * IllegalArgumentException for text it cannot parse.
     */
    public void setLineSymbolColor(String hexColor) {
        this.lineSymbolColor = Color.parseColor(hexColor);
    }

    public Integer getFillSymbolColor() {
        return fillSymbolColor;
    }

    public void setFillSymbolColor(Integer fillSymbolColor) {
        this.fillSymbolColor = fillSymbolColor;
    }
    /**
     * Alpha comes first, and each part runs from 0 to 255.
     */
    public void setFillSymbolColor(int alpha, int red, int green, int blue){
        this.fillSymbolColor = Color.argb(alpha, red, green, blue);
    }
    /**
     * Unlike the other rgb setters, this one uses alpha 100 of 255, about 39 percent opaque;
     * rgb(0, 128, 0) becomes 0x64008000.
     */
    public void setFillSymbolColor(int red, int green, int blue){
        this.fillSymbolColor = Color.argb(100, red, green, blue);
    }
    public void setFillSymbolColor(String hexColor) {
        this.fillSymbolColor = Color.parseColor(hexColor);
    }

    public Integer getFillSymbolOutlinelColor() {
        return fillSymbolOutlinelColor;
    }

    public void setFillSymbolOutlinelColor(Integer fillSymbolOutlinelColor) {
        this.fillSymbolOutlinelColor = fillSymbolOutlinelColor;
    }
    public void setFillSymbolOutlinelColor(int red, int green, int blue) {
        this.fillSymbolOutlinelColor = Color.rgb(red, green, blue);
    }
    public void setFillSymbolOutlinelColor(String hexColor) {
        this.fillSymbolOutlinelColor = Color.parseColor(hexColor);
    }

    public Integer getTextSymbolColor() {
        return textSymbolColor;
    }

    public void setTextSymbolColor(Integer textSymbolColor) {
        this.textSymbolColor = textSymbolColor;
    }
    public void setTextSymbolColor(int red, int green, int blue) {
        this.textSymbolColor = Color.rgb(red, green, blue);
    }
    public void setTextSymbolColor(String hexColor) {
        this.textSymbolColor = Color.parseColor(hexColor);
    }
}
