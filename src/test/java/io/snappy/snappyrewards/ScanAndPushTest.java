/*
 * Drives the app's scanning and push paths end to end under Robolectric, with screens started and
 * followed through the Screens helpers and server traffic read back from StubControl. Scans enter
 * either as a camera Result handed to ScanCPActivity, as text typed into ExternalScannerActivity,
 * or as a Sunmi result list fed to onActivityResult, and the tests check the parsed QRScanResult
 * each path returns. Pushes are built as RemoteMessages and handed straight to
 * RewardsGcmListenerService, then observed through the started screens, local broadcasts and the
 * count of check-in requests the stub server saw.
 */
package io.snappy.snappyrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.snappy.snappyrewards.activity.ExternalScannerActivity;
import io.snappy.snappyrewards.activity.MainSelectionActivity;
import io.snappy.snappyrewards.activity.MembershipSelectionActivity;
import io.snappy.snappyrewards.activity.OperatorMainActivity;
import io.snappy.snappyrewards.activity.RewardsRedeemEnterMobileActivity;
import io.snappy.snappyrewards.activity.ScanCPActivity;
import io.snappy.snappyrewards.model.QRScanResult;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.service.RewardsGcmListenerService;
import io.snappy.snappyrewards.util.RewardsUtil;
import stubserver.StubControl;

/** Scanning a code (camera, external scanner) and push notifications reaching the screens. */
@RunWith(RobolectricTestRunner.class)
public class ScanAndPushTest {

    private static final String CUSTOMER_QR = "https://shop.example/app/user/C1001";

    /**
     * Runs before each test, so counts taken from StubControl.requests() start from a reset
     * server.
     */
    @Before
    public void freshServer() {
        StubControl.reset();
    }

    @Test
    public void scannedCodesAreParsedIntoTheResultsTheFlowsRead() {
        // Reaches the mobile-entry screen through a real login and the redeem button, so the scan
        // button under test belongs to that screen.
        RewardsRedeemEnterMobileActivity mobile = redeemScreen();
        // Granted before the click because the test expects the click itself to start
        // ScanCPActivity for a result.
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.CAMERA);
        mobile.findViewById(R.id.enter_mobile_scan_client_button).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(mobile).getNextStartedActivityForResult();
        assertEquals(ScanCPActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(RewardsUtil.INTENT_REQUEST_CODE_SCAN_CP_QRCODE, scan.requestCode);

        // The camera screen is built from the very intent the mobile screen fired, so it sees the
        // same extras a real launch would.
        ScanCPActivity camera = Screens.start(scan.intent);
        // ZXing's Result takes text, raw bytes, result points and format; only the text and
        // QR_CODE format matter to the parse.
        camera.handleResult(new Result(CUSTOMER_QR, null, null, BarcodeFormat.QR_CODE));
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The customer id is the last path segment of CUSTOMER_QR, so ".../app/user/C1001" yields
        // code "C1001".
        QRScanResult.CustomerQRResult customer = shadowOf(camera).getResultIntent().getParcelableExtra("qrCodeUrl");
        assertEquals("C1001", customer.code);

        // Query form: code and customerId are read from the parameters, giving WELCOME5 and C1001.
        QRScanResult.CouponQRResult coupon = (QRScanResult.CouponQRResult) ScanCPActivity.filterQRCode(
                "https://shop.example/app/coupon/redeem?code=WELCOME5&customerId=C1001", BarcodeFormat.QR_CODE, true, false, false, false);
        assertEquals("WELCOME5", coupon.code);
        assertEquals("C1001", coupon.customerId);
        // Path form: the two segments after /coupon/redeem become code ABC and referer FRIEND.
        coupon = (QRScanResult.CouponQRResult) ScanCPActivity.filterQRCode(
                "https://shop.example/app/coupon/redeem/ABC/FRIEND", BarcodeFormat.QR_CODE, true, false, false, false);
        assertEquals("ABC", coupon.code);
        assertEquals("FRIEND", coupon.referer);
        // This call passes the fourth flag as true, where the coupon parses pass the first.
        QRScanResult.GiftCardQRResult gift = (QRScanResult.GiftCardQRResult) ScanCPActivity.filterQRCode(
                "https://shop.example/rwa/giftcard?pcode=GC1001&storeId=S1001", BarcodeFormat.QR_CODE, false, false, false, true);
        assertEquals("GC1001", gift.code);
        assertEquals("S1001", gift.storeId);
        // A CODE_128 barcode comes back as a BarCodeResult whose code is the raw text, even with
        // every flag false.
        assertEquals("0123456789", ((QRScanResult.BarCodeResult) ScanCPActivity.filterQRCode(
                "0123456789", BarcodeFormat.CODE_128, false, false, false, false)).code);

        // no known code: the camera keeps scanning, and a mobile-entry screen says invalid_qr_code
        assertNull(ScanCPActivity.filterQRCode("hello", BarcodeFormat.QR_CODE, true, true, true, true));
        // A user URL with nothing after the last slash gives no customer, so it is rejected like
        // plain text.
        assertNull(ScanCPActivity.filterQRCode("https://shop.example/app/user/", BarcodeFormat.QR_CODE, true, true, true, true));
        // A new screen is started because `camera` has already finished with its result.
        ScanCPActivity again = Screens.start(scan.intent);
        again.handleResult(new Result("hello", null, null, BarcodeFormat.QR_CODE));
        assertFalse(again.isFinishing());
        // nor does a code of a kind its caller doesn't allow
        ScanCPActivity noCoupons = Screens.start(new Intent(scan.intent).putExtra(ScanCPActivity.INTENT_ALLOW_COUPON, false));
        noCoupons.handleResult(new Result("https://shop.example/app/coupon/redeem?code=WELCOME5", null, null, BarcodeFormat.QR_CODE));
        assertFalse(noCoupons.isFinishing());
        // A Sunmi scan arrives as a list of maps with TYPE and VALUE keys under the "data" extra;
        // VALUE "hello" is not a known code, hence the invalid_qr_code toast.
        HashMap<String, Object> sunmi = new HashMap<>();
        sunmi.put("TYPE", "QR_CODE");
        sunmi.put("VALUE", "hello");
        ArrayList<Map<String, Object>> scans = new ArrayList<>();
        scans.add(sunmi);
        shadowOf(mobile).callOnActivityResult(RewardsUtil.INTENT_REQUEST_CODE_SUNMI_QR_SCAN, Activity.RESULT_OK,
                new Intent().putExtra("data", scans));
        assertEquals(mobile.getString(R.string.invalid_qr_code), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void externalScannerReturnsWhatWasTypedOnceInputPauses() {
        // This test starts from the same mobile-entry screen; only the external-scanner setting
        // changes which screen the button opens.
        RewardsRedeemEnterMobileActivity mobile = redeemScreen();
        // Set before the click so the scan button opens ExternalScannerActivity instead of the
        // camera.
        RewardsUtil.setIsExternalScanner(Screens.app(), true);
        mobile.findViewById(R.id.enter_mobile_scan_client_button).performClick();
        ShadowActivity.IntentForResult next = shadowOf(mobile).getNextStartedActivityForResult();
        assertEquals(ExternalScannerActivity.class.getName(), next.intent.getComponent().getClassName());
        ExternalScannerActivity scanner = Screens.start(next.intent);
        EditText field = scanner.findViewById(R.id.external_scanner_customer_id);

        // A partial URL followed by the full one: the result must come from the last text entered,
        // not the first.
        field.setText("https://shop.example/app/us");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        field.setText(CUSTOMER_QR);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 300 ms after the last DONE the screen is still open; after another 300 ms it has
        // finished, so the result waits for the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(scanner.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(scanner.isFinishing());
        QRScanResult.CustomerQRResult customer = shadowOf(scanner).getResultIntent().getParcelableExtra("qrCodeUrl");
        assertEquals("C1001", customer.code);

        ExternalScannerActivity other = Screens.start(next.intent);
        EditText otherField = other.findViewById(R.id.external_scanner_customer_id);
        // Text that is no known code: after 600 ms the screen stays open, toasts
        // error_external_scan and clears the field for the next scan.
        otherField.setText("not a code");
        otherField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(other.isFinishing());
        assertEquals(other.getString(R.string.error_external_scan), ShadowToast.getTextOfLatestToast());
        assertEquals("", otherField.getText().toString());
    }

    @Test
    public void checkInPushReachesTheOperatorScreenWithItsData() {
        // Operator mode makes the login lead to OperatorMainActivity, which Screens.start builds
        // from the returned intent.
        RewardsUtil.setOperationMode(Screens.app(), RewardsUtil.OPERATION_MODE.Operator);
        OperatorMainActivity operator = Screens.start(Screens.login("S1001", "alice", "1234"));
        // Waits for the list load on resume so the push-driven load below is counted separately.
        assertTrue(Screens.waitUntil(() -> checkInListCalls() == 1)); // the list it loads on resume
        List<Intent> heard = new ArrayList<>();
        // Registered after the resume load, so `heard` only collects broadcasts caused by the
        // pushes.
        LocalBroadcastManager.getInstance(Screens.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(RewardsApplication.REWARDS_CHECK_IN_NOTIFICATION));
        // Baseline so the wait below demands exactly one more check-in request.
        int before = checkInListCalls();

        // Logged in to S1001, so only the second push's topic matches; exactly one broadcast in
        // `heard` shows the S2002 one did nothing.
        push("/topics/S2002-rewardscheckin", "customerId", "C1001"); // another store's topic: dropped
        push("/topics/S1001-rewardscheckin", "customerId", "C1001");

        assertTrue(Screens.waitUntil(() -> checkInListCalls() == before + 1));
        assertEquals(1, heard.size());
        // The broadcast carries the push's data keys in a bundle under the "data" extra.
        assertEquals("C1001", heard.get(0).getBundleExtra("data").getString("customerId"));
        assertFalse(operator.isFinishing());
    }

    @Test
    public void posAmountPushStartsTheMainScreensPayFlow() {
        MainSelectionActivity main = Screens.start(Screens.login("S1001", "alice", "1234"));
        // Drains every screen started so far so that nextOf only sees screens started by the
        // pushes.
        while (shadowOf(Screens.app()).getNextStartedActivity() != null) {
            // drop screens started before the push
        }
        // An amount of "0" starts no payment flow.
        push("/topics/S1001-externalamount", "amount", "0");
        assertNull(nextOf(MembershipSelectionActivity.class));

        // Keys and values alternate, so this adds amount=12.50 and onBehalfOf=bob to the data.
        push("/topics/S1001-externalamount", "amount", "12.50", "onBehalfOf", "bob");
        Intent selection = nextOf(MembershipSelectionActivity.class);
        assertNotNull(selection);
        RewardsFlowContext flow = selection.getParcelableExtra("flowContext");
        // "12.50" is read as 12.5 into totalBillAmount; the 0.001 tolerance absorbs floating-point
        // error.
        assertEquals(12.5, flow.totalBillAmount, 0.001);
        assertEquals("bob", flow.onBehalfOf);
        assertFalse(main.isFinishing());
    }

    // ------------------------------------------------------------------

    private static RewardsRedeemEnterMobileActivity redeemScreen() {
        MainSelectionActivity main = Screens.start(Screens.login("S1001", "alice", "1234"));
        Screens.tap(main, main.getString(R.string.main_selection_redeem_rewards));
        return Screens.next(RewardsRedeemEnterMobileActivity.class);
    }

    /** A push as Firebase delivers it to the app's listener service. */
    private static void push(String from, String... keyValues) {
        // The builder's argument is the recipient; the sender topic goes into the data under
        // "from", as the listener reads it.
        RemoteMessage.Builder b = new RemoteMessage.Builder("S1001@fcm.example");
        b.addData("from", from);
        // Walks the varargs two at a time; an odd count throws on keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) b.addData(keyValues[i], keyValues[i + 1]);
        // Builds the service and calls onMessageReceived directly, skipping any real delivery.
        Robolectric.setupService(RewardsGcmListenerService.class).onMessageReceived(b.build());
        // The always-true condition just idles the main looper once, so work the service posted
        // runs before the caller asserts.
        Screens.waitUntil(() -> true);
    }

    /** The next started screen of that class (others are skipped), or null. */
    private static Intent nextOf(Class<?> cls) {
        // Idles first so screens posted by the push are recorded; skipped intents are consumed and
        // lost to later calls.
        Screens.waitUntil(() -> true);
        Intent i;
        while ((i = shadowOf(Screens.app()).getNextStartedActivity()) != null) {
            if (i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    private static int checkInListCalls() {
        int n = 0;
        // Counts each recorded request whose text contains the check-in path, whatever its method.
        for (String r : StubControl.requests()) if (r.contains("/v1/rw/customer/checkin")) n++;
        return n;
    }
}
