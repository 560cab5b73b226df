package io.snappy.snappyrewards.service;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.model.ORDER_TYPE;
import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRESTClient;
import io.snappy.common.util.SnappyRequest;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.SnappySingleton;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.ChargeCardEarnRewardRequest;
import io.snappy.snappyrewards.model.CouponREST;
import io.snappy.snappyrewards.model.CustomerApproveMembershipPayRequest;
import io.snappy.snappyrewards.model.CustomerCenterREST;
import io.snappy.snappyrewards.model.CustomerPurchaseRequest;
import io.snappy.snappyrewards.model.CustomerStoreRewards;
import io.snappy.snappyrewards.model.CustomerStoreRewardsREST;
import io.snappy.snappyrewards.model.DepositCustomizationResponse;
import io.snappy.snappyrewards.model.DepositRequest;
import io.snappy.snappyrewards.model.EarnPunchCardRequest;
import io.snappy.snappyrewards.model.EarnPunchCardRequestV2;
import io.snappy.snappyrewards.model.EarnPunchCardResponse;
import io.snappy.snappyrewards.model.EarnRewardRequest;
import io.snappy.snappyrewards.model.EnterpriseMembershipREST;
import io.snappy.snappyrewards.model.FeePayRequest;
import io.snappy.snappyrewards.model.FeePayResponse;
import io.snappy.snappyrewards.model.GiftCardREST;
import io.snappy.snappyrewards.model.GiftcardSelfcareCustomization;
import io.snappy.snappyrewards.model.MembershipCheckREST;
import io.snappy.snappyrewards.model.MembershipGiftCardPayRequest;
import io.snappy.snappyrewards.model.MembershipGiftCardPayResponse;
import io.snappy.snappyrewards.model.MembershipPayRequest;
import io.snappy.snappyrewards.model.MembershipPayResponse;
import io.snappy.snappyrewards.model.MembershipRegistrationRequest;
import io.snappy.snappyrewards.model.MobileLoginRequest;
import io.snappy.snappyrewards.model.MobileValidationCodeRequest;
import io.snappy.snappyrewards.model.OperatorCancelMembershipPayRequest;
import io.snappy.snappyrewards.model.OperatorStartMembershipPayRequest;
import io.snappy.snappyrewards.model.PunchCardDefinitionREST;
import io.snappy.snappyrewards.model.PunchCardREST;
import io.snappy.snappyrewards.model.RWCheckedInUser;
import io.snappy.snappyrewards.model.RWSummaryReportRequest;
import io.snappy.snappyrewards.model.RWSummaryReportResponse;
import io.snappy.snappyrewards.model.RedeemCouponRequest;
import io.snappy.snappyrewards.model.RedeemCouponResponse;
import io.snappy.snappyrewards.model.RedeemPunchCardRequest;
import io.snappy.snappyrewards.model.RedeemPunchCardResponse;
import io.snappy.snappyrewards.model.RedeemRequest;
import io.snappy.snappyrewards.model.RewardPoints;
import io.snappy.snappyrewards.model.RewardsCheckinResponse;
import io.snappy.snappyrewards.model.RewardsPaymentTransactionResponse;
import io.snappy.snappyrewards.model.RewardsRegistrationRequest;
import io.snappy.snappyrewards.model.RewardsTransaction;
import io.snappy.snappyrewards.model.RewardsUserOld;
import io.snappy.snappyrewards.model.StoreChargeCardPayRequest;
import io.snappy.snappyrewards.model.StoreChargeCardPayResponse;
import io.snappy.snappyrewards.model.StoreCheckedInUser;
import io.snappy.snappyrewards.model.StoreRatingRequest;

import java.util.List;
import java.util.Map;

/**
 * Static request builders for the rewards, punch card, coupon, membership, gift card and check-in
 * endpoints. Every method returns void, so the outcome reaches the caller only through the
 * callback, after the error mapping in RewardsRequestInterceptor.
 */
public class SnappyRewardsRESTService {

	/**
	 * Header name that carries the caller's login token. Most authenticated calls send the token
	 * under this name. earnReward uses "on-behalf-of" and sendStoreRating uses "customerId"
	 * instead.
	 */
	public static final String HEADDER_USER_TOKEN = "access-token";

	/**
	 * Also the reply type of redeemGiftCard. Gson fills code by field name, so it must keep this
	 * name.
	 */
	public static class OperatorValidationCodeResponse {
        public String code;
    }

    /**
     * Gson fills these fields by name from the earn_later reply, so renaming them stops them from
     * being filled.
     */
    public static class RewardsEarnLaterResponse {
        public String url;
        public int points;

    }
	
	/**
	 * Every request in this class goes through this wrapper, so all callers get the same error
	 * mapping. The context is kept until the request ends, because the error string is loaded from
	 * it at that point.
	 */
	private static <T> RewardsRequestInterceptor<T> wrapCallback(Context context, SnappyRequestCallback<T> callback) {
		return new RewardsRequestInterceptor<T>(context, callback);
	}

	/**
	 * Builds a flat JSON object whose values are all strings, so callers must format numbers
	 * first, as redeemItem does when it sends an amount of 5 as "5".
	 */
	private static String jsonBody(String... namesAndValues) {
		JsonObject json = new JsonObject();
		// Walks the arguments as name/value pairs, so ("a","1","b","2") gives {"a":"1","b":"2"}.
		// The loop stops when no value follows a name, so an odd-length call drops the last name,
		// and a call with no arguments gives "{}".
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			// Every value is written as a JSON string. A null value goes through
			// String.valueOf(Object) and is sent as the text "null", not a JSON null. A repeated
			// name keeps only its last value, because addProperty replaces an existing member.
			json.addProperty(namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
		}
		return json.toString();
	}
	
    /**
     * Sits between SnappyRESTClient and the caller's callback. Successes pass through unchanged,
     * with their headers and status code, and only errors are mapped.
     */
    private static class RewardsRequestInterceptor<T> implements SnappyRequestCallback<T> {

		SnappyRequestCallback<T> delegate;
		Context context;
		
		private RewardsRequestInterceptor(Context context, SnappyRequestCallback<T> delegate) {
			this.delegate = delegate;
			this.context = context;
		}
		
		@Override
		public void onSuccess(T res, Header[] headers, int statusCode) {
			this.delegate.onSuccess(res, headers, statusCode);
		}

		@Override
		public void onError(ErrorREST error) {
			// Only general errors are rewritten. Any other error reaches the caller with its own
			// message and status.
			if (error.isGeneralError()) {
				// The replacement keeps the status code but drops the server's message and uses
				// the localized rewards error text, with null as the first argument. Callers
				// therefore never see the original text of a general error.
				ErrorREST rewardsError = new ErrorREST(null, context.getString(R.string.error_rewards_request),
						error.statusCode);
				delegate.onError(rewardsError);
			} else {
				delegate.onError(error);
			}
		}
	}

	/**
	 * Earns points
	 *
	 * @param context
	 * @param customerId
	 * @param amount
	 * @param orderType
	 * @param category
	 * @param rewardType
	 * @param isBeforeTax
     * @param loginToken
     * @param callback
     */
	public static void earnReward(Context context, String customerId, double amount, ORDER_TYPE orderType,
			String category, EarnRewardRequest.REWARD_TYPE rewardType, boolean isBeforeTax, String loginToken,
			SnappyRequestCallback<RewardsTransaction> callback) {
        //Construct request body
        EarnRewardRequest earnRequest = new EarnRewardRequest(customerId, amount, rewardType, null, null, isBeforeTax, orderType,
				category);
        // The customer is named by customerId in the body, while loginToken travels in the
        // "on-behalf-of" header, not the access-token header. The validation code and QR token are
        // null here, so Gson leaves them out of the JSON.
        Gson gson = new Gson();
        String body = gson.toJson(earnRequest);

        //Create the request
        SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rewards/earn")
				.body(body).languageCode(SnappySingleton.getLanguageCode())
		        .addHeader("on-behalf-of", loginToken)
                .build();

        SnappyRESTClient.genericPost(context, request, wrapCallback(context, callback), RewardsTransaction.class);
    }


	/**
	 * Fixed-form earn: the reward type is always POINTS, the order type DINE_IN and isBeforeTax
	 * false, with no category. It is posted to the rw earn endpoint without any token header.
	 */
	public static void earnRewardV2(Context context, String customerId, double amount,
								  SnappyRequestCallback<RewardsTransaction> callback){
		//Construct request body
		EarnRewardRequest earnRequest = new EarnRewardRequest(customerId, amount, EarnRewardRequest.REWARD_TYPE.POINTS, null, null, false, ORDER_TYPE.DINE_IN,
				null);
		Gson gson = new Gson();
		String body = gson.toJson(earnRequest);

		//Create the request
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/rewards/earn")
				.body(body).languageCode(SnappySingleton.getLanguageCode())
				.build();

		SnappyRESTClient.genericPost(context, request, wrapCallback(context, callback), RewardsTransaction.class);
	}

	/**
	 * The charge card id identifies the customer in place of a customer id or token, so no header
	 * token is sent.
	 */
	public static void earnRewardWithChargeCard(Context context, String chargeCardId, double amount, ORDER_TYPE orderType,
										String category, EarnRewardRequest.REWARD_TYPE rewardType, boolean isBeforeTax,
										SnappyRequestCallback<RewardsTransaction> callback){
		//Construct request body
		ChargeCardEarnRewardRequest earnRequest = new ChargeCardEarnRewardRequest(amount, rewardType, isBeforeTax, orderType, category, chargeCardId);
		Gson gson = new Gson();
		String body = gson.toJson(earnRequest);

		//Create the request
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/chargeCard/earn")
				.body(body).languageCode(SnappySingleton.getLanguageCode())
				.build();

		SnappyRESTClient.genericPost(context, request, wrapCallback(context, callback), RewardsTransaction.class);
	}

	/**
	 * Earns punches
	 * @param context
	 * @param punches
	 * @param loginToken
	 * @param customerId
	 * @param corpId
     * @param callback
     */
	public static void earnPunchCard(Context context, Map<String, Integer> punches, String loginToken, String customerId,
									 String corpId, SnappyRequestCallback<EarnPunchCardResponse> callback) {
        //Construct request body
        EarnPunchCardRequest earnRequest = new EarnPunchCardRequest(customerId, corpId, punches);

        // This overload uses the punch card earn endpoint with the login token in the access-token
        // header and parses the reply as EarnPunchCardResponse.
        Gson gson = new Gson();
        String body = gson.toJson(earnRequest);

        //Create the request
        SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/punchcard/earn")
				.body(body).languageCode(SnappySingleton.getLanguageCode())
				.addHeader(HEADDER_USER_TOKEN, loginToken)
                .build();

        SnappyRESTClient.genericPost(context, request, wrapCallback(context, callback), EarnPunchCardResponse.class);
    }

	/**
	 * This overload posts to the rw endpoint with no token header and does not parse the reply
	 * (Void).
	 */
	public static void earnPunchCard(Context context, Map<String, Integer> punches, String customerId,
									 SnappyRequestCallback<Void> callback) {
		//Construct request body
		EarnPunchCardRequestV2 earnRequest = new EarnPunchCardRequestV2(punches, customerId);

		Gson gson = new Gson();
		String body = gson.toJson(earnRequest);

		//Create the request
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/punchcard/earn")
				.body(body).languageCode(SnappySingleton.getLanguageCode())
				.build();

		SnappyRESTClient.genericPost(context, request, wrapCallback(context, callback), Void.class);
	}

	/**
	 * Earns multiple points in one batch.
	 * @param context
	 * @param earnRewards
     * @param callback
     */
	public static void batchEarnReward(Context context, List<EarnRewardRequest> earnRewards,
			SnappyRequestCallback<RewardsTransaction[]> callback) {
		Gson gson = new Gson();
		// The list is serialized as a JSON array, so an empty list sends "[]". The reply is read
		// as an array of transactions.
		String body = gson.toJson(earnRewards);

		//Create the request
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rewards/earn/batch")
				.body(body).languageCode(SnappySingleton.getLanguageCode())
				.build();

		SnappyRESTClient.genericPost(context, request, wrapCallback(context, callback), RewardsTransaction[].class);
    }

    /**
     * The customer is identified only by the access-token header. customerId is null, so Gson
     * omits it from the body.
     */
    public static void earnRewardWithAuthToken(Context context, String token, double amount, ORDER_TYPE orderType,
											   String category, EarnRewardRequest.REWARD_TYPE rewardType, boolean isBeforeTax,
											   SnappyRequestCallback<RewardsTransaction> callback){
		//Construct request body
		EarnRewardRequest earnRequest = new EarnRewardRequest(null, amount, rewardType, null, null, isBeforeTax, orderType,
				category);
		Gson gson = new Gson();
		String body = gson.toJson(earnRequest);

		//Create the request
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rewards/earn")
				.body(body).languageCode(SnappySingleton.getLanguageCode())
				.addHeader(HEADDER_USER_TOKEN, token)
				.build();

		SnappyRESTClient.genericPost(context, request, wrapCallback(context, callback), RewardsTransaction.class);
	}

	/**
	 * Earns points
	 *
	 * @param context
	 * @param customerId
	 * @param amount
	 * @param orderType
	 * @param category
	 * @param rewardType
	 * @param validationCode
     * @param isBeforeTax
     * @param callback
     */
	public static void earnRewardWithValidation(Context context, String customerId, double amount, ORDER_TYPE orderType, String category, EarnRewardRequest.REWARD_TYPE rewardType,
												String validationCode, boolean isBeforeTax, SnappyRequestCallback<RewardsTransaction> callback) {
        //Construct request body
        EarnRewardRequest earnRequest = new EarnRewardRequest(customerId, amount, rewardType, validationCode, null, isBeforeTax, orderType,
				category);
        // Same endpoint as earnReward, but the customer is vouched for by validationCode in the
        // body instead of a header token.
        Gson gson = new Gson();
        String body = gson.toJson(earnRequest);

        //Create the request
        SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rewards/earn")
				.body(body).languageCode(SnappySingleton.getLanguageCode())
                .build();

        SnappyRESTClient.genericPost(context, request, wrapCallback(context, callback), RewardsTransaction.class);
    }

	public static void earnRewardWithQRCode(Context context, String qrCodeToken, double amount, ORDER_TYPE orderType, String category, EarnRewardRequest.REWARD_TYPE rewardType,
												boolean isBeforeTax, SnappyRequestCallback<RewardsTransaction> callback) {
		//Construct request body
		EarnRewardRequest earnRequest = new EarnRewardRequest(null, amount, rewardType, null, qrCodeToken, isBeforeTax, orderType,
				category);
		// The QR token goes in the body in place of a customer id, and no header token is sent.
		Gson gson = new Gson();
		String body = gson.toJson(earnRequest);

		//Create the request
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rewards/earn")
				.body(body).languageCode(SnappySingleton.getLanguageCode())
				.build();

		SnappyRESTClient.genericPost(context, request, wrapCallback(context, callback), RewardsTransaction.class);
	}

    public static void redeemSendValidation(Context context, String telephone, String corpId, SnappyRequestCallback<Boolean> successHandler) {
        // No language code is set on this request, and the reply body is not parsed.
        String body = jsonBody("telephone", telephone, "corpId", corpId);

        SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rewards/redeem/validate")
                .body(body)
                .build();

        SnappyRESTClient.genericPost(context, request, wrapCallback(context, successHandler), null);
    }

	/**
	 * Log in customer to redeem
	 * @param context
	 * @param telephone
	 * @param validationCode
	 * @param corpId
	 * @param successHandler called on success.
	 */
	public static void redeemLoginCustomer(Context context, String telephone, String validationCode, String corpId, SnappyRequestCallback<RewardsUserOld> successHandler) {
		// No token header is sent here; the telephone, code and corpId in the body are the only
		// credentials.
		String body = jsonBody("telephone", telephone,
				"validationCode", validationCode,
				"corpId", corpId);

		//Create the request
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rewards/redeem/login")
				.body(body).languageCode(SnappySingleton.getLanguageCode())
				.build();

		//Send the request
		SnappyRESTClient.genericPost(context, request, wrapCallback(context, successHandler), RewardsUserOld.class);
	}


	/**
	 * This QR login hits the rw endpoint and returns CustomerStoreRewardsREST.
	 * membershipLoginCustomerByQRCode sends the same body to a member endpoint and returns
	 * RewardsUserOld.
	 */
	public static void redeemLoginCustomerByQRCode(Context context, String qrCodeToken, SnappyRequestCallback<CustomerStoreRewardsREST> successHandler){
		String body = jsonBody("qrCodeToken", qrCodeToken);


		//Create the request
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/qr/login")
				.body(body).languageCode(SnappySingleton.getLanguageCode())
				.build();

		//Send the request
		SnappyRESTClient.genericPost(context, request, wrapCallback(context, successHandler), CustomerStoreRewardsREST.class);
	}
	/**
	 * Commits a redeem request
	 * @param context
	 * @param championId
	 * @param request
	 * @param serviceHandler
     */
	public static void redeemItem(Context context, String championId, RedeemRequest request, SnappyRequestCallback<RewardsTransaction> serviceHandler) {
		// championId is sent as the access-token header value, and the whole RedeemRequest is
		// serialized as the body.
		Gson gson = new Gson();
		String body = gson.toJson(request);

		//Create the request
		SnappyRequest Srequest = new SnappyRequest.Builder(
				"https://api.rewards.example/v1/rewards/redeem/commit").body(body)
				.addHeader(HEADDER_USER_TOKEN, championId)
				.languageCode(SnappySingleton.getLanguageCode()).build();

		//Send the request
		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, serviceHandler), RewardsTransaction.class);
	}

	/**
	 * Redeems by code. It shares the rw redeem endpoint with the amount overload, which sends
	 * "amount" instead of "code".
	 */
	public static void redeemItem(Context context, String customerId, String code, SnappyRequestCallback<Void> serviceHandler){
		String body = jsonBody("customerId", customerId,
				"code", code);

		//Create the request
		SnappyRequest Srequest = new SnappyRequest.Builder(
				"https://api.rewards.example/v1/rw/rewards/redeem").body(body).languageCode(SnappySingleton.getLanguageCode()).build();

		//Send the request
		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, serviceHandler), Void.class);
	}

	public static void redeemItem(Context context, String customerId, int amount, SnappyRequestCallback<Void> serviceHandler){
		// The int amount is sent as a JSON string, so 5 goes out as "5".
		String body = jsonBody("customerId", customerId,
				"amount", String.valueOf(amount));

		//Create the request
		SnappyRequest Srequest = new SnappyRequest.Builder(
				"https://api.rewards.example/v1/rw/rewards/redeem").body(body).languageCode(SnappySingleton.getLanguageCode()).build();

		//Send the request
		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, serviceHandler), Void.class);
	}

	/**
	 * Redeem a coupon
	 * @param context
	 * @param loginToken
	 * @param request
     * @param callback
     */
    public static void redeemCoupon(Context context, String loginToken, RedeemCouponRequest request,
										   SnappyRequestCallback<RedeemCouponResponse> callback) {
        Gson gson = new Gson();
        String body = gson.toJson(request);

        //Create the request
        SnappyRequest Srequest = new SnappyRequest.Builder(
				"https://api.rewards.example/v1/coupon/redeem").body(body)
				.addHeader(HEADDER_USER_TOKEN, loginToken)
				.languageCode(SnappySingleton.getLanguageCode()).build();

        //Send the request
        SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, callback),
                RedeemCouponResponse.class);
    }

	/**
	 * Redeem a punchcard
	 * @param context
	 * @param loginToken
	 * @param request
     * @param callback
     */
	public static void redeemPunchCard(Context context, String loginToken, RedeemPunchCardRequest request,
			SnappyRequestCallback<RedeemPunchCardResponse> callback) {
		Gson gson = new Gson();
		String body = gson.toJson(request);

		//Create the request
		SnappyRequest Srequest = new SnappyRequest.Builder(
				"https://api.rewards.example/v1/punchcard/redeem").body(body)
				.addHeader(HEADDER_USER_TOKEN, loginToken)
				.languageCode(SnappySingleton.getLanguageCode()).build();

		//Send the request
		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, callback),
				RedeemPunchCardResponse.class);
	}

	/**
	 * Code-based redemption on the rw endpoint. Unlike the overload above, no token header is
	 * sent.
	 */
	public static void redeemPunchCard(Context context, String customerId, String code,
									 SnappyRequestCallback<RedeemPunchCardResponse> callback){

		String body = jsonBody("customerId", customerId,
				"code", code);
		//Create the request
		SnappyRequest Srequest = new SnappyRequest.Builder(
				"https://api.rewards.example/v1/rw/punchcard/redeem").body(body).languageCode(SnappySingleton.getLanguageCode()).build();

		//Send the request
		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, callback), RedeemPunchCardResponse.class);
	}

	/**
	 * Gets all unused coupons available to customer.
	 * @param customerToken
     * @param callback
     */
    public static void getCoupons(Context context, String customerToken, SnappyRequestCallback<CouponREST[]> callback) {
        RequestParams params = new RequestParams();
        params.put("customerId", customerToken);

        //Create request
        SnappyRequest request = new SnappyRequest.Builder(
				"https://api.rewards.example/v1/rw/coupon/customer/").params(params).languageCode(SnappySingleton.getLanguageCode()).build();

        //Send request
        SnappyRESTClient.genericGet(context, request, wrapCallback(context, callback), CouponREST[].class);
    }

	/**
	 * Gets all unused punchcards available to customer.
	 * @param customerToken
     * @param callback
     */
	public static void getPunchCards(Context context, String customerToken, SnappyRequestCallback<PunchCardREST[]> callback) {
		RequestParams params = new RequestParams();
		params.put("customerId", customerToken);

		//Create request
		SnappyRequest request = new SnappyRequest.Builder(
				"https://api.rewards.example/v1/rw/punchcard/customer/").params(params).languageCode(SnappySingleton.getLanguageCode()).build();

		//Send request
		SnappyRESTClient.genericGet(context, request, wrapCallback(context, callback), PunchCardREST[].class);
	}

	/**
	 * Get estimated points based on:
	 * @param context
	 * @param amount
	 * @param itemTypeEnum
	 * @param category
	 * @param loginToken
	 * @param callback
     */
	public static void getEstimatedPoints(Context context, double amount, ORDER_TYPE itemTypeEnum, String category, String loginToken,
										  SnappyRequestCallback<RewardPoints[]> callback)	{
		//Create request
		SnappyRequest request = new SnappyRequest.Builder(
				"https://api.rewards.example/v1/rewards/estimate?amount=" + amount + "&orderType=" + itemTypeEnum.toString() +
						(category ==null ? "" : ("&category=" + Uri.encode(category)))).addHeader(HEADDER_USER_TOKEN, loginToken).languageCode(SnappySingleton.getLanguageCode()).build();

		//Send request
		SnappyRESTClient.genericGet(context, request, wrapCallback(context, callback), RewardPoints[].class);
	}

	public static void sendStoreRating(Context context, String customerToken, List<StoreRatingRequest> ratings, SnappyRequestCallback<Boolean> serviceHandler) {
		Gson gson = new Gson();
		// The ratings are sent as a JSON array. The customer is identified by a "customerId"
		// header, not the access-token header.
		String body = gson.toJson(ratings);

		//Create the request
		SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/rewards/ratings")
				.body(body).addHeader("customerId", customerToken).languageCode(SnappySingleton.getLanguageCode()).build();

		//Send the request
		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, serviceHandler), null);
	}


	/**
	 * This method sends the validation code to the mobile. This is the entry point for logging in customer and getting a token.
	 * @param context
	 * @param mobileValidationCodeRequest
	 * @param serviceHandler To be called on success. A Boolean indicating whether the code was sent.
	 */
	public static void mobileSendValidation(Context context,
			MobileValidationCodeRequest mobileValidationCodeRequest,
			SnappyRequestCallback<Boolean> serviceHandler) {

		//Create the request body
		Gson gson = new Gson();
		String body = gson.toJson(mobileValidationCodeRequest);
		
		//Create the request
		SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/validate")
				.body(body).languageCode(SnappySingleton.getLanguageCode()).build();
		
		//Send the request
		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, serviceHandler), null);
	}
	
	/**
	 * This method sends validation code to the customer mobile. It is used to login customer with a validation code.
	 * @param context
	 * @param telephone
	 * @param corpId
	 * @param successHandler To be called on success. Receives a boolean indicating whether message was sent.
	 */
	public static void membershipSendValidationCode(Context context, String telephone, String corpId, SnappyRequestCallback<Boolean> successHandler) {
		String body = jsonBody("telephone", telephone,
				"corpId", corpId);
		
		//Create the request
		SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/member/validate")
				.body(body).languageCode(SnappySingleton.getLanguageCode()).build();
		
		//Send the request
		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, successHandler), null);
	}
	
	/**
	 * Log in customer to pay.
	 * @param context
	 * @param telephone
	 * @param validationCode
	 * @param corpId
	 * @param type
	 * @param successHandler called on success.
	 */
	public static void membershipLoginCustomer(Context context, String telephone, String validationCode, String corpId, MembershipLoginRequest_TYPE type, SnappyRequestCallback<RewardsUserOld> successHandler) {
		MembershipLoginRequest loginRequest = new MembershipLoginRequest();
		loginRequest.telephone = telephone;
		loginRequest.corpId = corpId;
		loginRequest.type = type;
		loginRequest.validationCode = validationCode;
		
		Gson gson = new Gson();
		String body = gson.toJson(loginRequest);
		
		//Create the request
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/membership/login")
				.body(body).languageCode(SnappySingleton.getLanguageCode()).build();
		
		//Send the request
		SnappyRESTClient.genericPost(context, request, wrapCallback(context, successHandler), RewardsUserOld.class);		
	}

	/**
	 * For customer center app. Login customer using mobile.
	 * @param context
	 * @param telephone
	 * @param validationCode
	 * @param corpId
	 * @param successHandler called on success.
	 */
	public static void loginCustomerByMobile(Context context, String telephone, String validationCode, String corpId, SnappyRequestCallback<CustomerCenterREST> successHandler) {
		MobileLoginRequest loginRequest = new MobileLoginRequest(telephone, validationCode, corpId);

		Gson gson = new Gson();
		String body = gson.toJson(loginRequest);

		//Create the request
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/mobile/login")
				.body(body).languageCode(SnappySingleton.getLanguageCode()).build();

		//Send the request
		SnappyRESTClient.genericPost(context, request, wrapCallback(context, successHandler), CustomerCenterREST.class);
	}
	
	/**
	 * Log in customer by QR code
	 * @param context
	 * @param qrCodeToken
	 * @param successHandler called on success.
	 */
	public static void membershipLoginCustomerByQRCode(Context context, String qrCodeToken, SnappyRequestCallback<RewardsUserOld> successHandler) {
		// Same body as redeemLoginCustomerByQRCode, but the member login endpoint replies with
		// RewardsUserOld.
		String body = jsonBody("qrCodeToken", qrCodeToken);
		
		//Create the request
		SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/member/login")
				.body(body).languageCode(SnappySingleton.getLanguageCode()).build();
		
		//Send the request
		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, successHandler), RewardsUserOld.class);	
	}
	
	/**
	 * Register membership to customer
	 * @param context
	 * @param token
	 * @param membershipRegistrationRequest
     * @param successHandler
     */
	public static void membershipRegister(Context context, String token, MembershipRegistrationRequest membershipRegistrationRequest, 
			SnappyRequestCallback<RewardsUserOld> successHandler) {
		Gson gson = new Gson();
		String body = gson.toJson(membershipRegistrationRequest);
		
		//Create the request
		SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/member/register")
				.body(body).languageCode(SnappySingleton.getLanguageCode())
				.addHeader( HEADDER_USER_TOKEN,token).build();
		
		//Send the request
		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, successHandler), RewardsUserOld.class);
	}

	/**
	 * Deposit payment to member account
	 * @param context
	 * @param token
	 * @param membershipDepositRequest
     * @param successHandler
     */
	public static void membershipDeposit(Context context, String token, DepositRequest membershipDepositRequest,
			SnappyRequestCallback<RewardsUserOld> successHandler) {
		Gson gson = new Gson();
		String body = gson.toJson(membershipDepositRequest);

		//Create the request
		SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/member/deposit")
				.body(body).addHeader( HEADDER_USER_TOKEN,token).languageCode(SnappySingleton.getLanguageCode()).build();

		//Send the request
		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, successHandler), RewardsUserOld.class);
	}

	/**
	 * Pay with any charge card attached to customer.
	 * @param context
	 * @param token
	 * @param chargeCardPayRequest
     * @param successHandler
     */
	public static void chargecardPay(Context context, String token, StoreChargeCardPayRequest chargeCardPayRequest, 
			SnappyRequestCallback<StoreChargeCardPayResponse> successHandler) {
		Gson gson = new Gson();
		String body = gson.toJson(chargeCardPayRequest);

		//Create the request
		SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/chargecard/pay")
				.body(body).addHeader( HEADDER_USER_TOKEN,token).languageCode(SnappySingleton.getLanguageCode()).build();

		//Send the request
		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, successHandler), StoreChargeCardPayResponse.class);
	}

	/**
	 * Pay using CHARGE or MEMBER card.
	 * @param context
	 * @param token
	 * @param membershipPayRequest
     * @param successHandler
     */
	public static void membershipPay(Context context, String token, MembershipPayRequest membershipPayRequest, 
			SnappyRequestCallback<MembershipPayResponse> successHandler) {
		Gson gson = new Gson();
		String body = gson.toJson(membershipPayRequest);
		
		//Create the request
		SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/membership/pay")
				.body(body).addHeader( HEADDER_USER_TOKEN,token).languageCode(SnappySingleton.getLanguageCode()).build();
		
		//Send the request
		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, successHandler), MembershipPayResponse.class);		
	}
	
	/**
	 * Get membership and wallet information
	 * @param context
	 * @param token
	 * @param successHandler
     */
	public static void membershipGetInfo(Context context, String token, SnappyRequestCallback<RewardsUserOld> successHandler) {
		
		//Create the request
		SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/member")
				.addHeader( HEADDER_USER_TOKEN, token).languageCode(SnappySingleton.getLanguageCode()).build();
		
		//Send the request
		SnappyRESTClient.genericGet(context, Srequest, wrapCallback(context, successHandler), RewardsUserOld.class);
	}

    /**
     * Pay entreprise membership fee
     * @param context
     * @param feePayRequest
     * @param successHandler
     */
    public static void membershipFeePay(Context context, FeePayRequest feePayRequest, SnappyRequestCallback<FeePayResponse> successHandler)	{
        Gson gson = new Gson();
        String body = gson.toJson(feePayRequest);

        //Create the request
        SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/membership/fee")
                .body(body).languageCode(SnappySingleton.getLanguageCode()).build();

        //Send the request
        SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, successHandler), FeePayResponse.class);
    }
	
	/**
	 * Check membership exists and if payments have been triggered for the given customer.
	 * @param context
	 * @param telephone
	 * @param corpId
	 * @param successHandler
	 */
	public static void membershipCheckStatus(Context context, String telephone, String corpId, SnappyRequestCallback<MembershipCheckREST> successHandler) {
		String body = jsonBody("telephone", telephone,
				"corpId", corpId);
		
		//Create the request
		SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/member/check")
				.body(body).languageCode(SnappySingleton.getLanguageCode()).build();
		
		//Send the request
		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, successHandler), MembershipCheckREST.class);
	}
	
	/**
	 * Requests a migration SMS verification code for the given telephone.
	 * @param context
	 * @param externalId
	 * @param telephone
	 * @param successHandler
     */
	public static void membershipMigrateSendValidationCode(Context context, String externalId, String telephone, SnappyRequestCallback<Boolean> successHandler) {
		String body = jsonBody("telephone", telephone,
				"externalId", externalId);
		
		//Create the request
		SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/member/migrate")
				.body(body).languageCode(SnappySingleton.getLanguageCode()).build();
		
		//Send the request
		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, successHandler), null);	
	}
	
	/**
	 * This method sends the validation code to the mobile. This is the entry point for logging in customer and getting a token for gift card purchase.
	 * @param context
	 * @param telephone
	 * @param serviceHandler To be called on success. A Boolean indicating whether the code was sent.
	 */
	public static void giftCardSendValidationCode(Context context,
			String telephone, SnappyRequestCallback<Boolean> serviceHandler) {
		//Create the request body
		String body = jsonBody("telephone", telephone);
		
		//Create the request
		SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/giftcard/validate")
				.body(body).languageCode(SnappySingleton.getLanguageCode()).build();
		
		//Send the request
		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, serviceHandler), null);
	}
	
	/**
	 * Verifies customer mobile number
	 * @param context
	 * @param telephone
	 * @param validationCode
	 * @param successHandler called on success. Returns a boolean flag indication status
	 */
	public static void giftCardVerifyMobile(Context context, String telephone, String validationCode, SnappyRequestCallback<Boolean> successHandler) {
		//Create the request body
		String body = jsonBody("telephone", telephone,
				"validationCode", validationCode);
		
		//Create the request
		SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/giftcard/login")
				.body(body).languageCode(SnappySingleton.getLanguageCode()).build();
		
		//Send the request
		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, successHandler), null);
	}
	
	/**
	 * Buys giftcard.
	 * @param context
	 * @param token
	 * @param sendToEmail
	 * @param amount
	 * @param physicalCardNo
	 * @param successHandler
     */
	public static void giftCardPurchase(Context context, String token, String sendToEmail, double amount, String physicalCardNo, 
			SnappyRequestCallback<GiftCardREST> successHandler) {	
		JsonObject json = new JsonObject();
		// Sent as a string through Double.toString, so an amount of 25 becomes "25.0".
		json.addProperty("amount", String.valueOf(amount));
		
		// Null or empty values are left out of the body rather than sent as empty strings. The
		// same applies to physicalCardNo below.
		if (!TextUtils.isEmpty(sendToEmail))
			json.addProperty("sendToEmail", sendToEmail);

		if (!TextUtils.isEmpty(physicalCardNo))
			json.addProperty("physicalCardNo", physicalCardNo);
	
		//Complete the body
		String body = json.toString();
	
		//Make the request
		SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/giftcard/purchase")
				.body(body).addHeader( HEADDER_USER_TOKEN,token).languageCode(SnappySingleton.getLanguageCode()).build();
		
		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, successHandler), GiftCardREST.class);
	}
	
	/**
	 * Retrieves giftcard information
	 * @param context
	 * @param code
	 * @param pcode
     * @param successHandler
     */
	public static void giftCardGetInfo(Context context, String code, String pcode, SnappyRequestCallback<GiftCardREST> successHandler) {
		RequestParams params = new RequestParams();
		// Both code and pcode are sent as query parameters on a GET.
		params.put("code", code);
		params.put("pcode", pcode);

		//Create request
		SnappyRequest request = new SnappyRequest.Builder(
				"https://api.rewards.example/v1/rw/giftcard/").params(params).languageCode(SnappySingleton.getLanguageCode()).build();

		//Send request
		SnappyRESTClient.genericGet(context, request, wrapCallback(context, successHandler), GiftCardREST.class);
	}
	
	/**
	 * Pay entreprise membership gift card
	 * @param context
	 * @param membershipGiftCardPayRequest
     * @param successHandler
     */
	public static void giftCardPay(Context context, MembershipGiftCardPayRequest membershipGiftCardPayRequest, 
			SnappyRequestCallback<MembershipGiftCardPayResponse> successHandler) {
		Gson gson = new Gson();
		String body = gson.toJson(membershipGiftCardPayRequest);
		
		//Create the request
		SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/giftcard/payment")
				.body(body).languageCode(SnappySingleton.getLanguageCode()).build();
		
		//Send the request
		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, successHandler), MembershipGiftCardPayResponse.class);
	}

	public static void rewardsRegister(Context context, RewardsRegistrationRequest request, String loginToken,
			SnappyRequestCallback<CustomerStoreRewards> successHandler) {
		//Create the request body
		Gson gson = new Gson();
		String body = gson.toJson(request);
		
		//Create the request
		SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/rewards/register")
				.body(body).addHeader(HEADDER_USER_TOKEN, loginToken).languageCode(SnappySingleton.getLanguageCode()).build();
		
		//Send the request
		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, successHandler), CustomerStoreRewards.class);
	}

	public static void membershipRegisterEnterprise(Context context, String telephone, String corpId, SnappyRequestCallback<EnterpriseMembershipREST> successHandler) {
		// The telephone goes out under the name "adminTelephone".
		String body = jsonBody("adminTelephone", telephone, "corpId", corpId);
		
		//Create the request
		SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/member/corp")
				.body(body).languageCode(SnappySingleton.getLanguageCode()).build();
		
		//Send the request
		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, successHandler), EnterpriseMembershipREST.class);
	}
	
	/**
	 * Gets punch card definitions.
	 * @param context
	 * @param callback
     */
	public static void getPunchCardDefinitions(Context context, SnappyRequestCallback<PunchCardDefinitionREST[]> callback) {
		//Create request
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/punchcard/definitions").languageCode(SnappySingleton.getLanguageCode()).build();
		
		//Send request
		SnappyRESTClient.genericGet(context, request, wrapCallback(context, callback), PunchCardDefinitionREST[].class);
	}
	
	/**
	 * Gets coupon definitions.
	 * @param context
	 * @param callback
     */
	public static void getCouponDefinitions(Context context, SnappyRequestCallback<CouponREST[]> callback) {
		//Create request
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/coupon/definitions").languageCode(SnappySingleton.getLanguageCode()).build();
		
		//Send request
		SnappyRESTClient.genericGet(context, request, wrapCallback(context, callback), CouponREST[].class);
	}
	
	/**
	 * Links a membership card to the logined token.
	 * @param context
	 * @param loginToken
	 * @param membershipCard
	 * @param callback
     */
	public static void linkMembershipCard(Context context, String loginToken, String membershipCard, SnappyRequestCallback<Boolean> callback) {
		// No language code is set on this request. The login token names the customer the card is
		// linked to.
		String body = jsonBody("cardNo", membershipCard);

		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/membership/linkcard").body(body).addHeader(HEADDER_USER_TOKEN, loginToken).build();
		
		//Do the linking
		SnappyRESTClient.genericPost(context, request, wrapCallback(context, callback), null);
	}
	
	/**
	 * Logs in customer given a charge card without any request validation.
	 * @param context
	 * @param cardNo
	 * @param successHandler called on success.
     */
	public static void membershipLoginCustomerByCard(Context context, String cardNo, SnappyRequestCallback<RewardsUserOld> successHandler) {
        // Only the card number is sent. There is no validation code in the body and no token
        // header.
        String body = jsonBody("cardNo", cardNo);

        //Create the request
        SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/chargecard/login")
                .body(body).languageCode(SnappySingleton.getLanguageCode()).build();

        //Send the request
        SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, successHandler), RewardsUserOld.class);
    }
	
	/**
	 * Deletes a charge card
	 * @param callback
     */
	public static void chargecardDelete(Context context, String loginToken, String chargeCardId, SnappyRequestCallback<Boolean> callback) {
		// The charge card id is the last path segment, and the DELETE carries no body.
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/chargecard/" + chargeCardId).addHeader(HEADDER_USER_TOKEN, loginToken).languageCode(SnappySingleton.getLanguageCode()).build();
		SnappyRESTClient.genericDelete(context, request, wrapCallback(context, callback));
	}
	
	/**
	 * Links a giftcard to the logged in customer.
	 * @param context
	 * @param loginToken
	 * @param giftcard
	 * @param validator
	 * @param callback
     */
	public static void linkGiftCard(Context context, String loginToken, String giftcard, String validator, SnappyRequestCallback<Boolean> callback) {
		// The validator value is sent under the name "newCardNo".
		String body = jsonBody("cardNo", giftcard, "newCardNo", validator);

		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/giftcard/linkcard").body(body).addHeader(HEADDER_USER_TOKEN, loginToken).build();
		
		//Do the linking
		SnappyRESTClient.genericPost(context, request, wrapCallback(context, callback), null);
	}
	
	/**
	 * Adds a customer to the checked in list based on his scanned QR contents.
	 * @param context
	 * @param qr
     * @param callback
     */
	public static void checkInCustomerQR(Context context, String qr, SnappyRequestCallback<RewardsCheckinResponse> callback) {

		// The QR contents go out as request params, not a JSON body, and no language code is set.
		RequestParams params = new RequestParams();
		params.put("qr", qr);
		//Create the request
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/customer/qr_checkin").params(params).build();
				
		//Send request
		SnappyRESTClient.genericPost(context, request, wrapCallback(context, callback), RewardsCheckinResponse.class);
	}
	
	/**
	 * Adds a customer to the checked in list.
	 * @param context
	 * @param telephone
	 * @param callback
     */
	public static void checkInCustomer(Context context, String telephone, SnappyRequestCallback<RewardsCheckinResponse> callback) {

		// The telephone goes out as a request param, not a JSON body.
		RequestParams params = new RequestParams();
		params.put("telephone", telephone);
		//Create the request
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/customer/checkin").params(params).build();
				
		//Send request
		SnappyRESTClient.genericPost(context, request, wrapCallback(context, callback), RewardsCheckinResponse.class);
	}

	/**
	 * Remove a customer for the checked in list. Should be called after customer transaction is complete.
	 * @param context
	 * @param customerId must be the checked in user id.
	 * @param callback
	 */
	public static void checkOutCustomer(Context context, String customerId, SnappyRequestCallback<Boolean> callback) {
		
		// Shares its URL with checkInCustomer and getCheckedInCustomers. The HTTP method picks the
		// action: POST adds a customer, GET lists them, and DELETE removes one.
		RequestParams params = new RequestParams();
		params.put("customerId", customerId);
		//Create the request
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/customer/checkin").params(params).build();
		
		//Send request
		SnappyRESTClient.genericDelete(context, request, wrapCallback(context, callback));
	}
	
	/**
	 * Get all checked-in customers.
	 * @param context
	 * @param callback
     */
	public static void getCheckedInCustomers(Context context, SnappyRequestCallback<StoreCheckedInUser[]> callback) {
		//Create the request
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/customer/checkin").build();
		
		//Send request
		SnappyRESTClient.genericGet(context, request, wrapCallback(context, callback), StoreCheckedInUser[].class);
	}

	/**
	 * Get a single checked-in customer.
	 * @param context
	 * @param customerId Must be the checked in customer
	 * @param includeData Set true to fill data fields
	 * @param callback
	 */
	public static void getCheckedInCustomer(Context context, String customerId, boolean includeData,
			SnappyRequestCallback<RWCheckedInUser> callback) {
		//Create the request
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/customer/checkin/" + customerId + "?includeData=" + includeData).build();

		//Send request
		SnappyRESTClient.genericGet(context, request, wrapCallback(context, callback), RWCheckedInUser.class);
	}

	/**
	 * The three customer-details lookups share one URL and differ only in the query parameters
	 * they send: customerId, telephone with corpId, or cardNo with corpId.
	 */
	public static void getCustomerDetails(Context context, String customerId,
			SnappyRequestCallback<CustomerCenterREST> callback) {
		RequestParams params = new RequestParams();
		params.put("customerId", customerId);

		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/customer/details").params(params).build();

		SnappyRESTClient.genericGet(context, request, wrapCallback(context, callback), CustomerCenterREST.class);
	}

	/**
	 * Looks the customer up by telephone within the given corpId.
	 */
	public static void getCustomerDetailsByTelephone(Context context, String telephone, String corpId,
			SnappyRequestCallback<CustomerCenterREST> callback) {
		RequestParams params = new RequestParams();
		params.put("telephone", telephone);
		params.put("corpId", corpId);

		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/customer/details").params(params).build();

		SnappyRESTClient.genericGet(context, request, wrapCallback(context, callback), CustomerCenterREST.class);
	}

	/**
	 * Looks the customer up by card number within the given corpId.
	 */
	public static void getCustomerDetailsByCardNo(Context context, String cardNo, String corpId,
			SnappyRequestCallback<CustomerCenterREST> callback) {
		RequestParams params = new RequestParams();
		params.put("cardNo", cardNo);
		params.put("corpId", corpId);

		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/customer/details").params(params).build();

		SnappyRESTClient.genericGet(context, request, wrapCallback(context, callback), CustomerCenterREST.class);
	}

	/**
	 * For customer center app. Login customer by passkit.
	 * @param context
	 * @param szn
	 * @param token
	 * @param successHandler called on success.
	 */
	public static void loginCustomerByPasskit(Context context, String szn, String token, SnappyRequestCallback<CustomerStoreRewardsREST> successHandler) {
		// szn is sent under the name "serialNo".
		String body = jsonBody("serialNo", szn,
				"token", token);

		//Create the request
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/passkit/login")
				.body(body).languageCode(SnappySingleton.getLanguageCode()).build();

		//Send the request
		SnappyRESTClient.genericPost(context, request, wrapCallback(context, successHandler), CustomerStoreRewardsREST.class);
	}

	/**
     * Sends verification code.
     * @param context
     * @param request
     * @param callback
     */
    public static void sendValidationByOperator(Context context, MobileValidationCodeRequest request, 
    		SnappyRequestCallback<OperatorValidationCodeResponse> callback) {
    	// Same request type as mobileSendValidation but on the operator endpoint, whose reply is
    	// read for a code.
    	Gson gson = new Gson();
        String body = gson.toJson(request);
        
        //Create the request
        SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/operator/validate")
        		.body(body).languageCode(SnappySingleton.getLanguageCode()).build();
        
        //Send the request
        SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, callback), OperatorValidationCodeResponse.class);
    }

	/**
	 * Unlike the other earn calls, this is a GET with the amount as a query parameter. The reply
	 * carries a url and a point count.
	 */
	public static void earnRewardsLater(Context context, double amount, SnappyRequestCallback<RewardsEarnLaterResponse> callback) {
		RequestParams params = new RequestParams();
		params.put("amount", amount);
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/rewards/earn_later").params(params)
				.languageCode(SnappySingleton.getLanguageCode()).build();
		SnappyRESTClient.genericGet(context, request, wrapCallback(context, callback), RewardsEarnLaterResponse.class);
	}

	/**
	 * Reuses OperatorValidationCodeResponse, so only a "code" field is read from the reply.
	 */
	public static void redeemGiftCard(Context context, String code, String loginToken, SnappyRequestCallback<OperatorValidationCodeResponse> successHandler) {
		String body = jsonBody("code", code);

		//Create the request
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/giftcard/redeem")
				.body(body).addHeader(HEADDER_USER_TOKEN, loginToken).languageCode(SnappySingleton.getLanguageCode()).build();

		//Send the request
		SnappyRESTClient.genericPost(context, request, wrapCallback(context, successHandler), OperatorValidationCodeResponse.class);

	}

	public static void sendCoupon(Context context, String couponCode, int qty, String telephone, SnappyRequestCallback<Void> callback) {
		// qty is sent as a string, so 3 goes out as "3".
		String body = jsonBody("couponCode", couponCode, "qty", String.valueOf(qty), "telephone", telephone);

		//Create the request
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/coupon/send")
				.body(body).languageCode(SnappySingleton.getLanguageCode()).build();

		//Send the request
		SnappyRESTClient.genericPost(context, request, wrapCallback(context, callback), Void.class);
	}

	public static void getMembershipDepositCustomization(Context context, SnappyRequestCallback<DepositCustomizationResponse> callback) {
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/membership/deposit_customization")
				.languageCode(SnappySingleton.getLanguageCode()).build();
		SnappyRESTClient.genericGet(context, request, wrapCallback(context, callback), DepositCustomizationResponse.class);
	}

	public static void getGiftcardCustomization(Context context, SnappyRequestCallback<GiftcardSelfcareCustomization> callback) {
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/giftcard/customization")
				.languageCode(SnappySingleton.getLanguageCode()).build();
		SnappyRESTClient.genericGet(context, request, wrapCallback(context, callback), GiftcardSelfcareCustomization.class);
	}

	/**
	 * Shares the CustomerPurchaseRequest type with membershipCustomerDeposit but posts to the gift
	 * card purchase endpoint, with no token header.
	 */
	public static void customerGiftcardPurchase(Context context, CustomerPurchaseRequest request, SnappyRequestCallback<Void> callback) {
		Gson gson = new Gson();
		String body = gson.toJson(request);

		//Create the request
		SnappyRequest snappyRequest = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/giftcard/customer_purchase")
				.body(body).languageCode(SnappySingleton.getLanguageCode()).build();

		//Send the request
		SnappyRESTClient.genericPost(context, snappyRequest, wrapCallback(context, callback), Void.class);
	}

	public static void membershipCustomerDeposit(Context context, CustomerPurchaseRequest request, SnappyRequestCallback<Void> callback) {
		Gson gson = new Gson();
		String body = gson.toJson(request);

		//Create the request
		SnappyRequest snappyRequest = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/membership/customer_deposit")
				.body(body).languageCode(SnappySingleton.getLanguageCode()).build();

		//Send the request
		SnappyRESTClient.genericPost(context, snappyRequest, wrapCallback(context, callback), Void.class);
	}

	/**
	 * Uses the same purchase endpoint as giftCardPurchase but sends no access-token header. The
	 * buyer is named by email or telephone, plus the checked-in user id when one is given.
	 */
	public static void giftCardPurchaseForOperator(Context context, double amount, String telephone, String sendToEmail, String checkedInUserId, SnappyRequestCallback<GiftCardREST> successHandler) {
		JsonObject json = new JsonObject();
		// The amount goes out as a string from Double.toString, so 20 is sent as "20.0" and 0.1 as
		// "0.1".
		json.addProperty("amount", String.valueOf(amount));

		// The email takes precedence. The telephone is sent only when sendToEmail is null or
		// empty, and in that case a null telephone becomes the text "null". The two are never sent
		// together.
		if (!TextUtils.isEmpty(sendToEmail))
			json.addProperty("sendToEmail", sendToEmail);
		else
			json.addProperty("telephone", String.valueOf(telephone));

		// A null or empty id is left out of the body instead of being sent as an empty string.
		if (!TextUtils.isEmpty(checkedInUserId)) {
			json.addProperty("checkedInUserId", checkedInUserId);
		}

		//Complete the body
		String body = json.toString();

		//Make the request
		SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/giftcard/purchase")
				.body(body).languageCode(SnappySingleton.getLanguageCode()).build();

		SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, successHandler), GiftCardREST.class);
	}

    /**
     * Operator deposit without a token header. Unlike membershipDeposit, the reply is parsed as
     * RewardsPaymentTransactionResponse.
     */
    public static void membershipDepositForOperator(Context context, DepositRequest depositRequest, SnappyRequestCallback<RewardsPaymentTransactionResponse> successHandler) {
        Gson gson = new Gson();
        String body = gson.toJson(depositRequest);

        //Create the request
        SnappyRequest Srequest = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/membership/deposit")
                .body(body).languageCode(SnappySingleton.getLanguageCode()).build();

        //Send the request
        SnappyRESTClient.genericPost(context, Srequest, wrapCallback(context, successHandler), RewardsPaymentTransactionResponse.class);
    }

	/**
	 * The transaction id is sent under the name "id".
	 */
	public static void completePurchaseRequest(Context context, String transactionId, SnappyRequestCallback<Void> callback) {
		String body = jsonBody("id", transactionId);
		SnappyRequest request = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/complete_purchase_request")
				.body(body).languageCode(SnappySingleton.getLanguageCode()).build();

		SnappyRESTClient.genericPost(context, request, wrapCallback(context, callback), Void.class);
	}

	/**
	 * Operator start, customer approve and operator cancel each post their request object as JSON
	 * and expect no parsed reply.
	 */
	public static void initiateMembershipPayment(Context context, OperatorStartMembershipPayRequest request, SnappyRequestCallback<Void> callback) {
		String body = new Gson().toJson(request);

		SnappyRequest genericRequest = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/membership/operator_start_pay")
				.body(body).languageCode(SnappySingleton.getLanguageCode()).build();

		SnappyRESTClient.genericPost(context, genericRequest, wrapCallback(context, callback), Void.class);
	}

	public static void approveMembershipPayment(Context context, CustomerApproveMembershipPayRequest request, SnappyRequestCallback<Void> callback) {
		String body = new Gson().toJson(request);

		SnappyRequest genericRequest = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/membership/customer_approve_pay")
				.body(body).languageCode(SnappySingleton.getLanguageCode()).build();

		SnappyRESTClient.genericPost(context, genericRequest, wrapCallback(context, callback), Void.class);
	}

	public static void cancelMembershipPayment(Context context, OperatorCancelMembershipPayRequest request, SnappyRequestCallback<Void> callback) {
		String body = new Gson().toJson(request);

		SnappyRequest genericRequest = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/membership/operator_cancel_pay")
				.body(body).languageCode(SnappySingleton.getLanguageCode()).build();

		SnappyRESTClient.genericPost(context, genericRequest, wrapCallback(context, callback), Void.class);
	}

	/**
	 * Despite the name, this is a POST with the report request serialized as the JSON body.
	 */
	public static void getDailySummaryReport(Context context, RWSummaryReportRequest request,
											 SnappyRequestCallback<RWSummaryReportResponse> callback) {
		String body = new Gson().toJson(request);

		SnappyRequest genericRequest = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/report")
				.body(body)
				.languageCode(SnappySingleton.getLanguageCode()).build();

		SnappyRESTClient.genericPost(context, genericRequest, wrapCallback(context, callback), RWSummaryReportResponse.class);
	}

	/**
	 * This overload identifies the customer by telephone and posts to a different endpoint from
	 * the FeePayRequest overload. The reply is read as StoreCheckedInUser.
	 */
	public static void membershipFeePay(Context context, String telephone, SnappyRequestCallback<StoreCheckedInUser> callback) {
		String body = jsonBody("telephone", telephone);
		SnappyRequest genericRequest = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/membership/customer_pay_membership_fee")
				.body(body)
				.languageCode(SnappySingleton.getLanguageCode()).build();

		SnappyRESTClient.genericPost(context, genericRequest, wrapCallback(context, callback), StoreCheckedInUser.class);
	}

	/**
	 * Accept and reject send the same {"id": ...} body and differ only in the endpoint.
	 */
	public static void membershipFeePayApprove(Context context, String id, SnappyRequestCallback<Void> callback) {
		String body = jsonBody("id", id);
		SnappyRequest genericRequest = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/membership/operator_accept_membership_fee")
				.body(body)
				.languageCode(SnappySingleton.getLanguageCode()).build();

		SnappyRESTClient.genericPost(context, genericRequest, wrapCallback(context, callback), Void.class);
	}

	public static void membershipFeePayReject(Context context, String id, SnappyRequestCallback<Void> callback) {
		String body = jsonBody("id", id);
		SnappyRequest genericRequest = new SnappyRequest.Builder("https://api.rewards.example/v1/rw/membership/operator_reject_membership_fee")
				.body(body)
				.languageCode(SnappySingleton.getLanguageCode()).build();

		SnappyRESTClient.genericPost(context, genericRequest, wrapCallback(context, callback), Void.class);
	}
	
	/**
	 * Types of login requests
	 */
	public enum MembershipLoginRequest_TYPE {
		/**
		 * Is registering membership and paying minimum deposit
		 */
		PAY, 
		/**
		 * Is checking existence and having zero money
		 */
		CHECK, 
		/**
		 * Is depositing money
		 */
		DEPOSIT, 
		/**
		 * Is registering corp/enterprise
		 */
		REGISTER_CORP, 
		/**
		 * Is migrating account
		 */
		MIGRATE
	}
	
	/**
	 * Gson serializes this class using these field names, so renaming a field changes the JSON the
	 * login endpoint receives. forPay is never assigned in this class, so it is always sent as
	 * false.
	 */
	private static class MembershipLoginRequest {
		
		public String telephone;
		public String corpId;
		/**
		 * If true, scanning customer is paying
		 * If false then scanning customer is crediting
		 */
		public boolean forPay;
		/**
		 * PAY is only the default. membershipLoginCustomer always overwrites it with the caller's
		 * value, and a null type is left out of the body because Gson skips null fields by
		 * default.
		 */
		public MembershipLoginRequest_TYPE type = MembershipLoginRequest_TYPE.PAY;
		public String validationCode;
	}

}
