package com.dorrotro.pluginappsdkoob;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorrotro.android.client.utils.Logger;

/**
 * Hosts the scanner fragment from ScanQRCode, added only once camera permission is granted.
 */
public class ScanQRCodeFragment extends FragmentActivity 
{
    public final static String TAG = "ScanQRCodeFragment";
	private static final int RESULT_PERMISSION_CAMERA = 0; /* Result Code*/
    private static final String[] PERMISSION_CAMERA = 
        {
        Manifest.permission.CAMERA
        };
	static Fragment mFragment;
	private static final String CONTAINER_ID = "containerId";
	private int mContainerId = View.NO_ID;
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
        // The theme is set before super.onCreate so it takes effect. Holo supplies the action bar
        // that addScannerFragment uses.
        setTheme(android.R.style.Theme_Holo);

        super.onCreate (savedInstanceState);
        if (savedInstanceState != null)
            mContainerId = savedInstanceState.getInt(CONTAINER_ID, View.NO_ID);

        // Request camera permissions.
        this.checkCameraPermissions ();

	}

    private void checkCameraPermissions ()
        {
        // For Marshmallow and up systems.
        // See if camera permissions are granted.
        int cameraPermission = ContextCompat.checkSelfPermission(ScanQRCodeFragment.this, Manifest.permission.CAMERA);
        if (cameraPermission == PackageManager.PERMISSION_GRANTED)
            {
			this.addScannerFragment();
            }
        else
            {
            Logger.w (TAG, "Camera permission is not granted.");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                // requestPermissions exists only from M on, so below that no request is made here.
                requestPermissions(PERMISSION_CAMERA, RESULT_PERMISSION_CAMERA);
                }
			} // Permissions.
        } // checkCameraPermissions()
    
    private void addScannerFragment ()
	{

		Logger.i(TAG, "Created ScanQRCodeFragment ...");

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// statically create the layout
		LinearLayout layout = new LinearLayout(getApplicationContext());
		// The generated id gives the fragment transaction a container to add into. A recreated
		// activity keeps that id, as the fragment manager puts the restored fragment back into it.
		if (mContainerId == View.NO_ID)
			mContainerId = View.generateViewId();
		layout.setId(mContainerId);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.parseColor("#ffffff"));
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		setContentView(layout, param);

		mFragment = ScanQRCode.getScanCodeFragment();
		FragmentManager fm = getSupportFragmentManager();
		// A recreated activity has its scanner fragment restored, so it is added only once.
		if (fm.findFragmentByTag("scanCodeFragment") != null)
			return;
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(layout.getId(), mFragment, "scanCodeFragment");

        // Called from onCreate or from the permission callback. commitAllowingStateLoss avoids an
        // exception if state was already saved.
        ft.commitAllowingStateLoss();
	}

	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(CONTAINER_ID, mContainerId);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		// If Camera Permission granted, then add fragment to activity.
    		// If not, exit.
    		if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
    			{
    			this.addScannerFragment();
    			}
            else
    			{
				// Don't have the necessary permissions to proceed. exit.
				finish ();
    			}

    } // onRequestPermissionsResult


	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		int id = item.getItemId ();
		  
	  // The home arrow enabled in addScannerFragment closes the scanner.
	  if (id == android.R.id.home) 
			{
			finish ();
	    return true;
			}
	  else
			{
	    return super.onOptionsItemSelected(item);
			}
	}
}
