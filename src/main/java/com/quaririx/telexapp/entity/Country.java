package com.quaririx.telexapp.entity;

/**
 * A country of the country picker: dialing code, name and short name.
 */
public class Country {
    private String code;
    private String name;
    private String shortName;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }
}
