/*
 * Tests, under Robolectric, that Config parses a JSON payload, saves it to the application's
 * preferences and reads it back, and that AppConfigHelper derives the user type and the
 * interstitial timing from what was saved. The ad and json helpers build the payload, and save
 * parses and persists it in one step while asserting that the save succeeded. Each test works only
 * with what it writes itself. The tests that read before any save rely on Robolectric giving each
 * test a fresh application, so they see the values fromSP falls back to.
 */
package com.jalriza.mp3.video.play.free;

import static org.junit.Assert.*;

import android.content.Context;

import com.jalriza.mp3.video.play.free.models.Config;
import com.jalriza.mp3.video.play.free.utils.AppConfigHelper;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * The Robolectric application context; every Config and AppConfigHelper call in these tests
     * reads and writes preferences through it.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * A negative view leaves view_item out altogether: ad("banner", -1) gives
     * {"isActive":true,"unit_id":"banner"}, while ad("native", 4) appends ,"view_item":4 before
     * the closing brace.
     */
    private static String ad(String unit, int view) {
        return "{\"isActive\":true,\"unit_id\":\"" + unit + "\"" + (view < 0 ? "" : ",\"view_item\":" + view) + "}";
    }

    /** Every ad gets its own unit id and view_item so a swapped field shows; the banner has no view_item. */
    private static String json(boolean rahim, int inter, int click, int start) {
        // Pool values and app ids are fixed. Only isRahim and the view_item of the three
        // interstitials vary, so tests can choose the user type and each ad's cadence.
        return "{\"isRahim\":" + rahim + ",\"isPoolActive\":false,\"poolDelay\":1234,\"poolUrl\":\"http://p/pool\","
                + "\"isAppPoolActive\":true,\"appPoolDelay\":5678,\"appPoolUrl\":\"http://p/app\","
                + "\"ads\":{\"app_id\":\"app\",\"app_id_st\":\"st\",\"ad_type\":\"startapp\","
                + "\"ads_banner\":" + ad("banner", -1) + ",\"ads_native\":" + ad("native", 4)
                + ",\"ads_interstitial\":" + ad("inter", inter) + ",\"ads_dl_interstitial\":" + ad("click", click)
                + ",\"start_interstetial\":" + ad("start", start) + ",\"ads_splash\":" + ad("splash", -1) + "}}";
    }

    private void save(String json) {
        // fromJSON returns null on a bad payload, as badOrIncompletePayloadGivesNull shows, so a
        // malformed string here would stop with a NullPointerException before the assertion.
        assertTrue(Config.fromJSON(json).save(ctx));
    }

    @Test
    public void fullPayloadRoundTripsThroughPreferences() {
        // isRahim true and isPoolActive false are the opposite of the values fromSP gives with
        // nothing stored, so a flag lost on save or read would fail here.
        save(json(true, 2, 3, 5));
        Config c = Config.fromSP(ctx);
        assertTrue(c.isRahim());
        assertFalse(c.isPoolActive());
        assertEquals(1234, c.getPoolDelay());
        assertEquals("http://p/pool", c.getPoolURL());
        assertTrue(c.isAppPoolActive());
        assertEquals(5678, c.getAppPoolDelay());
        assertEquals("http://p/app", c.getAppPoolUrl());
        assertEquals("app", c.getAppID());
        assertEquals("st", c.getStartAppID());
        // The json helper writes ad_type "startapp", which is what makes isStartAppAd read true.
        assertTrue(c.isStartAppAd());
        assertEquals("inter", c.getInterstitialAd().getUnitId());
        assertEquals(2, c.getInterstitialAd().getViewCount());
        assertEquals("click", c.getInterstitialAdClick().getUnitId());
        assertEquals(3, c.getInterstitialAdClick().getViewCount());
        assertEquals("start", c.getStartInterstitialAd().getUnitId());
        assertEquals(5, c.getStartInterstitialAd().getViewCount());
        assertEquals(4, c.getNativeAd().getViewCount());
        assertEquals("splash", c.getSplashAd().getUnitId());
        // an ad without view_item is saved without it and comes back as -1
        assertEquals("banner", c.getBannerAd().getUnitId());
        assertEquals(-1, c.getBannerAd().getViewCount());
        // toJson is checked as well, so the missing key isn't written back out as a -1 value.
        assertFalse(c.getBannerAd().toJson().has("view_item"));
    }

    @Test
    public void userTypeFollowsIsRahim() {
        // With nothing saved, the user type is -1 and the user is not special. After a save,
        // isRahim false maps to type 2 and special, and isRahim true maps to type 1 and not
        // special.
        assertEquals(-1, AppConfigHelper.getUserType(ctx));
        assertFalse(AppConfigHelper.isSpecialUser(ctx));
        // Each save replaces the stored config, so the second save flips the type without clearing
        // anything first.
        save(json(false, 2, 2, 2));
        assertEquals(2, AppConfigHelper.getUserType(ctx));
        assertTrue(AppConfigHelper.isSpecialUser(ctx));
        save(json(true, 2, 2, 2));
        assertEquals(1, AppConfigHelper.getUserType(ctx));
        assertFalse(AppConfigHelper.isSpecialUser(ctx));
    }

    @Test
    public void badOrIncompletePayloadGivesNull() {
        // Unparseable text, a payload without isRahim and one without the ads app_id each make
        // fromJSON return null.
        assertNull(Config.fromJSON("not json"));
        assertNull(Config.fromJSON(json(true, 2, 2, 2).replace("\"isRahim\":true,", "")));
        assertNull(Config.fromJSON(json(true, 2, 2, 2).replace("\"app_id\":\"app\",", "")));
        // the app pool flag without its delay fails the whole parse
        assertNull(Config.fromJSON(json(true, 2, 2, 2).replace("\"appPoolDelay\":5678,", "")));
        // so does an ad entry without its unit id
        assertNull(Config.fromJSON(json(true, 2, 2, 2).replace("\"unit_id\":\"banner\"", "\"unit\":\"banner\"")));
    }

    @Test
    public void fromSPHasDefaultsBeforeAnySave() {
        // No save happens in this test, so every value comes from fromSP's defaults.
        Config c = Config.fromSP(ctx);
        assertFalse(c.isRahim());
        assertTrue(c.isPoolActive());
        assertEquals(300000, c.getPoolDelay());
        // isAdmob holds when no ad_type has been stored, unlike the saved payload, where
        // isStartAppAd holds instead.
        assertTrue(c.isAdmob());
        assertEquals(2, c.getInterstitialAd().getViewCount());
        assertEquals(2, c.getInterstitialAdClick().getViewCount());
        assertEquals(2, c.getStartInterstitialAd().getViewCount());
        assertEquals(-1, c.getBannerAd().getViewCount());
        assertFalse(c.getSplashAd().isActive());
    }

    /**
     * Runs two rounds. Each round expects viewItem-1 false answers followed by one true. For
     * example, viewItem 3 expects false, false, true, false, false, true. The second round proves
     * that the count starts again after an ad shows.
     */
    private static void assertShowsEvery(int viewItem, BooleanSupplier shouldShow) {
        for (int round = 0; round < 2; round++) {
            for (int i = 1; i < viewItem; i++) {
                assertFalse(shouldShow.getAsBoolean());
            }
            assertTrue(shouldShow.getAsBoolean());
        }
    }

    @Test
    public void interstitialShowsOnEveryViewItemthCallThenStartsAgain() {
        save(json(true, 2, 3, 4));
        // Counter 3 is set to 3 before each of the first two runs and reads 1 after each run. The
        // start interstitial then runs with its view_item of 4 and no counter set beforehand.
        AppConfigHelper.setAdsCounter3(3, ctx);
        assertShowsEvery(2, () -> AppConfigHelper.shouldShowInterstitialAd(ctx));
        assertEquals(1, AppConfigHelper.getAdsCounter3(ctx));
        AppConfigHelper.setAdsCounter3(3, ctx);
        assertShowsEvery(3, () -> AppConfigHelper.shouldShowInterstitialAdClick(ctx));
        assertEquals(1, AppConfigHelper.getAdsCounter3(ctx));
        assertShowsEvery(4, () -> AppConfigHelper.shouldShowStartInterstitialAd(ctx));
    }

    /** After view_item is lowered below the stored counters, the interstitials show at once. */
    @Test
    public void interstitialsShowOnceTheirCounterPassesViewItem() {
        // Counters 1 and 2 are stored at 3 before the payload lowers view_item to 2. Because 3 is
        // already past 2, each first call returns true and puts its counter back to 1.
        AppConfigHelper.setAdsCounter(3, ctx);
        AppConfigHelper.setAdsCounter2(3, ctx);
        save(json(true, 2, 2, 2));
        assertTrue(AppConfigHelper.shouldShowInterstitialAd(ctx));
        assertEquals(1, AppConfigHelper.getAdsCounter(ctx));
        assertTrue(AppConfigHelper.shouldShowInterstitialAdClick(ctx));
        assertEquals(1, AppConfigHelper.getAdsCounter2(ctx));
    }
}
