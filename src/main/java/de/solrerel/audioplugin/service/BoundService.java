/*
 * Base for a service that callers in the same process bind to. onBind hands out a LocalBinder
 * whose getService returns the service object itself, so callers invoke setAudioAction directly
 * instead of sending intents.
 */
package de.solrerel.audioplugin.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import de.solrerel.audioplugin.AudioAction;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;

public abstract class BoundService extends Service {

    protected CordovaInterface cordovaInterface;

    public void setCordovaInterface(CordovaInterface cordovaInterface) {
        this.cordovaInterface = cordovaInterface;
    }

    public class LocalBinder extends Binder {
        /**
         * Returning the enclosing instance only works for binds from the same process, because
         * nothing is marshalled.
         */
        public BoundService getService() {
            return BoundService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Runs one audio command in the subclass; data carries the command's argument, and the
     * callback pair says where replies go.
     */
    public abstract void setAudioAction(AudioAction audioActionString, String data, CallbackContext callbackContext, String callbackMSG);

}
