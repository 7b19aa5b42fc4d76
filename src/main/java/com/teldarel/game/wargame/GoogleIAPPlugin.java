/*
 * Connects Unity to Google Play Billing for one-time in-app products through one shared instance.
 * Unity calls init with comma-separated product ids, which starts the billing connection; when
 * setup succeeds, the product details are loaded into skuDetails and owned purchases are checked
 * again. pay looks up a product in skuDetails and opens the purchase sheet, and the outcome
 * arrives in onPurchasesUpdated. Every purchased item, whether new or found by the query, is sent
 * to Unity as its JSON and then consumed so it can be bought again. Failures reach Unity as
 * OnPayFailed messages.
 */
package com.teldarel.game.wargame;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GoogleIAPPlugin implements  PurchasesUpdatedListener, BillingClientStateListener,
         ProductDetailsResponseListener , PurchasesResponseListener{
    /**
     * Created lazily by getInstance and set back to null by onDestroy.
     */
    private static GoogleIAPPlugin _instance;
    private BillingClient _billingClient;
    static final String TAG = "GoogleIAPPlugin";
    static final int RC_REQUEST = 88888;

    /**
     * Product ids in the order init received them. They build the details query, and their count
     * is the number of entries expected when details arrive. skuDetails below is filled only by a
     * successful details response, and pay reads it.
     */
    private List<String> _skuList = new ArrayList<String>();
    /** Listing of available skus from Google Play. Keyed by sku. */
    public Map<String, ProductDetails> skuDetails = new HashMap<String,ProductDetails>();


    /**
     * Builds a new instance whenever none is held, including after onDestroy. A new instance has
     * no billing client until init runs on it.
     */
    public static GoogleIAPPlugin getInstance(){
        if(_instance==null){
            _instance = new GoogleIAPPlugin();

        }
        Log.d(TAG,"get googleIPAPlugin");
        return _instance;
    }

    /**
     * Calls must come from Unity after UnityPlayer.currentActivity exists, because the client is
     * built on that activity.
     */
    public  void init(String skuIds){
        Log.d(TAG,"google iap plugin init");

        // array to list
        String[] arrayData = skuIds.split(",");
        // "gold,gems" adds two ids. Trailing commas add no empty ids, but an empty string adds one
        // empty id. Ids are appended, so a second init call adds to the ids already held.
        Collections.addAll(_skuList, arrayData);

         // setListener routes purchase results to onPurchasesUpdated. enablePendingPurchases lets
         // the client return purchases in the PENDING state, which processPurchases logs and
         // leaves alone.
         _billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                .setListener(this)
                 .enablePendingPurchases()
                .build();
        if (!_billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            // Returns at once; the outcome arrives later in onBillingSetupFinished.
            _billingClient.startConnection(this);
        }

        // Sent right after the connection is started, before setup finishes. When Unity receives
        // it, skuDetails may still be empty and pay may still fail.
        UnityHelper.AndroidToUnityOnInit("IAP init complete!");

    }
    @Override
    public void onBillingSetupFinished(BillingResult billingResult){

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG,"onBillingSetupFinished: " + responseCode + " " + debugMessage);
        // Both queries need a connected client, so they run only on OK. Any other code ends the
        // flow here with no retry.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            querySkuDetails();
            queryPurchases();
        }
    }

    @Override
    public void onBillingServiceDisconnected(){
        Log.d(TAG,"onBillingServiceDisconnected");
        // Reconnects at once with the same listener, so every successful reconnect reloads the
        // details and checks purchases again.
        _billingClient.startConnection(this);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases){
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        // Only OK, USER_CANCELED, DEVELOPER_ERROR and ITEM_ALREADY_OWNED lead to an action. Other
        // codes are only logged, and Unity gets no reply for them.
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onPurchasesUpdated: " + responseCode + " " + debugMessage);
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases == null) {
                Log.d(TAG, "onPurchasesUpdated: null purchase list");
                processPurchases(null);
                return;
            } else {
                processPurchases(purchases);
                return;
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
            // "cancel" lets Unity tell a user cancel apart from the "fail" sent for the errors
            // below.
            UnityHelper.AndroidToUnityOnPayFailed("cancel");
        } else if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.");

            UnityHelper.AndroidToUnityOnPayFailed("fail");

        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
            UnityHelper.AndroidToUnityOnPayFailed("fail");
        }
    }

    /**
     * Handles both new purchases from onPurchasesUpdated and owned ones from
     * onQueryPurchasesResponse. A null list means there is nothing to do.
     */
    private void processPurchases(List<Purchase> purchaseList) {
        int purchaseCount;
        if (purchaseList != null) {
            purchaseCount = purchaseList.size();
            Log.d(TAG, "processPurchases: " + purchaseCount + " purchase(s)");
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
            return;
        }

        Iterator<Purchase> iterator = purchaseList.iterator();
        while(iterator.hasNext()) {
            Purchase purchase = iterator.next();
            // Only completed purchases are reported and consumed.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                // Unity is told before consumption starts, and the consume result is never
                // reported back to Unity.
                UnityHelper.AndroidToUnityOnPay(  purchase.getOriginalJson());

                ConsumeParams consumePurchaseParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();


                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // 消耗型商品已经被消耗掉
                            Log.d(TAG,purchaseToken + "被消耗掉了");

                        }
                    }
                };
                // Consumption runs asynchronously, and its listener only logs success. A purchase
                // that fails to consume stays owned, so the next queryPurchases returns it and it
                // is sent to Unity again.
                _billingClient.consumeAsync(consumePurchaseParams, listener);
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                // Pending purchases are neither reported nor consumed. They come back through a
                // later update or query once they are completed.
                Log.i(TAG,"未完成购买-已挂起");
            }
        }

    }

    /**
     * Queries only one-time products, the same type that querySkuDetails requests and
     * processPurchases consumes.
     */
    public void queryPurchases() {
        if (!_billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }

        Log.d(TAG, "queryPurchases: INAPP");
        QueryPurchasesParams  param =  QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        // The result arrives in onQueryPurchasesResponse.
        _billingClient.queryPurchasesAsync(param, this);


    }
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases){
        // The response code is not checked. Any non-null list goes to processPurchases.
        if (billingResult == null) {
            Log.i(TAG, "queryPurchases: null purchase result");
            processPurchases(null);
        } else {
            if (purchases == null) {
                Log.i(TAG, "queryPurchases: null purchase list");
                processPurchases(null);
            } else {
                processPurchases(purchases);
            }

        }
    }

    /**
     * Always returns false, so MainActivity passes every result on to its superclass.
     */
    protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        return false;
    }

    /**
     * 查询商品信息
     */
    public void querySkuDetails() {
        Log.d(TAG, "querySkuDetails");

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        // One INAPP product entry per id, in _skuList order.
        for(int i=0;i<_skuList.size();i++){
            String _id = _skuList.get(i);
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(_id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            productList.add(product);
        }
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        Log.i(TAG,"querySkuDetailsAsync");
        // The result arrives in onProductDetailsResponse.
        _billingClient.queryProductDetailsAsync(queryProductDetailsParams,this);

    }
    @Override
    public void onProductDetailsResponse(BillingResult billingResult,List<ProductDetails> productDetailsList) {
        if (billingResult == null) {
            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        // default comes before OK, but the order of cases doesn't change which case matches. Only
        // OK replaces skuDetails; every other code keeps the previous map.
        switch(responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                int expectedSkuDetailsCount = _skuList.size();
                if (productDetailsList == null) {
                    // Replaced with an empty map, so pay fails for every id until a later response
                    // fills it.
                    this.skuDetails = new HashMap<>();
                    Log.e(TAG, "onSkuDetailsResponse: Expected " + expectedSkuDetailsCount + ", Found null SkuDetails. Check to see if the SKUs you requested are correctly published in the Google Play Console.");
                } else {
                    // A fresh map replaces the old one instead of merging with it, so ids missing
                    // from this response can no longer be bought.
                    this.skuDetails = new HashMap<>();
                    Iterator<ProductDetails> iterator = productDetailsList.iterator();

                    while(iterator.hasNext()) {
                        ProductDetails productDetails = iterator.next();
                        String sku = productDetails.getProductId();
                        this.skuDetails.put(sku, productDetails);
                    }

                    // The ids are keys, so duplicates collapse. With init("a,a"), the expected
                    // count is 2 but the found count is 1, which logs the mismatch.
                    int foundSkuDetailsCount = this.skuDetails.size();
                    if (foundSkuDetailsCount == expectedSkuDetailsCount) {
                        Log.i(TAG, "onSkuDetailsResponse: Found " + foundSkuDetailsCount + " SkuDetails");
                    } else {
                        Log.e(TAG, "onSkuDetailsResponse: Expected " + expectedSkuDetailsCount + ", Found " + foundSkuDetailsCount + " SkuDetails. Check to see if the SKUs you requested are correctly published in the Google Play Console.");
                    }
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
        }
    }
    /**
     * 购买商品
     */
    public void pay(String productId, String extra) {
        try {
            // Null when the id is missing from skuDetails.
            ProductDetails sd = this.skuDetails.get(productId);
                Log.d(TAG,"pay: sd "+sd);
                // With a null sd, this call throws, and the catch below reports the failure.
                Log.d(TAG,"pay sd getSubscriptionOfferDetails  "+sd.getSubscriptionOfferDetails());

                List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
                productList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(sd)
                        .build());
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productList)
                        .build();
                // Opens the purchase screen. The final result comes later through
                // onPurchasesUpdated, not from this return value.
                BillingResult result = _billingClient.launchBillingFlow(UnityPlayer.currentActivity, flowParams);
                if(result.getResponseCode() != BillingClient.BillingResponseCode.OK){
                    Log.e(TAG,"Billing failed: + " + result.getDebugMessage());
                    // Sends the same fixed text for every non-OK code. The actual cause is only in
                    // the log.
                    UnityHelper.AndroidToUnityOnPayFailed("Error launching purchase flow. Another async operation in progress");
                }

            return;
        } catch (Exception e) {
            Log.d(TAG,"pay："+"Exception  "+e);
            UnityHelper.AndroidToUnityOnPayFailed("Error launching purchase flow. Another async operation in progress");
            // On an exception, complain also shows a dialog to the player, in addition to the
            // Unity message.
            complain("Error launching purchase flow. Another async operation in progress.");
        }
    }


    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    /**
     * Builds the dialog on UnityPlayer.currentActivity with one OK button that only dismisses it.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(UnityPlayer.currentActivity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }


    /**
     * Sends "test" through the Unity bridge, which lets Unity confirm that PluginManager receives
     * messages.
     */
    public void testMessage(){

        UnityHelper.AndroidToUnityOnMessage("test");
    }
    public void onDestroy() {
        // Cleared first, so the next getInstance builds a new instance. This instance's client is
        // still closed below.
        _instance = null;

        Log.d(TAG, "ON_DESTROY");
        // endConnection runs only on a connected client.
        if (_billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            _billingClient.endConnection();
        }

    }
    public  void exit(){

    };

}
