/*
 * Holds string constants whose values are snake_case field keys, such as "job_id" and
 * "access_token", grouped by the comments between them. As interface members, each is implicitly
 * public, static and final, so callers read them as ApiKeys.X or get them by implementing the
 * interface. The constant name and its value are separate: renaming a constant changes nothing on
 * the wire, but editing a string changes the key at every use. Two pairs share a value, TAGS with
 * REQ_TAGS and AUTO_ASSIGNMENT with REQ_AUTO_ASSIGNMENT, so either name of a pair yields the same
 * key.
 */
package com.obvalin.appdata;

public interface ApiKeys {

    /**
     * The REQ_CUSTOM_FIELD_ prefix exists only in the constant names; the values carry no prefix,
     * so "data" and "label" are the bare keys.
     */
    String REQ_CUSTOM_FIELD_TEMPLATE_ID = "template_id";
    String REQ_CUSTOM_FIELD_DATA = "data";
    String REQ_CUSTOM_FIELD_FLEET_DATA = "fleet_data";
    /**
     * Its value is camelCase, unlike the snake_case values around it, so it cannot be derived from
     * the constant name by any single casing rule.
     */
    String REQ_CUSTOM_FIELD_APP_CHECK = "appCheck";
    String REQ_CUSTOM_FIELD_APP_SIDE = "app_side";
    String REQ_CUSTOM_FIELD_ITEM_ID = "item_id";
    String REQ_CUSTOM_FIELD_BEFORE_START = "before_start";

    String REQ_CUSTOM_FIELD_DATA_TYPE = "data_type";
    String REQ_CUSTOM_FIELD_REQUIRED = "required";
    String REQ_CUSTOM_FIELD_LABEL = "label";
    String REQ_CUSTOM_FIELD_INPUT = "input";
    String REQ_CUSTOM_FIELD_DROPDOWN = "dropdown";
    String REQ_CUSTOM_FIELD_SHOW_DROPDOWN = "show_dropdown";
    String REQ_CUSTOM_FIELD_DISPLAY_NAME = "display_name";
    String REQ_CUSTOM_FIELD_VALUE = "value";

    /**
     * Login
     */
    String NAME = "name";
    /**
     * The NAME constant just above and these keys are plain strings with no type attached, so
     * nothing here checks what value type is paired with each key.
     */
    String ACCOUNT_ID = "account_id";
    String ACCESS_TOKEN = "access_token";
    String TERMS_AND_CONDITIONS = "terms_and_conditions";
    String SSN_NUMBER = "ssn_number";
    String SSN = "ssn";
    String LAST_NAME = "last_name";
    String FIRST_NAME = "first_name";
    String TIMEZONE = "timezone";
    String TEAM_ID = "team_id";
    String CURRENT_DATE = "current_date";
    String DOB_YEAR = "dob_year";
    String DOB_MONTH = "dob_month";
    String DOB_DAY = "dob_day";
    String SIGNED_NAME = "signed_name";
    String RIGHT_TYPE = "right_type";
    String APK_VALIDATION = "apk_validation";
    String BANK_ACCOUNT_NUMBER = "bank_account_number";
    String ROUTING_NUMBER = "routing_number";
    String BANK_ACCOUNT_COUNTRY = "bank_account_country";
    String BANK_ACCOUNT_CURRENCY = "bank_account_currency";
    String BANK_ACCOUNT_TYPE = "bank_account_type";
    String FLEET_ID = "fleet_id";
    String WALLET_TYPE = "wallet_type";
    String PICKUP_DELIVERY_RELATIONSHIP = "pickup_delivery_relationship";
    String OFFERING = "offering";
    String BUSINESS_TAX_ID = "business_tax_id";
    String BUSINESS_NAME = "business_name";
    String META_DATA = "meta_data";
    String STRIPE_DOC = "stripe_doc";
    String STRIPE_PURPOSE = "stripe_purpose";
    String TRANSACTION_TYPE = "transaction_type";
    String APP_TYPE = "app_type";


    // forgot, update, delete job
    String COPY_REQUESTED = "copy_requested";
    String JOB_ID = "job_id";
    String BARCODE = "barcode";
    String JOB_STATUS = "job_status";
    String OTP = "otp";


    // New Login & Signup
    String CUSTOMER_USERNAME = "customer_username";
    String CUSTOMER_PHONE = "customer_phone";
    String CUSTOMER_EMAIL = "customer_email";
    String CUSTOMER_ADDRESS = "customer_address";
    String COMMENTS = "comments";
    String LATITUDE = "latitude";
    String LONGITUDE = "longitude";
    String STARTING_DATE = "starting_date";
    String ENDING_DATE = "ending_date";
    String LAYOUT_TYPE = "layout_type";
    String ORDER_ID = "order_id";
    String REQ_JOB_EXTRAS = "extras";
    String REQ_JOB_ITEMS = "items";
    /**
     * Same value as TAGS further down; code that uses either constant produces the identical
     * "tags" key.
     */
    String REQ_TAGS = "tags";
    // get task
    String LANG = "lang";
    String LIMIT = "limit";
    String OFFSET = "offset";
    String FROM_AGENT_APP = "from_agent_app";

    // update task status
    String JOB_DESCRIPTION = "job_description";
    String JOB_PICKUP_ADDRESS = "job_pickup_address";
    String JOB_PICKUP_NAME = "job_pickup_name";
    String JOB_PICKUP_PHONE = "job_pickup_phone";
    String JOB_PICKUP_EMAIL = "job_pickup_email";
    String JOB_DELIVERY_DATETIME = "job_delivery_datetime";
    String JOB_TYPE = "job_type";
    String JOB_PICKUP_DATETIME = "job_pickup_datetime";
    String JOB_PICKUP_LATITUDE = "job_pickup_latitude";
    String JOB_PICKUP_LONGITUDE = "job_pickup_longitude";
    String PICKUP_META_DATA = "pickup_meta_data";
    String AUTO_ASSIGNMENT = "auto_assignment";
    String HAS_PICKUP = "has_pickup";
    String HAS_DELIVERY = "has_delivery";
    String REF_IMAGES = "ref_images";
    String P_REF_IMAGES = "p_ref_images";
    /**
     * Duplicates REQ_TAGS; both names compile to "tags".
     */
    String TAGS = "tags";

    // Add customer
    String REQ_AUTO_ASSIGNMENT = "auto_assignment";
    String GEOFENCE = "geofence";
}
