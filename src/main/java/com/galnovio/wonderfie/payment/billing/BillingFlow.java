/*
 * Runs one in-app purchase of a StorageItem through BillingHelper as a chain of asynchronous
 * callbacks. startSetup builds the helper and starts setup, and a successful setup queries the
 * inventory. An existing purchase of the same item owned by this member is consumed first; then
 * the purchase flow is launched, and a verified purchase is consumed before purchaseCallback gets
 * the result. The item and callback stored by startSetup are read at each later step, and every
 * callback returns early when billingHelper is null. The host activity must pass its
 * onActivityResult calls in so the helper can finish the purchase flow.
 */
package com.galnovio.wonderfie.payment.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Message;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.payment.service.StorageItem;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.util.StringCodec;
import com.galnovio.wonderfiepayment.R;

public class BillingFlow {
	
	private Activity activity;
	
	/**
	 * Each startSetup call creates a new one, and the asynchronous listeners below check it for
	 * null before acting on a result.
	 */
	private BillingHelper billingHelper;
	
	/**
	 * Gets the outcome of consuming the new purchase: on success a message whose obj is the
	 * purchase payload, on failure a null message.
	 */
	private MessageCallback purchaseCallback;
	
	/**
	 * Set by startSetup; its item code picks the product that queryInventory looks up and
	 * launchPurchaseFlow buys.
	 */
	private StorageItem selectedItem;

	public BillingFlow(Activity activity) {
		super();
		this.activity = activity;
	}
	
	/**
	 * Consume play purchase asynchronously.
	 */
	private void consumePurchase(final Purchase purchase, final MessageCallback successMessageCallback, final MessageCallback failureMessageCallback) {
		// Either callback may be null and is then skipped; both are called with a null caller
		// message, and only success carries a message.
		billingHelper.consumeAsync(purchase, new BillingHelper.ConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, BillingResult result) {
                Logger.debug(getClass(), "Consumption finished. Purchase: " + purchase + ", result: " + result);

                // if we were disposed of in the meantime, quit.
                if (billingHelper == null) return;

                if (result.isSuccess()) {
                    Logger.debug(getClass(), "Consumption successful. Provisioning.");
                    if (successMessageCallback != null) {
                    	Message message = new Message();
                    	message.obj = purchase.getPayload();
                    	successMessageCallback.handleCallBack(null, message);
                    }
                }
                else {
                	if (failureMessageCallback != null) {
                		failureMessageCallback.handleCallBack(null, null);
                	}
                }
            }
		});
	}
	
	/**
	 * Runs after a successful setup, so a consumable item already held by this member is used up
	 * before it is bought again.
	 */
	private void queryInventory() {
        /*
         * Check if owned
         * 
         */
        billingHelper.queryInventoryAsync(new BillingHelper.QueryInventoryListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
                Logger.debug(getClass(), "Query inventory finished.");

                // Have we been disposed of in the meantime? If so, quit.
                if (billingHelper == null) return;

                // Is it a failure?
                if (result.isFailure()) {
                	Toast.makeText(WFApp.getInstance(), "Failed to query inventory: " + result, Toast.LENGTH_SHORT).show();
                	
                    return;
                }
                // A held purchase is consumed only if verifyPurchase matches it to the current
                // member; a purchase tied to another account is left alone and the new purchase
                // starts directly.
                Purchase itemPurchase = inv.getPurchase(selectedItem.getItemCode());
                if (itemPurchase != null && verifyPurchase(itemPurchase)) {
                	/*
                	 * Yes, consume it then
                	 */
                	Logger.debug(getClass(), "Consuming it before buy it.");
                	// If this consumption fails, no new purchase is launched; the user only sees
                	// the network error toast.
                	consumePurchase(inv.getPurchase(selectedItem.getItemCode()), new MessageCallback() {
						@Override
						public void handleCallBack(Message callerMessage, Message senderMessage) {
							/*
		        			 * Buy it
		        			 */
		        	    	launchPurchaseFlow();
						}
					}, new MessageCallback() {
						@Override
						public void handleCallBack(Message callerMessage, Message senderMessage) {
							 Toast.makeText(WFApp.getInstance(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
						}
					});
                } else {
                	/*
                	 * Not owned. Buy it.
                	 */
                	launchPurchaseFlow();
                }
            }
        });
	}
	
	private void launchPurchaseFlow() {
		// The member's user number goes out as the payload, the same value verifyPurchase later
		// compares with the purchase's account id.
		String payload = MemberManager.getInstance().getUserNumber();
    	billingHelper.launchPurchaseFlow(activity, selectedItem.getItemCode(), 10001,
        new BillingHelper.PurchaseFinishedListener() {
                public void onPurchaseFinished(BillingResult result, Purchase purchase)
                {
                    Logger.debug(getClass(), "Purchase finished: " + result + ", purchase: " + purchase);

                    // if we were disposed of in the meantime, quit.
                    if (billingHelper == null) return;

                    // A failed flow stops here before verification, so purchaseCallback is never
                    // called and only the toast reports it.
                    if (result.isFailure()) {
                    	Toast.makeText(WFApp.getInstance(), "Error purchasing: " + result, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!verifyPurchase(purchase)) {
                    	Toast.makeText(WFApp.getInstance(), "Error purchasing. Authenticity verification failed.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Logger.debug(getClass(), "Purchase successful.");
                    // One callback serves as both success and failure handler, so a failed
                    // consumption still reaches the caller, but with a null message.
                    consumePurchase(purchase, purchaseCallback, purchaseCallback);
                }
            }, payload);
	}
	
	/**
	 * Results that arrive before startSetup has created the helper are dropped.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (billingHelper == null) return;
        billingHelper.handleActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Overwrites any earlier item, callback and helper, so a second call starts a fresh chain for
	 * the new item.
	 */
	public void startSetup(StorageItem selectedItem, MessageCallback purchaseCallback) {
		this.selectedItem = selectedItem;
		this.purchaseCallback = purchaseCallback;
		
        // The decoded string is passed unchanged to the BillingHelper constructor.
        String decoded = StringCodec.decode("B5RPGD1515DD21ZX05KLEH15SXOLNPIHIDQKOLVSKPMPUTQP050501LLXXZXWXYSHHXXTTOPRP35STTTUXSXMP25JDSXQL05GD01QPB5B0JCYTRKTTTTFHMLRLLLCHWXZTHGGHDGGHMPA1DDUTIDOLXTXXZS55OPGDKKMPUTMLQLYTZX40PKLLB1A5A5SWB105LLVWFGFDA0A1TTUT45YWROIDTS51KPHDZWUXFDPPEHVT25UX55VXJDUXEDGD0515ZTB1YW40WXKPDHQLQLML04XTB0FGTTWTRLJHSSNPZSDDYXB1RP25DDVSMPYTSXJDGCZXZTFHHDJDSX44B1CHGHDHB4TT01EDZTMPB5EHQPFHPLUXUTXTQP51MPRP21NPYX44KPVXLL14DGLLCDSTIDKLSXZTMPYTEGUT15JHCDPP51USPLPOA101HCKLDHFGDDDH51YS15NO1141ZXLP21IHGH21GDLPRLZTRLWT20OLHHXSGCOL55QPB1ZXPPNLB501GDRLDDB1DCLOJDDHXXDHPL34YX25TXTX31MPFD51TXA1EHOP0141PL355015A4HDHDHD21TXCHFGPP05DDRPSS21YXZWPPTSGDDD41PLUTMPQP0434QPJCDHSXVTJD21WWXXIHUS11OLGHEDQL30JG45HDCGRPUWA5CH11KLTXNLCDTTVW51KLXW41NL15GHZWPLSTYT40TT51GHKPHHTWJH00EDHHUXEHIDST35VTEDDHQPUXQL043455IH2111OPDHFHWXKL", "hvwonderfie");
        
        // Create the billing helper.
        billingHelper = new BillingHelper(activity, decoded);
					
			// Enable debug logging.
			billingHelper.enableDebugLogging(true);
			
			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
				public void onSetupFinished(BillingResult result)
				{
					Logger.debug(getClass(), "Setup finished.");
					
					// A failed setup ends the chain here with a toast, and the inventory is never
					// queried.
					if (!result.isSuccess()) {
						Toast.makeText(WFApp.getInstance(), "Problem setting up in-app billing: " + result, Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Have we been disposed of in the meantime? If so, quit.
					if (billingHelper == null) return;
					
					// Setup is done. Now, let's get an inventory of stuff we own.
					Logger.debug(getClass(), "Setup successful. Querying inventory.");
					queryInventory();
				}});
	}
	
	/**
	 * Returns true only when Play services reports SUCCESS. A user-recoverable error shows the
	 * library's error dialog, and any other code shows the app's own alert; both cases return
	 * false.
	 */
	public boolean checkPlayServices() {
    	int checkGPlay = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (checkGPlay != com.google.android.gms.common.ConnectionResult.SUCCESS) {
            if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(checkGPlay)) {
            	com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(checkGPlay, activity, 2).show();
            } else {
            	AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(R.string.wf_member_share_gplus_login_error).setCancelable(true);
            	AlertDialog alert = builder.create();
            	alert.show();
            }
            return false;
        }else{
        	return true;
        }
	}
	
	// Accepts the purchase only if it belongs to the current member.
	boolean verifyPurchase(Purchase purchase) {
		// The test is exact string equality against MemberManager's user number, which
		// launchPurchaseFlow sends as the payload.
		String devPayload = purchase.getAccountId();
		
		if (MemberManager.getInstance().getUserNumber().equals(devPayload)) {
			return true;
		}else{
			return false;
		}
	}
	
}
