/*
 * Holds the app's remote settings: two polling endpoints, each with an on/off flag and a delay, an
 * ad type (ADMOB or STARTAPP), app ids and six ad slots, each an Ad. A Config is built either from
 * a server JSON document by fromJSON, which nests app ids, ad type and slots under an ads object,
 * or from default shared preferences by fromSP, which supplies defaults for keys never saved. save
 * writes the fields back flat under the same key names and stores each slot as the JSON text from
 * Ad.toJson, so a later fromSP restores them through Ad.fromJSON(String).
 */
package com.jalriza.mp3.video.play.free.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Config {
    /**
     * These are the only adType values that isAdmob and isStartAppAd recognise, and fromSP
     * defaults to ADMOB.
     */
    public static final String ADMOB = "admob";
    public static final String STARTAPP = "startapp";
    /**
     * save stores 1 under userType when the first constructor flag is true and 2 otherwise;
     * nothing in this class reads userType back.
     */
    private static final int SHAKAL = 1; //isRahim = TRUE
    private static final int USER = 2;   //isRahim = FALSE
    /**
     * The server document and shared preferences share these key names, so changing one stops
     * previously saved or served values from being found, and the defaults or a null result take
     * over.
     */
    private static final String APP_ID = "app_id";
    private static final String POOL_URL = "poolUrl";
    private static final String POOL_DELAY = "poolDelay";
    private static final String APP_POOL_URL = "appPoolUrl";
    private static final String APP_POOL_DELAY = "appPoolDelay";
    private static final String IS_POOL_ACTIVE = "isPoolActive";
    private static final String APP_POOL_ACTIVE = "isAppPoolActive";
    private static final String IS_RAHIM = "isRahim";
    private static final String USER_TYPE = "userType";
    /**
     * Only fromJSON uses this key, naming the nested object that holds both app ids, adType and
     * the six slots; save does not nest them.
     */
    private static final String ADS = "ads";
    private static final String AD_BANNER = "ads_banner";
    private static final String AD_INTERSTITIAL = "ads_interstitial";
    private static final String AD_START_INTERSTITIAL = "start_interstetial";
    private static final String AD_INTERSTITIAL_CLICK = "ads_dl_interstitial";
    private static final String AD_NATIVE = "ads_native";
    private static final String AD_SPLASH = "ads_splash";
    /**
     * Keys inside each slot's JSON, used by Ad for both reading and writing.
     */
    private static final String IS_ACTIVE = "isActive";
    private static final String UNIT_ID = "unit_id";
    private static final String VIEW_COUNT = "view_item";
    private static final String AD_TYPE = "ad_type";
    private static final String START_APP_ID = "app_id_st";
    private boolean isRahim;
    private boolean isPoolActive;
    private long poolDelay;
    private String poolUrl;
    private String appPoolUrl;
    private String appID;
    private String startAppID;
    private Ad interstitialAd;
    private Ad interstitialAdClick;
    private Ad startInterstitialAd;
    private Ad bannerAd;
    private Ad nativeAd;
    private Ad splashAd;
    private String adType;
    private long appPoolDelay;
    private boolean isAppPoolActive;

    /**
     * Parameter order differs from field order: interstitialAd comes before bannerAd, and the
     * click and start interstitials come last. With six Ad parameters, a swapped argument still
     * compiles and silently moves a slot.
     */
    public Config(boolean isRahim, boolean isPoolActive, long poolDelay, String poolUrl, Ad interstitialAd, Ad bannerAd, Ad nativeAd, Ad splashAd, String appID, String startAppID, String adType, String appPoolUrl, long appPoolDelay, boolean isAppPoolActive, Ad interstitialAdClick,Ad startInterstitialAd) {
        this.isRahim = isRahim;
        this.isPoolActive = isPoolActive;
        this.poolDelay = poolDelay;
        this.poolUrl = poolUrl;
        this.interstitialAd = interstitialAd;
        this.interstitialAdClick = interstitialAdClick;
        this.startInterstitialAd = startInterstitialAd;
        this.bannerAd = bannerAd;
        this.nativeAd = nativeAd;
        this.appID = appID;
        this.splashAd = splashAd;
        this.startAppID = startAppID;
        this.adType = adType;
        this.appPoolDelay = appPoolDelay;
        this.appPoolUrl = appPoolUrl;
        this.isAppPoolActive = isAppPoolActive;
    }

    /**
     * Writes synchronously through commit and returns its success flag. Every slot must be
     * non-null, since each is serialized with toJson before anything is written; the userType
     * entry is derived rather than held in a field.
     */
    public boolean save(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(IS_POOL_ACTIVE, isPoolActive)
                .putBoolean(APP_POOL_ACTIVE, isAppPoolActive)
                .putString(POOL_URL, poolUrl)
                .putString(APP_POOL_URL, appPoolUrl)
                .putLong(APP_POOL_DELAY, appPoolDelay)
                .putBoolean(IS_RAHIM, isRahim)
                .putLong(POOL_DELAY, poolDelay)
                .putInt(USER_TYPE, (isRahim) ? SHAKAL : USER)
                .putString(APP_ID, appID)
                .putString(AD_BANNER, bannerAd.toJson().toString())
                .putString(AD_INTERSTITIAL, interstitialAd.toJson().toString())
                .putString(AD_INTERSTITIAL_CLICK, interstitialAdClick.toJson().toString())
                .putString(AD_START_INTERSTITIAL, startInterstitialAd.toJson().toString())
                .putString(AD_NATIVE, nativeAd.toJson().toString())
                .putString(AD_SPLASH, splashAd.toJson().toString())
                .putString(AD_TYPE, adType)
                .putString(START_APP_ID, startAppID)
                .commit();
    }

    /**
     * Returns null if the text is not JSON, a required key is missing or has the wrong type, or
     * any slot fails to parse; the exception is printed, not rethrown. The boolean flag,
     * isPoolActive and poolDelay are required at top level, while poolUrl falls back to an empty
     * string.
     */
    public static Config fromJSON(String json) {
        Config result = null;
        try {
            JSONObject jsonObject = new JSONObject(json);

            boolean isRahim = jsonObject.getBoolean(IS_RAHIM);
            boolean isPoolActive = jsonObject.getBoolean(IS_POOL_ACTIVE);
            long poolDelay = jsonObject.getLong(POOL_DELAY);

            String poolURL = "";
            if (jsonObject.has(POOL_URL)) {
                poolURL = jsonObject.getString(POOL_URL);
            }

            boolean isAppPoolActive = false;
            long appPoolDelay = 0;
            String appPoolUrl = "";
            // The app-pool block is all or nothing: once isAppPoolActive is present, appPoolDelay
            // and appPoolUrl must be too, or the whole parse fails. Without it the app pool stays
            // off with delay 0.
            if (jsonObject.has(APP_POOL_ACTIVE)) {
                isAppPoolActive = jsonObject.getBoolean(APP_POOL_ACTIVE);
                appPoolDelay = jsonObject.getLong(APP_POOL_DELAY);
                appPoolUrl = jsonObject.getString(APP_POOL_URL);
            }

            // A missing ads object, app id, slot object, start app id or ad type throws here and
            // makes the method return null.
            JSONObject adsJson = jsonObject.getJSONObject(ADS);
            String appId = adsJson.getString(APP_ID);

            // Ad.fromJSON catches its own errors and yields a null Ad for a malformed ad entry,
            // which fails the whole parse below.
            Ad ad_banner = Ad.fromJSON(adsJson.getJSONObject(AD_BANNER));
            Ad ad_native = Ad.fromJSON(adsJson.getJSONObject(AD_NATIVE));
            Ad ad_interstitial = Ad.fromJSON(adsJson.getJSONObject(AD_INTERSTITIAL));
            Ad ad_interstitialClick = Ad.fromJSON(adsJson.getJSONObject(AD_INTERSTITIAL_CLICK));
            Ad ad_startInterstitial = Ad.fromJSON(adsJson.getJSONObject(AD_START_INTERSTITIAL));
            Ad ad_splash = Ad.fromJSON(adsJson.getJSONObject(AD_SPLASH));
            String startAppId = adsJson.getString(START_APP_ID);
            String adType = adsJson.getString(AD_TYPE);
            if (ad_banner == null || ad_native == null || ad_interstitial == null || ad_interstitialClick == null
                    || ad_startInterstitial == null || ad_splash == null) {
                return null;
            }
            result = new Config(isRahim, isPoolActive, poolDelay, poolURL, ad_interstitial,
                    ad_banner, ad_native, ad_splash, appId, startAppId, adType, appPoolUrl, appPoolDelay, isAppPoolActive,ad_interstitialClick,ad_startInterstitial);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The match is exact and case-sensitive, so an adType such as "AdMob" or any unknown value
     * makes both this and isAdmob return false.
     */
    public boolean isStartAppAd() {
        return Config.STARTAPP.equals(this.adType);
    }

    public boolean isAdmob() {
        return Config.ADMOB.equals(this.adType);
    }

    /**
     * Never returns null, and each read falls back to a default only when its key is absent: the
     * flag is false, both pools are on with a 300000 ms delay, urls and ids are fixed defaults,
     * and adType is ADMOB. A slot can still be null if its stored text is empty or not valid slot
     * JSON.
     */
    public static Config fromSP(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean isRahim = sp.getBoolean(IS_RAHIM, false);
        boolean isPoolActive = sp.getBoolean(IS_POOL_ACTIVE, true);
        long poolDelay = sp.getLong(POOL_DELAY, 300000); //5 minutes
        String poolUrl = sp.getString(POOL_URL, "http://config.example/pool.php");

        boolean isAppPoolActive = sp.getBoolean(APP_POOL_ACTIVE, true);
        long appPoolDelay = sp.getLong(APP_POOL_DELAY, 300000); //5 minutes
        String appPoolUrl = sp.getString(APP_POOL_URL, "http://config.example/app_pool.php");
        // Default slot JSON is reused for each slot in turn, and a stored value replaces it
        // entirely. The three interstitial defaults carry view_item 2, and the native default
        // carries 3.
        String defaultJSON = "{\n      \"isActive\": true,\n      \"unit_id\": \"YOUR_INTERSTITIAL_UNIT_ID\",\n      \"view_item\": 2\n    }";
        Ad ad_interstitial = Ad.fromJSON(sp.getString(AD_INTERSTITIAL, defaultJSON));
        defaultJSON = "{\n      \"isActive\": true,\n      \"unit_id\": \"YOUR_DOWNLOAD_INTERSTITIAL_UNIT_ID\",\n      \"view_item\": 2\n    }";
        Ad ad_interstitialClick = Ad.fromJSON(sp.getString(AD_INTERSTITIAL_CLICK, defaultJSON));
        defaultJSON = "{\n      \"isActive\": true,\n      \"unit_id\": \"YOUR_START_INTERSTITIAL_UNIT_ID\",\n      \"view_item\": 2\n    }";
        Ad ad_startInterstitial = Ad.fromJSON(sp.getString(AD_START_INTERSTITIAL, defaultJSON));
        // The banner default has no view_item, so its viewCount stays -1 and toJson omits it when
        // saved.
        defaultJSON = "{\n      \"isActive\": true,\n      \"unit_id\": \"YOUR_BANNER_UNIT_ID\"\n    }";
        Ad ad_banner = Ad.fromJSON(sp.getString(AD_BANNER, defaultJSON));
        defaultJSON = "{\n      \"isActive\": true,\n      \"unit_id\": \"YOUR_NATIVE_UNIT_ID\",\n      \"view_item\": 3\n    }";
        Ad ad_native = Ad.fromJSON(sp.getString(AD_NATIVE, defaultJSON));
        // Splash is inactive by default, with an empty unit id.
        defaultJSON = "{\n      \"isActive\": false,\n      \"unit_id\": \"\"\n    }";
        Ad ad_splash = Ad.fromJSON(sp.getString(AD_SPLASH, defaultJSON));

        String appId = sp.getString(APP_ID, "YOUR_ADMOB_APP_ID");
        String startAppId = sp.getString(START_APP_ID, "YOUR_STARTAPP_APP_ID");
        String adType = sp.getString(AD_TYPE, ADMOB);
        return new Config(isRahim, isPoolActive, poolDelay, poolUrl, ad_interstitial,
                ad_banner, ad_native, ad_splash, appId, startAppId, adType, appPoolUrl, appPoolDelay, isAppPoolActive,ad_interstitialClick,ad_startInterstitial);
    }

    /**
     * Setters change only this instance; nothing is persisted until save is called.
     */
    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getStartAppID() {
        return startAppID;
    }

    public Ad getSplashAd() {
        return splashAd;
    }

    public String getAdType() {
        return adType;
    }

    public long getAppPoolDelay() {
        return appPoolDelay;
    }

    public void setAppPoolDelay(long appPoolDelay) {
        this.appPoolDelay = appPoolDelay;
    }

    public boolean isAppPoolActive() {
        return isAppPoolActive;
    }

    public void setAppPoolActive(boolean appPoolActive) {
        isAppPoolActive = appPoolActive;
    }

    public String getAppPoolUrl() {
        return appPoolUrl;
    }

    public void setAppPoolUrl(String appPoolUrl) {
        this.appPoolUrl = appPoolUrl;
    }

    public String getAppID() {
        return appID;
    }

    public Ad getInterstitialAd() {
        return interstitialAd;
    }

    public Ad getInterstitialAdClick() {
        return interstitialAdClick;
    }

    public Ad getStartInterstitialAd() {
        return startInterstitialAd;
    }

    public Ad getBannerAd() {
        return bannerAd;
    }

    public Ad getNativeAd() {
        return nativeAd;
    }

    public boolean isRahim() {
        return isRahim;
    }

    public void setRahim(boolean isRahim) {
        this.isRahim = isRahim;
    }

    public boolean isPoolActive() {
        return isPoolActive;
    }

    public void setPoolActive(boolean poolActive) {
        isPoolActive = poolActive;
    }

    public long getPoolDelay() {
        return poolDelay;
    }

    public String getPoolURL() {
        return poolUrl;
    }

    public void setPoolDelay(long poolDelay) {
        this.poolDelay = poolDelay;
    }

    /**
     * Lists only the flags, pool delay, app id and four of the six slots, leaving out urls,
     * app-pool settings, adType, the start app id, the start interstitial and splash. The four
     * slots it lists must be non-null.
     */
    @Override
    public String toString() {
        return "isRahim: " + isRahim +
                " \n" +
                "isPoolActive: " + isPoolActive() +
                " \n" +
                "poolDelay: " + poolDelay +
                " \n" +
                "app_id: " + appID +
                " \n" +
                "ads_banner: " + bannerAd.toString() +
                " \n" +
                "ads_native: " + nativeAd.toString() +
                " \n" +
                "ads_interstitial: " + interstitialAd.toString() +
                " \n" +
                "ads_dl_interstitial: " + interstitialAdClick.toString() +
                " \n";
    }


    /**
     * One ad slot: an on/off flag, a unit id and an optional view count, converted to and from the
     * keys isActive, unit_id and view_item.
     */
    public static class Ad {
        boolean isActive;
        String unitId;
        /**
         * -1 means no view count was given: the two-argument constructor keeps it, fromJSON leaves
         * it when view_item is absent, and toJson omits the key for it.
         */
        int viewCount = -1;

        public Ad(boolean isActive, String unitId) {
            this.isActive = isActive;
            this.unitId = unitId;
        }

        public Ad(boolean isActive, String unitId, int viewCount) {
            this.isActive = isActive;
            this.unitId = unitId;
            this.viewCount = viewCount;
        }

        /**
         * Picks the constructor by whether view_item exists. It returns null after printing the
         * exception if isActive or unit_id is missing or mistyped, or if view_item is present but
         * not convertible to an int.
         */
        public static Ad fromJSON(JSONObject jsonObject) {
            Ad result = null;
            try {
                boolean isActive = jsonObject.getBoolean(IS_ACTIVE);
                String unit = jsonObject.getString(UNIT_ID);
                if (jsonObject.has(VIEW_COUNT)) {
                    int viewCount = jsonObject.getInt(VIEW_COUNT);
                    result = new Ad(isActive, unit, viewCount);
                } else {
                    result = new Ad(isActive, unit);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Returns null for null, empty or unparseable text, and otherwise whatever the JSONObject
         * overload returns; fromSP relies on this to read stored slots.
         */
        public static Ad fromJSON(String json) {
            Ad result = null;
            if (json != null && !json.isEmpty()) {
                try {
                    result = Ad.fromJSON(new JSONObject(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * A viewCount explicitly set to -1 is dropped like an absent one, so a round trip through
         * save and fromSP cannot tell them apart. Errors are printed and the partly filled object
         * is returned.
         */
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(IS_ACTIVE, isActive);
                jsonObject.put(UNIT_ID, unitId);
                if (this.viewCount != -1) {
                    jsonObject.put(VIEW_COUNT, viewCount);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public String toString() {
            return "Ad{" +
                    "isActive=" + isActive +
                    ", unitId='" + unitId + '\'' +
                    ", viewCount=" + viewCount +
                    '}';
        }

        public boolean isActive() {
            return isActive;
        }

        public String getUnitId() {
            return unitId;
        }

        public int getViewCount() {
            return viewCount;
        }

    }
}
