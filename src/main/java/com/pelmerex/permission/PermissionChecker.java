/*
 * Bridges Android runtime permission checks and requests to a Unity game object. Checks ask
 * ActivityCompat directly. A request adds a PermissionFragment that asks the system and calls back
 * onResult here. onResult then forwards the decision to the game object's "onResult" method on the
 * UI thread.
 */
package com.pelmerex.permission;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class PermissionChecker
	implements PermissionFragment.Listener
{
    static final String TAG = "PermissionChecker";
    
	private Activity mActivity; 
	private String mGameObjectName = "GameObjectName";
	private boolean mDebug;

	public PermissionChecker(Activity activity, String gameObjectName, boolean debug){
		mActivity = activity;
		mGameObjectName = gameObjectName;
		mDebug = debug;
	}
	
	@Override
	public void onResult(String permission, boolean granted){
		// The message is only "true" or "false" from String.valueOf(granted); the permission name
		// is not passed on.
		UnitySendMessage( "onResult", String.valueOf(granted) );
	}

    public boolean CheckSelfPermission(String permission){
    	Debug( "CheckSelfPermission " + permission );
       // Below API 23 (M) this always returns true without asking; from M on, it compares the
       // current grant state with PERMISSION_GRANTED.
       return ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission( mActivity, permission ) );
    }
    
    public boolean ShouldShowRequestPermissionRationale(String permission){
    	Debug( "ShouldShowRequestPermissionRationale " + permission );
    	return ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
    }
    
	public void RequestPermission(String permission){
    	Debug( "RequestPermission " + permission );
        // Each call adds a new fragment. Its onCreate reads the "permission" argument, so
        // setArguments and SetListener must run before the commit.
        PermissionFragment fragment = new PermissionFragment();
		Bundle bdl = new Bundle(1);
        bdl.putString("permission", permission);
        fragment.setArguments(bdl);
        fragment.SetListener(this);
	    FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
        fragmentTransaction.add( fragment, "permission_fragment" );
        fragmentTransaction.commit();
    }

     // Debugging utils
	public void Debug(String message){
		if( mDebug ){
			Log.d( TAG, message );
		}
	}
    
	public void ToastLong(final String message){
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				Toast.makeText(mActivity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}	

	public void ToastShort(final String message){
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				Toast.makeText(mActivity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	// sends a message to the Unity game object
	public void UnitySendMessage(final String functionName, final String message){
		// Messages to UnityPlayer are posted to the activity's UI thread.
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				UnityPlayer.UnitySendMessage( mGameObjectName, functionName, message );
			}
		});
	}
}
