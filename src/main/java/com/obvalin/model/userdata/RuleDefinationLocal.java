package com.obvalin.model.userdata;

/**
 * The action type the app keeps in its preferences.
 */
public class RuleDefinationLocal {
}
