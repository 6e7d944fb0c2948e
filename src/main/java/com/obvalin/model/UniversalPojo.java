package com.obvalin.model;

/**
 * The small replies of the server: the id it gave an upload, the task a reply is about, whether
 * that task was removed, and the fleet's support address.
 */
public class UniversalPojo {

    /**
     * Each reply fills only its own keys. The others stay null, and job_removed stays false.
     */
    private String inserted_id;
    private String job_id;
    private boolean job_removed;
    private String support_email;

    public String getInsertedID() {
        return inserted_id;
    }

    public String getJob_id() {
        return job_id;
    }

    public boolean isJobRemoved() {
        return job_removed;
    }

    public String getSupportEmail() {
        return support_email;
    }
}
