/*
 * Wraps one string, set at construction and read through getValue.
 */
package com.lorleria.phone.model;

public class TextHolder {

    String value;

    public TextHolder(String text) {
        this.value = text;
    }

    public String getValue() {
        return value;
    }
}
