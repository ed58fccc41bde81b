/*
 * Keeps the app's VIP status and per-filter lock flags for style filters, backed by a
 * SharedPreferences file named "VIP" and the Play Billing Library. loadVipFilters is the entry
 * point: it fills ownedFilters from the stored per-filter flags, then loadVipState reads the
 * stored VIP flag and opens a billing connection. That connection's callback rechecks active
 * subscriptions, stores the result through setVip and fetches subscription details into
 * subsPurchases. isPaidFilter and isUnlockedFilter read this shared static state, so their answers
 * depend on loadVipFilters having run and can change once the asynchronous billing check finishes.
 * restorePurchases opens its own connection to query one-time purchases and reports the outcome
 * with a toast.
 */
package com.prinetro.style_transfer.moudle.vip;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.prinetro.style_transfer.MainApplication;
import com.prinetro.style_transfer.data.FilterCatalog.StyleItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import photo.edit.style.transfer.R;

public class VipManager2 {

	/**
	 * Product ids sent, in this order, as the subscription detail query in querySubscriptions.
	 */
	public static final String[] subscriptionIds = {"vip_week", "vip_month", "vip_year"};
	/**
	 * Set only by querySubscriptions on an OK response, so it stays null until then and keeps the
	 * previous list if a later query fails.
	 */
	public static List<SkuDetails> subsPurchases;
	public static List<SkuDetails> inAppPurchases;
	/**
	 * Only these filters get a stored flag read in loadVipFilters, so a filter absent from this
	 * array is never added to ownedFilters.
	 */
	public static final StyleItem[] vipFilters = {
			StyleItem.filter_304, StyleItem.filter_305,
			StyleItem.filter_306, StyleItem.filter_307, StyleItem.filter_308,
			StyleItem.filter_309, StyleItem.filter_310, StyleItem.filter_311,
			StyleItem.filter_312, StyleItem.filter_313, StyleItem.filter_314,

			StyleItem.filter_29, StyleItem.filter_32,

			StyleItem.filter_7, StyleItem.filter_11, StyleItem.filter_12,
			StyleItem.filter_21, StyleItem.filter_22, StyleItem.filter_23,
			StyleItem.filter_24, StyleItem.filter_17, StyleItem.filter_25,
			StyleItem.filter_26, StyleItem.filter_27, StyleItem.filter_28,
			StyleItem.filter_30, StyleItem.filter_31, StyleItem.filter_33,
			StyleItem.filter_34, StyleItem.filter_35, StyleItem.filter_36,

			StyleItem.filter_3, StyleItem.filter_5, StyleItem.filter_8,
			StyleItem.filter_16,

			StyleItem.filter_101, StyleItem.filter_102, StyleItem.filter_103,
			StyleItem.filter_104, StyleItem.filter_105, StyleItem.filter_106,
			StyleItem.filter_107, StyleItem.filter_108, StyleItem.filter_109,
			StyleItem.filter_110, StyleItem.filter_111, StyleItem.filter_112,
			StyleItem.filter_113, StyleItem.filter_114, StyleItem.filter_115,

			StyleItem.filter_201, StyleItem.filter_202, StyleItem.filter_203,
			StyleItem.filter_204, StyleItem.filter_205, StyleItem.filter_206,
			StyleItem.filter_207, StyleItem.filter_208, StyleItem.filter_209,
			StyleItem.filter_210, StyleItem.filter_211, StyleItem.filter_212,
			StyleItem.filter_213, StyleItem.filter_214, StyleItem.filter_215,
			StyleItem.filter_216, StyleItem.filter_217, StyleItem.filter_218,
			StyleItem.filter_219, StyleItem.filter_220, StyleItem.filter_221,
			StyleItem.filter_222, StyleItem.filter_223, StyleItem.filter_224,
			StyleItem.filter_225, StyleItem.filter_226, StyleItem.filter_227,
			StyleItem.filter_228, StyleItem.filter_229, StyleItem.filter_230,
			StyleItem.filter_231, StyleItem.filter_232,
			StyleItem.filter_234,
			StyleItem.filter_237, StyleItem.filter_238, StyleItem.filter_239,
			StyleItem.filter_240, StyleItem.filter_241, StyleItem.filter_242,
			StyleItem.filter_243, StyleItem.filter_244, StyleItem.filter_245,
			StyleItem.filter_246, StyleItem.filter_247, StyleItem.filter_248,
			StyleItem.filter_249, StyleItem.filter_250, StyleItem.filter_251,
			StyleItem.filter_252, StyleItem.filter_253, StyleItem.filter_254,
			StyleItem.filter_255, StyleItem.filter_256, StyleItem.filter_257,
			StyleItem.filter_258, StyleItem.filter_259, StyleItem.filter_260,
			StyleItem.filter_261, StyleItem.filter_262, StyleItem.filter_263,
			StyleItem.filter_264,
			StyleItem.filter_265,
			StyleItem.filter_268,
			StyleItem.filter_269, StyleItem.filter_270, StyleItem.filter_271,
			StyleItem.filter_272, StyleItem.filter_273, StyleItem.filter_274,
			StyleItem.filter_275, StyleItem.filter_276, StyleItem.filter_277,
			StyleItem.filter_278
	};
	/**
	 * Holds filters whose stored flag is absent or true. In this class readFilterFlag only ever
	 * adds to it, so repeated loads never remove an entry.
	 */
	public static Set<StyleItem> ownedFilters = new HashSet<>();  //付费滤镜
	public static Set<StyleItem> unlockedFilters = new HashSet<>();


	/**
	 * Starts false, is replaced by the stored value in loadVipState, and is later replaced by the
	 * billing check through setVip.
	 */
	private static boolean vipState; //vip 状态：存储的标记是否vip
	public static boolean isVip(){
		return vipState;
	}

	/**
	 * Works in two stages: the stored flag gives an immediate answer, then the billing callback
	 * overwrites it. If setup fails or the service disconnects, the stored value stays in place.
	 */
	private static void loadVipState(Context ctx){
		SharedPreferences p = ctx.getSharedPreferences("VIP", Context.MODE_PRIVATE);
		vipState = p.getBoolean("is_vip", false);

		final BillingClient.Builder builder =
				BillingClient.newBuilder(ctx);
		// The library requires pending purchases to be enabled before build().
		builder.enablePendingPurchases();
		builder.setListener(new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

			}
		});
		final BillingClient billingClient = builder.build();
		// This normally begins some IO and tells the lib to update the caches
		// asynchronously. onBillingSetupFinished will be called when it
		// finishes.
		billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Zero is the library's OK code. Any other setup result leaves vipState as loaded
				// from preferences and skips the detail query.
				if (billingResult.getResponseCode() == 0) {
					// Have access to a valid Google Play Store app.
					// Start queries.
					Purchase.PurchasesResult queryResult = billingClient.queryPurchases("subs");
					// A failed purchase query keeps the current VIP state, but the subscription
					// detail query below still runs.
					if (queryResult.getResponseCode() == 0) {
						List<Purchase> purchases = queryResult.getPurchasesList();
						boolean subscribed = false;
						if(purchases != null){
							for(Purchase purchase : purchases){
								// Only PURCHASED counts. For example, a list with one PENDING and
								// one PURCHASED entry sets subscribed, while a list of only
								// PENDING entries, an empty list or null clears VIP.
								if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
									subscribed = true;
									break;
								}
							}
						}
						if(!subscribed){
							//没有Subscription,说明已经过期
							VipManager2.setVip(false);
						}else{
							//有一些Subscription,属于Vip
							VipManager2.setVip(true);
						}
					}
					// Passing null means the results are only cached in subsPurchases and no
					// caller is notified.
					querySubscriptions(billingClient, null);
				}
			}

			@Override
			public void onBillingServiceDisconnected() {}
		});

	}


	/**
	 * Builds a new client on every call. The success toast shows whenever the in-app purchase
	 * query returns OK. A failed query or a dropped connection shows the failure toast, while a
	 * non-OK setup result shows no toast at all.
	 */
	public static void restorePurchases(final Context context){
		final BillingClient billingClient;

		final BillingClient.Builder builder =
				BillingClient.newBuilder(context);
		builder.enablePendingPurchases();
		builder.setListener(new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

			}
		});
		billingClient = builder.build();
		// This normally begins some IO and tells the lib to update the caches
		// asynchronously. onBillingSetupFinished will be called when it
		// finishes.
		billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == 0) {
					// Have access to a valid Google Play Store app.
					// Start queries.

					Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
					if(result.getResponseCode() == 0) {
						for(Purchase purchase : result.getPurchasesList()) {
							if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
								for(StyleItem item : StyleItem.values()){
								}
							}
						}
						Toast.makeText(context, R.string.restore_success, Toast.LENGTH_LONG).show();
					}else{
						//error
						Toast.makeText(context, R.string.restore_fail, Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				Toast.makeText(context, R.string.restore_fail, Toast.LENGTH_LONG).show();
			}
		});

	}


	/**
	 * load filter state
	 * @param c context
	 */
	public static void loadVipFilters(Context c){
		SharedPreferences p = c.getSharedPreferences("VIP", Context.MODE_PRIVATE);
		// getAll takes one snapshot of the file, so the loop looks up every flag in a map instead
		// of reading each preference separately.
		Map<String, ?> all = p.getAll();
		for(StyleItem item : vipFilters) {
			readFilterFlag(item, all);
		}
		// Runs after the filter flags are read. The VIP check carries on asynchronously after this
		// method returns.
		loadVipState(c);
	}

	/**
	 * A VIP user sees no filter as paid. Otherwise a filter is paid when it is in ownedFilters;
	 * for example, filter_304 with no stored flag counts as paid.
	 */
	public static boolean isPaidFilter(StyleItem item){
		if(vipState){
			//vip
			return false;
		}
		return ownedFilters.contains(item);
	}

	private static void readFilterFlag(StyleItem item, Map<String, ?> all){
		// The key is "filter_vip" plus the enum name, for example "filter_vipfilter_304". A stored
		// false leaves the filter out, while a missing key or a non-Boolean value counts as true.
		Object r = all.get("filter_vip"+item.name());
		boolean locked = r instanceof Boolean ? (Boolean)r : true;
		if(locked){
			ownedFilters.add(item);
		}
	}

	/**
	 * Uses the same VIP short-circuit as isPaidFilter; otherwise membership in unlockedFilters
	 * decides the result.
	 */
	public static boolean isUnlockedFilter(StyleItem item){
		if(vipState){
			//vip
			return false;
		}
		return unlockedFilters.contains(item);
	}


	/**
	 * 标记是否vip并保存
	 * @param isVip 是否vip
	 */
	public static void setVip(boolean isVip) {
		// The in-memory value changes before the write, so readers see the new state at once.
		// commit blocks the calling thread until the write is done. The application instance is
		// used instead of a passed Context so this can be called from inside billing callbacks.
		vipState = isVip;
		SharedPreferences p = MainApplication.getInstance()
				.getSharedPreferences("VIP", Context.MODE_PRIVATE);
		p.edit().putBoolean("is_vip", isVip)
				.commit();
	}


	public interface QueryCallback{
		void onResult(BillingResult billingResult, List<SkuDetails> skuDetailsList);
	}
	/**
	 * Requests details for every id in subscriptionIds as type "subs". The callback, if given, is
	 * told of every response, failed ones included, and receives the raw list even when
	 * subsPurchases was not updated.
	 */
	public static void querySubscriptions(BillingClient billingClient, final QueryCallback callback){
		List<String> subs = new ArrayList<String>();
		for(String sub : subscriptionIds){
			subs.add(sub);
		}
		SkuDetailsParams.Builder skuQueryBuilder = SkuDetailsParams.newBuilder();
		skuQueryBuilder.setSkusList(subs);
		skuQueryBuilder.setType("subs");
		billingClient.querySkuDetailsAsync(skuQueryBuilder.build(), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				if(billingResult.getResponseCode() == 0){
					VipManager2.subsPurchases = skuDetailsList;
				}
				if(callback!=null) {
					callback.onResult(billingResult, skuDetailsList);
				}
			}
		});
	}

}
