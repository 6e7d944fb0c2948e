package com.obvalin.model.subtask;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The value of a Table custom field: its column heads and its rows of cells.
 */
public class TableData {

    private ArrayList<Head> head;
    private ArrayList<ArrayList<Body>> body;

    public ArrayList<Head> getHead() {
        return head;
    }

    public ArrayList<ArrayList<Body>> getBody() {
        return body;
    }

    @Override
    public String toString() {
        // This JSON leaves out each Body's transient edit state.
        return new Gson().toJson(this);
    }
}
