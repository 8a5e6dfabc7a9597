/*
 * Opens WebViewActivity under Robolectric with its URL in the "web_url_" extra and checks three
 * paths: the page and any followed link load into mView with JavaScript on, the back key steps
 * back through history while there is some, and with no history either the back key or a tap on
 * mButton finishes the activity.
 */
package com.raldefen.unity.lwp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

  private WebViewActivity open(String url) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
    intent.putExtra("web_url_", url);
    // setup() takes the activity through create, start and resume, so the extra is read and the
    // page loaded before any assertion runs.
    return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
  }

  @Test
  public void loadsUrlFollowsLinksAndBackKeyStepsThroughHistory() {
    WebViewActivity activity = open("https://example.com/");
    ShadowWebView web = shadowOf(activity.mView);
    assertEquals("https://example.com/", web.getLastLoadedUrl());
    assertTrue(activity.mView.getSettings().getJavaScriptEnabled());

    // Calling the installed client acts as a tapped link would; the next assertion expects the
    // link to load in the same view.
    web.getWebViewClient().shouldOverrideUrlLoading(activity.mView, "https://example.com/next");
    assertEquals("https://example.com/next", web.getLastLoadedUrl());

    // The shadow keeps no history of its own: both loaded pages enter it as a real WebView's would.
    web.pushEntryToHistory("https://example.com/");
    web.pushEntryToHistory("https://example.com/next");

    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    // With two history entries the key is consumed by exactly one goBack call, and the activity
    // stays open.
    assertEquals(1, web.getGoBackInvocations());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void backKeyWithoutHistoryLeaves() {
    WebViewActivity activity = open("https://example.com/");
    // Both events are sent because the default back handling tracks the down event and acts on the
    // up event; with empty history goBack must stay uncalled.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals(0, shadowOf(activity.mView).getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backButtonCloses() {
    WebViewActivity activity = open("https://example.com/");
    assertTrue(activity.mButton.performClick());
    assertTrue(activity.isFinishing());
  }
}
