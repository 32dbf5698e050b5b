package com.garmeren.android.eos.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.PersistStorage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the part of the SDK page for ChainUtil's hidden WebViews, since Robolectric's WebView runs
 * no script: Recorder (a WebView shadow, add it with @Config(shadows = ChainPage.Recorder.class))
 * keeps each WebView that opens the SDK page; answer() finishes that page load, checks the EosSdk
 * call ChainUtil then injects, and hands ChainUtil the line the SDK would log.
 */
public class ChainPage {
    /**
     * Static and shared by every test, so reset() must run first in each. Pages are kept in the
     * order they opened.
     */
    static final List<WebView> opened = new ArrayList<>();

    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        @RealObject
        WebView web;

        @Implementation
        protected void loadUrl(String url) {
            // The super call keeps the last loaded URL that rawScript and answer read back.
            super.loadUrl(url);
            // Only WebViews opening the SDK page are recorded; other loads pass through untouched.
            if (url.startsWith("file:///android_asset/www/index.html")) {
                opened.add(web);
            }
        }
    }

    /** Forgets the open pages; the app is on a chain whose contact and chat contracts are cybcontact11 and cybchat11. */
    public static void reset() {
        opened.clear();
        AppConfiguration.get().profileInviteContractId = "cybcontact11";
        AppConfiguration.get().profileChatId = "cybchat11";
    }

    /** reset, then the user is account 42 on chain account alice1234512, whose key (pvk) the app keeps. */
    public static void resetAsAlice(String pvk) {
        // Set before resetAsSignedIn, because the stored key's name includes ACCOUNT_ID.
        AppConfiguration.get().ACCOUNT_ID = 42L;
        resetAsSignedIn(pvk);
    }

    /** reset, then the signed-in user is on chain account alice1234512, whose key (pvk) the app keeps. */
    public static void resetAsSignedIn(String pvk) {
        reset();
        AppConfiguration.get().EOS_ACCOUNT_NAME = "alice1234512";
        // The key is stored as "_user_pvk"+ACCOUNT_ID in the "eos_keys_"+APP storage.
        PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).putString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, pvk).commit();
    }

    public static int pending() {
        return opened.size();
    }

    /** Finishes the oldest open page's load and returns the script ChainUtil injects, as it is sent. */
    public static String rawScript() {
        WebView web = opened.get(0);
        // While the last URL is still the file: page, finishing the load makes ChainUtil inject
        // its script. After that, the last URL is the script itself.
        if (shadowOf(web).getLastLoadedUrl().startsWith("file:")) {
            shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/www/index.html");
        }
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Answers the first open SDK page whose call contains callPart (other calls the screen made
     * stay waiting): returns the script ChainUtil ran on it, with its escapes undone, once it has
     * been handed the logged answer.
     */
    public static String answer(String callPart, String logged) {
        // Idles first, so calls posted to the main looper have opened their pages before the
        // search.
        ShadowLooper.idleMainLooper();
        List<String> seen = new ArrayList<>();
        // Iterates over a copy because the matched page is removed from opened inside the loop.
        for (WebView web : new ArrayList<>(opened)) {
            if (shadowOf(web).getLastLoadedUrl().startsWith("file:")) {
                shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/www/index.html");
            }
            String script = unescape(shadowOf(web).getLastLoadedUrl());
            if (script.contains(callPart)) {
                // Removed before answering, so a page is never answered twice, and pages opened by
                // the callback are only appended.
                opened.remove(web);
                // The answer reaches ChainUtil as a console line, the way the SDK's output does.
                shadowOf(web).getWebChromeClient().onConsoleMessage(
                        new ConsoleMessage(logged, "file:///android_asset/www/index.html", 1, ConsoleMessage.MessageLevel.LOG));
                // Lets callbacks that ChainUtil posts to the main thread run before the script is
                // returned.
                ShadowLooper.idleMainLooper();
                return script;
            }
            seen.add(script);
        }
        // Lists every pending script, to show which calls were waiting instead.
        throw new AssertionError("no chain call " + callPart + " among " + seen);
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE...) of the dialog shown last. */
    public static void press(int which) {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Handles both AlertDialog kinds; any other latest dialog fails the cast.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (answers of the backend come on other threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            // The pause lets background threads progress between looper runs.
            Thread.sleep(20);
        }
    }

    /** The script with its \\uXXXX escapes turned back into characters. */
    static String unescape(String script) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            if (c == '\\' && i + 5 < script.length() && script.charAt(i + 1) == 'u') {
                sb.append((char) Integer.parseInt(script.substring(i + 2, i + 6), 16));
                // Together with the loop's i++, this skips all six characters of the escape.
                i += 5;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
