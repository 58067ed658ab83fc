/*
 * Builds a single shared plugin configuration for the SDK. The constructor reads candidate base
 * URLs from a raw resource and fetches "<anvack>.json" from each in turn until one parses. It then
 * merges the app's user config into that JSON with updateConfig and builds one ConfigParam
 * subclass per plugin. Next it calls updateJSONConfig to add naming variants and hand each
 * plugin's JSON to its object, and fills device fields for some active plugins. All these objects
 * share the static rootConfig, so a later createNew replaces the data every earlier object sees;
 * enums name the parameter keys, and createDefaultJSON turns each enum into the default JSON for
 * its config class.
 */
package com.jalvilix.androidsdk.integration;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.data.JalvilixCoreSDK;
import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UtilityFunctions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main configuration class of the SDK. It loads the backend configuration file,
 * merges the user configuration into it and provides accessor methods for the
 * plugin parameters.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class JalvilixConfig {
    /**
     * This is the main config variable which will hold all of the config data
     */
    private static JSONObject rootConfig;
    public static String TAG = "JalvilixConfig";
    // Taken from the backend config's client field once during construction; updateConfig merges
    // only plugins and restrictions, so the user config cannot change it.
    public final String client;
    /**
     * Access key set by the application when initiating the player, used to load the config.
     */
    public final String anvack;
    /**
     * Security key set by the application when initiating the player.
     */
    public final String secKey;
    // Measured once from the context at construction; setupNielsenOcr uses it to choose the
    // device_group value.
    private boolean isTablet;
    // Held weakly so the config does not keep the context alive; the plugin setup calls read it
    // back with get() and call getContentResolver on it, so it must still be present when they
    // run.
    public WeakReference context;
    // Replaced by each successful createNew; getInstance hands back whatever the last completed
    // construction produced, or null before the first.
    private static JalvilixConfig instance = null;
    public ApiConfig api;
    public AccessConfig access;
    // The constructor assigns one AccessConfig object to both access and auth, so a change made
    // through either field is seen through the other.
    @Deprecated
    public AccessConfig auth;
    public DFPConfig dfp;
    public AdobeConfig adobepass;
    public ComscoreConfig comscore;
    public HeartbeatConfig heartbeat;
    public ComscoreVCEConfig comscoreVCE;
    public NielsenOCRConfig nielsenOCR;
    public NielsenTVRConfig nielsenTVR;
    public FWConfig freewheel;
    public ConvivaConfig conviva;
    public AkamaiQosConfig akamaiQos;
    public JalvilixRTConfig jalvilixRT;
    public UIConfig ui;
    public OpenPixelConfig openPixel;
    public UserInfoConfig userInfo;
    public VpaidConfig vpaid;
    public PluginConfig plugin;
    public VideoConfig video;
    public JalvilixMobileTestConfig jalvilixMobileTest;

    /**
     * Call this method to intialize the config object within the SDK.
     * The backend config is loaded and, if a user config is provided,
     * its params override the backend params.
     *
     * @param cxt        Context of activity
     * @param anv_ack    access key, used to find the backend config
     * @param sec_key    security key
     * @param userConfig user defined configuration, all developer params will have precedence
     */
    public static void createNew(Context cxt, String anv_ack, String sec_key, JSONObject userConfig) {
        // The new object is assigned only after its constructor returns, so if loading throws
        // JalvilixSDKException the previous instance stays in place, while rootConfig may already
        // have been cleared by the constructor.
        instance = new JalvilixConfig(cxt, anv_ack, sec_key, userConfig);
    }

    // Creates nothing: before createNew it logs an error and returns null, so callers must handle
    // a null result.
    public static JalvilixConfig getInstance() {
        // Not yet initialized
        if (instance == null) {
            AnvtLog.e(TAG, "JalvilixConfig must be initialized with anvack and security keys.");
        }
        return instance;
    }


    // The order of steps matters: rootConfig must be loaded before updateConfig merges into it,
    // and the merge finishes before the plugin objects are built. The plugin objects must exist
    // before updateJSONConfig, because getPluginObject returns these fields and would find them
    // null earlier.
    private JalvilixConfig(Context cxt, String anv_ack, String sec_key, JSONObject userConfig) {

        String configStr;
        context = new WeakReference(cxt);
        anvack = anv_ack;
        secKey = sec_key;
        isTablet = UtilityFunctions.isTablet(cxt);


        ArrayList<String> baseUrlList = new ArrayList<>();

        // The access key plus .json, e.g. abc gives abc.json, is appended directly to each base
        // URL, so a base line must already end with its path separator.
        String configFileName = anv_ack;
        configFileName += ".json";

        String cfgUrl = "";

        /* Read the base config urls from the basecfgs raw resource,
         * each of them is tried in turn to find the config
         */
        Scanner scanner = new Scanner(cxt.getResources().openRawResource(R.raw.basecfgs));
        // Each line of the basecfgs resource is one base URL; the file order sets the order in
        // which servers are tried.
        while (scanner.hasNext()) {
            baseUrlList.add(scanner.nextLine());
        }
        scanner.close();
        // The config of an earlier createNew must not stand in for this one.
        rootConfig = null;

        for (String baseUrl : baseUrlList) {

            // If we get a valid json config we break, if not we try the next url
            cfgUrl = baseUrl + configFileName;
            // A null result from asyncWget means this base URL gave no config, and the loop moves
            // on to the next one.
            configStr = JalvilixAsyncUtil.asyncWget(cfgUrl, 5000 * 1);
            if (configStr == null)
                continue;

            // The first body that parses becomes rootConfig and ends the loop; a body that fails
            // to parse throws at once, so later base URLs are not tried in that case.
            try {
                rootConfig = new JSONObject(configStr);
                break;
            } catch (JSONException e) {
                // There is most likely an issue with this config,
                // throw fatal error
                throw new JalvilixSDKException("{\"code\":\"103\", \"dev_msg\":\"Unable to parse config file\", \"default_msg\":\"An error has occured. We are working to fix this issue.\"}");
            }
        }

        // No URL produced a config: the error thrown tells a device with no connection, as
        // checkInternetConnection reports it, apart from a reachable backend that gave nothing
        // usable.
        if (rootConfig == null) {
            if (!JalvilixNetwork.checkInternetConnection(cxt)) {
                throw new JalvilixSDKException("{\"code\":\"101\", \"dev_msg\":\"Unable to connect to the Internet\", \"default_msg\":\"Unable to connect to the Internet, make sure your device is connected and try again.\"}  ");
            } else {
                throw new JalvilixSDKException("{\"code\":\"102\", \"dev_msg\":\"Unable to verify backend config, notify ExampleVideo\", \"default_msg\":\"An error has occured. We are working to fix this issue.\"}");
            }
        }
        // Runs on the fetched JSON before any plugin object exists; a null userConfig leaves
        // rootConfig as fetched.
        updateConfig(userConfig);
        client = rootConfig.optString("client");

        /* Plugin configs */

        heartbeat = new HeartbeatConfig();
        comscore = new ComscoreConfig();
        adobepass = new AdobeConfig();
        akamaiQos = new AkamaiQosConfig();
        jalvilixRT = new JalvilixRTConfig();
        api = new ApiConfig();
        access = auth = new AccessConfig();
        comscoreVCE = new ComscoreVCEConfig();
        conviva = new ConvivaConfig();
        dfp = new DFPConfig();
        freewheel = new FWConfig();
        nielsenTVR = new NielsenTVRConfig();
        nielsenOCR = new NielsenOCRConfig();
        openPixel = new OpenPixelConfig();
        plugin = new PluginConfig();
        ui = new UIConfig();
        userInfo = new UserInfoConfig();
        vpaid = new VpaidConfig();
        video = new VideoConfig();
        jalvilixMobileTest = new JalvilixMobileTestConfig();
        // Must run after all the fields above are set, since getPluginObject returns them and its
        // heartbeatNielsen case reads heartbeat.heartbeatNielsen.
        updateJSONConfig();
        // Device fields are filled only for plugins that are active after the merge and the
        // variant pass; enablePlugin calls the same setup methods for plugins switched on later.
        if (plugin.isActive(Plugin.nielsenocr))
            setupNielsenOcr((Context) context.get());
        if (plugin.isActive(Plugin.comscorevce))
            setupComscoreVce((Context) context.get());
        if (plugin.isActive(Plugin.openpixel))
            setupOpenPixel();
    }

    // Gives the shared static tree itself, not a copy, so any change a caller makes to it changes
    // the config every JalvilixConfig object reads.
    protected static JSONObject getConfigJson() {
        return rootConfig;
    }

    // app_id, device_group, platform and did_android_id are overwritten on each call, while C9 and
    // did_google_adv_id keep a non-empty existing value and fall back to NA only when null or
    // empty.
    private void setupNielsenOcr(Context ctx) {
        nielsenOCR.setParam(NielsenOCRParam.app_id.toString(), "YOUR_NIELSEN_APP_ID");
        if (isTablet)
            nielsenOCR.setParam(NielsenOCRParam.device_group.toString(), "TAB");
        else
            nielsenOCR.setParam(NielsenOCRParam.device_group.toString(), "PHN");

        if (nielsenOCR.getParam(NielsenOCRParam.C9.toString()) == null || nielsenOCR.getParam(NielsenOCRParam.C9.toString()).equalsIgnoreCase(""))
            nielsenOCR.setParam(NielsenOCRParam.C9.toString(), "NA");

        nielsenOCR.setParam(NielsenOCRParam.platform.toString(), "MBL");

        if (nielsenOCR.getParam(NielsenOCRParam.did_google_adv_id.toString()) == null || nielsenOCR.getParam(NielsenOCRParam.did_google_adv_id.toString()).equalsIgnoreCase(""))
            nielsenOCR.setParam(NielsenOCRParam.did_google_adv_id.toString(), "NA");
        // ANDROID_ID is read through ctx, so the weakly held context must still be alive when this
        // runs.
        nielsenOCR.setParam(NielsenOCRParam.did_android_id.toString(), Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
        nielsenOCR.setParam(NielsenOCRParam.app_id.toString(), "YOUR_NIELSEN_APP_ID");
    }

    // Overwrites all four fields on each call with device values and fixed strings, whatever the
    // config held before.
    private void setupComscoreVce(Context ctx) {
        comscoreVCE.setParam(ComscoreVCEParam.did_x.toString(), Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
        comscoreVCE.setParam(ComscoreVCEParam.impl_type.toString(), "a");
        comscoreVCE.setParam(ComscoreVCEParam.platform.toString(), "android");
        comscoreVCE.setParam(ComscoreVCEParam.device.toString(), Build.DEVICE);
    }

    // ximpid and dv_app keep a non-empty value from the config and become NA otherwise, while
    // dv_type and dv_sdk are always replaced by the device model and the SDK version.
    private void setupOpenPixel() {
        if (openPixel.getParam(OpenPixelParam.ximpid.toString()) == null || openPixel.getParam(OpenPixelParam.ximpid.toString()).equalsIgnoreCase(""))
            openPixel.setParam(OpenPixelParam.ximpid.toString(), "NA");
        openPixel.setParam(OpenPixelParam.dv_type.toString(), android.os.Build.MODEL);
        openPixel.setParam(OpenPixelParam.dv_sdk.toString(), JalvilixCoreSDK.getSDKVersionLong());
        if (openPixel.getParam(OpenPixelParam.dv_app.toString()) == null || openPixel.getParam(OpenPixelParam.dv_app.toString()).equalsIgnoreCase(""))
            openPixel.setParam(OpenPixelParam.dv_app.toString(), "NA");
    }

    // Reads the static rootConfig at call time, so after a later createNew it reflects the new
    // config, unlike the client field; a missing client gives an empty string.
    public String getClient() {
        return rootConfig.optString("client", "");
    }

    // Function to check for uppercase
    public static boolean hasUpperCase(String str) {
        // Lowercasing uses the default locale. For isBlocked the lowercase form differs, giving
        // true; for is_blocked it is equal, giving false.
        return !str.equals(str.toLowerCase()); //if the string does not equal its lowercase then it must contain uppercase letters
    }

    public static boolean containsUnderScore(String str) {
        return str.contains("_");
    }

    /**
     * Function to convert from under_score naming to camelCase naming
     **/
    public static String toCamelCase(String string) {
        // Splits on each underscore and capitalises every part after the first, e.g.
        // ignore_app_settings gives ignore, app, settings and then ignoreAppSettings. Trailing
        // underscores leave no empty part because split drops trailing empties, but a double
        // underscore gives an empty part that toProperCase cannot handle.
        String[] parts = string.split("_");
        String result = parts[0];
        for (int i = 1; i < parts.length; i++) {
            result += toProperCase(parts[i]);
        }
        return result;
    }

    // Needs a non-empty string: an empty one makes substring(0, 1) throw
    // StringIndexOutOfBoundsException. The rest is lowercased, so a part ID becomes Id.
    public static String toProperCase(String string) {
        return string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
    }

    // Puts an underscore between a lowercase letter and the run of capitals after it, then
    // lowercases everything: adTagUrl becomes ad_Tag_Url and then ad_tag_url, and adID becomes
    // ad_ID and then ad_id. C9 has no lowercase letter before its capital, so it is only
    // lowercased, to c9.
    public static String toUnderScoreCase(String string) {
        return string.replaceAll("([a-z])([A-Z]+)", "$1_$2").toLowerCase();
    }

    // Maps a key of the plugins JSON to its config object, matching case exactly; null, and names
    // with no case here such as premiumaccount, give null. auth returns the object also held in
    // access, and heartbeatNielsen returns the one nested in heartbeat, so heartbeat must already
    // be set.
    public ConfigParam getPluginObject(String plugin) {
        ConfigParam config = null;
        if (plugin != null){
        switch (plugin) {
            case "adobepass":
                config = adobepass;
                break;
            case "akamaiqos":
                config = akamaiQos;
                break;
            case "jalvilixRT":
                config = jalvilixRT;
                break;
            case "api":
                config = api;
                break;
            case "auth":
                config = auth;
                break;
            case "comscore":
                config = comscore;
                break;
            case "comscorevce":
                config = comscoreVCE;
                break;
            case "conviva":
                config = conviva;
                break;
            case "dfp":
                config = dfp;
                break;
            case "freewheel":
                config = freewheel;
                break;
            case "heartbeat":
                config = heartbeat;
                break;
            case "heartbeatNielsen":
                config = heartbeat.heartbeatNielsen;
                break;
            case "nielsenocr":
                config = nielsenOCR;
                break;
            case "nielsentvr":
                config = nielsenTVR;
                break;
            case "openpixel":
                config = openPixel;
                break;
            case "vpaid":
                config = vpaid;
                break;
            case "jalvilixMobileTest":
                config = jalvilixMobileTest;
                break;
        }
        }
        return config;
    }

    /**
     * Function to update all plugin configuration parameters and provide backwards
     * and forwards compatibility.
     * Every uppercase parameter gets an under_score entry and every
     * under_score parameter gets a camelCase entry with the same value.
     */
    public void updateJSONConfig() {
        // Does nothing when rootConfig is null. A JSONException, for example from a plugins entry
        // whose value is not an object, stops the pass at that entry and leaves the plugins before
        // it updated.
        if (rootConfig != null) {
            try {
                if (rootConfig.has("plugins")) {
                    JSONObject configs = rootConfig.getJSONObject("plugins");
                    Iterator<String> iterator = configs.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        JSONObject plugin = configs.getJSONObject(key);
                        ArrayList<String> keysNeedingVariant = new ArrayList<>();
                        // Make sure all plugins have an isBlocked key
                        if (!plugin.has("is_blocked") && !plugin.has("isBlocked"))
                            plugin.put("is_blocked", "false");
                        // Only one spelling of each flag is added here; the variant loop below
                        // then adds the other, so is_blocked gains isBlocked and ignoreAppSettings
                        // gains ignore_app_settings.
                        if (!plugin.has("ignoreAppSettings") && !plugin.has("ignore_app_settings"))
                            plugin.put("ignoreAppSettings", "NO");
                        // init receives the plugin JSON before the variant keys below are added,
                        // so it sees only the original keys plus the two flags; a plugin with no
                        // config object still gets its variants.
                        ConfigParam pluginConfig = getPluginObject(key);
                        if (pluginConfig != null) {
                            pluginConfig.init(plugin);
                        }
                        // Keys are gathered first and written afterwards, so the plugin object is
                        // not changed while its key iterator is in use.
                        Iterator<String> fieldIterator = plugin.keys();
                        while (fieldIterator.hasNext()) {
                            String fieldKey = fieldIterator.next();
                            if (hasUpperCase(fieldKey) || containsUnderScore(fieldKey))
                                keysNeedingVariant.add(fieldKey);
                        }
                        for (String fieldKey : keysNeedingVariant) {
                            // Values become strings, so a nested object such as the dfp clientSide
                            // gives a client_side key holding the object's JSON text, not an
                            // object. When both spellings already exist, each is rewritten in key
                            // order, so both end up with the value of whichever comes first.
                            String value = String.valueOf(plugin.get(fieldKey));
                            if (hasUpperCase(fieldKey))
                                plugin.put(toUnderScoreCase(fieldKey),value); // put lowercase key with old value
                            else
                                plugin.put(toCamelCase(fieldKey),value);// put new camelCase key                            
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Merges user configs fields with root configs by looking at keys
     *
     * @param uConfig The user config to update the rootConfig with.
     */
    public void updateConfig(JSONObject uConfig) {
        // Merges one level deep per plugin: each top-level field of a user plugin replaces the
        // same field of the backend plugin. A user dfp entry whose clientSide holds only adTagUrl
        // therefore replaces the whole backend clientSide object, dropping its other fields.
        // Plugins found only in the user config are added whole, and a null uConfig does nothing.
        if (uConfig != null) {
            try {
                if (uConfig.has("plugins")) {
                    JSONObject plugins = uConfig.getJSONObject("plugins");
                    Iterator<String> iterator = plugins.keys();
                    while (iterator.hasNext()) { //for plugin in plugins
                        String key = iterator.next();
                        JSONObject uplugin = plugins.getJSONObject(key);
                        // Needs a plugins object in rootConfig; without one getJSONObject throws,
                        // the catch logs, and no user plugin is merged.
                        if (rootConfig.getJSONObject("plugins").has(key)) { //if plugin exists
                            JSONObject plugin = rootConfig.getJSONObject("plugins").getJSONObject(key);
                            copyJsonFields(uplugin, plugin); // add in any missing fields and overwrite any updatable config fields
                            // The plugin object was already changed in place by copyJsonFields;
                            // this put stores that same object under its key again.
                            rootConfig.getJSONObject("plugins").put(key, plugin); //push plugin update
                        } else { // if user config has a new plugin that is missing from the old config
                            rootConfig.getJSONObject("plugins").put(key, uplugin); //add new plugin to config
                        }
                    }
                }
                // Only restrictions.authorizations is merged from the user config, and other
                // restrictions fields are ignored. The empty objects are created only when
                // rootConfig has no restrictions at all; if restrictions exists without
                // authorizations, the lookup of rootAuths throws and the catch logs.
                if (uConfig.has("restrictions") && uConfig.getJSONObject("restrictions").has("authorizations")) {
                    JSONObject auths = uConfig.getJSONObject("restrictions").getJSONObject("authorizations");
                    if(!rootConfig.has("restrictions")){
                        rootConfig.put("restrictions", new JSONObject("{}"));
                        rootConfig.getJSONObject("restrictions").put("authorizations", new JSONObject("{}") );
                    }
                    JSONObject rootAuths = rootConfig.getJSONObject("restrictions").getJSONObject("authorizations");
                    copyJsonFields(auths, rootAuths);
                }
            } catch (JSONException e) {
                // Any JSONException ends the merge where it happened; plugins merged before it
                // stay merged.
                AnvtLog.e(TAG, "Unable to parse user config.");
            }
        }
    }


    // This copies each field of from into to, overwriting same-named fields. Values are copied as
    // they are, so nested objects stay objects. It stops at the first
    // field that fails, leaves earlier fields copied, and returns false.
    private boolean copyJsonFields(JSONObject from, JSONObject to) {
        // The loop's iterator is taken first, and the empty check uses a fresh from.keys(), so the
        // check does not advance the loop's iterator.
        Iterator<String> keyIterator = from.keys();
        boolean success = true;
        if (!from.keys().hasNext())
            to = new JSONObject();
        while (keyIterator.hasNext()) { // for key in from
            String key = keyIterator.next();
            try {
                to.put(key, from.get(key)); //adds missing fields and overwrites values for existing fields
            } catch (JSONException e) {
                AnvtLog.e(TAG, "Error while copying json config: " + e.getMessage());
                success = false;
                break;
            }
        }
        return success;
    }


    @Override
    public String toString() {
        // Builds a debug dump: one line per Plugin constant with its active flag, then key = value
        // lines for dfp, heartbeat, freewheel and comscore, but only for those that are active.
        // Constants without a config object, such as premiumaccount, always show false.
        StringBuilder str = new StringBuilder();

        str.append("-=JalvilixConfig v.3.0.19=-\n\n");

        Plugin[] plugins = Plugin.values();


        str.append("\n** ActivePlugis Parameters. **\n");
        for (Plugin plugin : plugins) {
            str.append(plugin + " : " + this.plugin.isActive(plugin) + "\n");
        }
        if (this.plugin.isActive(Plugin.dfp)) {
            str.append("\n** DFP Parameters. **\n");
            DFPParam[] adKeys = DFPParam.values();
            DFPClientParam[] clientKeys = DFPClientParam.values();

            for (DFPParam key : adKeys)
                str.append(key + " = " + dfp.getParam(key.toString()) + "\n");

            for (DFPClientParam key : clientKeys)
                str.append(key + " = " + dfp.getDFPClientParam(key) + "\n");
        }
        if (this.plugin.isActive(Plugin.heartbeat)) {
            str.append("\n** Heartbeat Parameters. **\n");
            HeartBeatParams[] keys = HeartBeatParams.values();


            for (HeartBeatParams key : keys)
                str.append(key + " = " + heartbeat.getParam(key.toString()) + "\n");
        }
        if (this.plugin.isActive(Plugin.freewheel)) {
            str.append("\n** Freewheel Parameters. **\n");

            FWParam[] keys = FWParam.values();


            for (FWParam key : keys)
                str.append(key + " = " + freewheel.getParam(key.toString()) + "\n");
        }

        if (this.plugin.isActive(Plugin.comscore)) {
            str.append("\n** Comscore Parameters. **\n");

            ComscoreParam[] keys = ComscoreParam.values();


            for (ComscoreParam key : keys)
                str.append(key + " = " + comscore.getParam(key.toString()) + "\n");
        }
        return str.toString();
    }

    /**
     * Builds the default JSON of a plugin: every enum constant (and its other
     * naming variant) mapped to "[name]", plus the blocked and app settings flags.
     */
    public static JSONObject createDefaultJSON(Class enumClass) {
        // Example: for FWParam the constant network_id yields the keys network_id and networkId,
        // with the values [network_id] and [networkId]; for HeartbeatNielsenParams, adID yields
        // adID and ad_id. Both spellings of the two flags are written last, overwriting any
        // constant of the same name.
        JSONObject json = new JSONObject();
        ArrayList<String> keys = new ArrayList<>();
        // enumClass must be an enum class. For any other class getEnumConstants returns null and the loop
        // throws NullPointerException.
        Enum[] constants = (Enum[]) enumClass.getEnumConstants();
        for (Enum constant : constants) { //for parameter in enum constants
            String key = constant.toString();
            keys.add(key);
            if (hasUpperCase(key))
                keys.add(toUnderScoreCase(key));
            else if (containsUnderScore(key))
                keys.add(toCamelCase(key));

        }
        for (String key:keys) {
            String defaultValue = "[" + key + "]";
            try {
                json.put(key, defaultValue);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        try{
            json.put("is_blocked", "false");
            json.put("isBlocked", "false");
            json.put("ignoreAppSettings", "NO");
            json.put("ignore_app_settings", "NO");

        }catch (JSONException f){
            f.printStackTrace();
        }
        return json;
    }

    // Keys of the map in UserInfoConfig; values stored there live in that map and not in the JSON
    // config.
    public enum UserInfo {
        geoZip,
        homezip,
        maxRating,
        mvpdId,
        mvpdToken
    }

    // Names used by PluginConfig and the config classes; only some constants have a config object,
    // and the others, such as premiumaccount, make isActive return false.
    public enum Plugin {
        adobepass,
        akamai,
        akamaiqos,
        jalvilixRT,
        anvatotracker,
        api,
        auth,
        comscore,
        comscorevce,
        conviva,
        dfp,
        freewheel,
        heartbeat,
        heartbeatNielsen,
        mpx,
        nielsenocr,
        nielsentvr,
        omniture,
        openpixel,
        premiumaccount,
        vpaid,
        jalvilixMobileTest
    }

    // Authorization switch names; AccessConfig stores each one under restrictions/authorizations
    // as yes or no.
    public enum AuthParams {
        mvpd,
        mvpdonstart,
        tve,
        tveonstart,
        tvr,
        tvronstart,
    }

    public enum ApiParam {
        enckey,
        event_metadata_by_mcpeventid,
        event_metadata_by_upid,
        schedule,
        seckey,
        time,
        tpi,
        tve,
        video
    }

    public enum JalvilixTrackerParam {
        server_url,
        tracker_id
    }

    public enum JalvilixRTParam {
        mcp_id,
        owner_id,
        service_url
    }

    public enum AkamaiQosParam {
        config_url,
        viewer_id
    }

    // Orientation choices held by AdobeConfig, which starts at default_orientation.
    public enum MVPDPickerOrientation {
        auto,
        default_orientation,
        landscape,
        portrait
    }

    public enum AdobeParam {
        adobepass_password,
        credential,
        requestor,
        resource_id,
        server_url,
        temp_pass_long,
        temp_pass_short
    }

    public enum JalvilixMobileTestParam {
        server_url
    }

    public enum ComscoreParam {
        c2,
        c3,
        c4,
        publisher_secret,
        brandname
    }

    public enum ComscoreVCEParam {
        device,
        did_x,
        impl_type,
        platform
    }

    public enum ConvivaParam {
        customer_key,
        service_url
    }

    // Keys read from plugins/dfp/clientSide, one level below the dfp object itself.
    public enum DFPClientParam {
        adTagUrl,
        customParams,
        userAgent
    }

    public enum DFPParam {
        ciu_szs,
        clientSide,
        cmsid,
        cust_params,
        iu,
        pmnd,
        pmxd,
        prerollAdTag,
        server_url,
        sz,
        vid
    }

    // Each constant also carries its camelCase form, which getFWSettingsForChromecast uses as the
    // map key while getFWSettings uses the constant name.
    public enum FWParam {
        network_id("networkId"),
        profile_id("profileId"),
        server_url("serverUrl"),
        site_section_id("siteSectionId"),
        video_asset_id("videoAssetId");

        private String camelCaseString;

        FWParam(String camelCaseString) {
            this.camelCaseString = camelCaseString;
        }

        public String toCamelCaseString() {
            return camelCaseString;
        }
    }

    public enum HeartBeatParams {
        job_id,
        publisher,
        sdk,
        ovp,
        tracking_server,
        video_playername,
        is_chapter_enabled,
        channel
    }

    /**
     * Provide the Open Pixel parameters to the open pixel plugin
     */
    public enum OpenPixelParam {
        dv_app,
        dv_sdk,
        dv_type,
        ximpid
    }

    /**
     * NielsenOCR parameters, most of them are filled in when the plugin is active
     */
    public enum NielsenOCRParam {
        app_id,
        device_group,
        did_android_id,
        did_google_adv_id,
        platform,
        C9
    }

    public enum NielsenParam {
        app_id,
        app_name,
        app_version,
        sf_code
    }

    public enum HeartbeatNielsenParams {
        adID,
        adLoadType,
        airDate,
        appID,
        appName,
        appVersion,
        assetID,
        channel,
        clientID,
        configKey,
        crossID1,
        crossID2,
        isFullEpisode,
        length,
        program,
        segB,
        segC,
        sfCode,
        title,
        type,
        vcID
    }

    /**
     * Provide the VPAID parameters to the vpaid plugin
     */
    public enum VpaidParam {
        player_url
    }

    /**
     * Paths of the heartbeat mapping fields
     */
    public enum HeartbeatFields{
        /**
         * Each constant stands for a slash path into the heartbeat mapping JSON; toString is
         * overridden to return that path, so printing adID gives mapping/ad/adID instead of adID.
         */
        adID("mapping/ad/adID"),
        adName("mapping/ad/name"),
        adBreakName("mapping/adBreak/name"),
        chapterName("mapping/chapter/name"),
        videoID("mapping/video/id"),
        videoName("mapping/video/name"),
        videoPlayerName("mapping/video/playerName"),
        videoStreamType("mapping/video/streamType");

        private final String name;

        HeartbeatFields(String path){
            this.name = path;
        }
        public String toString() {
            return this.name;
        }

        /**
         * Reads through the static instance, so createNew must have completed; it returns null
         * when heartbeat's mDefVal is null and otherwise looks up this constant's path in it.
         */
        public String getValue() {
            return (instance.heartbeat.mDefVal != null) ?
                    instance.heartbeat.getStringAtPathIn(this.toString(), null, instance.heartbeat
                            .mDefVal) :
                    null;
        }
    }


    // The config classes of this shape pass ConfigParam four things: a slash path prefix such as
    // plugins/freewheel/, the default JSON from createDefaultJSON, the Plugin constant and the
    // enum of their keys. Being non-static inner classes, they can only be created through a
    // JalvilixConfig object.
    public class FWConfig extends ConfigParam {
        static final String pathPrefix = "plugins/freewheel/";

        public FWConfig() {
            super(pathPrefix, createDefaultJSON(FWParam.class), Plugin.freewheel, FWParam.class);
        }

        @Deprecated
        public String getFWParam(FWParam key) {
            return getParam(key.toString());
        }

        @Deprecated
        public boolean setFWParam(FWParam key, String value) {
            return setParam(key.toString(), value);
        }

        /**
         * Keys are the constant names, e.g. network_id, with one entry per FWParam constant.
         */
        public HashMap getFWSettings() {
            FWParam[] keys = FWParam.values();
            HashMap<String,String> fw = new HashMap<>();
            for(FWParam key : keys) {
                fw.put(key.toString(), getFWParam(key));
            }
            return fw;
        }

        /**
         * Same values as getFWSettings but keyed by the camelCase form, e.g. networkId instead of
         * network_id.
         */
        public HashMap getFWSettingsForChromecast() {
            FWParam[] keys = FWParam.values();
            HashMap<String,String> fw = new HashMap<>();
            for(FWParam key : keys) {
                fw.put(key.toCamelCaseString(), getFWParam(key));
            }
            return fw;
        }
    }

    // Its prefix lies outside plugins, so updateJSONConfig never calls init on it or adds variants
    // there; updateConfig merges its user data through the separate restrictions step.
    public class AccessConfig extends ConfigParam {
        static final String pathPrefix = "restrictions/authorizations/";

        public AccessConfig() {
            super(pathPrefix, createDefaultJSON(AuthParams.class), Plugin.auth, AuthParams.class);
        }

        /**
         * True only for the text yes in any case; no, any other text, or a NullPointerException
         * from the lookup, which is logged, all give false.
         */
        public boolean isAuthorizationEnabled(AuthParams auth) {
            boolean value = false;
            try{
                value = getStringAtPath(pathPrefix+auth, null).equalsIgnoreCase("yes");
            }catch (NullPointerException e){
                AnvtLog.e(TAG, "Configuration exception, isAuthorizationEnabled() failed "+auth+"\t"+e.getMessage());
            }
            return value;
        }

        /**
         * Stores the flag as the text yes or no, the form isAuthorizationEnabled reads back.
         */
        public boolean setAuthParams(AuthParams key, boolean val) {
            String value = (val) ? "yes" : "no";
            return setParam(key.toString(),value);
        }
    }

    public class ComscoreConfig extends ConfigParam {
        static final String pathPrefix = "plugins/comscore/";
        public JSONObject mapping;

        public ComscoreConfig() {
            super(pathPrefix, createDefaultJSON(ComscoreParam.class), Plugin.comscore, ComscoreParam.class);
            // Taken once at construction from plugins/comscore/mapping, after the user config has
            // been merged.
            mapping = getJsonAtPath(pathPrefix + "mapping");
        }
        @Deprecated
        public String getComscoreParam(ComscoreParam key) {
            return getParam(key.toString());
        }

        @Deprecated
        public boolean setComscoreParam(ComscoreParam key, String value) {
            return setParam(key.toString(), value);
        }
    }

    public class ComscoreVCEConfig extends ConfigParam {
        static final String pathPrefix = "plugins/comscorevce/";
        public ComscoreVCEConfig() {
            super(pathPrefix, createDefaultJSON(ComscoreVCEParam.class), Plugin.comscorevce, ComscoreVCEParam.class);
        }

        @Deprecated
        public String getComscoreVCEParam(ComscoreVCEParam key) {
            return getParam(key.toString());
        }

        @Deprecated
        public boolean setComscoreVCEParam(ComscoreVCEParam key, String value) {
            return setParam(key.toString(), value);
        }
    }

    public class ConvivaConfig extends ConfigParam {
        static final String pathPrefix = "plugins/conviva/";
        public ConvivaConfig() {
            super(pathPrefix, createDefaultJSON(ConvivaParam.class), Plugin.conviva, ConvivaParam.class);
        }

        /**
         * Unlike most classes here, this getter and setter build the path from pathPrefix and the
         * key themselves instead of going through getParam and setParam.
         */
        public String getConvivaParam(ConvivaParam key) {
            return getStringAtPath(pathPrefix + key, null);
        }

        public boolean setConvivaParam(ConvivaParam key, String value) {
            return putValueAtPath(pathPrefix, key.toString(), value);
        }
    }

    public class DFPConfig extends ConfigParam {

        static final String pathPrefix = "plugins/dfp/";
        /**
         * Custom params sit two levels under the dfp object, at
         * plugins/dfp/clientSide/customParams/<key>.
         */
        static final String clientSidePath = pathPrefix + "clientSide/";
        static final String customParamsPath = clientSidePath + "customParams/";

        public DFPConfig(){
            super(pathPrefix, createDefaultJSON(DFPParam.class), Plugin.dfp, DFPParam.class);
        }

        public String getDFPClientParam(DFPClientParam key) {
            return getStringAtPath(clientSidePath + key, null);
        }

        @Deprecated
        public String getDFPParam(DFPParam key) {
            return getParam(key.toString());
        }

        @Deprecated
        public boolean setDFPParam(DFPParam key, String value) {
            return setParam(key.toString(), value);
        }

        /**
         * Replaces customParams with an empty object; it does not create plugins, dfp or
         * clientSide, and when any of them is missing it logs and returns false.
         */
        public boolean removeDFPClientCustomParams() {
            boolean success;
            try {
                rootConfig.getJSONObject("plugins").getJSONObject(Plugin.dfp.toString()).getJSONObject(DFPParam.clientSide.toString()).put(DFPClientParam.customParams.toString(), new JSONObject());
                success = true;
            } catch (JSONException e) {
                AnvtLog.e(TAG, "Configuration exception, removeDFPClientCustomParams() failed \t"+e.getMessage());
                success = false;
            }
            return success;
        }

        /**
         * Sets a client side custom parameter of the DFP plugin, creating the
         * dfp, clientSide and customParams objects when they are missing.
         *
         * @param key custom parameter name
         * @param value custom parameter value
         * @return True if successful
         */
        public boolean setDFPClientCustomParam(String key, String value) {
            // Each level is created only when absent and top-down, because each step fetches the
            // object the step before made. Example: with plugins present but no dfp, the checks
            // add dfp, then clientSide, then customParams, and the value is then written under
            // customParams.
            if(getJsonAtPath("plugins/dfp") == null){
                JSONObject plugins = getJsonAtPath("plugins");
                try {
                    plugins.put("dfp", new JSONObject());
                } catch (JSONException e) {
                    AnvtLog.e(TAG, "failed to put dfp Json into config in setDFPClientCustomParam");
                    return false;
                }
            }
            if(getJsonAtPath("plugins/dfp/clientSide") == null){
                JSONObject dfp = getJsonAtPath("plugins/dfp");
                try {
                    dfp.put("clientSide", new JSONObject());
                } catch (JSONException e) {
                    AnvtLog.e(TAG, "failed to put clientSide Json into config in setDFPClientCustomParam");
                    return false;
                }
            }
            if(getJsonAtPath("plugins/dfp/clientSide/customParams") == null){
                JSONObject clientSide = getJsonAtPath("plugins/dfp/clientSide");
                try {
                    clientSide.put("customParams", new JSONObject());
                } catch (JSONException e) {
                    AnvtLog.e(TAG, "failed to put customParams Json into config in setDFPClientCustomParam");
                    return false;
                }
            }
            return putValueAtPath(customParamsPath, key, value);
        }

        public String getDFPClientCustomParam(String key) {
            return getStringAtPath(customParamsPath + key, null);
        }

        /**
         * Same top-down creation as setDFPClientCustomParam, stopping at clientSide because client
         * params sit directly in it.
         */
        public boolean setDFPClientParam(DFPClientParam key, String value) {
            if(getJsonAtPath("plugins/dfp") == null){
                JSONObject plugins = getJsonAtPath("plugins");
                try {
                    plugins.put("dfp", new JSONObject());
                } catch (JSONException e) {
                    AnvtLog.e(TAG, "failed to put dfp Json into config in setDFPClientParam");
                    return false;
                }
            }
            if(getJsonAtPath("plugins/dfp/clientSide") == null){
                JSONObject dfp = getJsonAtPath("plugins/dfp");

                try {
                    dfp.put("clientSide", new JSONObject());
                } catch (JSONException e) {
                    AnvtLog.e(TAG, "failed to put clientSide Json into config in setDFPClientParam");
                    return false;
                }
            }

            return putValueAtPath(clientSidePath, key.toString(), value);
        }

        /**
         * Replaces clientSide with an empty object, dropping any client params and custom params
         * already set; enablePlugin uses its result as the success of enabling dfp. It returns
         * false without logging when plugins or dfp is missing.
         */
        public boolean initialize() {
            boolean success = false;
            try {
                // add "clientSide" object
                rootConfig.getJSONObject("plugins").getJSONObject(Plugin.dfp.toString()).put(DFPParam.clientSide.toString(), new JSONObject());
                success = true;
            } catch (JSONException h) {
                // Leave silently
            }
            return success;
        }
    }

    // Plain holders with fixed starting values; nothing in this class reads them from or writes
    // them to the JSON config.
    public class UIConfig {
        public boolean isExternalCCActive = false;
        public double externalCCDisplayOffset = 0.0;
    }

    public class PluginConfig {
        /**
         * Enum form of the outer getPluginObject, with the same mapping and the same null result
         * for null or for constants without a config object.
         */
        public ConfigParam getPluginObject (Plugin plugin) {
            ConfigParam config = null;
            if (plugin != null){
            switch (plugin) {
                case adobepass:
                    config = adobepass;
                    break;
                case akamaiqos:
                    config = akamaiQos;
                    break;
                case jalvilixRT:
                    config = jalvilixRT;
                    break;
                case api:
                    config = api;
                    break;
                case auth:
                    config = auth;
                    break;
                case comscore:
                    config = comscore;
                    break;
                case comscorevce:
                    config = comscoreVCE;
                    break;
                case conviva:
                    config = conviva;
                    break;
                case dfp:
                    config = dfp;
                    break;
                case freewheel:
                    config = freewheel;
                    break;
                case heartbeat:
                    config = heartbeat;
                    break;
                case heartbeatNielsen:
                    config = heartbeat.heartbeatNielsen;
                    break;
                case nielsenocr:
                    config = nielsenOCR;
                    break;
                case nielsentvr:
                    config = nielsenTVR;
                    break;
                case openpixel:
                    config = openPixel;
                    break;
                case vpaid:
                    config = vpaid;
                    break;
                case jalvilixMobileTest:
                    config = jalvilixMobileTest;
                    break;
            }
            }
            return config;
        }
        /**
         * Returns false when p has no config object, otherwise whatever setPluginEnabled reports.
         */
        public boolean disablePlugin(Plugin p) {
            ConfigParam config = getPluginObject(p);
            return config != null && config.setPluginEnabled(false);
        }

        /**
         * The result of setPluginEnabled is not used. For dfp, success is the result of
         * dfp.initialize, which resets clientSide; for every other constant, including ones with
         * no config object, it is true. The device setup runs again on each enable, and the
         * nielsenocr and comscorevce setups need the weakly held context to still exist.
         */
        public boolean enablePlugin(Plugin p) {
            boolean success = false;
            ConfigParam config = getPluginObject(p);
            if (config != null)
                config.setPluginEnabled(true);

            if (p == Plugin.dfp) {
                success = dfp.initialize();
            } else {
                if (p == Plugin.nielsenocr)
                    setupNielsenOcr((Context) context.get());
                if (p == Plugin.comscorevce)
                    setupComscoreVce((Context) context.get());
                if (p == Plugin.openpixel)
                    setupOpenPixel();
                success = true;
            }
            return success;
        }

        /**
         * Constants without a config object count as inactive.
         */
        public boolean isActive (Plugin p) {
            ConfigParam config = getPluginObject(p);
            if (config == null)
                return false;
            else
                return config.isActive();
        }

    }

    // Plain holders with fixed starting values; nothing in this class reads them from or writes
    // them to the JSON config.
    public class VideoConfig {
        public double upidPeriod = 4.0;
        public double gracePeriod = 30.0;
    }

    /**
     * Holds user information values by UserInfo key.
     */
    public class UserInfoConfig {
        /**
         * Raw map keyed by UserInfo constants, holding String values.
         */
        private HashMap userInfoMap;

        public UserInfoConfig() {
            userInfoMap = new HashMap();
        }


        /**
         * Returns null for a key never set, and also for a key set to null.
         */
        public String getUserInfo(UserInfo key) {
            if (!userInfoMap.containsKey(key))
                return null;
            else
                return (String) userInfoMap.get(key);
        }

        public void setUserInfo(UserInfo key, String value) {
            userInfoMap.put(key, value);
        }
    }

    public class VpaidConfig extends ConfigParam {
        static final String pathPrefix = "plugins/vpaid/";

        public VpaidConfig() {
            super(pathPrefix, createDefaultJSON(VpaidParam.class), Plugin.vpaid, VpaidParam.class);
        }

        @Deprecated
        public String getVpaidParam(VpaidParam key) {
            return getParam(key.toString());
        }

        @Deprecated
        public boolean setVpaidParam(VpaidParam key, String value) {
            return setParam(key.toString(), value);
        }
    }

    public class HeartbeatConfig extends ConfigParam {
        static final String pathPrefix = "plugins/heartbeat/";
        public HeartbeatNielsenConfig heartbeatNielsen;
        public boolean mIsChapterTrackingEnabled, mIsAdTrackingEnabled;
        public JSONObject mAdContextData, mChapterContextData, mVideoContextData, mDefaultValues;

        /**
         * mDefaultValues and the three context objects stay null, and both tracking flags keep
         * Java's default false, when no mapping object exists.
         */
        public HeartbeatConfig() {
            super(pathPrefix, createDefaultJSON(HeartBeatParams.class), Plugin.heartbeat, HeartBeatParams.class);
            heartbeatNielsen = new HeartbeatNielsenConfig();
            String mappingPath = pathPrefix + "mapping";
            JSONObject jObj = getJsonAtPath(mappingPath);
            if (jObj != null) {

                final String adPath = mappingPath+"/ad";
                final String chapterPath = mappingPath+"/chapter";
                final String videoPath = mappingPath+"/video";
                final String adBreakPath = mappingPath+"/adBreak";

                // Inside an existing mapping, a missing enabled value counts as true, unlike the
                // false left when the mapping itself is missing.
                mIsChapterTrackingEnabled = getBooleanAtPath(chapterPath+"/enabled", true); // by default chapter tracking is enabled
                mIsAdTrackingEnabled = getBooleanAtPath(adPath+"/enabled", true); // by default ad tracking is enabled

                mAdContextData = getJsonAtPath(adPath+"/context");
                mChapterContextData = getJsonAtPath(chapterPath+"/context");
                mVideoContextData = getJsonAtPath(videoPath+"/context");

                // Holds the adBreak, ad, video and chapter objects under those names, skipping any
                // that are absent; a mapping with only ad and video gives an object with just
                // those two keys.
                mDefaultValues = new JSONObject();
                // adBreak
                putMappingObject("adBreak",adBreakPath);
                // ad
                putMappingObject("ad",adPath);
                // video
                putMappingObject("video", videoPath);
                // chapter
                putMappingObject("chapter", chapterPath);
            }

        }

        private void putMappingObject(String key, String path){
            JSONObject jObj = getJsonAtPath(path);
            if(jObj != null){
                try {
                    mDefaultValues.put(key,jObj);
                } catch (JSONException e) {
                    AnvtLog.w(TAG, "Unable to parse config obj: "+key +"->"+path);
                }
            }
        }

        @Deprecated
        public String getHeartBeatParam(HeartBeatParams key) {
            return getParam(key.toString());
        }

        @Deprecated
        public boolean setHeartBeatParam(HeartBeatParams key, String value) {
            return setParam(key.toString(), value);
        }

    }

    public class HeartbeatNielsenConfig extends ConfigParam {
        public JSONObject mMappingData;
        private final static String nielsenPathPrefix = "plugins/heartbeat/nielsen/";

        /**
         * Built inside HeartbeatConfig's constructor, so it exists exactly when heartbeat does;
         * its prefix nests it under the heartbeat plugin, and mMappingData stays null without a
         * mapping object.
         */
        public HeartbeatNielsenConfig() {
            super(nielsenPathPrefix,createDefaultJSON(HeartbeatNielsenParams.class),Plugin.heartbeatNielsen,HeartbeatNielsenParams.class);
            String mappingPath = nielsenPathPrefix+"mapping";
            if(getJsonAtPath(mappingPath) != null)
                mMappingData = getJsonAtPath(mappingPath);
        }
    }

    public class NielsenOCRConfig extends ConfigParam {
        static final String pathPrefix = "plugins/nielsenocr/";
        public NielsenOCRConfig() {
            super(pathPrefix, createDefaultJSON(NielsenOCRParam.class), Plugin.nielsenocr, NielsenOCRParam.class);
        }
        @Deprecated
        public String getNielsenOCRParam(NielsenOCRParam key) {
            return getParam(key.toString());
        }

        @Deprecated
        public boolean setNielsenOCRParam(NielsenOCRParam key, String value) {
            return setParam(key.toString(), value);
        }
    }

    public class NielsenTVRConfig extends ConfigParam {
        static final String pathPrefix = "plugins/nielsentvr/";
        public JSONObject mMappingData;
        /**
         * mMappingData stays null when no mapping object exists under the prefix.
         */
        public NielsenTVRConfig() {
            super(pathPrefix, createDefaultJSON(NielsenParam.class), Plugin.nielsentvr, NielsenParam.class);
            String mappingPath = pathPrefix+"mapping";
            if(getJsonAtPath(mappingPath) != null)
                mMappingData = getJsonAtPath(mappingPath);
        }
        @Deprecated
        public String getNielsenTVRParam(NielsenParam key) {
            return getParam(key.toString());
        }

        @Deprecated
        public boolean setNielsenTVRParam(NielsenParam key, String value) {
            return setParam(key.toString(), value);
        }
    }

    public class AdobeConfig extends ConfigParam {
        static final String pathPrefix = "plugins/adobepass/";
        private ArrayList adobeWhiteList;
        private MVPDPickerOrientation pickerOrientation;

        /**
         * Starts with an empty white list and default_orientation; neither is read from the JSON
         * config here.
         */
        public AdobeConfig() {
            super(pathPrefix, createDefaultJSON(AdobeParam.class), Plugin.adobepass, AdobeParam.class);
            adobeWhiteList = new ArrayList<>();
            pickerOrientation = MVPDPickerOrientation.default_orientation;
        }

        @Deprecated
        public String getAdobeParam(AdobeParam key) {
            return getParam(key.toString());
        }

        @Deprecated
        public boolean setAdobeParam(AdobeParam key, String value) {
            return setParam(key.toString(), value);
        }

        public ArrayList getAdobeWhiteList() {
            return this.adobeWhiteList;
        }

        /**
         * A null list is replaced with an empty one, and the constructor also starts with one, so
         * getAdobeWhiteList never returns null; a non-null list is stored as given.
         */
        public void setAdobeWhiteList(ArrayList list) {
            this.adobeWhiteList = (list == null) ? new ArrayList() : list;
        }

        public MVPDPickerOrientation getMVPDPickerOrientation() {
            return this.pickerOrientation;
        }

        /**
         * Unlike the white list setter, this stores null as given.
         */
        public void setMVPDPickerOrientation (MVPDPickerOrientation mode) {
            this.pickerOrientation = mode;
        }

        /**
         * Compares case-insensitively with temp_pass_short first, then temp_pass_long; with the
         * short value set to tp1, both tp1 and TP1 give true without reading the long value. A
         * null token, or no match with either value, gives false.
         */
        public boolean isTempPass (String desiredToken){
            // Return true if this is a temp pass token and false otherwise
            if (desiredToken == null)
                return false;
            boolean result = false;
            String resultShort, resultLong;
            resultShort = getParam(AdobeParam.temp_pass_short.toString());
            if (resultShort != null && resultShort.equalsIgnoreCase(desiredToken))
                result = true;
            else {
                resultLong = getParam(AdobeParam.temp_pass_long.toString());
                if (resultLong != null && resultLong.equalsIgnoreCase(desiredToken))
                    result = true;
            }
            return result;
        }
    }

    public class JalvilixMobileTestConfig extends ConfigParam {
        static final String pathPrefix = "plugins/jalvilixMobileTest/";

        public JalvilixMobileTestConfig() {
            super(pathPrefix, createDefaultJSON(JalvilixMobileTestParam.class), Plugin.jalvilixMobileTest, JalvilixMobileTestParam.class);
        }

        @Deprecated
        public String getJalvilixMobileTestParam(JalvilixMobileTestParam key) {
            return getParam(key.toString());
        }
    }

    public class JalvilixRTConfig extends ConfigParam {
        static final String pathPrefix = "plugins/jalvilixRT/";

        public JalvilixRTConfig() {
            super(pathPrefix, createDefaultJSON(JalvilixRTParam.class), Plugin.jalvilixRT, JalvilixRTParam.class);
        }

        @Deprecated
        public String getJalvilixRTParam(JalvilixRTParam key) {
            return getParam(key.toString());
        }

        @Deprecated
        public boolean setJalvilixRTParam(JalvilixRTParam key, String value) {
            return setParam(key.toString(), value);
        }
    }

    public class AkamaiQosConfig extends ConfigParam {
        static final String pathPrefix = "plugins/akamaiqos/";

        public AkamaiQosConfig() {
            super(pathPrefix, createDefaultJSON(AkamaiQosParam.class), Plugin.akamaiqos, AkamaiQosParam.class);
        }

        @Deprecated
        public String getAkamaiQosParam(AkamaiQosParam key) {
            return getParam(key.toString());
        }

        @Deprecated
        public boolean setAkamaiQosParam(AkamaiQosParam key, String value) {
            return setParam(key.toString(), value);
        }
    }
    public class ApiConfig extends ConfigParam {
        /**
         * Its prefix is api/ at the root of the config, not under plugins, so updateJSONConfig
         * does not reach it.
         */
        static final String pathPrefix = "api/";
        public ApiConfig() {
            super(pathPrefix, createDefaultJSON(ApiParam.class), Plugin.api, ApiParam.class);
        }

        @Deprecated
        public String getApiParam(ApiParam key) {
            return getParam(key.toString());
        }

        @Deprecated
        public boolean setApiParam(ApiParam key, String value) {
            return setParam(key.toString(), value);
        }
    }

    public class JalvilixTrackerConfig extends ConfigParam {
        static final String pathPrefix = "plugins/anvatotracker/";
        public JalvilixTrackerConfig() {
            super(pathPrefix, createDefaultJSON(JalvilixTrackerParam.class), Plugin.anvatotracker, JalvilixTrackerParam.class);
        }

        @Deprecated
        public String getJalvilixTrackerParam(JalvilixTrackerParam key) {
            return getParam(key.toString());
        }

        @Deprecated
        public boolean setJalvilixTrackerParam(JalvilixTrackerParam key, String value) {
            return setParam(key.toString(), value);
        }
    }

    //Open Pixel
    public class OpenPixelConfig extends ConfigParam {
        /**
         * setupOpenPixel writes the ximpid, dv_type, dv_sdk and dv_app fields of this object.
         */
        static final String pathPrefix = "plugins/openpixel/";

        public OpenPixelConfig() {
            super(pathPrefix, createDefaultJSON(OpenPixelParam.class), Plugin.openpixel, OpenPixelParam.class);
        }

        @Deprecated
        public String getOpenPixelParam(OpenPixelParam key) {
            return getParam(key.toString());
        }

        @Deprecated
        public boolean setOpenPixelParam(OpenPixelParam key, String value) {
            return setParam(key.toString(), value);
        }
    }

}
