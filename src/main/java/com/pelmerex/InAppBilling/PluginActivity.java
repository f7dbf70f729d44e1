package com.pelmerex.InAppBilling;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.lab.util.IabHelper;
import com.android.lab.util.IabResult;
import com.android.lab.util.Inventory;
import com.android.lab.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity activity that drives in-app billing through IabHelper and reports each step to a Unity
 * game object as a JSON string.
 */
public class PluginActivity extends UnityPlayerActivity {

	/**
	 * Must differ from other request codes this activity receives, since handleActivityResult only
	 * claims results carrying it.
	 */
	static final int RC_REQUEST = 10001; // request code for the purchase flow
    static final String TAG = "IabPlugin";
    
    /**
     * Static, so the target object set by IabSetup is shared by every instance and survives
     * activity recreation.
     */
    static String GameObjectName = "GameObjectName";
    static boolean EnableDebug = false;
    
    // The helper object
    IabHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	    // very important:
	    if (mHelper != null) {
	        mHelper.dispose();
	        mHelper = null;
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Before IabSetup has run there is no helper, so every result falls to the base class and
		// no purchase result can be delivered.
		DebugLog("onActivityResult("+ requestCode +","+ resultCode +","+ data );
	    if (mHelper != null){
	    	  // Pass on the activity result to the helper for handling
	    	  if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	    		// not handled, so handle it ourselves (here's where you'd
	    		// perform any handling of activity results not related to in-app
	    		// billing...
	    		super.onActivityResult(requestCode, resultCode, data);
	    		}
	    	  else{
	    		DebugLog("onActivityResult handled by IABUtil.");
	    	  }
	  	  }else{
	  		  DebugLog( "Iab is not initialized." );
	  	  } 
	}

	public void DebugLog(String log)
	{
		if( EnableDebug )
		{
			Log.d(TAG, log);
		}
	}
	
	/**
	 * Must be called before BuyItem or ConsumeItem; until then both only log that Iab is not
	 * initialized. Calling it again replaces the helper without disposing the old one.
	 */
	public void IabSetup(final String gameObjectName, final String base64EncodedPublicKey, final boolean enableDebug)
	{
    	GameObjectName = gameObjectName;
		EnableDebug = enableDebug;
		// Create the helper, passing it our context and the public key to verify signatures with
		DebugLog( "Creating IAB helper." );
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		if( enableDebug ){
			mHelper.enableDebugLogging( true, TAG );
		}

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		DebugLog( "Starting setup." );
		mHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				DebugLog("Setup finished. " + result );
				// Unity gets the setup result whether it succeeded or failed; only success goes on
				// to query the inventory.
				UnitySendMessage( "IabSetupFinished", CreateUnityResult(result).toString() );
				
				if( result.isSuccess() ){
					// Query the inventory right after a successful setup
					DebugLog( "Setup successful. Querying inventory." );
					// Every owned "inapp" item found by this query is consumed, so each success
					// produces one ConsumeFinished message per SKU.
					mHelper.queryInventoryAsync( mGotInventoryListener );
				}
			}
		});
	}


	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            DebugLog("Query inventory finished. " + result );
			// Sent before the disposal check, so Unity still hears the result after onDestroy.
			UnitySendMessage("QueryInventoryFinished", CreateUnityResult(result).toString() );
            // Have we been disposed of in the meantime? If so, quit.
            if( mHelper == null )
            {
            	DebugLog( "Iab is not initialized." );
            	return;            	
            }
            
            // A failed query or null inventory ends here with no consumption.
            if( result.isSuccess() && inventory != null )
            {
    			DebugLog("Query inventory was successful.");
				
           		// This is the code that gets all the purchases of type "inapp" and consume
           		// them, so that we can test multiple buys / refunds / etc.
				List<String> inappList = inventory.getAllOwnedSkus( "inapp" );
				for( String inappSku: inappList )
				{
					Purchase purchase = inventory.getPurchase(inappSku);
                    DebugLog( "Consumeing ... " + inappSku );
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
           }
        }   
    };

	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            DebugLog("Purchase finished: " + result + ", purchase: " + purchase );

            // if we were disposed of in the meantime, quit.
            if( mHelper == null )
            {
            	DebugLog( "Iab is not initialized." );
            	return;            	
            }
            
            // On failure or a null purchase no PurchaseFinished message is sent; Unity learns of
            // it only through the log.
            if( result.isSuccess() && purchase != null)
            {
            	try
            	{
                	JSONObject jsonObj = CreateUnityResult(result);
                	jsonObj.put( "itemType", purchase.getItemType() );
                	jsonObj.put( "purchaseInfo", purchase.getOriginalJson() );
                	jsonObj.put( "signature", purchase.getSignature() );
	         	    UnitySendMessage( "PurchaseFinished", jsonObj.toString() );
            	}
            	catch (JSONException e)
            	{
            		// A JSON error drops the whole message, so Unity gets nothing for this
            		// purchase.
            		e.printStackTrace();
            	}
             }
       }
    };
    
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            DebugLog("Consumption finished. Purchase: " + purchase + ", result: " + result);

        	// Sent on failure too; then the JSON holds only "Result", or nothing if result is
        	// null.
        	JSONObject jsonObj = CreateUnityResult(result);
           if( result.isSuccess() && purchase != null )
           {
           		try
           		{
           			jsonObj.put( "OrderId", purchase.getOrderId());
           			jsonObj.put( "Sku", purchase.getSku());
           			jsonObj.put( "purchaseData", purchase.getOriginalJson() );
           			jsonObj.put( "signature", purchase.getSignature() );
           		}
           		catch (JSONException e)
           		{
           			e.printStackTrace();
           		}
           }
        	UnitySendMessage( "ConsumeFinished", jsonObj.toString() );
       }
    };
    
	// public APIs

	/**
	 * The method is to buy item.
	 */
	public void BuyItem(final String itemId, final String payload)
	{
		// Unity calls this from its own thread; the purchase flow is started on the UI thread.
		runOnUiThread( new Runnable()
		{
			@Override 
			public void run() 
			{
				DebugLog( "BuyItem " + itemId );
				if( mHelper != null){
		 			mHelper.launchPurchaseFlow( PluginActivity.this, itemId, RC_REQUEST, 
		 					mPurchaseFinishedListener, payload );
		 		}else{
		 			DebugLog( "Iab is not initialized." );
		 		}					
			}
		});
	}
	
	public void ConsumeItem(final String itemType, final String purchaseInfo, final String signature)
	{
		runOnUiThread( new Runnable()
		{
			@Override 
			public void run() 
			{
				DebugLog( "ConsumeItem (" + itemType + ") " + purchaseInfo );
				if( mHelper != null){
					try{
						// Rebuilds the purchase from the data Unity got in PurchaseFinished;
						// malformed purchaseInfo throws here and no ConsumeFinished is sent.
						mHelper.consumeAsync( new Purchase( itemType, purchaseInfo, signature ), 
								mConsumeFinishedListener);
	     			}catch (JSONException e) {
	     				e.printStackTrace();
	     			}
	     		}else{
	     			DebugLog( "Iab is not initialized." );
	     		}					
			}
		});
	}

	// sends a message to the Unity game object
	public void UnitySendMessage(String functionName, String message){
		UnitySendMessage( GameObjectName, functionName, message );
	}
	
    public void UnitySendMessage(String gameObjectName, String functionName, String message){
    	// init copies the arguments into the runnable's fields before it is queued, so run() uses
    	// the values from this call.
    	runOnUiThread(new Runnable(){
    		String message;
    		String functionName;
    		String gameObjectName;
    		public Runnable init(String setGameObjectName, String setFunctionName, String setMessage) {
    	    	gameObjectName = setGameObjectName;
    	    	functionName = setFunctionName;
    	    	message = setMessage;
    			return this;
    	    }
    		@Override
    		public void run(){
    			UnityPlayer.UnitySendMessage(gameObjectName, functionName, message);
    		}
    	}.init(gameObjectName, functionName, message));
    }

	/**
	 * Yields {"Result": response code}, or an empty object when result is null.
	 */
	JSONObject CreateUnityResult(IabResult result){
		JSONObject jsonObj = new JSONObject();
    	if( result != null ){
    		try{
    			jsonObj.put( "Result", result.getResponse() );
    		}catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    	return jsonObj;
	}
}
