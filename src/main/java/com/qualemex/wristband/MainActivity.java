/*
 * Main screen of the app: it hosts four fragment pages in a ViewPager that is kept in step with
 * four action-bar tabs, and it builds a share intent for a PNG image. onCreate fills shared static
 * state in Common (the activity, data buffers, the fragment array and the BLE object) before
 * anything reads it. The lifecycle methods drive Bluetooth: onResume starts it, and both a
 * cancelled enable request and onDestroy stop it and end the process.
 */
package com.qualemex.wristband;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends FragmentActivity {

	/**
	 * Pager whose current page follows the selected tab, and whose page changes select the
	 * matching tab.
	 */
	private ViewPager myViewPager;
	private static final int TAB_ONE = 0;
	private static final int TAB_TWO = 1;
	private static final int TAB_THREE = 2;
	private static final int TAB_FOUR = 3;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		getMenuInflater().inflate(R.menu.main, menu);	

        menu.findItem(R.id.menu_item_share);    //Share Button

        // The share intent is set only here, when the menu is created, so the image it carries is
        // produced at that moment.
        Common.mShareActionProvider = (ShareActionProvider) 
                menu.findItem(R.id.menu_item_share).getActionProvider();
        // On IOException the trace is printed and the provider is left without a share intent.
        try {
			Common.mShareActionProvider.setShareIntent(getDefaultShareIntent());
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;

    }
	
	//  Share intent carrying the generated PNG achievement image
	public Intent getDefaultShareIntent() throws IOException 
	{
 
		// Common.genPNG() runs first, and only then is the intent pointed at png/attach.png under
		// external storage.
		Common.genPNG();
		
		File myDir=new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"png/");
		File myAttachFile = new File(myDir, "attach.png");

		ArrayList<Uri> imageUris = new ArrayList<Uri>();
		imageUris.add(Uri.fromFile(myAttachFile));
		
		Intent i = new Intent();
 
		i.setType("image/png");
		// ACTION_SEND_MULTIPLE takes its stream as a list, so the single file Uri is wrapped in an
		// ArrayList.
		i.setAction(Intent.ACTION_SEND_MULTIPLE);
		i.putExtra(Intent.EXTRA_SUBJECT, "Hey, take a look at how I hitted my Act2Fit target");
		i.putExtra(Intent.EXTRA_TITLE, "Hey, take a look at how I hitted my Act2Fit target");		

		i.putExtra(Intent.EXTRA_TEXT, "This is my Act2Fit achievement!");
		i.putExtra(Intent.EXTRA_STREAM, imageUris);
	
		return i;
	} //end function	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// These Common fields are set before the fragments and BLE object are created, which may
		// read them.
		Common.toastEnabled = false;
		Common.mActivity=this;
		
		Common.macAddress = "00:00:00:00:00:00";
		// History buffer is 30 rows of 16 bytes, and the sleep buffer is 288 bytes.
		Common.dataHistory = new byte[30][16];
		Common.dataSleep = new byte[288];			
			
		setContentView(R.layout.activity_main);

		// The array must be filled before the adapter is used, because MyAdapter.getItem indexes
		// it directly.
		Common.arrFragment = new Fragment[4];
		Common.arrFragment[0] = new DashboardFragment();
		Common.arrFragment[1] = new HistoryFragment();
		Common.arrFragment[2] = new SleepFragment();
		Common.arrFragment[3] = new SettingFragment();
			
		MyAdapter myFragmentPagerAdapter = new MyAdapter(getSupportFragmentManager());

		myViewPager = (ViewPager) findViewById(R.id.pager);

		// With four pages, a limit of three keeps every page alive once created.
		myViewPager.setOffscreenPageLimit(3);										
		myViewPager.setAdapter(myFragmentPagerAdapter);

		// initToast must come before printToast below.
		Common.initToast();
		setupTabs();

		// Swipes select the tab, and tab selection sets the page, so the two stay in step in both
		// directions.
		myViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// when swiping between different sections, select the corresponding tab. 
				getActionBar().setSelectedNavigationItem(position);
			}
		});

		Common.printToast("Instantiating BLE");
		Common.mBLE = new BLE();
	}
	

	// Result of the Bluetooth enable request (REQUEST_ENABLE_BT).
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Bluetooth enable request cancelled, then exit
		if(requestCode==Common.REQUEST_ENABLE_BT && resultCode== RESULT_CANCELED)
		{
			// If the user refuses to enable Bluetooth, BLE is stopped and the whole process exits.
			Common.mBLE.bleStop();
			this.finish();
			System.exit(0);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		Common.isInFront   = true;
		
		// onResume runs after onCreate, which assigns mBLE, and Bluetooth is reinitialised on
		// every return to the foreground.
		if(Common.mBLE != null)
		{			
			Common.mBLE.initBT();
		}


		// Check if device supports Bluetooth Low Energy.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Common.printToast("No LE Supported!");
			finish();		
			System.exit(0);
		}		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// isInFront is cleared on pause, so it is true only between onResume and onPause.
		Common.isInFront = false;
		Common.cancelToast();

	}

	@Override
	protected void onStop () {
		super.onStop();
		Common.cancelToast();		
	}
	
	@Override
	protected void onDestroy() {
		
		// BLE is stopped before System.exit ends the process.
		Common.mBLE.bleStop();
		Common.cancelToast();
		this.finish();
		System.exit(0);		
		super.onDestroy();

	}
	
	private void setupTabs()
	{
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// One listener serves all tabs, and each callback hides the soft keyboard if a view has
		// focus.
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

				//Hide Keyboard
				View view = MainActivity.this.getCurrentFocus();
				if(view != null)
					MainActivity.this.hideKeyboard(view);
			}            

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) 
			{

				// Tab position equals page index because tabs are added in the same order as
				// Common.arrFragment.
				myViewPager.setCurrentItem(tab.getPosition());

				//Hide Keyboard

				final View view = MainActivity.this.getCurrentFocus();
				if(view != null) 
					MainActivity.this.hideKeyboard(view);

			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				//Hide Keyboard
				View view = MainActivity.this.getCurrentFocus();

				if(view != null) 
					MainActivity.this.hideKeyboard(view);
			}
		};
		// Note that all 4 tabs share the same callback listener
		actionBar.addTab(actionBar.newTab().setCustomView(R.layout.tab_one).setTabListener(tabListener));
		actionBar.addTab(actionBar.newTab().setCustomView(R.layout.tab_two).setTabListener(tabListener));
		actionBar.addTab(actionBar.newTab().setCustomView(R.layout.tab_three).setTabListener(tabListener));
		actionBar.addTab(actionBar.newTab().setCustomView(R.layout.tab_four).setTabListener(tabListener));

	}	
	
	
	//--- MyAdapter
	public class MyAdapter extends FragmentPagerAdapter {
		
	    /**
	     * Must match the four entries of Common.arrFragment, since getItem is called with indexes
	     * 0 to 3.
	     */
	    private final int PAGE_COUNT = 4;
	      
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}				

		@Override
		public Fragment getItem(int i) {
			return Common.arrFragment[i];
		}

		@Override
		public int getCount() {				
			return PAGE_COUNT;
		}		

	}

    public void hideKeyboard(View view)
    {
        // Uses Common.mActivity, which is assigned in onCreate.
        InputMethodManager inputMethodManager =(InputMethodManager)Common.mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);    
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }	
}
