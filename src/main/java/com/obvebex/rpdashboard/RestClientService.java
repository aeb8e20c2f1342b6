/*
 * Queues carrier API requests as intents to this IntentService, which handles them one at a time
 * on its worker thread. onHandleIntent dispatches on the action. Each GET goes through
 * authorizedGet, which refreshes the OAuth token once the stored expiry has passed and then sends
 * the access token as a bearer header through send; send turns network errors into status 0.
 * Successful user and single-account replies are also written to files, and a successful sync
 * rebuilds the account from its file and runs its alerts. Tokens and expiry live in default shared
 * preferences.
 */
package com.obvebex.rpdashboard;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The carrier API client. Each request runs on the service's worker thread and ends in exactly
 * one local broadcast (GET_HISTORY_COUNTS sends one per history list) carrying the task name, the
 * HTTP status (0 or less when no answer came), its description, the account id and the body.
 */
public class RestClientService extends IntentService {
    static final String ACTION_PREFIX = "com.obvebex.rpdashboard.restclientservice.action.";
    static final String ACTION_ACCESS_TOKEN = ACTION_PREFIX + "ACCESS_TOKEN";
    static final String ACTION_REFRESH_TOKEN = ACTION_PREFIX + "REFRESH_TOKEN";
    static final String ACTION_GET_ALL_USERS = ACTION_PREFIX + "GET_ALL_USERS";
    static final String ACTION_GET_ALL_ACCOUNTS = ACTION_PREFIX + "GET_ALL_ACCOUNTS";
    static final String ACTION_GET_ACCOUNT = ACTION_PREFIX + "GET_ACCOUNT";
    static final String ACTION_SYNC_ACCOUNT = ACTION_PREFIX + "SYNC_ACCOUNT";
    static final String ACTION_GET_HISTORY_COUNTS = ACTION_PREFIX + "GET_HISTORY_COUNTS";
    static final String ACTION_GET_HISTORY_CALLS = ACTION_PREFIX + "GET_HISTORY_CALLS";
    static final String ACTION_GET_HISTORY_TEXTS = ACTION_PREFIX + "GET_HISTORY_TEXTS";
    static final String ACTION_GET_HISTORY_DATA = ACTION_PREFIX + "GET_HISTORY_DATA";
    static final String ACTION_BROADCAST = ACTION_PREFIX + "BROADCAST";

    static final String EXTRA_PREFIX = "com.obvebex.rpdashboard.restclientservice.extra.";
    static final String EXTRA_TASK_NAME = EXTRA_PREFIX + "TASK_NAME";
    static final String EXTRA_STATUS_CODE = EXTRA_PREFIX + "STATUS_CODE";
    static final String EXTRA_STATUS_DESC = EXTRA_PREFIX + "STATUS_DESC";
    /**
     * Holds the user id for GET_ALL_ACCOUNTS, the account id for account and history requests, and
     * 0 for token and user requests.
     */
    static final String EXTRA_ID = EXTRA_PREFIX + "EXTRA_ID";
    static final String EXTRA_RESULT = EXTRA_PREFIX + "RESULT";
    static final String EXTRA_BACKGROUND = EXTRA_PREFIX + "BACKGROUND";
    static final String EXTRA_CODE = EXTRA_PREFIX + "CODE";
    static final String EXTRA_START = EXTRA_PREFIX + "START";
    static final String EXTRA_END = EXTRA_PREFIX + "END";
    static final String EXTRA_PER_PAGE = EXTRA_PREFIX + "PER_PAGE";
    static final String EXTRA_PAGE = EXTRA_PREFIX + "PAGE";

    static final String CLIENT_ID = "YOUR_CLIENT_ID";
    static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    static final String REDIRECT_URI = "https://callback.example/oauth/callback/rpdashboard";

    /** The answer to one HTTP request; status 0 when none came. */
    static class Response {
        /**
         * The HTTP code, or 0 after an I/O failure or an unreadable token reply.
         */
        int status;
        String desc = "";
        String body = "";

        boolean ok() {
            // Only 2xx counts as success.
            return status >= 200 && status < 300;
        }
    }

    public RestClientService() {
        super("RestClientService");
    }

    // ------------------------------------------------------------------
    // Requests

    static void requestAccessToken(Context context, String code) {
        // The authorization code is URL-encoded later, in onHandleIntent.
        context.startService(buildIntent(context, ACTION_ACCESS_TOKEN, 0).putExtra(EXTRA_CODE, code));
    }

    static void requestRefreshToken(Context context) {
        context.startService(buildIntent(context, ACTION_REFRESH_TOKEN, 0));
    }

    static void getAllUsers(Context context) {
        context.startService(buildGetAllUsersIntent(context));
    }

    static void getAllAccounts(Context context, int userId) {
        context.startService(buildIntent(context, ACTION_GET_ALL_ACCOUNTS, userId));
    }

    static void getAccount(Context context, int accountId) {
        context.startService(buildIntent(context, ACTION_GET_ACCOUNT, accountId));
    }

    static void syncAccount(Context context, int accountId) {
        context.startService(buildSyncIntent(context, accountId));
    }

    static void getHistoryCounts(Context context, int accountId, String start, String end) {
        // Asks each history list for one item on page 1.
        context.startService(buildHistoryIntent(context, ACTION_GET_HISTORY_COUNTS, accountId,
                start, end, 1, 1));
    }

    static void getPhoneCalls(Context context, int accountId, String start, String end,
                              int perPage, int page) {
        context.startService(buildHistoryIntent(context, ACTION_GET_HISTORY_CALLS, accountId,
                start, end, perPage, page));
    }

    static void getPhoneTexts(Context context, int accountId, String start, String end,
                              int perPage, int page) {
        context.startService(buildHistoryIntent(context, ACTION_GET_HISTORY_TEXTS, accountId,
                start, end, perPage, page));
    }

    static void getPhoneData(Context context, int accountId, String start, String end,
                             int perPage, int page) {
        context.startService(buildHistoryIntent(context, ACTION_GET_HISTORY_DATA, accountId,
                start, end, perPage, page));
    }

    /**
     * Returned without starting, for callers that deliver the intent themselves.
     */
    static Intent buildSyncIntent(Context context, int accountId) {
        return buildIntent(context, ACTION_SYNC_ACCOUNT, accountId);
    }

    static Intent buildGetAllUsersIntent(Context context) {
        return buildIntent(context, ACTION_GET_ALL_USERS, 0);
    }

    static void setAppAuthorized(Context context, boolean authorized) {
        // commit writes synchronously, so the flag is stored before this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("app_authorized", authorized).commit();
    }

    private static Intent buildIntent(Context context, String action, int id) {
        Intent intent = new Intent(context, RestClientService.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_ID, id);
        return intent;
    }

    private static Intent buildHistoryIntent(Context context, String action, int accountId,
                                             String start, String end, int perPage, int page) {
        return buildIntent(context, action, accountId)
                .putExtra(EXTRA_START, start)
                .putExtra(EXTRA_END, end)
                .putExtra(EXTRA_PER_PAGE, perPage)
                .putExtra(EXTRA_PAGE, page);
    }

    // ------------------------------------------------------------------
    // Work

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        int id = intent.getIntExtra(EXTRA_ID, 0);
        if (ACTION_ACCESS_TOKEN.equals(action)) {
            // The code and redirect URI are URL-encoded into the form; requestToken appends the
            // client credentials.
            broadcast(action, id, requestToken("grant_type=authorization_code&code="
                    + Uri.encode(intent.getStringExtra(EXTRA_CODE))
                    + "&redirect_uri=" + Uri.encode(REDIRECT_URI)));
        } else if (ACTION_REFRESH_TOKEN.equals(action)) {
            broadcast(action, id, refreshToken());
        } else if (ACTION_GET_ALL_USERS.equals(action)) {
            Response response = authorizedGet("api/v1/users");
            if (response.ok()) {
                // The files are written before the broadcast, so receivers reading them see the
                // new data.
                RpUser.saveRpUserFiles(this, response.body);
            }
            broadcast(action, id, response);
        } else if (ACTION_GET_ALL_ACCOUNTS.equals(action)) {
            broadcast(action, id, authorizedGet("api/v1/users/" + id + "/accounts"));
        } else if (ACTION_GET_ACCOUNT.equals(action)) {
            broadcast(action, id, getAccount(id));
        } else if (ACTION_SYNC_ACCOUNT.equals(action)) {
            Response response = getAccount(id);
            if (response.ok()) {
                // Rebuilt from the file getAccount just wrote: data first, then plan, then alerts.
                // The last-run time is stored only when the fetch succeeded.
                RpAccount account = new RpAccount(id, "");
                account.populateData(this);
                account.loadPlanData(this);
                account.getAlertsManager().processAlerts(this, account);
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putLong("app_sync_last_run", System.currentTimeMillis()).commit();
            }
            broadcast(action, id, response);
            // Runs after the broadcast on every sync, success or failure.
            SyncReceiver.completeWakefulIntent(intent);
        } else if (ACTION_GET_HISTORY_COUNTS.equals(action)) {
            // One reply per list, each keyed by its table name in the body.
            for (String table : DbSchema.HistoryTables.TABLE_LIST) {
                // Fetches every table with the same dates, so receivers get several broadcasts
                // with the same task name and tell them apart by body.
                broadcast(action, id, getHistory(intent, table));
            }
        } else if (ACTION_GET_HISTORY_CALLS.equals(action)) {
            broadcast(action, id, getHistory(intent, DbSchema.HistoryTables.CALLS));
        } else if (ACTION_GET_HISTORY_TEXTS.equals(action)) {
            broadcast(action, id, getHistory(intent, DbSchema.HistoryTables.TEXTS));
        } else if (ACTION_GET_HISTORY_DATA.equals(action)) {
            broadcast(action, id, getHistory(intent, DbSchema.HistoryTables.DATA));
        }
    }

    private Response getAccount(int accountId) {
        Response response = authorizedGet("api/v1/accounts/" + accountId);
        if (response.ok()) {
            NthUtils.writeFile(this, Constants.REST_JSON_ACCOUNT_PREFIX + accountId, response.body);
        }
        return response;
    }

    private Response getHistory(Intent intent, String table) {
        // For account 7 with 50 per page and page 2 the path is
        // "api/v1/accounts/7/<table>?start_date=…&end_date=…&per_page=50&page=2", with both dates
        // URL-encoded.
        return authorizedGet("api/v1/accounts/" + intent.getIntExtra(EXTRA_ID, 0) + "/" + table
                + "?start_date=" + Uri.encode(intent.getStringExtra(EXTRA_START))
                + "&end_date=" + Uri.encode(intent.getStringExtra(EXTRA_END))
                + "&per_page=" + intent.getIntExtra(EXTRA_PER_PAGE, 1)
                + "&page=" + intent.getIntExtra(EXTRA_PAGE, 1));
    }

    private Response refreshToken() {
        // With none stored, an empty refresh token is still sent, and the server's answer becomes
        // the result.
        String refresh = prefs().getString("oauth_refresh_token", "");
        return requestToken("grant_type=refresh_token&refresh_token=" + Uri.encode(refresh));
    }

    /**
     * Posts a grant to the token endpoint and stores the tokens it answers with. The expiry time
     * is kept in milliseconds.
     */
    private Response requestToken(String grant) {
        Response response = send("POST", "oauth/token", grant + "&client_id=" + CLIENT_ID
                + "&client_secret=" + CLIENT_SECRET, null);
        if (response.ok()) {
            try {
                JSONObject json = new JSONObject(response.body);
                prefs().edit()
                        .putString("oauth_access_token", json.getString("access_token"))
                        .putString("oauth_refresh_token", json.optString("refresh_token",
                                prefs().getString("oauth_refresh_token", "")))
                        .putLong("oauth_exp_time", System.currentTimeMillis()
                                + json.getLong("expires_in") * 1000)
                        .commit();
            } catch (JSONException e) {
                // A missing access_token or expires_in throws before commit, so no token is stored
                // and ok() now fails.
                response.status = 0;
                response.desc = "Invalid token response";
            }
        }
        return response;
    }

    /**
     * A token at or past its expiry is refreshed first; a failed refresh is the answer.
     */
    private Response authorizedGet(String path) {
        Response response = null;
        // A missing expiry reads as 0, so the first call always refreshes. An expiry equal to now
        // counts as expired.
        if (System.currentTimeMillis() >= prefs().getLong("oauth_exp_time", 0)) {
            Response refreshed = refreshToken();
            if (!refreshed.ok()) {
                response = refreshed;
            }
        }
        // After a good refresh, the access token is read here, after the refresh stored it, so the
        // GET uses the new one.
        if (response == null) {
            response = send("GET", path, null, prefs().getString("oauth_access_token", ""));
        }
        return response;
    }

    private Response send(String method, String path, String form, String bearer) {
        Response response = new Response();
        HttpURLConnection connection = null;
        try {
            // The path has no leading slash, so the rp_api_url resource must end with one.
            connection = (HttpURLConnection) new URL(getString(R.string.rp_api_url) + path)
                    .openConnection();
            connection.setRequestMethod(method);
            // Timeouts raise SocketTimeoutException, an IOException, which ends as status 0.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            if (bearer != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode returns -1 when the reply is not valid HTTP, which also fails ok().
            response.status = connection.getResponseCode();
            String message = connection.getResponseMessage();
            response.desc = (message == null) ? "" : message;
            InputStream in = response.status < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            response.body = (in == null) ? "" : readAll(in);
        } catch (IOException e) {
            response.status = 0;
            // Falls back to the exception's class name when it has no message.
            response.desc = (e.getMessage() == null) ? e.getClass().getSimpleName() : e.getMessage();
        } finally {
            if (connection != null) {
                // Disconnects on success and on failure alike.
                connection.disconnect();
            }
        }
        return response;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        // Decodes only after all bytes are read, so a UTF-8 character split across two buffer
        // reads still decodes whole.
        return out.toString("UTF-8");
    }

    /** A 401 withdraws the app's authorization before anyone hears of it. */
    private void broadcast(String action, int id, Response response) {
        if (response.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Runs before sending, so receivers already find the app marked unauthorized.
            setAppAuthorized(this, false);
        }
        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtra(EXTRA_TASK_NAME, action);
        intent.putExtra(EXTRA_STATUS_CODE, response.status);
        intent.putExtra(EXTRA_STATUS_DESC, response.desc);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_RESULT, response.body);
        // Local broadcasts reach receivers in this process only.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }
}
