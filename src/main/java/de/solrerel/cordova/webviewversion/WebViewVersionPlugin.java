/*
 * Reports the version of the Android System WebView package to the JavaScript side of a Cordova
 * app. The execute method ignores its action and args. It reads the package info through the
 * activity's PackageManager, nests versionName and versionCode in a JSON object, and sends that
 * object as an OK result.
 */
package de.solrerel.cordova.webviewversion;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

	public class WebViewVersionPlugin extends CordovaPlugin {

		private static final String TAG = "NDR.WebViewVersionPl";

		@Override
		public void initialize(CordovaInterface cordova, CordovaWebView webView) {
			super.initialize(cordova, webView);
		}


		@Override
		public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
			try {
				// Flag 0 asks for no extra package data; if this package isn't installed,
				// NameNotFoundException is thrown.
				PackageInfo pi = this.cordova.getActivity().getPackageManager().getPackageInfo("com.google.android.webview", 0);
				// Produces {"webviewversion":{"versionName":…,"versionCode":…}}.
				JSONObject jsonObject = new JSONObject().putOpt("webviewversion", new JSONObject()
						.put("versionName", pi.versionName)
						.put("versionCode", pi.versionCode));
				PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
				result.setKeepCallback(false); // Free callback.
				callbackContext.sendPluginResult(result);
			} catch (JSONException e) {
				Log.e(TAG, "When sending webview version", e);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Android System WebView not found");
			}

			// This is reached on every path, so when the lookup fails the JavaScript side gets an
			// OK result with no payload.
			callbackContext.success();

			// Returning true for every action means no action name is ever reported as unknown.
			return true;
		}
	}
