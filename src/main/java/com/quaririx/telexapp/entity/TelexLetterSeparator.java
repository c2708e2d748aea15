/*
 * List entry holding one line of text whose type is always SEPARATOR; the constructor sets the
 * line and setTextLine can replace it.
 */
package com.quaririx.telexapp.entity;

public class TelexLetterSeparator implements TelexEntity {
    private String textLine;

    public String getTextLine() {
        return textLine;
    }

    public void setTextLine(String textLine) {
        this.textLine = textLine;
    }

    @Override
    public EntityType getType() {
        return EntityType.SEPARATOR;
    }

    public TelexLetterSeparator(String textLine) {
        this.textLine = textLine;
    }
}
