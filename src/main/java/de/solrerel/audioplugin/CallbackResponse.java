/*
 * Turns a service reply into a Cordova result. receiveServiceReply picks a JSON key and value for
 * the action, and sendPluginResult wraps them in a one-entry object sent on the given callback.
 * Replies for onError, and for any action the switch does not handle, go out as ERROR and close
 * the callback. All others are OK and keep the callback open for further replies.
 */
package de.solrerel.audioplugin;

import android.util.Log;

import de.solrerel.audioplugin.service.RadioStreamCallback;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallbackResponse {
  private static final String TAG = "CallbackResponse";

  private CallbackResponse() {
  }


  public static void receiveServiceReply(
      AudioAction aa, final String status, CallbackContext callbackContext, String callbackMessage) {
    Log.v(TAG, "handleMessagesFrom Service " + aa);
    Object sendObject = status;
    String identifier = "state";
    // Example: a play reply with status PREPARING sends {"playing":"true"}, while a getState reply
    // sends {"state": status} unchanged.
    switch (aa) {
      case play:
      case ntfnPlay:
        identifier = "playing";
        // Only PLAY and PREPARING count as playing; any other status, including null, sends
        // "false".
        sendObject = Boolean.toString(RadioStreamCallback.PLAY.equals(status) || RadioStreamCallback.PREPARING.equals(status));
        break;
      case stop:
      case ntfnStop:
      case getState:
        break;
      case viz:
        identifier = "spectrum";
        try {
          // A viz status that is not a JSON array is logged and then sent unchanged as the
          // original string.
          sendObject = new JSONArray(status);
        } catch (JSONException e) {
          Log.e(TAG, "handleMessageFromService: case viz", e);
        }
        break;
      case setCoverImageIdentifier:
      case setTitle:
      case setColor:
        // These three use the constant's own name, such as setTitle, as the key.
        identifier = aa.name();
        break;
      case getPosition:
        identifier = "position";
        break;
      case getDuration:
        identifier = "duration";
        break;
      case onError:
        identifier = "";
        Log.e(TAG, "handleMessageFromService ERROR :" + status);
        break;
      default:
        sendObject = "handleMessageFromService " + aa + " is not implemented";
        // Rewritten as onError so the result below goes out as ERROR under an empty key, carrying
        // the message text.
        aa = AudioAction.onError;
        Log.w(TAG, (String) sendObject);
        identifier = "";
        break;
    }
    if (aa.equals(AudioAction.onError))
      sendPluginResult(identifier, sendObject, PluginResult.Status.ERROR, callbackContext, false, callbackMessage);
    else
      sendPluginResult(identifier, sendObject, PluginResult.Status.OK, callbackContext, true, callbackMessage);
  }

  private static void sendPluginResult(String id,
                                       Object data,
                                       PluginResult.Status status,
                                       CallbackContext cc,
                                       boolean keepCallback,
                                       String callbackMessage) {


    try {
      // putOpt skips a null value, so a null status gives an empty object.
      JSONObject playCallbackData = new JSONObject().putOpt(id, data);
      Log.d(TAG, "<-ou- " + playCallbackData.toString() + callbackMessage);
      // Without a callback the reply is only logged and nothing is sent.
      if (cc != null) {
        PluginResult pluginResult = new PluginResult(status, playCallbackData);
        pluginResult.setKeepCallback(keepCallback);
        cc.sendPluginResult(pluginResult);
      }
    } catch (JSONException e) {
      Log.e(TAG, "When sending playCallback data", e);
    }


  }
}
