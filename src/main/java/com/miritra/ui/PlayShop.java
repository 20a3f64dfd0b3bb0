/*
 * Runs the in-app store: it connects the Play billing client, loads details for the paid themes
 * and tip products, restores owned themes into SharedPreferences, starts purchases, and finishes
 * them by acknowledging theme packs or consuming tips. refresh connects if needed and calls query,
 * whose callback calls restore; restore writes the ownership flags and then passes every returned
 * purchase to process, which onPurchasesUpdated also feeds. The busy flag and the status text are
 * shared UI state. Each billing callback moves to the UI thread before touching them, the product
 * map or the token set, then runs the changed callback.
 */
package com.miritra.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Google Play cosmetic, restore, and tip purchase host. Runtime failures are nonfatal. */
final class PlayShop implements PurchasesUpdatedListener {
    /**
     * Only the ids that isPaid accepts become Play products; the other themes count as owned
     * through owns without any purchase.
     */
    static final String[] THEMES = {"ice","sunset","mint","stadium","club","finalnight","international"};
    /**
     * Both arrays hold seven entries, so NAMES gives a display name at the same index as each
     * THEMES id, and the two must be edited together.
     */
    static final String[] NAMES = {"Ice Blue","Sunset","Fresh Mint","Stadium Gold","Club Colors","Final Night","International Summer"};
    /**
     * Tip sizes become product ids through tip(). Tips are consumed after purchase, so restore
     * never records them as owned.
     */
    static final String[] TIPS = {"small","medium","large"};
    /**
     * key is the trimmed Base64 public key from resources. An empty key stops refresh, makes ready
     * false and makes verify reject every purchase.
     */
    final Activity activity; final SharedPreferences prefs; final Runnable changed; private final BillingClient client; private final String key;
    /**
     * products is keyed by Play product id and rebuilt on each query. processing holds the tokens
     * being handled, so a purchase that arrives from both restore and onPurchasesUpdated is not
     * acknowledged or consumed twice.
     */
    private final Map<String, ProductDetails> products = new HashMap<>(); private final Set<String> processing = new HashSet<>();
    /**
     * busy blocks refresh, buy and ready while a store call is outstanding. status is the text
     * shown to the user and starts as the not-configured message.
     */
    boolean busy=false; String status="Purchases aren’t available until the Google Play release is configured.";
    /**
     * Example: pack("club") gives "com.example.miritra.cosmetic.club", which is both the Play
     * product id and the prefs key for ownership.
     */
    static String pack(String id){return "com.example.miritra.cosmetic."+id;} static String tip(String size){return "com.example.miritra.tip."+size;}

    /**
     * This object is the purchases listener, so finished purchase flows arrive in
     * onPurchasesUpdated. Pending one-time purchases are enabled, which is why process must check
     * the purchase state.
     */
    PlayShop(Activity a, Runnable changed){activity=a; this.changed=changed; prefs=a.getSharedPreferences("cosmetics",Activity.MODE_PRIVATE); key=a.getString(R.string.play_billing_public_key).trim(); client=BillingClient.newBuilder(a).setListener(this).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).enableAutoServiceReconnection().build(); }
    /**
     * notifyChange always runs changed on the UI thread, whichever thread calls it.
     */
    void close(){client.endConnection();} void notifyChange(){activity.runOnUiThread(changed);}
    /**
     * Falls back to "ice" when the stored theme is unknown or is a paid theme no longer owned; for
     * example, a stored "club" without its pack flag yields "ice".
     */
    String selected(){String s=prefs.getString("theme","ice"); return owns(s)?s:"ice";}
    /**
     * A theme is owned when it is listed in THEMES and is either free or has its pack flag set.
     */
    static boolean isPaid(String theme){return java.util.Set.of("club","finalnight","international").contains(theme);} boolean owns(String theme){return Arrays.asList(THEMES).contains(theme)&&(!isPaid(theme)||prefs.getBoolean(pack(theme),false));} boolean ready(String id){return !busy&&client.isReady()&&!key.isEmpty()&&products.containsKey(id);}
    /**
     * Uses the first one-time offer's formatted price; a missing product or an empty offer list
     * shows "Unavailable".
     */
    String price(String id){ProductDetails d=products.get(id); List<ProductDetails.OneTimePurchaseOfferDetails> offers=d==null?null:d.getOneTimePurchaseOfferDetailsList(); return offers==null||offers.isEmpty()?"Unavailable":offers.get(0).getFormattedPrice();}
    /**
     * commit writes synchronously, so the status can say whether the choice was saved. Unknown or
     * unowned themes are ignored with no status change.
     */
    void apply(String theme){if(Arrays.asList(THEMES).contains(theme)&&owns(theme)){status=prefs.edit().putString("theme",theme).commit()?"Look applied on this device.":"Couldn’t save the look. Try again."; notifyChange();}}

    /**
     * Without a key the store stays idle and only the status changes. Otherwise busy is set before
     * connecting; a successful setup leads to query, and a setup error or a disconnect clears busy
     * through fail.
     */
    void refresh(){ if(busy)return; if(key.isEmpty()){status="Store setup is pending. Preview every look; all referee tools remain free."; notifyChange(); return;} busy=true; notifyChange(); if(client.isReady()) query(); else client.startConnection(new BillingClientStateListener(){public void onBillingSetupFinished(BillingResult r){if(r.getResponseCode()==BillingClient.BillingResponseCode.OK)query(); else fail("Google Play is unavailable. Try again later.");} public void onBillingServiceDisconnected(){fail("Store disconnected. Match recording is unaffected.");}}); }
    /**
     * Free themes have no Play product, so only paid themes and tips are requested.
     */
    private void query(){List<QueryProductDetailsParams.Product> list=new ArrayList<>(); for(String t:THEMES)if(isPaid(t))list.add(item(pack(t))); for(String s:TIPS)list.add(item(tip(s)));
        // products is cleared first so a failed query leaves no stale details. restore then runs
        // whatever the result was, and busy stays set until restore finishes.
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(list).build(),(r,res)->activity.runOnUiThread(()->{ products.clear(); if(r.getResponseCode()==BillingClient.BillingResponseCode.OK)for(ProductDetails d:res.getProductDetailsList())products.put(d.getProductId(),d); status=products.isEmpty()?"Purchases not available yet.":"One-time purchases only. Tips unlock no features."; restore(); }));}
    private QueryProductDetailsParams.Product item(String id){return QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.INAPP).build();}
    /**
     * Checks the signature over the purchase's original JSON with the configured RSA key. A
     * decode, key or signature error returns false instead of throwing, so a malformed key rejects
     * every purchase.
     */
    private boolean verify(Purchase p){try{if(key.isEmpty())return false; PublicKey publicKey=KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key,Base64.DEFAULT))); Signature s=Signature.getInstance("SHA1withRSA"); s.initVerify(publicKey); s.update(p.getOriginalJson().getBytes(StandardCharsets.UTF_8)); return s.verify(Base64.decode(p.getSignature(),Base64.DEFAULT));}catch(Exception ignored){return false;}}
    /**
     * Without a ready client it goes through refresh, which reconnects and calls back here. One
     * unverified purchase aborts the whole restore before prefs change. Every paid pack flag is
     * rewritten from the owned set, so a pack missing from the results is revoked, and a selected
     * paid theme that is no longer owned resets to "ice". Purchases go to process only after
     * commit succeeds.
     */
    void restore(){ if(!client.isReady()){refresh(); return;} busy=true;notifyChange(); client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),(r,purchases)->activity.runOnUiThread(()->{ if(r.getResponseCode()!=BillingClient.BillingResponseCode.OK){fail("Restore didn’t complete. Existing looks remain available offline.");return;} for(Purchase p:purchases)if(!verify(p)){fail("Purchase verification failed. Try restoring again.");return;} Set<String> owned=new HashSet<>(); for(Purchase p:purchases)if(p.getPurchaseState()==Purchase.PurchaseState.PURCHASED)owned.addAll(p.getProducts()); SharedPreferences.Editor e=prefs.edit(); for(String t:THEMES)if(isPaid(t))e.putBoolean(pack(t),owned.contains(pack(t))); if(isPaid(selected())&&!owned.contains(pack(selected())))e.putString("theme","ice"); if(!e.commit()){fail("Couldn’t save restored purchases. Please retry."); return;} busy=false; status="Cosmetics refreshed. Tips are not restorable.";for(Purchase p:purchases)process(p);notifyChange();})); }
    /**
     * Returns with no message when the store is not ready or no offer exists. busy stays set until
     * onPurchasesUpdated clears it, or until fail does when the launch result is not OK.
     */
    void buy(String id){if(!ready(id))return; ProductDetails d=products.get(id); List<ProductDetails.OneTimePurchaseOfferDetails> offers=d.getOneTimePurchaseOfferDetailsList(); if(offers==null||offers.isEmpty())return; busy=true;notifyChange(); BillingFlowParams.ProductDetailsParams param=BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d).setOfferToken(offers.get(0).getOfferToken()).build(); BillingResult result=client.launchBillingFlow(activity,BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(param)).build()); if(result.getResponseCode()!=BillingClient.BillingResponseCode.OK)fail("Purchase couldn’t start. Refresh the store and try again.");}
    /**
     * A cancel gets its own message; any other error, or OK with null purchases, gets the generic
     * failure text.
     */
    @Override public void onPurchasesUpdated(BillingResult result,List<Purchase> purchases){activity.runOnUiThread(()->{busy=false; if(result.getResponseCode()==BillingClient.BillingResponseCode.OK&&purchases!=null)for(Purchase p:purchases)process(p);else status=result.getResponseCode()==BillingClient.BillingResponseCode.USER_CANCELED?"Purchase canceled. Nothing changed.":"Purchase didn’t complete. Try again."; notifyChange();});}
    /**
     * Flags are committed before acknowledging or consuming, so a saved unlock never waits on the
     * Play round trip.
     */
    private void process(Purchase p){
        if(!verify(p)){status="Purchase could not be verified. Nothing unlocked.";return;}
        if(p.getPurchaseState()!=Purchase.PurchaseState.PURCHASED){status="Purchase pending. Nothing unlocked yet.";return;}
        // A token already in the set is skipped; each path below removes it again, either at once
        // or in its billing callback.
        if(!processing.add(p.getPurchaseToken()))return;
        // A purchase may list several products. Each paid pack sets its prefs flag, and any tip id
        // marks the purchase as a tip.
        SharedPreferences.Editor editor=prefs.edit();boolean theme=false,tip=false;for(String product:p.getProducts()){for(String name:THEMES)if(isPaid(name)&&product.equals(pack(name))){editor.putBoolean(product,true);theme=true;}for(String size:TIPS)if(product.equals(tip(size)))tip=true;}
        // Products this code does not sell are ignored, and the token is released.
        if(!theme&&!tip){processing.remove(p.getPurchaseToken());return;}
        // The token is released so that a later restore can retry the save.
        if(!editor.commit()){processing.remove(p.getPurchaseToken());status="Couldn’t save purchase. Restore to retry.";return;}
        // Tips are consumed so they can be bought again; the callback removes the token it is
        // given from processing.
        if(tip)client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),(r,token)->activity.runOnUiThread(()->{processing.remove(token);status=r.getResponseCode()==BillingClient.BillingResponseCode.OK?"Thank you for supporting Miritra! No features changed.":"Tip processing is incomplete. Refresh the store to retry.";notifyChange();}));
        else if(!p.isAcknowledged())client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),r->activity.runOnUiThread(()->{processing.remove(p.getPurchaseToken());status=r.getResponseCode()==BillingClient.BillingResponseCode.OK?"Pack purchased. Choose Apply to use it.":"Purchase acknowledgement pending. Refresh to retry.";notifyChange();}));
        else{processing.remove(p.getPurchaseToken());status="Cosmetics restored.";}
    }
    /**
     * Posts to the UI thread, so billing callbacks can call it; it always clears busy along with
     * setting the message.
     */
    private void fail(String message){activity.runOnUiThread(()->{busy=false;status=message;notifyChange();});}
}
