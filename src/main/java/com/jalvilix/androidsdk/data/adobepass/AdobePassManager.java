/*
 * Wraps the Adobe Pass AccessEnabler library to run TV-provider authentication, authorization,
 * user metadata and preflight checks for an Android app, and reports each outcome to one
 * AdobePassEventListener as an AdobePassEvent with a Bundle. Requests go out through the static
 * AccessEnabler. An AccessEnablerDelegate built around an EventHandler is registered to receive
 * the answers, which arrive in the overridden on... callbacks and are turned into events.
 * checkAuthenticated, login, logout, getAuthenticationToken and getMvpdID refuse to run until
 * init() is accepted and onInitStatus sets the inherited initialized flag. The ...Sync(h) variants
 * queue a PendingRequest, start the async call and block the caller until a matching callback
 * answers, onPause releases the request or a timeout passes. Login and logout share state through
 * loginPending, silentLoginMvpd and pendingAction, which the MVPD-selection and navigation
 * callbacks read.
 */
package com.jalvilix.androidsdk.data.adobepass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.adobepass.accessenabler.api.AccessEnabler;
import com.adobe.adobepass.accessenabler.api.AccessEnablerException;
import com.adobe.adobepass.accessenabler.models.MetadataKey;
import com.adobe.adobepass.accessenabler.models.MetadataStatus;
import com.adobe.adobepass.accessenabler.models.Mvpd;
import com.adobe.adobepass.accessenabler.utils.Log;
import com.adobe.adobepass.accessenabler.utils.SerializableNameValuePair;
import com.jalvilix.androidsdk.data.adobepass.crypto.CredentialEncryptor;
import com.jalvilix.androidsdk.data.adobepass.crypto.CredentialUtil;
import com.jalvilix.androidsdk.data.adobepass.crypto.SigningCredential;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

/**
 * Extends AdobePassBase, whose listener, contextRef, initialized and paused fields and close() are
 * used throughout.
 */
public class AdobePassManager extends AdobePassBase {
    private static final String TAG = "AdobePassManager";
    /**
     * Holds the manager built by the most recent successful createNew; it stays null until then,
     * which getInstance treats as fatal.
     */
    static AdobePassManager instance = null;
    /**
     * Set by login() so the next authenticated status also reports EVENT_LOGIN_SUCCESS. Every
     * authentication status clears it, as does a cancelled choice in setSelectedMVPD.
     * setSelectedMVPDID reads it to choose between a silent login and a direct selection.
     */
    private boolean loginPending = false;
    /**
     * Provider id that onNeedMvpd selects when neither a silent login nor the listener handles the
     * picker; while it is null the built-in MvpdPickerActivity is shown instead.
     */
    private String preferredMvpd = null;
    // MVPD to select once the pending silent login asks for a provider
    private String silentLoginMvpd;

    /**
     * Static, so the enabler, delegate and handler are shared by the class and overwritten by
     * every constructor call.
     */
    private static AccessEnabler accessEnabler;
    private static AccessEnablerDelegate delegate;
    private static Handler handler;

    /**
     * Built in init() from the decoded certificate; it signs the requestor id and decrypts
     * encrypted user metadata, so it is null until init() gets a valid credential.
     */
    private CredentialEncryptor signingHelper;
    /**
     * Only logout() sets it; onNavigate reads and clears it when the redirect URL arrives.
     */
    private LoginAction pendingAction;
    /**
     * FIFO queue of PendingRequest objects for the synchronous calls; it is also the lock that
     * guards itself, always taken before any single request's monitor.
     */
    private LinkedList pendingRequests;
    /**
     * Copy of the list given to setWhiteList; starts empty, and getWhitelistedMvpds hands out
     * copies so outside code never holds this list.
     */
    private ArrayList mvpdWhiteList;

    /**
     * Returns the last instance of AdobePassManager created with createNew() method
     *
     * @return the AdobePassManager instance
     */
    static public AdobePassManager getInstance() {
        // Calling this before createNew logs and then ends the whole process with exit status 9
        // instead of returning null.
        if (instance == null) {
            AnvtLog.e(TAG, "AdobePassManager::getInstance() is called before createNew()");
            System.exit(9);
        }
        return instance;
    }

    /**
     * Returns new instance of AdobePassManager
     *
     * @param context  the base context to be used
     * @param listener the listener to handle events
     * @return the AdobePassManager instance
     */
    static public AdobePassManager createNew(Context context, AdobePassEventListener listener) {
        try {
            // If the constructor throws, the assignment never runs, so instance keeps its earlier
            // value while this method returns null.
            instance = new AdobePassManager(context, listener);
        } catch (AccessEnablerException e) {
            e.printStackTrace();
            AnvtLog.e(TAG, "Unable to create adobe pass manager");
            return null;
        }
        return instance;
    }

    private AdobePassManager(Context context, AdobePassEventListener listener) throws AccessEnablerException {
        super(context, listener);
        // The delegate wraps the new handler and is registered on the enabler, so requests made
        // after this point report back to this manager's callbacks.
        accessEnabler = AccessEnabler.Factory.getInstance(context);
        handler = new EventHandler();
        delegate = new AccessEnablerDelegate(handler);
        accessEnabler.setDelegate(delegate);
        pendingRequests = new LinkedList();
        mvpdWhiteList = new ArrayList();
    }

    /**
     * Builds an RSS 2.0 resource string with one channel and one item: rsch is the channel title,
     * rsct the item title, rscd the guid and rating a v-chip media:rating. For example ("CH",
     * "Show", "42", "TV-PG") yields
     * <channel><title>CH</title><item><title>Show</title><guid>42</guid> followed by the rating
     * element.
     */
    static public String getComcastAuthZResourceStr(String rsch, String rsct, String rscd, String rating) {
        StringBuffer result = new StringBuffer("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">");
        result.append("<channel>");
        result.append("<title>").append(rsch).append("</title>");
        result.append("<item>");
        result.append("<title>").append(rsct).append("</title>");
        result.append("<guid>").append(rscd).append("</guid> ");
        result.append("<media:rating scheme=\"urn:v-chip\">").append(rating).append("</media:rating>");
        result.append("</item>");
        result.append(" </channel>");
        result.append("</rss>");

        // The full XML is logged at error level on every call.
        AnvtLog.e(TAG, "comcast_xml:" + result.toString());
        return result.toString();
    }

    /**
     * Produces exactly the same string as the method above, including its log line.
     */
    static public String getMPXComcastAuthZResourceStr(String rsch, String rsct, String rscd, String rating) {
        StringBuffer result = new StringBuffer("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">");
        result.append("<channel>");
        result.append("<title>").append(rsch).append("</title>");
        result.append("<item>");
        result.append("<title>").append(rsct).append("</title>");
        result.append("<guid>").append(rscd).append("</guid> ");
        result.append("<media:rating scheme=\"urn:v-chip\">").append(rating).append("</media:rating>");
        result.append("</item>");
        result.append(" </channel>");
        result.append("</rss>");

        AnvtLog.e(TAG, "comcast_xml:" + result.toString());
        return result.toString();
    }

    /**
     * A null argument only logs and keeps the current list; otherwise the list is copied, so later
     * changes to the caller's list have no effect here.
     */
    public void setWhiteList(ArrayList mvpds) {
        if (mvpds != null)
            mvpdWhiteList = new ArrayList(mvpds);
        else
            AnvtLog.e(TAG, "setWhiteList null");
    }

    /**
     * Initializes the AdobePassManager with the adobe pass server and the signing credential.
     * Note: Before calling checkAuthenticated() a call to init() must have returned true
     *
     * @param serverUrl the url used to access adobe server
     * @param requestor the requestor string
     * @param cert      the adobe pass certificate
     * @param pwd       the password of the certificate
     * @return true on success otherwise false.
     */
    public boolean init(String serverUrl, String requestor, String cert, String pwd) {

        // Any null argument returns false at once without dispatching an error event, unlike the
        // other failure paths below.
        if (serverUrl == null || requestor == null || cert == null || pwd == null)
            return false;
        // initialized is set only by onInitStatus, so this branch covers an init() after the
        // server has confirmed an earlier one; it reports an error and falls through to return
        // false.
        if (initialized) {
            Bundle bundle = new Bundle();
            bundle.putString("message", "Adobe manager is already initialized.");
            dispatchEvent(AdobePassEvent.EVENT_ERROR, bundle);
        } else {
            // The certificate string is decoded to bytes and read as a stream together with the
            // password; isValid() decides whether signing can go ahead.
            ByteArrayInputStream derStream = new ByteArrayInputStream(CredentialUtil.decode(cert));
            SigningCredential signer = new SigningCredential(derStream, pwd);
            if (!signer.isValid()) {
                Bundle bundle = new Bundle();
                bundle.putString("message", "Unable to create signingCredential. Bad cridential or password?");
                dispatchEvent(AdobePassEvent.EVENT_ERROR, bundle);

            } else {
                signingHelper = new CredentialEncryptor(signer);
                ArrayList<String> urls = new ArrayList<String>();
                urls.add(serverUrl);
                try {
                    // The requestor id is signed with the credential and sent with a one-element
                    // URL list. True here means the request was accepted, not that initialization
                    // finished; onInitStatus reports that later.
                    accessEnabler.setRequestor(requestor, signingHelper.sign(requestor), urls);
                    return true;
                } catch (AccessEnablerException e) {
                    // A rejected setRequestor only prints the stack trace and falls through to
                    // return false, with no event.
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    protected void onInitStatus(Bundle msg) {
        // Status 1 means success and 0 failure; any other value is only logged.
        int result = msg.getInt("status");
        // A null listener means the manager was closed, so the result is dropped and initialized
        // stays unchanged.
        if (listener == null)
            AnvtLog.d(TAG, "Received event after being closed.");
        else {
            if (result == 1) {
                initialized = true;
                dispatchEvent(AdobePassEvent.EVENT_INIT_SUCCESS, null);
            } else if (result == 0) {
                dispatchEvent(AdobePassEvent.EVENT_INIT_FAILED, null);
            } else {
                AnvtLog.e(TAG, "Unknown state for adobe pass!");
            }
        }
    }

    /* Asks asynchronously whether the user is authenticated.
     * The answer arrives as EVENT_AUTHENTICATED or EVENT_NOT_AUTHENTICATED.
     * Returns false if the manager is not initialized.
     */
    public boolean checkAuthenticated() {
        if (!initialized) {
            Bundle bundle = new Bundle();
            bundle.putString("message", "Adobe manager is not initialized.");
            dispatchEvent(AdobePassEvent.EVENT_ERROR, bundle);
            return false;
        }
        accessEnabler.checkAuthentication();
        return true;
    }

    @Override
    protected void onAuthenticationStatus(final Bundle msg) {
        int result = msg.getInt("status");
        // No pending request is completed on this branch; waiting CHECK_AUTHN requests succeed
        // only through onMvpdIdResult, so the getSelectedProvider call here is what lets
        // checkAuthentionSynch return a result carrying the MVPD id.
        if (result == 1) {
            accessEnabler.getSelectedProvider();
            dispatchEvent(AdobePassEvent.EVENT_AUTHENTICATED, msg);

            // EVENT_LOGIN_SUCCESS follows EVENT_AUTHENTICATED only when login() started this
            // round; loginPending is cleared afterwards in every branch.
            if (loginPending)
                dispatchEvent(AdobePassEvent.EVENT_LOGIN_SUCCESS, msg);
            loginPending = false;

        } else if (result == 0) {
            // The failure is handed to the oldest waiting CHECK_AUTHN request before the listener
            // hears about it.
            notifyPendingRequest(msg, false, RequestType.CHECK_AUTHN);
            dispatchEvent(AdobePassEvent.EVENT_NOT_AUTHENTICATED, msg);
            loginPending = false;

        } else {
            loginPending = false;
            AnvtLog.e(TAG, "Unknown state!");
        }
    }

    public boolean getMetadataAuthNTTL(String resourceId) {
        // Key type 0 is the authentication TTL case of onMetadataResult; the resource id travels
        // as the resource_id argument. Always returns true, even for a null id.
        MetadataKey metadataKey = new MetadataKey(0);
        SerializableNameValuePair value = new SerializableNameValuePair("resource_id", resourceId);
        metadataKey.addArgument(value);
        accessEnabler.getMetadata(metadataKey);

        return true;
    }

    public boolean getMetadata(String metadataName) {
        boolean result = false;
        // A null name returns false and sends nothing; otherwise exactly one user_metadata_name
        // argument is added, since the key array holds only that name.
        if (metadataName != null) {
            String[] keys = {metadataName};
            MetadataKey metadataKey = new MetadataKey(3);
            for (String key : keys) {
                metadataKey.addArgument(new SerializableNameValuePair("user_metadata_name", key));
            }
            accessEnabler.getMetadata(metadataKey);
            result = true;
        }
        return result;
    }

    @Override
    protected void onMetadataResult(Bundle msg) {
        Bundle data = new Bundle();
        // The key sent with the request comes back here, so its type and arguments tell which
        // request this answers.
        MetadataKey key = (MetadataKey) msg.getSerializable("key");
        int keyType = key.getKey();
        MetadataStatus status = (MetadataStatus) msg.getSerializable("result");

        switch (keyType) {
            // authentication TTL
            case 0:
                // A missing status and a null toString() both count as a missing result.
                if (status == null || status.toString() == null) {
                    data.putString("reason", "Result is null");
                    dispatchEvent(AdobePassEvent.EVENT_ERROR_AUTHN_METADATA, data);
                } else {
                    String result = status.toString();
                    // The text must match this pattern, with a literal GMT before the zone offset.
                    // The parsed time is stored under "expire" as milliseconds since the epoch,
                    // and any mismatch gives EVENT_ERROR_AUTHN_METADATA with a reason.
                    SimpleDateFormat formatter = new SimpleDateFormat(
                            "yyyy/MM/dd HH:mm:ss 'GMT' Z");
                    try {
                        Date date = formatter.parse(result);
                        data.putLong("expire", date.getTime());
                        dispatchEvent(AdobePassEvent.EVENT_NEW_AUTHN_METADATA, data);
                    } catch (ParseException e) {
                        data.putString("reason", "Unable to parse date");
                        dispatchEvent(AdobePassEvent.EVENT_ERROR_AUTHN_METADATA, data);
                    }
                }
                break;

            // ignored metadata keys
            case 1:
            // Types 1 and 2 produce no event, and the switch has no default, so any other type is
            // dropped as well.
            case 2:
                break;


            // user metadata
            case 3:
                // The requested name is read back from the key's own argument, so it matches what
                // getMetadata or getUserMetadataSync put there.
                String metaDataName = key.getArgument("user_metadata_name");
                Object value = null;
                String decryptedValue = null;
                if (status != null && status.getUserMetadataResult() != null) {
                    // Only values marked encrypted are decrypted; if decryption throws,
                    // decryptedValue stays null and the raw value is used below wherever a branch
                    // allows it.
                    boolean isEncrypted = status.isEncrypted();
                    value = status.getUserMetadataResult();
                    if (isEncrypted) {
                        try {
                            decryptedValue = signingHelper.decrypt((String) value);
                        } catch (AccessEnablerException e) {
                            AnvtLog.e(TAG, "Unable to decode encrypted adobe metadata: " + e.getLocalizedMessage());
                        }
                    }
                }

                // maxRating always uses the raw value, even when it was marked encrypted.
                if (metaDataName.equals("maxRating")) {
                    if (value != null) {
                        String maxRatingStr = value.toString();
                        data.putString("tag", "maxRating");
                        data.putString("maxRating", maxRatingStr);
                    }
                } else if (metaDataName.equals("zip")) {
                    if (decryptedValue != null) {
                        // Keeps only digits and dots, so a decrypted "12345-6789" becomes
                        // "123456789".
                        String zipStr = decryptedValue
                                .replaceAll("[^\\d.]", "");
                        AnvtLog.d(TAG, "Zip: " + zipStr);
                        data.putString("tag", "zip");
                        data.putString("zip", zipStr);
                    } else if (value != null) {
                        String zipStr = value.toString();
                        AnvtLog.e(TAG, "Zip: " + zipStr);
                        data.putString("tag", "zip");
                        data.putString("zip", zipStr);
                    }
                } else if (metaDataName.equals("encryptedZip")) {
                    // Unlike "zip", this branch always fills the bundle, with an empty zip when no
                    // value arrived. It reports under the tag "zip", so listeners see both names
                    // the same way.
                    String zipStr = "";
                    if (decryptedValue != null) {
                        zipStr = decryptedValue
                                .replaceAll("[^\\d.]", "");
                    } else if (value != null) {
                        zipStr = value.toString();
                    }
                    AnvtLog.d(TAG, "Zip: " + zipStr);
                    data.putString("tag", "zip");
                    data.putString("zip", zipStr);
                }

                // Runs for any user metadata name, even one with no branch above, so a waiting
                // GET_USER_METADATA request is answered as a success, possibly with an empty
                // bundle.
                notifyPendingRequest(data, true, RequestType.GET_USER_METADATA);
                dispatchEvent(AdobePassEvent.EVENT_NEW_METADATA, data);

        }
    }

    public boolean login() {
        if (!initialized) {
            Bundle bundle = new Bundle();
            bundle.putString("message", "Either session has not initiated or the user is already logged in.");
            dispatchEvent(AdobePassEvent.EVENT_ERROR, bundle);
            return false;
        }
        // Set before the request so the later authentication status knows to send
        // EVENT_LOGIN_SUCCESS.
        loginPending = true;
        accessEnabler.getAuthentication();
        return true;
    }

    public void setSelectedMVPD(Mvpd mvpd) {
        // A null provider means the picker was cancelled: the pending login flag is dropped and
        // null is passed to the enabler.
        if (mvpd != null) {
            accessEnabler.setSelectedProvider(mvpd.getId());
            AnvtLog.d(TAG, "Selected MVPD: " + mvpd);
        } else {
            loginPending = false;
            AnvtLog.d(TAG, "Selected MVPD: CANCELED");
            accessEnabler.setSelectedProvider(null);
        }
    }

    public void setSelectedMVPDID(String mvpdId) {
        // With no login pending and an id given, this starts a silent login: the id is stored,
        // getAuthentication() is called, and onNeedMvpd later selects the stored id instead of
        // showing a picker. In the other case the id, null included, is selected directly and
        // loginPending is left as it is.
        if (!loginPending && mvpdId != null) {
            silentLoginMvpd = mvpdId;
            AnvtLog.d(TAG, "Invoking silent login for " + mvpdId);
            accessEnabler.getAuthentication();
        } else {
            accessEnabler.setSelectedProvider(mvpdId);
            AnvtLog.d(TAG, "Selected MVPD: " + mvpdId);
        }
    }

    public boolean getAuthenticationToken() {
        if (!initialized) {
            Bundle bundle = new Bundle();
            bundle.putString("message", "Adobe pass is not initialized.");
            dispatchEvent(AdobePassEvent.EVENT_ERROR, bundle);
            return false;
        }
        accessEnabler.getAuthenticationToken();
        return true;
    }


    /**
     * This method is called to logout the user from the service provider
     *
     * @return false if adobe pass is not initialized, otherwise true
     */
    public boolean logout() {
        if (!initialized) {
            Bundle bundle = new Bundle();
            bundle.putString("message", "Adobe pass is not initialized.");
            dispatchEvent(AdobePassEvent.EVENT_ERROR, bundle);
            return false;
        }
        // Set before the request so onNavigate can match the redirect to this logout.
        pendingAction = LoginAction.LOGOUT;
        // EVENT_LOGGED_OUT is dispatched from onNavigate() once the redirect url is reached
        accessEnabler.logout();
        return true;
    }

    public boolean getMvpdID() {
        if (!initialized) {
            Bundle bundle = new Bundle();
            bundle.putString("message", "User is not athenticated yet.");
            dispatchEvent(AdobePassEvent.EVENT_ERROR, bundle);
            return false;
        }
        // The answer comes back through onMvpdIdResult, which also completes the oldest waiting
        // CHECK_AUTHN request as a success.
        accessEnabler.getSelectedProvider();
        return true;
    }

    @Override
    protected void onNeedMvpd(Bundle data) {
        // Precedence: a stored silent-login id wins, then the listener (a true return means it
        // draws its own picker), then the built-in picker activity while preferredMvpd is null,
        // and otherwise preferredMvpd is selected directly.
        if (silentLoginMvpd != null) {
            AnvtLog.d(TAG, "Trying to perform silent login for " + silentLoginMvpd);
            accessEnabler.setSelectedProvider(silentLoginMvpd);
            // Cleared after use, so only the first provider request of that silent login is
            // answered automatically.
            silentLoginMvpd = null;
        } else if (dispatchEvent(AdobePassEvent.EVENT_NEED_MVPD_PICKER, data)) {
            AnvtLog.d(TAG, "Application will draw a custom MVPD picker");
        } else if (preferredMvpd == null) {
            Context context = contextRef.get();
            if (context == null) {
                AnvtLog.e(TAG, "Context set to null");
                return;
            }
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that may
            // not be an Activity; the provider data travels in the mvpd_bundled_data extra.
            Intent intent = new Intent(context, MvpdPickerActivity.class);
            intent.putExtra("mvpd_bundled_data", data);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else
            accessEnabler.setSelectedProvider(preferredMvpd);
    }

    @Override
    protected void onTrackingData(Bundle data) {
        // The passguid value goes out as its own event first, and the full tracking bundle follows
        // regardless.
        if (data.containsKey("passguid")) {
            Bundle bundle = new Bundle();
            bundle.putString("passguid", data.getString("passguid"));
            dispatchEvent(AdobePassEvent.EVENT_PASS_GUID, bundle);
        }
        dispatchEvent(AdobePassEvent.EVENT_SENDING_TRACKING_DATA, data);
    }

    /**
     * Unlike the authentication calls, there is no initialized check here; it always returns true,
     * and the answer comes through onAuthzSuccess or onAuthzFailure.
     */
    public boolean checkAuthorized(String channelId) {
        AnvtLog.d(TAG, "getAuthorization for channel:" + channelId);
        accessEnabler.getAuthorization(channelId);
        return true;
    }

    @Override
    protected void onAuthzSuccess(Bundle data) {
        // Each authorization callback completes at most one waiting CHECK_AUTHZ request, success
        // or failure, before informing the listener.
        notifyPendingRequest(data, true, RequestType.CHECK_AUTHZ);
        dispatchEvent(AdobePassEvent.EVENT_AUTHZ_SUCCESS, data);
    }

    @Override
    protected void onAuthzFailure(Bundle data) {
        notifyPendingRequest(data, false, RequestType.CHECK_AUTHZ);
        dispatchEvent(AdobePassEvent.EVENT_AUTHZ_FAIL, data);
    }

    @Override
    protected void onMvpdIdResult(Bundle data) {
        // Counts as a successful CHECK_AUTHN answer, so the MVPD id bundle becomes the AuthResult
        // of checkAuthentionSynch; a getMvpdID call made while one waits answers it too.
        notifyPendingRequest(data, true, RequestType.CHECK_AUTHN);
        dispatchEvent(AdobePassEvent.EVENT_MVPD_ID, data);
    }

    public ArrayList getWhitelistedMvpds() {
        // Returns a shallow copy, so changing it does not touch the whitelist.
        ArrayList list = new ArrayList();
        list.addAll(mvpdWhiteList);
        return list;
    }

    public boolean checkPreflight(String[] listRequestIds) {
        // Null or empty input returns false without sending a request.
        if (listRequestIds == null || listRequestIds.length == 0)
            return false;

        // The fixed-size view from Arrays.asList is copied into a resizable ArrayList before it is
        // passed on.
        ArrayList listResources = new ArrayList(Arrays.asList(listRequestIds));
        accessEnabler.checkPreauthorizedResources(listResources);
        return true;
    }

    @Override
    protected void onPreflightResult(Bundle msg) {
        // The listener gets the authorized ids re-keyed as "list", while a waiting PREFLIGHT
        // request receives the original message bundle, where they stay under "resources".
        ArrayList<String> list = msg.getStringArrayList("resources");
        Bundle data = new Bundle();
        data.putStringArrayList("list", list);
        notifyPendingRequest(msg, true, RequestType.PREFLIGHT);
        dispatchEvent(AdobePassEvent.EVENT_LIST_AUTHORIZED_PREFLIGHT, data);
    }

    protected boolean dispatchEvent(AdobePassEvent event, Bundle data) {
        // The listener's return value tells callers whether the app handled the event itself; with
        // no listener true is returned, so the event counts as handled.
        if (listener != null)
            return listener.handleAdobePassEvent(event, data);
        else {
            AnvtLog.d(TAG, "Request completed after the application is closed? " + event);
            return true;
        }
    }

    /**
     * Value of pendingAction, checked in onNavigate when the redirect URL arrives.
     */
    private enum LoginAction {
        LOGIN,
        LOGOUT
    }

    /**
     * Ties each PendingRequest to the callbacks that may complete it; notifyPendingRequest matches
     * on this type.
     */
    private enum RequestType {
        CHECK_AUTHN,
        CHECK_AUTHZ,
        GET_USER_METADATA,
        PREFLIGHT
    }

    /**
     * Result handed back by the synchronous calls. Each getter except isSuccess and getBundle
     * returns null unless success is true and the bundle holds that key; a request released by
     * onPause carries an empty bundle.
     */
    public class AuthResult {
        private boolean success;
        private Bundle bundle;

        private AuthResult(boolean success, Bundle bundle) {
            this.bundle = bundle;
            this.success = success;
        }

        public Bundle getBundle() {
            return bundle;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMvpdId() {
            if (success) {
                // For example, a failed result returns null here even if its bundle holds mvpd_id.
                if (bundle.containsKey("mvpd_id"))
                    return bundle.getString("mvpd_id");
            }
            return null;
        }

        public String getToken() {
            if (success) {
                if (bundle.containsKey("token"))
                    return bundle.getString("token");
            }
            return null;
        }

        public String getMaxRating() {
            if (success) {
                if (bundle.containsKey("maxRating"))
                    return bundle.getString("maxRating");
            }
            return null;
        }

        public String getZip() {
            if (success) {
                if (bundle.containsKey("zip"))
                    return bundle.getString("zip");
            }
            return null;
        }
    }

    /**
     * One waiting synchronous call: its type is fixed at construction, its result stays null until
     * a callback or onPause sets it, and its own monitor is used for wait and notify.
     */
    private class PendingRequest {
        private final RequestType type;
        private AuthResult result;

        public PendingRequest(RequestType type) {
            this.type = type;
        }

        public RequestType getType() {
            return type;
        }

        /**
         * Both accessors lock the request, so a result written on the callback thread is visible
         * to the waiting thread.
         */
        synchronized public AuthResult getResult() {
            return result;
        }

        synchronized public void setResult(Bundle data, boolean isSuccess) {
            result = new AuthResult(isSuccess, data);
        }
    }

    // synchronized calls ------------------------------------
    static final long RESPONSE_TIMEOUT = 4800;

    /**
     * Runs the authentication check and blocks the caller until a CHECK_AUTHN answer, onPause or
     * the timeout. Returns null when not initialized, when paused, or when no answer came in time.
     */
    public AuthResult checkAuthentionSynch() {
        if (!initialized || paused) {
            AnvtLog.e(TAG, "checkAuthentionSynch() called before being ready?");
            return null;
        }
        // The request is queued before the async call starts, so even a fast answer finds it
        // waiting.
        PendingRequest pendingRequest = new PendingRequest(RequestType.CHECK_AUTHN);
        synchronized (pendingRequests) {
            if (!pendingRequests.offer(pendingRequest))
                return null;
        }
        checkAuthenticated();
        return awaitResult(pendingRequest);
    }

    /**
     * Same pattern for authorization of one resource id, answered by onAuthzSuccess or
     * onAuthzFailure.
     */
    public AuthResult checkAuthorizationSynch(String id) {
        if (!initialized || paused) {
            AnvtLog.e(TAG, "checkAuthorizationSynch() called before being ready?");
            return null;
        }
        AnvtLog.d(TAG, "getAuthorization synchronously for channel:" + id);
        PendingRequest pendingRequest = new PendingRequest(RequestType.CHECK_AUTHZ);
        synchronized (pendingRequests) {
            pendingRequests.offer(pendingRequest);
        }
        accessEnabler.checkAuthorization(id);
        return awaitResult(pendingRequest);
    }

    public AuthResult getUserMetadataSync(String metadataName) {
        if (!initialized || paused) {
            AnvtLog.e(TAG, "getUserMetadataSync() called before being ready?");
            return null;
        }
        AnvtLog.d(TAG, "getMetaData synchronously for user metaData:" + metadataName);
        PendingRequest pendingRequest = new PendingRequest(RequestType.GET_USER_METADATA);
        // Checked after the request is built but before it is queued, so a null name leaves
        // nothing in the queue.
        if (metadataName == null)
            return null;
        synchronized (pendingRequests) {
            pendingRequests.offer(pendingRequest);
        }
        String[] keys = {metadataName};
        MetadataKey metadataKey = new MetadataKey(3);
        for (String key : keys) {
            metadataKey.addArgument(new SerializableNameValuePair("user_metadata_name", key));
        }
        accessEnabler.getMetadata(metadataKey);
        return awaitResult(pendingRequest);
    }

    /**
     * There is no initialized or paused check up front here; awaitResult still returns null at
     * once in those states.
     */
    public AuthResult getPreflightSync(String[] listRequestIds) {
        if (listRequestIds == null)
            return null;
        AnvtLog.d(TAG, "getPreflightSync for lisr:" + listRequestIds.length);
        PendingRequest pendingRequest = new PendingRequest(RequestType.PREFLIGHT);
        synchronized (pendingRequests) {
            pendingRequests.offer(pendingRequest);
        }
        ArrayList listResources = new ArrayList(Arrays.asList(listRequestIds));
        accessEnabler.checkPreauthorizedResources(listResources);
        return awaitResult(pendingRequest);
    }

    /**
     * Only the callbacks call this. When no matching request is waiting, the data is dropped here
     * and only the event reaches the listener.
     */
    private void notifyPendingRequest(Bundle data, boolean isSuccess, RequestType type) {
        PendingRequest request = null;
        synchronized (pendingRequests) {
            // Picks the oldest queued request of the matching type that has no result yet, so
            // concurrent synchronous calls of one type are answered in FIFO order. Only one request
            // is completed per callback. Locks are taken in the order pendingRequests, then
            // request, the same order releasePendingRequests uses.
            for (PendingRequest pr : (LinkedList<PendingRequest>) pendingRequests) {
                if (pr.getType() == type && pr.getResult() == null) {
                    request = pr;
                    break;
                }
            }
            if (request != null)
                synchronized (request) {
                    request.setResult(data, isSuccess);
                    request.notify();
                }
        }
    }

    /**
     * One shared client, given this manager, serves every hidden logout WebView built in
     * onNavigate.
     */
    private final WebViewClient webViewClient = new NavigationWebClient(this);

    public void onPause() {
        // The flag is set before the release, so new synchronous calls return null while the
        // waiting ones wake with a failed, empty result.
        paused = true;
        releasePendingRequests();
    }

    public void onResume() {
        paused = false;
    }

    private void releasePendingRequests() {
        synchronized (pendingRequests) {
            // Every queued request is failed, including ones already answered, which are
            // overwritten with the empty failed result; entries stay queued until their
            // awaitResult removes them.
            for (PendingRequest pr : (LinkedList<PendingRequest>) pendingRequests) {
                synchronized (pr) {
                    pr.setResult(new Bundle(), false);
                    pr.notify();
                }
            }
        }
    }

    /**
     * Declared synchronized on the manager, so only one synchronous call waits at a time and
     * others block here until it returns; request.wait releases only the request's monitor, not
     * the manager's.
     */
    synchronized private AuthResult awaitResult(PendingRequest request) {
        // don't wait when not initialized or paused
        synchronized (request) {
            try {
                if (!initialized || paused)
                    return null;
                // Waits at most RESPONSE_TIMEOUT milliseconds (4.8 seconds). A notify sent before
                // this wait starts is missed, so that request waits the full timeout but still
                // returns its stored result. An interrupt ends the wait early and is only printed.
                request.wait(RESPONSE_TIMEOUT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        synchronized (pendingRequests) {
            // Removed whether or not an answer came, so a late callback cannot fill a request
            // nobody is waiting on.
            pendingRequests.remove(request);
        }
        // null means no callback or release arrived before the timeout.
        return request.getResult() != null ? request.getResult() : null;
    }

    // end: synchronized calls ------------------------------

    @Override
    protected void onNavigate(Bundle data) {
        // Branches on URL content; indexOf > 0 requires the fragment to appear after the first
        // character.
        String url = data.getString("url");
        AnvtLog.d(TAG, "navigate url: " + url);
        if (url.indexOf("/authenticate/saml") > 0) {
            Context context = contextRef.get();
            if (context == null) {
                AnvtLog.e(TAG, "Context set to null");
                return;
            }
            // A true return, or no listener at all, means the app shows its own login screen;
            // otherwise MvpdLoginActivity is started in a new task with the URL.
            if (dispatchEvent(AdobePassEvent.EVENT_NEED_LOGIN_ACTIVITY, data))
                AnvtLog.d(TAG, "Application will draw a custom Login activity");
            else {
                Intent intent = new Intent(context, MvpdLoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("url", data.getString("url"));
                context.startActivity(intent);
            }
        } else if (url.indexOf("/logout") > 0) {
            Context context = contextRef.get();
            if (context == null) {
                AnvtLog.e(TAG, "Context set to null");
                return;
            }
            // The logout page loads in an invisible WebView with JavaScript on and form and
            // password saving off; it is built here but not added to any layout, and the shared
            // client handles its navigation.
            WebView webview = new WebView(context);
            webview.setWebViewClient(webViewClient);
            webview.setVisibility(View.INVISIBLE);
            WebSettings webSettings = webview.getSettings();
            webSettings.setSaveFormData(false);
            webSettings.setSavePassword(false);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            Log.d(TAG, "Loading: " + url);
            webview.loadUrl(url);
        } else if (url.equalsIgnoreCase(AccessEnabler.ADOBEPASS_REDIRECT_URL)) {
            if (pendingAction == LoginAction.LOGOUT)
                dispatchEvent(AdobePassEvent.EVENT_LOGGED_OUT, null);
            else if (pendingAction == LoginAction.LOGIN) {
                AnvtLog.d(TAG, "logged in?");
            }
            pendingAction = null;
        } else {
            AnvtLog.e(TAG, "Unhandled nagivate request from adobepass: " + url);
        }
    }

}
