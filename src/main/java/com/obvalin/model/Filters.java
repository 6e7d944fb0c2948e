package com.obvalin.model;

/**
 * The task list filters the app keeps in its preferences.
 */
public class Filters {
}
