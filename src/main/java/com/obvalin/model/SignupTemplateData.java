package com.obvalin.model;

import java.util.ArrayList;

/**
 * The signup template an agent fills before being verified: its id and its fields.
 */
public class SignupTemplateData {

    private String template_id;
    /**
     * Null, not empty, when the reply carries no fields.
     */
    private ArrayList<CustomField> fields;

    public String getTemplate_id() {
        return template_id;
    }

    public ArrayList<CustomField> getFields() {
        return fields;
    }
}
