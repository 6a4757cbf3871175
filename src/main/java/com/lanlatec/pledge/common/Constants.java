/*
 * Holds the shared preference keys for first start and the review prompt, and the intent extra key
 * carrying a pledge id.
 */
package com.lanlatec.pledge.common;

public final class Constants {

    private Constants() {
    }

    public static final String PREF_FIRST_START = "preferences.app.first_start";
    public static final String PREF_REVIEW_PROMPT = "preferences.store.prompt_for_review";
    public static final String PREF_REVIEW_REMIND = "preferences.store.remind_for_review";

    public static final String EXTRA_PLEDGE_ID = "pledge_id";
}
