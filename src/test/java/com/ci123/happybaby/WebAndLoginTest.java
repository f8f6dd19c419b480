/*
 * Tests the web page, QQ login and sharing flows. Happybaby's bridge calls start WebActivity with
 * "url", "title" and "hasLogin" extras, and openedWeb checks them. follow() builds that activity
 * from the same intent, follows a link or presses back, then hands the result code to the host
 * activity so the follow-up page can open. QQ sign-in asks the QQ package for a result through the
 * UMSsoHandler stub, and qqAnswers plays that app. Shares are read back from the lines logged by
 * the UMSocialService stub.
 */
package com.ci123.happybaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.lansalix.happybaby.R;
import com.lansalix.web.WebActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WebAndLoginTest extends HappybabyTestBase {
    private static final String LIST = "http://activity.example/webroot/main.php?action=mobile_activity_list.html";
    /**
     * The openid is appended to this URL, so it is left ending in "openid=".
     */
    private static final String INFO = "http://activity.example/webroot/main.php?action=mobile_info.html&openid=";

    private Intent openedWeb(String url, String title, int hasLogin) {
        idle();
        Intent it = nextActivity();
        assertEquals(WebActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(url, it.getStringExtra("url"));
        assertEquals(title, it.getStringExtra("title"));
        // 99 is only a fallback, so a missing extra fails. The two-argument bridge call sends -1,
        // as 271 expects.
        assertEquals(hasLogin, it.getIntExtra("hasLogin", 99));
        return it;
    }

    /** Runs WebActivity as Happybaby started it, follows a link (null: the back key) and returns its result. */
    private int follow(Intent started, String link) {
        // The activity is built from the very intent Happybaby started, so it sees the same
        // extras.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        WebView view = (WebView) web.findViewById(R.id.webView);
        if (link == null) {
            web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else {
            // A true return means the activity handled the link itself instead of loading it.
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
        }
        assertTrue(web.isFinishing());
        // The activity's result code and data go to the host activity as a returned result, and
        // idle() lets any follow-up start.
        shadowOf(activity).receiveResult(started, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        idle();
        return shadowOf(web).getResultCode();
    }

    @Test
    public void webViewShowsTheTitleAndLoadsTheUrl() {
        Happybaby.bridge_show_web_view("http://help.example/faq", "帮助");
        Intent started = openedWeb("http://help.example/faq", "帮助", -1);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        WebView view = (WebView) web.findViewById(R.id.webView);
        assertEquals("帮助", web.getTitle());
        assertEquals("http://help.example/faq", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // On a page opened without hasLogin, a link is loaded in the same view.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://help.example/next"));
        assertEquals("http://help.example/next", shadowOf(view).getLastLoadedUrl());

        Happybaby.bridge_show_web_view(LIST, "活动列表", 1);
        openedWeb(LIST, "活动列表", 1);
    }

    @Test
    public void webResultsLeadToTheirFollowUps() throws Exception {
        // The stored QQ openid OID is used for the follow-up pages, which is why they open INFO +
        // "OID" and not the openid in the link.
        writeFile("user.dat", "{\"qq\":{\"openid\":\"OID\",\"access_token\":\"TOKEN\",\"expires_in\":\"7776000\"}}");

        Happybaby.bridge_show_web_view(LIST, "活动列表", 1);
        // With hasLogin 1, an INFO link returns 501 and opens the activity page titled 活动.
        assertEquals(501, follow(openedWeb(LIST, "活动列表", 1), INFO + "7"));
        openedWeb(INFO + "OID", "活动", -1);

        Happybaby.bridge_show_web_view(LIST, "活动列表", 0);
        // With hasLogin 0, the same link returns 502 and opens the same follow-up.
        assertEquals(502, follow(openedWeb(LIST, "活动列表", 0), INFO + "7"));
        openedWeb(INFO + "OID", "活动", -1);

        Happybaby.bridge_show_web_view(LIST, "活动列表");
        // Without hasLogin, following LIST returns 504 and reopens the list with hasLogin 1.
        assertEquals(504, follow(openedWeb(LIST, "活动列表", -1), LIST));
        openedWeb(LIST, "活动列表", 1);

        Happybaby.bridge_show_web_view(LIST, "活动列表");
        // Without hasLogin, an INFO link returns 404 and opens nothing.
        assertEquals(404, follow(openedWeb(LIST, "活动列表", -1), INFO + "7"));
        assertNull(nextActivity());

        Happybaby.bridge_show_web_view(LIST, "活动列表", 1);
        // The back key with hasLogin 1 returns 503 and opens nothing.
        assertEquals(503, follow(openedWeb(LIST, "活动列表", 1), null));
        assertNull(nextActivity());
    }

    /** Plays the QQ app: answers the authorisation request with a result. */
    private void qqAnswers(int resultCode, Intent data) {
        idle();
        Intent qq = nextActivity();
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        shadowOf(activity).receiveResult(qq, resultCode, data);
        idle();
    }

    @Test
    public void qqLoginOpensTheActivityOrAddressPage() {
        // These extras reach the listener through getExtras() when the answer is RESULT_OK.
        Intent login = new Intent().putExtra("openid", "ABC").putExtra("access_token", "T").putExtra("expires_in", "7776000");
        Happybaby.bridge_jump_to_verify(1);
        // Verify type 1 opens the activity page for the returned openid ABC.
        qqAnswers(Activity.RESULT_OK, login);
        openedWeb(INFO + "ABC", "活动", -1);

        Happybaby.bridge_jump_to_verify(2);
        qqAnswers(Activity.RESULT_OK, login);
        // Verify type 2 opens the address page: the same URL with &type=modify, titled 修改地址.
        openedWeb(INFO + "ABC&type=modify", "修改地址", -1);

        Happybaby.bridge_jump_to_verify(1);
        // A cancelled answer goes to onCancel, which shows a toast and opens no page.
        qqAnswers(Activity.RESULT_CANCELED, null);
        assertNull(nextActivity());
        assertEquals("QQ授权已取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareReachesEachPlatformWithItsValues() {
        Happybaby.bridge_share_to_wx_friend("t1", "c1", "http://u1.example", "http://i1.example/a.png");
        Happybaby.bridge_share_to_wx_circle("t2", "c2", "http://u2.example", "http://i2.example/a.png");
        Happybaby.bridge_share_to_qq("t3", "c3", "http://u3.example", "http://i3.example/a.png");
        Happybaby.bridge_share_to_qzone("t4", "c4", "http://u4.example", "http://i4.example/a.png");
        // idle() runs whatever the share calls posted to the main looper before the log is read.
        idle();
        List<String> shares = logs("UMSocialService");
        String[] platforms = {"weixin", "weixin_circle", "qq", "qzone"};
        // The log lines come in call order, so entry i carries the values numbered n = i + 1.
        for (int i = 0; i < 4; i++) {
            int n = i + 1;
            assertEquals("share to " + platforms[i] + ": title=t" + n + " content=c" + n + " url=http://u" + n
                    + ".example image=http://i" + n + ".example/a.png", shares.get(i));
        }
    }
}
