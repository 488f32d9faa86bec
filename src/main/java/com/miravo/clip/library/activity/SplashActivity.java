/*
 * Shows a splash image while application settings are fetched, then hands off to MainActivity or,
 * when the settings name a replacement app, to that app. onCreate requests the settings, reads the
 * display time and starts downloading a remote splash, with a 500 ms fallback to the bundled one.
 * Whichever image appears first starts a timer in splashShowing that waits, polls for the settings
 * and retries the request up to twice before finishing. The settings callback stores them, starts
 * podcast and image prefetches, and may set the redirect flag, which stops both the timer and
 * onPause from launching MainActivity.
 */
package com.miravo.clip.library.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.ImageView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.PodcastFragment;
import com.miravo.clip.library.fragment.StationSearchFragment;
import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.Iadapter.IPodcastModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.MAMSModelAdapter;
import com.miravo.library.adapter.PodcastModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.miravo.library.utility.ImageDownloader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * <h1>Application launcher activity launches the main activity</h1>
 * <p>
 * Displays a splash page if it exists, launches the main activity.
 * </p>
 * <p>
 * See General class for details on error catching/handling and logging.
 * </p>
 *
 */
public class SplashActivity extends FragmentActivity implements IImageDownloaderCallback, IPodcastModelCallback, IMAMSModelCallback
{	
  ImageView mSplashView;
	Bitmap mDefaultSplash;
	private boolean mSplashShown = false;
	/**
	 * Value returned by LocalModel.setMAMSApplication for the downloaded settings; stays false
	 * when none arrive, and is passed to MainActivity as initialize_state.
	 */
	private boolean mInitializeState = false;
	/**
	 * Set by the first non-null settings result; later results are ignored and the polling stops
	 * waiting.
	 */
	private boolean mMAMSApplicationDownloaded = false;
	/**
	 * Once set, neither the splash timer nor onPause launches MainActivity; the redirect or
	 * replace dialog finishes the activity instead.
	 */
	private boolean mReplacementRedirect = false;
	/**
	 * Requests repeated after the first; with a maximum of 2 there are at most three settings
	 * requests in all.
	 */
	long mTotalRetries = 0;
	long mMaxRetries = 2;
	/**
	 * Wait before polling starts; replaced from the settings in initializeState and zeroed for
	 * each retry.
	 */
	long mDelayMillis = 3000;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    try { General.Log.v(); } catch (Exception e) {}

    setContentView(R.layout.splash);

    mSplashView = (ImageView)findViewById(R.id.splash_image);

    LocalModel.getAdvertisingId();

    // Started before the splash is set up so the request runs while the image loads; its result
    // arrives through onMAMSApplicationResult.
    getMAMSApplication(this);
     
    initializeState();
    
    fetchSplash();
  }
  
  @Override
  protected void onPause()
  {
	  super.onPause();
	  
	  try { General.Log.v(); } catch (Exception e) {}
		
	  // Finishing the splash screen, other than for a replacement-app redirect, launches
	  // MainActivity, reusing the launch intent so its extras pass through. Leaving it for home or
	  // a rotation launches nothing.
	  if(!mReplacementRedirect && isFinishing())
	  {
		  Intent mainIntent;
	
		  mainIntent = getIntent();
	
		  mainIntent.setClass(this, MainActivity.class);
	
		  mainIntent.putExtra("initialize_state", mInitializeState);
	
		  startActivity(mainIntent);
	  }
  }
  
  protected void initializeState()
  {
	  try { General.Log.v(); } catch (Exception e) {}

	  String splashPageDisplayTime = null;
	  
	  // Bundled splash bitmap, passed as the download's default and shown by the fallback in
	  // showSplash.
	  mDefaultSplash = ImageDownloader.decodeSampledBitmapFromResource(getResources(), R.drawable.splash, 639, 1136);
	  
	  splashPageDisplayTime = LocalModel.getMAMSSplashPageDisplayTime(String.valueOf(3));

	  // The stored time is whole seconds as text, defaulting to "3", which becomes 3000 ms; text
	  // that isn't a whole number throws here.
	  mDelayMillis = Long.parseLong(splashPageDisplayTime) * 1000;
  }

  private void fetchSplash()
  {
    try { General.Log.v(); } catch (Exception e) {}

    // This activity is the download callback, so onShouldImageBeShown can start the timer if the
    // remote image arrives first.
    LocalModel.getSharedImageManager().download(LocalModel.getMAMSSplashPageURL(""), -1, -1, mSplashView, mDefaultSplash, this);
    
    showSplash();
  }
  
  private void  showSplash()
  {
	  try { General.Log.v(); } catch (Exception e) {}

	    new Handler().postDelayed(new Runnable()
	    {
	    	public void run()
	    	{
	    		try { General.Log.v(); } catch (Exception e) {}

	    		// Fallback: if no downloaded image started the timer within 500 ms, show the
	    		// bundled image and start it now.
	    		if(!mSplashShown){
	    			splashShowing();
				    mSplashView.setImageBitmap(mDefaultSplash);			    	
	    		}
	    	}
	    }, 500);
  }
  
  private void splashShowing()
  {
		try { General.Log.v(); } catch (Exception e) {}

	  	mSplashShown = true;
	  	
	    new Handler().postDelayed(new Runnable()
	    {
	    	// These counters belong to this runnable, which reposts itself, so they persist across
	    	// polls; each retry creates a new runnable with a fresh 5000 ms budget.
	    	long totalTime = 0;
	    	long maxTime = 5000;
	    	long waitTime = 500;

	    	public void run()
	    	{
	    		try { General.Log.v(); } catch (Exception e) {}

	    		if(!mMAMSApplicationDownloaded)
	    		{
					// Polls every 500 ms for up to 5000 ms for the settings download. It posts
					// itself again rather than sleeping, so the result can arrive on this thread
					// meanwhile.
					if(!mReplacementRedirect &&
											!mMAMSApplicationDownloaded &&
											totalTime < maxTime)
					{					
						totalTime += waitTime;

						new Handler().postDelayed(this, waitTime);

						return;
					}
	    		}
	    		
			    if(!mReplacementRedirect)
			    {
			    	// With the default 3 s and no settings ever arriving: 3000 ms wait plus 5000
			    	// ms polling, then two retries with zero delay and 5000 ms polling each, so
			    	// the activity finishes after about 18000 ms.
			    	if(!mMAMSApplicationDownloaded && mTotalRetries < mMaxRetries)
			    	{
			    		mTotalRetries++;
			    		
			    		mDelayMillis = 0;
			    		
			    		getMAMSApplication(SplashActivity.this);
			    		
			    		splashShowing();
			    	}
			    	else
			    	{
						// Reached once the settings are in or the retries are used up, and only
						// without a redirect.
						finish();			    		
			    	}
			    }
	    	}
	    }, mDelayMillis);
  }

	@Override
	public boolean onShouldImageBeShown(ImageView iamgeView, Bitmap bitmap)
	{
		try { General.Log.v(); } catch (Exception e) {}
		
		// Whichever comes first, this callback or the fallback in showSplash, starts the timer;
		// true is returned only in that first case.
		if(!mSplashShown)
		{
			splashShowing();
			
			return true;
		}
		
		return false;
	}

	@Override
	public void onImageCached(Uri uri, Bitmap bitmap)
	{
		try { General.Log.v(); } catch (Exception e) {}
	}
  
	 /**
	   *  Attempts to load the MAMS Application schema.
	   *
	   * Requires the callback interface for the result.
	   * 
	   * The object is invoked and the MAMS Application schema returned by a callback.
	   * 
	   * @param 	IMAMSModelCallback 	Application callback for MAMS Application model.
	   *   
	   */
	  public void getMAMSApplication(IMAMSModelCallback callback)
	  {
	    try { General.Log.v(); } catch (Exception e) {}

	    // The adapter reports back through onMAMSApplicationResult or onMAMSApplicationException
	    // on the given callback; the URL comes from the applicationSettingsQuery string resource.
	    MAMSModelAdapter adapter = new MAMSModelAdapter(callback);
	    
	    adapter.get(LibraryActivity.resolveMAMSURL(getBaseContext(), getBaseContext().getResources().getString(R.string.applicationSettingsQuery)));
	  }

	  /**
	   * Load only local data or attempt to reload remote data.
	   * 
	   * Callback for application MAMS Application data retrieval task result.
	   * 
	   * @param 	String 	JSONString of Application description.
	   *   
	   */
	  @Override
	  public void onMAMSApplicationResult(String MAMSApplication)
	  {
	    try { General.Log.v(MAMSApplication); } catch (Exception e) {}

	    if(!mMAMSApplicationDownloaded && MAMSApplication != null)
	    {
	    	// Read before the new settings are stored, so a missing or empty copy marks a first
	    	// run, the only case that prefetches station images.
	    	JSONObject existingmamsApplication = LocalModel.getMAMSApplication();
	    	
	    	mInitializeState = LocalModel.setMAMSApplication(MAMSApplication);

			mMAMSApplicationDownloaded = true;

	    	if(LocalModel.getIsPortalApp() && 
							(existingmamsApplication == null || 
	    					existingmamsApplication.length() == 0 ) &&
								Boolean.parseBoolean(LocalModel.getMAMSAppSearchEnabled(String.valueOf(true))))
			  {
		    	String feedsURL = LocalModel.getMAMSFindableFeeds(null);
		    	
		    	if(feedsURL != null && feedsURL.length() > 0)
		    	{
		    		StationSearchFragment.trickleDownloadImages(this, feedsURL);
		    	}
			  }
	    	
			  // Runs after the new settings are stored, so the podcasts-enabled flag that
			  // getPodcasts reads comes from this download.
			  getPodcasts();
			
	        boolean honorReplacementConfig = false;
	        
	    	try
	    	{
					// Boolean.valueOf gives true only for the text "true", ignoring case; a
					// missing resource leaves the check off.
					honorReplacementConfig = Boolean.valueOf(getResources().getString(R.string.honorReplacementConfig));
	    	}
	    	catch(Exception ex){}

	 		if(honorReplacementConfig)
	 		{
	 			try
	 			{
		 			JSONObject mams;
			    	
		 			// Parsing only gates the block: text that isn't a JSON object throws and skips
		 			// the replacement check, while the URL and scheme are read through LocalModel.
		 			if((mams = new JSONObject(MAMSApplication)) != null)
		 			{
		 				String replacementAppURL = null;
		 				
		 				if(!TextUtils.isEmpty(replacementAppURL = LocalModel.getMAMSReplacementAppURL(null)))
		 				{
		 					// Set before any dialog shows, so the pending splash timer won't
		 					// finish the activity and launch MainActivity meanwhile.
		 					mReplacementRedirect = true;
		 					
		 					final String replacementAppScheme = LocalModel.getMAMSReplacementAppScheme(null);
		 					
		 					try
		 					{
				 				if(!TextUtils.isEmpty(replacementAppScheme))
				 				{
			 						// The scheme is first tried as a URI; a handler in another
			 						// package gets the redirect, while one in this package falls
			 						// through to replace.
			 						Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(replacementAppScheme));
			 						
				 					ComponentName comp = intent.resolveActivity(getBaseContext().getPackageManager());
				 					
				 					if(comp != null)
				 					{
					    				if(!getBaseContext().getPackageName().equals(comp.getPackageName()))
					    				{
					    					redirect(intent);
					    					
					    					return;
					    				}
				 					}
				 					else if(!getBaseContext().getPackageName().equals(replacementAppScheme))
				 					{
				 					  // When no activity handles it as a URI, the scheme is tried
				 					  // as a package name, unless it equals this package's own
				 					  // name.
				 					  intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(replacementAppScheme);

						 				if(intent != null)
						 				{
						 					redirect(intent);
		 					    	
						 					return;
						 				}
				 					}
				 				}
		 					}
		 					catch(Exception ex)
		 					{
		 						// A failure while resolving finishes the activity, and the flow
		 						// still goes on to replace below.
		 						finish();
		 					}
			 				
		 					// Reached when the scheme is empty or led to no other app; offers the
		 					// replacement URL instead.
		 					replace(replacementAppURL);
		 				}
		 			}
	 			}
	 			catch(JSONException jex)
	 			{
	 				
	 			}
	 		}
	    }
	  }
	  
	  /**
	   * Exception occured.
	   * 
	   * Callback for application MAMS Application data retrieval task exception.
	   * 
	   * @param 	Exception 	Exception that occured trying to retrieve MAMS Application data
	   *   
	   */
	  @Override
	  public void onMAMSApplicationException(Exception ex)
	  {
	    // Nothing happens here; the polling in splashShowing retries the request or gives up.
	    try { General.Log.v(); } catch (Exception e) {}

	  }

	  /**
	   *  Attempts to load the podcasts.
	   * 
	   * The object is invoked and the podcasts returned by a callback.
	   * 
	   */
	  public void getPodcasts()
	  {
	    try { General.Log.v(); } catch (Exception e) {}

	    // Requests podcasts only when the stored flag parses as true; the result arrives in
	    // onPodcastResult.
	    if(Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEnabled()))
	    {
	    	PodcastModelAdapter adapter = new PodcastModelAdapter(this);
	    
			adapter.get(LibraryActivity.resolveMAMSURL(LocalModel.getContext(), getResources().getString(R.string.applicationPodcastsQuery)));
	    }
	  }

	  /**
	   * Podcast data found.
	   * 
	   * Callback for podcast data retrieval task result.
	   * 
	   * @param 	String 	JSONString of podcast's description.
	   *   
	   */
	  @Override
	  public void onPodcastResult(String podcastXML)
	  {
	    try { General.Log.v(); } catch (Exception e) {}
      
	    if(podcastXML != null)
	    {
	    	try
	    	{
	    		if(LocalModel.getIsPortalApp())
	    		{
			  		String existingPodcasts = null;

			  		// Images are prefetched only for portal apps with no podcasts stored yet; the
			  		// new data is stored either way, and any exception is ignored.
			  		if((existingPodcasts = LocalModel.getPodcasts()) == null)
				  	{
				  		PodcastFragment.trickleDownloadImages(this, podcastXML);
				  	}
		    	}
	    		
		  		LocalModel.setPodcasts(podcastXML);
	    	}
	    	catch(Exception ex){}
	    }
	  }
	  
	  /**
	   * Exception occured.
	   * 
	   * Callback for podcast data retrieval task exception.
	   * 
	   * @param 	Exception 	Exception the occured trying to retrieving the podcast data.
	   *   
	   */
	  @Override
	  public void onPodcastApplicationException(Exception ex)
	  {
	    try { General.Log.v(); } catch (Exception e) {}
	  }
	  
	  private void replace(final String replacementAppURL)
	  {
		 	try { General.Log.d(); } catch (Exception e) {}

		  // Pressing OK and cancelling the dialog both lead to onReplace, so the user can only
		  // acknowledge, not decline.
		  final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			
			alertDialog.setMessage(getResources().getString(R.string.app_replace));
			
			alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
					getResources().getString(R.string.action_ok),
						new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									onReplace(alertDialog, replacementAppURL);
								}
							});
			
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog) 
					{
						onReplace(alertDialog, replacementAppURL);
					}
				});
			
			alertDialog.show();
	  }
	  
	  private void onReplace(AlertDialog alertDialog, String replacementAppURL)
	  {
		 	try { General.Log.d(); } catch (Exception e) {}

			alertDialog.dismiss();
			
			Intent intent = new Intent(Intent.ACTION_VIEW, 
					android.net.Uri.parse(replacementAppURL));
			
			// The activity finishes whether or not something can open the URL; with the redirect
			// flag set, onPause starts nothing, so the app closes.
			if(intent.resolveActivity(getPackageManager()) != null)
			{
				startActivity(intent);
			}
			
			finish();
	  }
	  
	  private void redirect(final Intent intent)
	  {
		 	try { General.Log.d(); } catch (Exception e) {}
		  
		// Warn the user that they'll be redirected.
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			
			alertDialog.setMessage(getResources().getString(R.string.app_redirect));
			
			alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, 
					getResources().getString(R.string.action_ok),
						new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int which)
								{
									onRedirect(alertDialog, intent);
								}
							});
			
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog) 
					{
						onRedirect(alertDialog, intent);
					}
				});
			
			alertDialog.show();
	  }
	  
	  private void onRedirect(AlertDialog alertDialog, Intent intent)
	  {
		 	try { General.Log.d(); } catch (Exception e) {}

			alertDialog.dismiss();
			
    	// No resolve check here: the intent came either from a scheme that resolved to another
    	// package or from a non-null launch intent.
    	startActivity(intent);
    	
    	finish();
	  }

}
