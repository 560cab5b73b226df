/*
 * Turns the text of a scanned code into a typed QRScanResult for the scanner base class. onCreate
 * reads the starting intent for an optional title, an optional instruction and four allow flags;
 * getQRResult passes the scan and those flags to the static filterQRCode. For a QR code,
 * filterQRCode picks a branch by searching the text for fixed path markers, parses it with
 * java.net.URI and hands the path or query to a matching parse helper; any other barcode format is
 * returned as raw text. Each helper splits a query on '&', picks values by key prefix and returns
 * null when a required key is absent.
 */
package io.snappy.snappyrewards.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.google.zxing.BarcodeFormat;

import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.QRScanResult;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ScanCPActivity extends AbstractNewScanQRCodeActivity {
    /**
     * Path markers searched for in scanned QR text; their check order in filterQRCode decides
     * which one wins when several appear.
     */
    public static final String OLD_CP_QR_CODE_ROOT = "/app/";
    public static final String CP_QR_CODE_ROOT = "/app/user/";
    public static final String NEW_CP_QR_CODE_ROOT = "/al/";
    public static final String COUPON_QR_CODE_ROOT = "/app/coupon/redeem";
    public static final String PUNCH_CARD_QR_CODE_ROOT = "/app/punchcard/redeem";
    public static final String CHARGE_CARD_QR_ROOT = "/app/chargecard";
    public static final String MEMBERSHIP_CARD_QR_ROOT = "/app/membercard";
    public static final String IOS_PKPASS_QR_ROOT = "/app/rewardspk/";
    public static final String GIFT_CARD_QR_ROOT = "/rwa/giftcard";
    /**
     * Intent extra keys a caller sets when starting this screen; the four allow keys are read as
     * booleans and the title and instruction keys as strings.
     */
    public static final String INTENT_ALLOW_COUPON = "allowCoupon";
    public static final String INTENT_ALLOW_PUNCH_CARD = "allowPunchCard";
    public static final String INTENT_ALLOW_CHARGE_CARD = "allowChargeCard";
    public static final String INTENT_ALLOW_GIFT_CARD = "allowGiftCard";
    public static final String INTENT_TITLE = "title";
    public static final String INTENT_INSTRUCTION = "instruction";
    /**
     * A missing extra leaves its flag false. Coupon, punch card, charge card and gift card codes
     * are accepted only when their flag is true; customer, membership card and pass codes are not
     * gated by any flag.
     */
    boolean allowCoupon = false;
    boolean allowPunchCard = false;
    boolean allowChargeCard = false;
    boolean allowGiftCard = false;

    @Override
    List<BarcodeFormat> getSupportedFormats() {
        List<BarcodeFormat> list = new ArrayList<>();
        list.add(BarcodeFormat.QR_CODE);
        list.add(BarcodeFormat.CODE_39);
        list.add(BarcodeFormat.CODE_93);
        list.add(BarcodeFormat.CODE_128);
        list.add(BarcodeFormat.UPC_A);
        list.add(BarcodeFormat.UPC_E);
        list.add(BarcodeFormat.EAN_13);
        list.add(BarcodeFormat.EAN_8);
        list.add(BarcodeFormat.ITF);
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is applied only when both the extra and the support action bar exist;
        // otherwise the default title stays.
        String title = getIntent().getStringExtra(INTENT_TITLE);
        if (title != null) {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setTitle(title);
            }
        }

        allowCoupon = getIntent().getBooleanExtra(INTENT_ALLOW_COUPON, false);
        allowPunchCard = getIntent().getBooleanExtra(INTENT_ALLOW_PUNCH_CARD, false);
        allowChargeCard  = getIntent().getBooleanExtra(INTENT_ALLOW_CHARGE_CARD, false);
        allowGiftCard  = getIntent().getBooleanExtra(INTENT_ALLOW_GIFT_CARD, false);

        String instruction = getIntent().getStringExtra(INTENT_INSTRUCTION);
        if (instruction != null) {
            // instructions is inherited from the base class; without the extra it falls back to
            // the generic scan-any-code text.
            instructions.setText(instruction);
        } else {
            instructions.setText(R.string.scan_any_qr_instruction);
        }
    }

    @Override
    public QRScanResult getQRResult(final String contents, BarcodeFormat format) {
        // The static filterQRCode does the work and is public, so it can be called without an
        // activity; this method only supplies the flags read from the intent.
        return filterQRCode(contents, format, allowCoupon, allowPunchCard, allowChargeCard, allowGiftCard);
    }

    /**
     * Returns null for a QR code that matches no marker, fails URI parsing or lacks required
     * parameters, and for a coupon, punch card, charge card or gift card code whose allow flag is
     * false. Markers are found with contains, so they may sit anywhere in the text, and the
     * first matching branch wins. For example, a URL holding both "/app/user/" and "/al/" is read
     * by the first branch. contents must not be null.
     */
    public static QRScanResult filterQRCode(final String contents, BarcodeFormat format, boolean allowCoupon, boolean allowPunchCard, boolean allowChargeCard, boolean allowGiftCard) {
        QRScanResult result;

        switch (format) {
            case QR_CODE:
                // Customer codes with the /app/user/ marker. A parse failure or a short path falls
                // through to the null below, so a malformed customer URL does not reach the later
                // branches; for example a path of /app/user/ splits into ["", "app", "user"], only
                // three parts.
                if (contents.contains(CP_QR_CODE_ROOT)) {
                    try {
                        URI uri = new URI(contents);
                        String path = uri.getPath();
                        if (path != null && !path.isEmpty()) {
                            // please follow the URL format: [schema]//domain name + cp root + userID
                            // for example: http://shop.example/app/user/test4
                            String[] parts = uri.getPath().split("/");
                            // expect parts = ["", "app", "user", {userID}]
                            if (parts.length >= 4 && parts[2].equals("user")) {
                                // QR contains customerId
                                result = new QRScanResult.CustomerQRResult(parts[3]);
                                return result;
                            }
                        }
                    } catch (Exception e) {
                    }
                    return null;
                } else if (contents.contains(COUPON_QR_CODE_ROOT)) {
                    if (!allowCoupon) {
                        return null;
                    }
                    try {
                        URI uri = new URI(contents);
                        String query = uri.getQuery();

                        if (query == null || query.isEmpty()) {
                            // please follow the URL format: [schema]//domain name + coupon redeem root + couponCode
                            // for example: http://shop.example/app/coupon/redeem/ABC
                            String couponCode = getCouponCodeFromCouponPathParams(uri.getPath());
                            // A path ending at redeem carries no code, so the scan is rejected
                            // before any query is built.
                            if (couponCode == null) {
                                return null;
                            }
                            String couponReferer = getCouponRefererFromCouponPathParams(uri.getPath());
                            query = "code=" + couponCode;
                            if (couponReferer != null) {
                                query += "&referer=" + couponReferer;
                            }
                        }

                        // getQuery returns the decoded query, so percent-escapes in the URL are
                        // already undone when the parser splits on '&'.
                        return parseCouponQueryParams(query);
                    } catch (Exception e) {
                        result = null;
                    }
                    return result;
                } else if (contents.contains(PUNCH_CARD_QR_CODE_ROOT)) {
                    if (!allowPunchCard) {
                        return null;
                    }
                    try {
                        URI uri = new URI(contents);
                        String query = uri.getQuery();
                        return parsePunchCardQueryParams(query);
                    } catch (Exception e) {
                        result = null;
                    }
                    return result;
                } else if (contents.contains(MEMBERSHIP_CARD_QR_ROOT)) {
                    try {
                        URI uri = new URI(contents);
                        String query = uri.getQuery();
                        return parseMembershipCardQueryParams(query);
                    } catch (Exception e) {
                        result = null;
                    }
                    return result;
                } else if (contents.contains(CHARGE_CARD_QR_ROOT)) {
                    if (!allowChargeCard) {
                        return null;
                    }
                    try {
                        URI uri = new URI(contents);
                        String query = uri.getQuery();
                        return parseChargeCardQueryParams(query);
                    } catch (Exception e) {
                        result = null;
                    }
                    return result;
                } else if (contents.startsWith(IOS_PKPASS_QR_ROOT)) {
                    try {
                        URI uri = new URI(contents);
                        String query = uri.getQuery();
                        return parsePKPassQueryParams(query);
                    } catch (Exception e) {
                        result = null;
                    }
                    return result;
                } else if (contents.contains(NEW_CP_QR_CODE_ROOT)) {
                    try {
                        URI uri = new URI(contents);
                        String path = uri.getPath();
                        if (path != null && !path.isEmpty()) {
                            // please follow the URL format: [schema]//domain name + cp root + userID
                            // for example: https://link.example/{a}/{b}/user/{userID}
                            String[] parts = uri.getPath().split("/");
                            // expect parts = ["", {a}, {b}, "user", {userID}]
                            if (parts.length >= 5 && parts[3].equals("user")) {
                                // QR contains customerId
                                result = new QRScanResult.CustomerQRResult(parts[4]);
                                return result;
                            }
                        }
                    } catch (Exception e) {
                    }
                    return null;
                } else if (contents.contains(GIFT_CARD_QR_ROOT)) {
                    if (!allowGiftCard) {
                        return null;
                    }
                    try {
                        URI uri = new URI(contents);
                        String query = uri.getQuery();
                        return parseGiftCardQueryParams(query);
                    } catch (Exception e) {
                        result = null;
                    }
                    return result;
                }
                // A QR code that matches no marker is rejected rather than returned as raw text.
                return null;
            default:
                // Non-QR formats skip all markers and allow flags and return the scanned text
                // unchanged.
                return new QRScanResult.BarCodeResult(contents);
        }
    }

    /**
     * Both accessToken and cardNo are required; membership is optional. Keys are matched by prefix
     * and a repeated key keeps its last value. A key with no value, as in cardNo=, gives an empty
     * string, which still counts as present.
     */
    public static QRScanResult.ChargeCardQRResult parseChargeCardQueryParams(String query) {
        String[] queryParams = query.split("&");
        String accessToken = null;
        String cardNo = null;
        String isMembership = null;

        for (String queryParam : queryParams) {
            if (queryParam.startsWith("accessToken=")) {
                accessToken = queryParam.substring("accessToken=".length());
            } else if (queryParam.startsWith("cardNo=")) {
                cardNo = queryParam.substring("cardNo=".length());
            } else if (queryParam.startsWith("membership=")) {
                isMembership = queryParam.substring("membership=".length());
            }
        }

        // parseBoolean is true only for the text true in any letter case; values such as 1 or yes
        // leave membership false.
        boolean membership = false;
        if (isMembership != null) {
            try {
                membership = Boolean.parseBoolean(isMembership);
            } catch (Exception e) {
                // Ignore parsing exception, membership keeps false
            }
        }

        if (accessToken == null || cardNo == null) {
            return null;
        }

        return new QRScanResult.ChargeCardQRResult(cardNo, accessToken, membership);
    }

    /**
     * Only cardNo is read; other keys are ignored and a query without it yields null.
     */
    public static QRScanResult.MembershipCardQRResult parseMembershipCardQueryParams(String query) {
        String[] queryParams = query.split("&");
        String cardNo = null;

        for (String queryParam : queryParams) {
            if (queryParam.startsWith("cardNo=")) {
                cardNo = queryParam.substring("cardNo=".length());
            }
        }
        if (cardNo == null) {
            return null;
        }

        return new QRScanResult.MembershipCardQRResult(cardNo);
    }

    /**
     * Pass codes need both serialNo and token; either missing yields null.
     */
    public static QRScanResult.PKPassQRREsult parsePKPassQueryParams(String query) {
        String[] queryParams = query.split("&");
        String serialNo = null;
        String token = null;

        for (String queryParam : queryParams) {
            if (queryParam.startsWith("serialNo=")) {
                serialNo = queryParam.substring("serialNo=".length());
            } else if (queryParam.startsWith("token=")) {
                token = queryParam.substring("token=".length());
            }
        }
        if (serialNo == null || token == null) {
            return null;
        }

        return new QRScanResult.PKPassQRREsult(serialNo, token);
    }

    /**
     * Either code or uuid is enough; customerId and referer may stay null. For example
     * code=ABC&referer=shop gives code ABC, no uuid, no customer and referer shop.
     */
    public static QRScanResult.CouponQRResult parseCouponQueryParams(String query) {
        String[] queryParams = query.split("&");
        String customerId = null;
        String uuid = null;
        String couponCode = null;
        String couponReferer = null;

        for (String queryParam : queryParams) {
            if (queryParam.startsWith("customerId=")) {
                customerId = queryParam.substring("customerId=".length());
            } else if (queryParam.startsWith("uuid=")) {
                uuid = queryParam.substring("uuid=".length());
            } else if (queryParam.startsWith("code=")) {
                couponCode = queryParam.substring("code=".length());
            } else if (queryParam.startsWith("referer=")) {
                couponReferer = queryParam.substring("referer=".length());
            }
        }

        if (couponCode == null && uuid == null) {
            return null;
        }

        return new QRScanResult.CouponQRResult(couponCode, uuid, customerId, couponReferer);
    }

    /**
     * Same rules as the coupon parser, without referer. The fixed substring offsets are the prefix
     * lengths: customerId= has 11 characters, uuid= and code= have 5 each.
     */
    public static QRScanResult.PunchCardQRResult parsePunchCardQueryParams(String query) {
        String[] queryParams = query.split("&");
        String customerId = null;
        String uuid = null;
        String couponCode = null;

        for (String queryParam : queryParams) {
            if (queryParam.startsWith("customerId=")) {
                customerId = queryParam.substring(11);
            } else if (queryParam.startsWith("uuid=")) {
                uuid = queryParam.substring(5);
            } else if (queryParam.startsWith("code=")) {
                couponCode = queryParam.substring(5);
            }
        }

        if (couponCode == null && uuid == null) {
            return null;
        }

        return new QRScanResult.PunchCardQRResult(couponCode, uuid, customerId);
    }

    /**
     * Returns the segment right after the first redeem segment that has one, or null. For
     * /app/coupon/redeem/ABC the parts are ["", "app", "coupon", "redeem", "ABC"], giving ABC.
     * split drops trailing empty strings, so a trailing slash right after redeem still yields
     * null.
     */
    public static String getCouponCodeFromCouponPathParams(String path) {
        String couponCode = null;
        String[] parts = path.split("/");

        for (int i = 0; i < parts.length; i++) {
            if ("redeem".equals(parts[i]) && i < parts.length - 1) {
                couponCode = parts[i + 1];
                break;
            }
        }

        return couponCode;
    }

    /**
     * Same walk as the code lookup but two segments after redeem; a path with a code and nothing
     * after it yields null, which the caller treats as no referer.
     */
    public static String getCouponRefererFromCouponPathParams(String path) {
        String couponReferer = null;
        String[] parts = path.split("/");

        for (int i = 0; i < parts.length; i++) {
            if ("redeem".equals(parts[i]) && i < parts.length - 2) {
                couponReferer = parts[i + 2];
                break;
            }
        }

        return couponReferer;
    }

    /**
     * pcode is required; storeId and groupId may be null in the result. startsWith is
     * case-sensitive, so a key spelled PCode= is not recognised.
     */
    public static QRScanResult.GiftCardQRResult parseGiftCardQueryParams(String query) {
        String[] queryParams = query.split("&");
        String pCode = null;
        String storeId = null;
        String groupId = null;

        for (String queryParam : queryParams) {
            if (queryParam.startsWith("pcode=")) {
                pCode = queryParam.substring("pcode=".length());
            } else if (queryParam.startsWith("storeId=")) {
                storeId = queryParam.substring("storeId=".length());
            } else if (queryParam.startsWith("groupId=")) {
                groupId = queryParam.substring("groupId=".length());
            }
        }

        if (pCode == null) {
            return null;
        }

        return new QRScanResult.GiftCardQRResult(pCode, storeId, groupId);
    }
}
