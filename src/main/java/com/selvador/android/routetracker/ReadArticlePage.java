/*
 * Shows a web page from the ARTICLE_LINK extra, with a progress bar and the load percentage in the
 * title, and lets the user share the current link. It also carries a sign-in flow: when a finished
 * page's URL holds a code, a background thread trades that code for an access token, stores the
 * token and the user's name and profile URI in the default shared preferences, and then closes the
 * activity. articleLink starts as the extra and is set to the loaded URL when progress reaches
 * 100, so sharing sends the page the user ended on.
 */
package com.selvador.android.routetracker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.selvador.android.runkeeper.RunKeeperProfile;
import com.selvador.android.runkeeper.RunKeeperWorkout;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ReadArticlePage extends Activity {
	private WebView webArticle;
	private String articleLink;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selected_article);
		progressBar = (ProgressBar) findViewById(R.id.loadProgress);
		webArticle = (WebView) findViewById(R.id.articleWebView);
		articleLink = this.getIntent().getExtras().getString("ARTICLE_LINK");
		webArticle.getSettings().setJavaScriptEnabled(true);
		webArticle.getSettings().setBuiltInZoomControls(true);
		// Resets the progress bar and keeps each followed link inside this WebView.
		webArticle.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				progressBar.setProgress(0);
				progressBar.setVisibility(View.VISIBLE);
				view.loadUrl(url);
				return true;
			}

		});

		final Activity page = this;
		webArticle.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Show the loading percentage in the title; hide the progress
				// bar once loading is complete
				page.setTitle(getString(R.string.loading) + progress + "%");
				progressBar.setProgress(progress);
				if (progress >= 100) {
					progressBar.setVisibility(View.GONE);
					page.setTitle(R.string.app_name);
					// Keeps the shared link in step with redirects and followed links.
					articleLink = webArticle.getUrl();
				}
			}
		});
		webArticle.loadUrl(articleLink);

		// Setting this client below takes the place of the one set above, so from then on only
		// page-finished handling runs through a WebViewClient.
		WebViewClient webViewClient = new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				String returnUrl = webArticle.getUrl();

				if (returnUrl != null) {
					// A denied sign-in closes the page.
					if (returnUrl
							.equalsIgnoreCase("http://localhost/?error=access_denied"))
						ReadArticlePage.this.finish();
					if (returnUrl.indexOf("code=") != -1) {

						// Adding 5 skips the length of "code=", e.g. "?code=ab12" yields "ab12",
						// since everything up to the end of the URL is kept.
						int startPos = returnUrl.indexOf("code=") + 5;
						int endPos = returnUrl.length();
						final String code = returnUrl.substring(startPos, endPos);
						// The exchange goes over the network, so it runs off the main thread; the
						// page closes on the main thread once it is done. The workout, which makes a
						// dialog, is made here on the main thread.
						final RunKeeperWorkout workout = new RunKeeperWorkout(
								page);
						new Thread() {
							// Set on the background thread and read later in the UI runnable, to
							// choose whether a toast is shown.
							boolean failed = false;

							public void run() {
								// Call access token and store
								HttpClient httpclient = new DefaultHttpClient();
								HttpPost httppost = new HttpPost(
										"https://runkeeper.com/apps/token");
								SharedPreferences pref = PreferenceManager
										.getDefaultSharedPreferences(page);
								SharedPreferences.Editor editor = pref.edit();
								try {

									List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
											5);
									nameValuePairs.add(new BasicNameValuePair(
											"grant_type", "authorization_code"));
									nameValuePairs.add(new BasicNameValuePair("code",
											code));
									nameValuePairs
											.add(new BasicNameValuePair("client_id",
													"YOUR_CLIENT_ID"));
									nameValuePairs
											.add(new BasicNameValuePair("client_secret",
													"YOUR_CLIENT_SECRET"));
									nameValuePairs.add(new BasicNameValuePair(
											"redirect_uri", "http://localhost"));
									httppost.setEntity(new UrlEncodedFormEntity(
											nameValuePairs));

									HttpResponse response = httpclient
											.execute(httppost);
									String retSrc = EntityUtils.toString(response
											.getEntity());
									JSONObject result = new JSONObject(retSrc);
									// A missing access_token makes get throw, which the catch
									// below handles like any other failure.
									String token = (String) result.get("access_token");
									// Save access token

									editor.putString(
											"RUNKEEPER_SAVED_TOKEN",
											token);
									// The token is committed before the profile is read, but a
									// later failure still removes it in the catch, so it stays
									// only when the profile is saved as well.
									editor.commit();

									RunKeeperProfile userProfile = workout
											.getUserProfile();
									editor.putString(
											"RUNKEEPER_USER_NAME",
											userProfile.getName());
									editor.putString(
											"RUNKEEPER_USER_URI",
											userProfile.getProfile());
									editor.commit();
								} catch (Exception e) {
									// Clears the saved token and user name so a failed sign-in
									// leaves no token behind.
									editor.remove("RUNKEEPER_SAVED_TOKEN");
									editor.remove("RUNKEEPER_USER_NAME");
									editor.commit();
									e.printStackTrace();
									failed = true;
								}

								// Runs after both success and failure, so the page always closes once a
								// code has appeared; a failure is also told.
								runOnUiThread(new Runnable() {
									public void run() {
										if (failed)
											Toast.makeText(page, R.string.retrieve_information_failed, Toast.LENGTH_LONG).show();
										ReadArticlePage.this.finish();
									}
								});
							}
						}.start();

					}

				}

			}

		};
		webArticle.setWebViewClient(webViewClient);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflate = getMenuInflater();
		inflate.inflate(R.menu.article_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.share_article: {
			// Implicit Intent (For display the available application)
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.share));
			shareIntent
					.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
			// Shares the last fully loaded URL, or the starting link if no load has finished yet.
			shareIntent.putExtra(Intent.EXTRA_TEXT, articleLink);

			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.share)));
			break;
		}
		default:
			break;
		}

		// Every item, including unknown ones, is reported as handled.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
