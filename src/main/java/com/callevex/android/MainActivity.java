/*
 * Hosts the mobile site in a single WebView inside a toolbar-and-drawer screen, and sends every
 * navigation source into it. Launch data, search intents, drawer positions and menu items all end
 * in myWebView.loadUrl. The WebViewClient installed by startWebView keeps callevex.com links in
 * the view and hands other links to external apps. Shared preferences carry the first-run flag,
 * the stored account email and the rating-prompt counters across launches. Page script can call
 * back through WebAppInterface to update the notification badge in the options menu.
 */
package com.callevex.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SearchView;
import android.widget.Toast;

import java.util.Locale;

public class MainActivity extends ActionBarActivity implements
		NavigationDrawerCallbacks {

	private NavigationDrawerFragment mNavigationDrawerFragment;
	private Toolbar mToolbar;
	/**
	 * Badge number for the notifications icon; it is read only when onCreateOptionsMenu rebuilds
	 * the menu.
	 */
	private int mNotificationsCount = 0;
	WebView myWebView;
	SharedPreferences userPreference;
	
	/**
	 * Time of the last back press that stepped back in the WebView; being static, it survives
	 * activity recreation within the same process.
	 */
	private static long back_pressed;
	
	private static final String LAUNCHES = "LAUNCHES";
	private static final String DISABLED = "DISABLED";
	private static final String LAST_PROMPT = "LAST_PROMPT";
	
	private static final int LAUNCHES_UNTIL_PROMPT = 2;
	private static final int DAYS_UNTIL_PROMPT = 1;
	/**
	 * One day in milliseconds: 1 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int.
	 */
	private static final int MILLIS_UNTIL_PROMPT = DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(mToolbar);
		
		userPreference = PreferenceManager.getDefaultSharedPreferences(this);
		
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_drawer);
        mNavigationDrawerFragment.setup(R.id.fragment_drawer, (DrawerLayout) findViewById(R.id.drawer), mToolbar);
        
        // The toolbar, preferences, drawer and WebView must all be set up before the start URL is
        // chosen below, since configureStart, startWebView and appRater use these fields.
        myWebView = (WebView)findViewById(R.id.webview);
        
        // Open the callevex.com URL the activity was started with, if any
        try
        {
	        Intent intent = getIntent();
	        Uri data = intent.getData();
	        if (data == null ) {
	        	configureStart();
	        } else {
	        	String url = data.toString();
	        	// Only http(s) links on callevex.com or one of its subdomains are opened directly;
	        	// any other data falls back to the normal start page.
	        	if (isCallevexUrl(url)) {
	        		startWebView(url);
	        	} else {
	        		configureStart();
	        	}
	        }
        }
        catch(Throwable e)
        {
        	e.printStackTrace();
        }
        // Runs after the start page is chosen, so a search intent replaces that page with the
        // results page; other actions do nothing here.
        handleIntent(getIntent());
        // On a first run, configureStart has just stored EMAIL with apply, which updates the
        // in-memory preferences at once, so the account name shows here; otherwise the stored
        // value or Guest is shown.
        mNavigationDrawerFragment.setUserData("Welcome", userPreference.getString("EMAIL", "Guest"), BitmapFactory.decodeResource(getResources(), R.drawable.avatar));
        
    }
	
	/**
	 * Chooses the start page from the FIRSTRUN flag. The first run records the first Google
	 * account and passes its name as the e parameter. Later runs load the plain home page and
	 * count a launch for the rating prompt. With no Google account, reading the name of the null
	 * account throws, and the catch loads the plain page with FIRSTRUN still true, so the next
	 * launch tries again.
	 */
	public void configureStart()
	{
		try
		{
			boolean firstrun = userPreference.getBoolean("FIRSTRUN", true);
			
			if (firstrun) { 
				AccountManager aManager = AccountManager.get(this);
				Account account = getAccount(aManager);

				String emailNameOfUser = account.name;
				
				// Commit the edits!
				SharedPreferences.Editor editor = userPreference.edit();
				editor.putBoolean("FIRSTRUN", false);
				editor.putString("EMAIL", emailNameOfUser);
				editor.apply();
				
				startWebView("https://m.callevex.com/?e=" + emailNameOfUser);
			} else {
				startWebView("https://m.callevex.com");
				appRater();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			startWebView("https://m.callevex.com");
		}
	}
	
	/**
	 * Installs a new client, settings and script bridge on the shared WebView and then loads url;
	 * every later navigation in the view passes through this client.
	 */
	public void startWebView(String url)
	{
		myWebView.setWebViewClient(new WebViewClient() { 
	            // One dialog per client: it is created on the first page start and cleared on
	            // finish, so redirects that fire onPageStarted again do not stack dialogs.
	            ProgressDialog progressDialog;

	            @Override
	            public boolean shouldOverrideUrlLoading (WebView view, String url) {
	            	// Returning true in every branch means the WebView never navigates on its own.
	            	// Site links other than go2store.aspx are loaded explicitly, and everything
	            	// else, go2store links included, goes to whichever app handles ACTION_VIEW; if
	            	// no app handles it, the error is only logged.
	            	if (isCallevexUrl(url) && !url.contains("go2store.aspx")) {
	            		view.loadUrl(url);
		            } else {
		            	try {
		            		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		            		startActivity(i);
	            		}
	            		catch(Exception e) {
	            			e.printStackTrace();
	            		}
	            	}
	                return true; 
	            }

	            @Override
	            public void onPageStarted (WebView view, String url, Bitmap favicon) {

	                if (progressDialog == null) {
	                    progressDialog = new ProgressDialog(MainActivity.this);
	                    progressDialog.setMessage("Loading...");
	                    progressDialog.show();
	                }
	            }

	            @Override
	            public void onPageFinished (WebView view, String url) {
	            	try {
	            		// Nulling the field after dismissing lets the next page start show a fresh
	            		// dialog.
	            		if (progressDialog != null && progressDialog.isShowing()) {
		                    progressDialog.dismiss();
		                    progressDialog = null;
		                }
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
	                // Runs after each finished page, so the toolbar title follows the page that
	                // was loaded.
	                changeTitle();
	            }

	            @Override
	            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	                // A web failure blanks the page and offers Retry, which reloads failingUrl, or
	                // Cancel, which runs the normal back handling. Failures on other schemes, such
	                // as a mailto link, are handed to an external app instead.
	                if (failingUrl.startsWith("http")) {
	                    myWebView.loadUrl("about:blank");
	                    new AlertDialog.Builder(MainActivity.this)
	                        .setTitle("Error")
	                        .setMessage("Please check your internet connection.")
	                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                                myWebView.loadUrl(failingUrl);
	                            }
	                        })
	                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                                onBackPressed();
	                            }
	                        }).show();
	                } else {
	                	try {
                    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl)));
                		}
                		catch(Exception e) {
                			e.printStackTrace();
                		}
	                }
	            }
	        });
		
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// The app marker is appended to whatever the WebView reports as its current agent string.
		String ua = webSettings.getUserAgentString();
		ua = ua + " - CalleVex 1.6";
		webSettings.setUserAgentString(ua);
		
		// Expose the JavaScript bridge only where @JavascriptInterface is enforced (SDK17)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Pages reach this object through the global name AndroidApp, e.g.
			// AndroidApp.BadgeCount(3) from script.
			myWebView.addJavascriptInterface(new WebAppInterface(this), "AndroidApp");
		}		
		myWebView.loadUrl(url);
	}
	
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		switch(position){
        case 0:
        	Home();
            break;
        case 1:
        	Coupons();
            break;
        case 2:
        	myAlerts();
            break;
        case 3:
        	Compare();
            break;
        case 4:
        	Browse();
            break;
		case 5:
			refer();
			break;
        case 6:
        	About();
            break;
        case 7:
        	Rate();
            break;
		}
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        // Search intents delivered to the running activity reuse the current WebView instead of
        // rerunning the start-page logic.
        handleIntent(intent);
    }
	
	@Override
    public void onBackPressed(){
        if (mNavigationDrawerFragment.isDrawerOpen()) {
			mNavigationDrawerFragment.closeDrawer();
        } else {
       		// When the WebView has history, the first press steps back and opens a 2000 ms window,
       		// and a second press within it exits. For example, presses at t=0 and t=1500 exit,
       		// while presses at t=0 and t=2500 step back twice. With no history, a press exits at
       		// once.
       		if (myWebView.canGoBack()) {
        		if (back_pressed + 2000 > System.currentTimeMillis()) { 
        			super.onBackPressed(); 
        		} else {
        			Toast.makeText(getBaseContext(), "Click BACK twice to exit!", Toast.LENGTH_SHORT).show();
        			back_pressed = System.currentTimeMillis();
        			myWebView.goBack();
	        	}
        	} else {
				super.onBackPressed();
			}
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean value = true;
		try {
			// The menu is built only while the drawer is closed; while it is open, the default
			// handling is used. Any failure returns false, which keeps the menu from being shown.
			if (mNavigationDrawerFragment.isDrawerOpen() == false) {
				getMenuInflater().inflate(R.menu.main, menu);
		
				MenuItem item = menu.findItem(R.id.action_notifications);
				// The notifications icon must be a LayerDrawable for Utils.setBadgeCount to
				// receive mNotificationsCount; otherwise the cast throws and the outer catch
				// returns false.
				LayerDrawable icon = (LayerDrawable) item.getIcon();
				Utils.setBadgeCount(this, icon, mNotificationsCount);
				
				try
				{
					// A failure while setting up search is logged but does not stop the rest of
					// the menu from showing.
					SearchManager searchManager =
				       (SearchManager) getSystemService(Context.SEARCH_SERVICE);
					SearchView searchView =
				       (SearchView) menu.findItem(R.id.action_search).getActionView();
				    searchView.setSearchableInfo(
				       searchManager.getSearchableInfo(getComponentName()));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				value= true;
			} else {
				value = super.onCreateOptionsMenu(menu);
			}
		} catch (Exception e) {
			e.printStackTrace();
			value = false;
		}
		return value;
	}
	
	public void updateNotificationsBadge(int count) {		
		try {
			// After the count is stored, invalidateOptionsMenu makes the system call
			// onCreateOptionsMenu again, and that call draws the new count.
			mNotificationsCount = count;
		    invalidateOptionsMenu();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean value = true;
		switch (item.getItemId()) {
	    	case R.id.action_notifications:
	        	myAlerts();
	            break;
	        case R.id.refresh:
	        	Refresh();
	            break;
	        case R.id.about:
	        	About();
	            break;
	        case R.id.rate:
	        	Rate();
	            break;
	        // Settings is consumed and reported as handled, but does nothing.
	        case R.id.action_settings:
	            break;
	        default:
	        	value = super.onOptionsItemSelected(item);
		}
	    return value;
	}
	
	private void handleIntent(Intent intent) {
	    // Only ACTION_SEARCH intents act. The query is encoded with Uri.encode, so "red shoes"
	    // becomes q=red%20shoes.
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	        String query = intent.getStringExtra(SearchManager.QUERY);
	        Toast.makeText(this, "Searching for " + query, Toast.LENGTH_SHORT).show();
			myWebView.loadUrl("https://m.callevex.com/search.aspx?q=" + Uri.encode(query));
	    }
	}
	
	private void Refresh()
	{
		// Reloads by loading the view's current URL again.
		myWebView.loadUrl(myWebView.getUrl());
	}
	
	private void About()
	{
		myWebView.loadUrl("https://m.callevex.com/about.aspx");
	}
	
	private void Rate()
	{
		myWebView.loadUrl("https://m.callevex.com/rating.aspx");
	}
	
	private void Home()
	{
		myWebView.loadUrl("https://m.callevex.com");
	}
	
	private void Coupons()
	{
		myWebView.loadUrl("https://m.callevex.com/coupons.aspx");
	}
	
	private void Browse()
	{
		myWebView.loadUrl("https://m.callevex.com/browse.aspx");
	}
	
	private void Compare()
	{
		myWebView.loadUrl("https://m.callevex.com/compare.aspx");
	}
	
	private void myAlerts()
	{
		myWebView.loadUrl("https://m.callevex.com/dashboard/");
	}
	
	private void refer()
	{
		myWebView.loadUrl("https://m.callevex.com/refer.aspx");
	}

	private void changeTitle() {
		try
		{
			// Site pages whose URL is longer than 25 characters use the page title cut at the
			// first "|", e.g. "Coupons | Deals" gives "Coupons ". Shorter URLs, such as the bare
			// home page at 22 characters, and other sites show the app name.
			if (myWebView.getUrl().length() > 25 && myWebView.getUrl().contains("m.callevex.com") == true) {
				String mTitle = myWebView.getTitle();
				int loc = mTitle.indexOf("|");
				if (loc != -1) {
					mToolbar.setTitle(mTitle.substring(0, loc));
				} else {
					mToolbar.setTitle(mTitle);
				}
			} else {
				mToolbar.setTitle(R.string.app_name);
			}
			
			// When the page just shown is go2store.aspx, the view steps back off it so the page
			// does not stay in history.
			if (myWebView.getUrl().contains("go2store.aspx") && myWebView.canGoBack()) {
				myWebView.goBack();
				}
		} catch (Exception e) {
			e.printStackTrace();
			mToolbar.setTitle(R.string.app_name);
		}
	}
	
	private static boolean isCallevexUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (scheme == null || host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
				&& (host.equals("callevex.com") || host.endsWith(".callevex.com"));
	}

	/**
	 * Returns the first account of type com.google, or null when there is none.
	 */
	public static Account getAccount(AccountManager accountManager) {
		Account account = null;
	    Account[] accounts = accountManager.getAccountsByType("com.google");
	    if(accounts.length > 0) {
	        account = accounts[0];
	    }
	    return account;
	}

	/**
	 * Counts launches after the first run. The rating dialog appears once more than
	 * LAUNCHES_UNTIL_PROMPT launches are counted and over a day has passed since LAST_PROMPT. For
	 * example, a third launch a day or more after the clock started gives 3 > 2 and shows the
	 * dialog. A third launch within the day only stores 3, and the next launch after the day shows
	 * it.
	 */
	private void appRater() {
		try {
			boolean show = false;
			
			long currentTime = System.currentTimeMillis();
	        long launch_time = userPreference.getLong(LAST_PROMPT, 0);
	
	        SharedPreferences.Editor editor = userPreference.edit();
	        // A zero LAST_PROMPT means no time has been recorded yet, so the clock starts now and
	        // the dialog cannot appear for a day.
	        if (launch_time == 0) {
	            launch_time = currentTime;
	            editor.putLong(LAST_PROMPT, launch_time).apply();
	        }
	        
	        // Once DISABLED is set, the counter stops and show stays false.
	        if (!userPreference.getBoolean(DISABLED, false)) {
	            int launches = userPreference.getInt(LAUNCHES, 0);
	            launches++;
	            
	            if (launches > LAUNCHES_UNTIL_PROMPT) {
	                if (currentTime > launch_time + MILLIS_UNTIL_PROMPT) {
	                    show = true;
	                }
	            }
	            editor.putInt(LAUNCHES, launches).apply();
	        }
	        
	        if(show) {
	            // Resetting the counter and the time before showing the dialog means that Later
	            // simply restarts the wait of three launches and a day.
	            editor.putInt(LAUNCHES, 0).putLong(LAST_PROMPT, System.currentTimeMillis()).apply();
	            RateApp();
	        }
		}
		catch(Exception e) {
    		e.printStackTrace();
    	}
	}

	/**
	 * Offers three choices. Rate opens the store listing and, like Never, sets DISABLED so
	 * appRater stops counting. Later does nothing, leaving the counters that appRater just reset.
	 */
	private void RateApp() {
        final SharedPreferences.Editor editor = userPreference.edit();
        new AlertDialog.Builder(this)
	        .setTitle("Rate CalleVex")
			.setMessage("If you enjoy using CalleVex, please take a moment to rate it. Thanks for your support!")
			.setPositiveButton(R.string.rate_positive, new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int which)
			    {
			        editor.putBoolean(DISABLED, true).apply();
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.callevex.android")));
   			    }
			})
			.setNeutralButton(R.string.rate_remind_later, new DialogInterface.OnClickListener()
		    {
			    public void onClick(DialogInterface dialog, int which)
			    {
			    }
	    	})
			.setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int which)
			    {
			        editor.putBoolean(DISABLED, true).apply();
			    }
			}).setIcon(R.drawable.stars).show();
	}
}
