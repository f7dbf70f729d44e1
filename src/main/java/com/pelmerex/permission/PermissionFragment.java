package com.pelmerex.permission;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/*
This class is to request system permission by manual,
Pre-M, you can use manifests to grant the permission but
on M, you need to request user by this.
 */

/**
 * Fragment that requests the user to grant a permission.
 * <p/>
 * The fragment will attach to the activity and pass back the user's choice via
 * {@link Listener}.
 */
public class PermissionFragment
    extends Fragment {

    /**
     * Scoped to this fragment, so it only has to differ from this fragment's own other requests.
     */
    private static final int RC_REQUEST = 10000; // request code for the permission request

    /**
     * Receives the first permission and whether it was granted.
     */
    public interface Listener {
        /**
         * Callback called when the user has made a decision
         *
         * @param granted {@code true} if the permission was granted by the user
         */
        void onResult(String permission, boolean granted);
    }

    private Listener mListener;
	public void SetListener(Listener listener)
	{
		mListener = listener;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Requires a "permission" argument; without arguments getArguments() is null and this
		// throws.
		String permission = getArguments().getString("permission");
        // Runs on each creation, so a recreated fragment asks again.
        requestPermissions(new String[] {permission} , RC_REQUEST );
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ){
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        // An empty grantResults (interrupted request) or an unset listener sends no callback, yet
        // the fragment is still removed.
        if( RC_REQUEST == requestCode && grantResults.length > 0 && null != mListener ){
            // Only one permission is requested at a time
            mListener.onResult( permissions[0] , PackageManager.PERMISSION_GRANTED == grantResults[0] );
        }
        
	    // Removes itself whatever the outcome, so each request leaves nothing attached.
	    FragmentTransaction fragmentTransaction = this.getActivity().getFragmentManager().beginTransaction();
	    fragmentTransaction.remove(this);
        fragmentTransaction.commit();
	}
}
