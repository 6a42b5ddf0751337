/*
 * Runs Google Play Billing one-time purchases and reports results to Unity's "Game" object through
 * GooglePayResult, or to Logcat when the helper was built with an Activity. createBillingClient
 * must run first. pay then connects if needed, queries the product's details and launches the
 * purchase screen. The billing client calls onPurchasesUpdated, which forwards each completed
 * purchase as "signature&originalJson". When the product is already owned, queryPurchases consumes
 * the owned in-app purchases and sends each consume result as a bare response code, so Unity
 * receives two message formats on the same method. Whichever getHelper overload runs first creates
 * the shared instance.
 */
package com.gt.poputar.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.gt.poputar.CurrentEnv;
import com.gt.poputar.PoputarActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class GooglePayHelper implements PurchasesUpdatedListener{
    /**
     * Null until createBillingClient runs; every billing call goes through this client.
     */
    private BillingClient mBillingclient;
    private static GooglePayHelper helper;
    private Activity activity;
    private CurrentEnv env = CurrentEnv.Unity;


    private GooglePayHelper(){
        super();
        // Taken from PoputarActivity.sContext at construction; launchBillingFlow needs it to show
        // the purchase screen.
        activity = (PoputarActivity.sContext);
    }

    private GooglePayHelper(Activity _act){
        super();
        env = CurrentEnv.Other;
        activity = (_act);
    }

    public static GooglePayHelper getHelper() {
        if(helper == null){
            // The first call of either overload fixes env and activity; later calls ignore their
            // Activity argument.
            helper = new GooglePayHelper();
        }
        return helper;
    }

    public static GooglePayHelper getHelper(Activity _act) {
        if(helper == null){
            helper = new GooglePayHelper(_act);
        }
        return helper;
    }

    public void createBillingClient(Context context) {

        // Enables pending purchases for one-time products, so purchases can arrive in PENDING
        // state; onPurchasesUpdated forwards only PURCHASED ones.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();
        // Registers this object as the listener, so every purchase update arrives in
        // onPurchasesUpdated.
        mBillingclient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases(pendingPurchasesParams)
                .build();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // A null or empty list means no purchase came back. Only ITEM_ALREADY_OWNED leads to more
        // work; for any other code except NETWORK_ERROR, which is only logged, nothing happens and
        // Unity is not told.
        if (list == null || list.size() <= 0) {//漏单时list为null
            int resposeCode = billingResult.getResponseCode();
            if (resposeCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {//已经购买
                // The owned purchase is consumed through queryPurchases, so Unity then gets the
                // consume response code rather than a purchase payload.
                queryPurchases();
            } else if (resposeCode == BillingClient.BillingResponseCode.NETWORK_ERROR) {
                Log.w("GooglePayHelper", "Network error during purchase");
            }
        } else{//购买完成
            int responseCode = billingResult.getResponseCode();

            if (responseCode == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : list) {
                    // Purchases in PENDING state are skipped here, and this method does not
                    // consume them.
                    if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        if(env.equals(CurrentEnv.Unity)){
                            // Sends the signature, then "&", then the purchase's original JSON;
                            // nothing is consumed on this path.
                            UnityPlayer.UnitySendMessage("Game","GooglePayResult", purchase.getSignature()+"&"+purchase.getOriginalJson());
                        }
                        else{
                            Log.d("musiccp_android_log_java:GooglePayHelper","GooglePayResult："+purchase.getSignature()+"&"+purchase.getOriginalJson());
                        }
                    }
                }
            }
        }
    }


    public void pay(final String productId) {
        // When the client is ready, the product query starts at once. Otherwise the else branch
        // connects first, and it uses mBillingclient directly, so createBillingClient must already
        // have run.
        if (mBillingclient != null && mBillingclient.isReady()) {//调起支付
            querySkuDetailsAsync(productId);
        } else//链接服务
            mBillingclient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    // Only a successful setup goes on to the product query; a failed setup or a
                    // disconnect ends the flow without notifying anyone.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {//链接服务完成后，调起支付流程
                        querySkuDetailsAsync(productId);
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
    }

    /**
     * 调起购买界面
     *
     * @param productDetails
     */
    void launchBillingFlow(ProductDetails productDetails) {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

        // Each flow carries exactly one product.
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build()
        );
        // Shows the purchase screen over the activity captured at construction; the outcome
        // arrives in onPurchasesUpdated, not here.
        mBillingclient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build());
    }

    /**
     * Log tag used by consumePurchase.
     */
    final String TAG = "musiccp_android_log_java:Tag";
    /**
     * 购买流程
     *
     * @param productId
     */
    void querySkuDetailsAsync(final String productId) {
        List<QueryProductDetailsParams.Product> productDetailsList = new ArrayList<>();
        //商品1
        productDetailsList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productDetailsList)
                        .build();

        mBillingclient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         QueryProductDetailsResult productDetailsResult) {
                        // check billingResult
                        // process returned productDetailsList
                        List<ProductDetails> productDetails = productDetailsResult.getProductDetailsList();
                        // A null list, a non-OK code or no matching id each end the purchase
                        // without a message to Unity.
                        if (productDetails!=null) {
                            int result = billingResult.getResponseCode();
                            if (result == BillingClient.BillingResponseCode.OK) {
                                for (ProductDetails details : productDetails){
                                    // Starts a flow for every returned entry whose id equals the
                                    // requested one.
                                    if(productId.equals(details.getProductId())){
                                        launchBillingFlow(details);
                                    }
                                }
                            }
                        }
                    }}
        );
    }

    /**
     * 查询已购买的商品并消耗
     */
    private void queryPurchases() {
        PurchasesResponseListener purchaseResult = new PurchasesResponseListener() {
            //查询结果回调
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                // Consumes each non-null returned purchase; consumePurchase itself skips any that
                // are not in PURCHASED state.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (Purchase purchase : list) {
                        if (purchase != null)
                            consumePurchase(purchase);
                        int purchaseState;
                        if (purchase != null)
                         purchaseState = purchase.getPurchaseState();
                    }
                }else{
                    // When the query fails, Unity receives the response code as decimal text
                    // through string concatenation.
                    if(env.equals(CurrentEnv.Unity)){
                        UnityPlayer.UnitySendMessage("Game","GooglePayResult", ""+billingResult.getResponseCode());
                    }
                    else{
                        Log.d("musiccp_android_log_java:GooglePayHelper","GooglePayResult:"+billingResult.getResponseCode());
                    }
                }
            }
        };
        // Queries only INAPP purchases, the same product type that querySkuDetailsAsync uses.
        mBillingclient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                purchaseResult);
    }

    public void consumePurchase(Purchase purchase) {
        // The method is public and can be called directly; it does nothing unless the client
        // exists and the purchase is in PURCHASED state.
        if (mBillingclient != null && purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log.i(TAG, "消耗商品：" + "商品id：" + purchase.getProducts() + "商品OrderId：" + purchase.getOrderId());
            // Consumption is keyed by purchase token, which lets the same one-time product be
            // bought again.
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            ConsumeResponseListener listener = new ConsumeResponseListener() {//实现消耗完毕回调
                @Override
                public void onConsumeResponse(BillingResult billingResult, String s) {
                    // Only the ERROR code stops here; every other code, including other failures,
                    // goes on to Unity and the log.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                        Log.d("musiccp_android_log_java:GooglePayHelper","GooglePayResult："+billingResult.getResponseCode());
                        return;
                    }
                    if(env.equals(CurrentEnv.Unity)){
                        // A successful consume arrives in Unity as "0", the value of
                        // BillingResponseCode.OK.
                        UnityPlayer.UnitySendMessage("Game","GooglePayResult", ""+billingResult.getResponseCode());
                    }
                    Log.d("musiccp_android_log_java:GooglePayHelper","GooglePayResult："+billingResult.getResponseCode());
                    Log.i("musiccp_android_log_java:TAG", "消费成功: ");
                }
            };
            //开始消耗
            mBillingclient.consumeAsync(consumeParams, listener);
        }
    }
}
