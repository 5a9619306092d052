/*
 * Holds one block of a print layout: an alignment plus lists of text lines, font codes and format
 * codes, filled in order by the JSON parser.
 */
package org.quaralix.java;

import java.util.ArrayList;
import java.util.List;

public class TextDocumentBlock {

    private int alignment;
    /**
     * The getters return these lists themselves and the setters store the given lists, so callers
     * share them with the block.
     */
    private List<String> text = new ArrayList<>();
    private List <Integer> font = new ArrayList<>();
    private List <Integer> format = new ArrayList<>();

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void addText(String txt) {
        text.add(txt);
    }

    public List<String> getText() {
        return text;
    }

    public void setText(List<String> text) {
        this.text = text;
    }

    public void addFont(int f) {
        font.add(f);
    }

    public List<Integer> getFont() {
        return font;
    }

    public void setFont(List<Integer> font) {
        this.font = font;
    }

    public void addFormat(Integer f) {
        this.format.add(f);
    }

    public List<Integer> getFormat() {
        return format;
    }

    public void setFormat(List<Integer> format) {
        this.format = format;
    }
}
