/*
 * Shared names for stored files, an intent extra key, and JSON file names derived from REST client
 * action strings.
 */
package com.obvebex.rpdashboard;

public class Constants {
    static final String ACTIVE_ACCOUNTS = "active_accounts";
    static final String ALL_ACCOUNTS = "all_accounts";
    static final String PLANS_FILE = "Plans.json";
    static final String SUB_NAMES_FILE = "SubNames.json";

    static final String EXTRA_ACCOUNT_ID = "com.obvebex.rpdashboard.extra.ACCOUNT_ID";

    /**
     * Removes every occurrence of the action prefix; the account prefix also gets "_" appended.
     */
    static final String REST_JSON_USER = RestClientService.ACTION_GET_ALL_USERS
            .replace(RestClientService.ACTION_PREFIX, "");
    static final String REST_JSON_ACCOUNT_PREFIX = RestClientService.ACTION_GET_ACCOUNT
            .replace(RestClientService.ACTION_PREFIX, "") + "_";
}
