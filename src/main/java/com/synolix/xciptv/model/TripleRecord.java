/*
 * Immutable holder of three strings, fixed at construction and read through getters;
 * StreamDatabase.getCategories fills one from each category row.
 */
package com.synolix.xciptv.model;

/**
 * Three strings; for a category they are category_id, category_name and parent_id.
 */
public class TripleRecord {
    private final String first;
    private final String second;
    private final String third;

    public TripleRecord(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    public String getThird() {
        return third;
    }
}
