/*
 * Groups the app's numeric codes into nested interfaces by use: activity request codes, dialog
 * purposes, error codes, permission request codes, a notification id, image source choices and
 * snackbar kinds. The StatusCode enum is the only part with behaviour: each constant carries an
 * int, and its get method turns a received int back into a constant, falling back to NONE. Within
 * each nested interface the values are distinct, so code matching on one of them can tell its
 * entries apart; across interfaces values repeat, for example 1 is both Permission.LOCATION and
 * SnackBarType.SUCCESS.
 */
package com.obvalin.appdata;

public interface Codes {

    /**
     * Every request code here, 16061 the largest, fits in the lower 16 bits that Android's
     * fragment-based activities accept for request codes.
     */
    interface Request {
        int OPEN_TASK_ACTIVITY = 507;
        int OPEN_SETTINGS_ACTIVITY = 508;
        int LOCATION_ACCESS_REQUEST = 502;
        int OPEN_NOTIFICATION_ACTIVITY = 510;

        int OPEN_CHECKLIST_ACTIVITY = 517;
        int OPEN_CAMERA_CUSTOM_FIELD_IMAGE = 512;
        int OPEN_CAMERA_ADD_IMAGE = 514;
        int OPEN_TAXI_ACTIVITY = 552;
        int OPEN_WEBVIEW_ACTIVITY = 539;
        int OPEN_GALLERY_CUSTOM_FIELD_IMAGE = 513;
        int OPEN_GALLERY_ADD_IMAGE = 515;
        int OPEN_SCANNER_CUSTOMFIELD_BARCODE = 525;
        int OPEN_SCANNER_ADD_BARCODE = 523;

        int REQ_CODE_PLAY_SERVICES_RESOLUTION = 16061;

        int OPEN_DEVELOPER_SETTINGS = 503;
        int OPEN_GET_ADDRESS_ACTIVITY = 520;
        int OPEN_SUBTASK_ACTIVITY = 521;
        int OPEN_AVAILABILITY_ACTIVITY = 529;
        int OPEN_PROFILE_ACTIVITY = 530;
        int OPEN_RELATED_TASK_ACTIVITY = 531;
        int OPEN_INVOICE_ACTIVITY = 533;
        int OPEN_EARNING_ACTIVITY = 534;
        int OPEN_EARNINGS_DETAILS_ACTIVITY = 535;
        int OPEN_PRICING_DETAILS_ACTIVITY = 536;
        int OPEN_SEARCH_TEMPLATE_ACTIVITY = 537;
        int OPEN_EDIT_IMAGE_ACTIVITY = 538;
        int OPEN_EDIT_IMAGE_ACTIVITY_CUSTOM_FIELD = 541;
        int OPEN_NEW_TASK_ACTIVITY = 540;

        int OPEN_EDIT_AVAILABILITY_ACTIVITY = 528;
        int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 527;

        int PLACE_AUTOCOMPLETE_REQUEST_CODE = 550;
        int OPEN_FREELANCER_ACTIVITY = 553;
        int OPEN_KYC_ACTIVITY = 548;
        int OPEN_DOCUMENT_PICKER = 546;
        int OPEN_ADD_TASK_ACTIVITY = 519;

        int UNEXPECTED_END_OF_STREAM = 900;
        int OPENED_HISTORY_ACTIVITY = 547;
        int VERIFY_BARCODE_REQUEST = 554;
        int OPEN_EDIT_TASK_ACTIVITY = 551;
    }

    interface Purpose {
        int ASK_UPDATE = 603;
        int FORCE_UPDATE = 604;
        int CHECK_PASSWORD = 605;
        int ASK_USER_CHECK_EMAIL = 606;
    }

    interface Error {
        int JSON_PARSING = 802;
        int NO_FLEET_INFO = 801;
        int NO_ACCESS_TOKEN = 803;
    }

    /**
     * Permission request codes are small integers kept separate from the 500-range Request codes
     * above.
     */
    interface Permission {
        int LOCATION = 1;
        int CAMERA = 2;
        int READ_FILE = 3;
        int SAVE_BITMAP = 5;
        int OPEN_GALLERY = 4;
        int READ_AUDIO_FILE = 7;
        int REQUEST_PERMISSION_CODE_VIDEO_CALL = 72;
        int STRIPE_PERMISSION=11;


        int REQUEST_PERMISSION_DOWNLOAD_FILE = 10;
        int READ_PHONE_STATE = 6;
        int READ_WRITE_STORAGE = 9;
    }

    interface NotificationType {
        public static final int METERING_NOTIFICATION = 1450;;
    }

    /**
     * Status codes are not all distinct: INVALID_ACCESS_TOKEN and SESSION_EXPIRE both carry 101,
     * which shapes what get returns.
     */
    enum StatusCode {
        NONE(0),
        ACTION_COMPLETE(200),
        SHOW_ERROR_MESSAGE(201),
        STRIPE_ERROR_MESSAGE(202),
        INVALID_ACCESS_TOKEN(101),
        PICK_UP_INCOMPLETE(410),
        BILLING_PLAN_EXPIRED(401),
        PARAMETER_MISSING(100),
        TASK_DELETED(501),
        AVAIBALITY_STATUS_CHANGED(210),
        REQUEST_ERROR(400),
        EXECUTION_ERROR(404),
        NETWORK_ERROR(411),
        PARSING_ERROR(413),
        SESSION_EXPIRE(101);


        /**
         * Fixed at construction; getStatusCode exposes it for comparisons in get.
         */
        private final int statusCode;

        StatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        /**
         * Scans values() in declaration order and stops at the first match, so get(101) returns
         * INVALID_ACCESS_TOKEN and never SESSION_EXPIRE. An unlisted code such as 999 leaves the
         * NONE default, as does 0. Each call is a linear scan over all constants.
         */
        public static StatusCode get(int statusCode) {
            StatusCode statusCodeEnum = NONE;
            for (StatusCode enumValue : StatusCode.values()) {
                if (enumValue.getStatusCode() == statusCode) {
                    statusCodeEnum = enumValue;
                    break;
                }
            }
            return statusCodeEnum;
        }

        public int getStatusCode() {
            return statusCode;
        }


    }

    interface ImageSelection {
        int CAPTURE_FROM_CAMERA = 301;
        int PICK_FROM_GALLERY = 302;
    }

    /**
     * Kinds are 0, 1 and 2, which is the int form callers pass rather than an enum.
     */
    interface SnackBarType {
        int ERROR = 0;
        int SUCCESS = 1;
        int MESSAGE = 2;
    }
}
