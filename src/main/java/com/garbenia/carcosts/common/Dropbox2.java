/*
 * Manages a Dropbox API v2 client built from OAuth tokens stored in the "dropbox_prefs"
 * SharedPreferences file. connect() either reuses the saved tokens or takes the credential from a
 * finished Dropbox sign-in and saves it. refreshAccessToken gets a new access token when the saved
 * one is close to expiry. The client is one static field shared by every instance, and initClient
 * builds it only while that field is null, so any code that changes the token clears the field
 * first. The static helpers read, save or remove the stored tokens without needing an instance.
 */
package com.garbenia.carcosts.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

public class Dropbox2 {
    /**
     * The application context is kept instead of the one passed in, so an instance does not hold
     * on to an Activity.
     */
    private Context mContext;

    /**
     * Shared by all instances; getClient returns null until connect or refreshAccessToken has
     * built it.
     */
    private static DbxClientV2 sDbxClient=null;
    private final static String userPrefsKey = "user-id";

    private static String mAccessToken;
    private static String mRefreshToken;

    private final static String tokenPrefsKey = "access-token";
    private final static String refreshTokenPrefsKey = "refresh-token";
    private static long mExpiresAt;
    private final static String expiresAtPrefsKey = "expires-at";

    public final static String APP_KEY = "YOUR_DROPBOX_APP_KEY";

    private final static String dropboxPrefs = "dropbox_prefs";

    public Dropbox2(Context context) {
        mContext = context.getApplicationContext();
    }

    public void showToast(String errorMessage) {
        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
    }


    public void connect() {
        SharedPreferences prefs = mContext.getSharedPreferences(dropboxPrefs, Context.MODE_PRIVATE);
        String refreshtoken = prefs.getString(refreshTokenPrefsKey, null);
        String accesstoken = prefs.getString(tokenPrefsKey, null);
        long expiresAt = prefs.getLong(expiresAtPrefsKey, 0);

        //First check if there is already a refreshtoken saved in prefs:
        if (refreshtoken != null && accesstoken!=null) {
            initClient(accesstoken);
            return;
        }

        try {
            //null if no auth session in progress
            DbxCredential credential = Auth.getDbxCredential();
            if (credential != null) {
                refreshtoken = credential.getRefreshToken();
                accesstoken = credential.getAccessToken();
                expiresAt = credential.getExpiresAt();
            }
            else{
                Log.e("Credential","credential is NULL!");
            }
        } catch (Exception err) {
            Log.e("Exception", err.toString());
        }
        //save refreshtoken
        if (refreshtoken != null) {
            prefs.edit().putString(refreshTokenPrefsKey, refreshtoken).apply();
        }
        if (accesstoken != null) {
            prefs.edit().putString(tokenPrefsKey, accesstoken).apply();

            prefs.edit().putLong(expiresAtPrefsKey, expiresAt).apply();
            // initClient would keep an existing client, so the field is cleared first for the new
            // token to take effect.
            sDbxClient=null; //reset so that a NEW dropbox-client is created
            initClient(accesstoken);
            Helper.savePref("dropboxAPI2",true);
        }
    }
    private void initClient(String token)
    {
        // Builds a client only when none exists; an existing client keeps its old token even when
        // a different one is passed.
        if (sDbxClient == null) {
            // Create Dropbox client
            DbxRequestConfig config = DbxRequestConfig.newBuilder("CarCosts").build();
            sDbxClient = new DbxClientV2(config, token);
        }
    }


    /**
     * Refresh the Dropbox api2-access-token, if expiration is soon
     * @param force: immediately refresh token if true. Otherwise only if time is short.
     * @return true, if a new AccessToken was created. Otherwise false.
     *         if the token could not be retrieved, the old version will reside in prefs and client
     */
    public boolean refreshAccessToken(boolean force){
        boolean tokenRetrieved=false;
        SharedPreferences prefs = mContext.getSharedPreferences(dropboxPrefs, Context.MODE_PRIVATE);
        String refreshtoken = prefs.getString(refreshTokenPrefsKey, null);
        long now = System.currentTimeMillis();
        long expires = prefs.getLong(expiresAtPrefsKey, 0);
        // 1000*3600*3 is 10,800,000 ms, which is three hours. A token expiring in two hours gives
        // 7,200,000 < 10,800,000 and is refreshed; one with five hours left returns false without
        // touching the client. A missing expires-at reads as 0, which makes the difference
        // negative, so a refresh is attempted.
        if(expires-now<1000*3600*3 || force) //only renew if token is still valid less than 3 hours
        {
            DbxRequestConfig config = DbxRequestConfig.newBuilder("CarCosts").build();
            // refresh() uses the refresh token and app key in this credential and replaces its
            // access token and expiry with the values the server returns.
            DbxCredential credential = new DbxCredential("dummy",0L, refreshtoken,"YOUR_DROPBOX_APP_KEY");
            try {
                credential.refresh(config);
                String accesstoken = credential.getAccessToken();
                long expiresAt = credential.getExpiresAt();
                if (accesstoken != null) {
                    prefs.edit().putString(tokenPrefsKey, accesstoken).apply();
                    prefs.edit().putLong(expiresAtPrefsKey, expiresAt).apply();
                    sDbxClient=null; //reset so that a NEW dropbox-client is created
                    initClient(accesstoken);
                    tokenRetrieved = true;
                }
                else{
                    Log.e("DROPBOX ERROR","New access-token is NULL");
                }

            } catch (DbxException e) {
                Log.e("DROPBOX EXCEPTION",e+"");
            }
        }
        else {
            return false;
        }
        // After a failed refresh the client falls back to the saved access token, but initClient
        // changes nothing if a client already exists.
        if(!tokenRetrieved) {
            //even if new access-token could not be retrieved, initialize client
            String token = prefs.getString(tokenPrefsKey, null);
            initClient(token);
        }
        return tokenRetrieved;
    }

    public DbxClientV2 getClient() {
        return sDbxClient;
    }
    public void removeClient(){
        sDbxClient=null;
    }

    /**
     * Removes both tokens but keeps expires-at. Afterwards hasSavedToken and hasSavedRefreshToken
     * return false, and connect() no longer takes its early return.
     */
    public static void removeSavedToken(Context ctx){
        SharedPreferences prefs = ctx.getSharedPreferences(
                dropboxPrefs, Context.MODE_PRIVATE);
        prefs.edit().remove(tokenPrefsKey).apply();
        prefs.edit().remove(refreshTokenPrefsKey).apply();
    }

    public static boolean hasSavedToken(Context ctx){
        SharedPreferences prefs = ctx.getSharedPreferences(
                dropboxPrefs, Context.MODE_PRIVATE);
        String token = prefs.getString(tokenPrefsKey, null);
        return (token!=null);
    }
    public static boolean hasSavedRefreshToken(Context ctx){
        SharedPreferences prefs = ctx.getSharedPreferences(
                dropboxPrefs, Context.MODE_PRIVATE);
        String token = prefs.getString(refreshTokenPrefsKey, null);
        return (token!=null);
    }

    /**
     * Writes only the access token; the refresh token and expiry are left unchanged.
     */
    public static void saveToken(Context ctx, String token){
        SharedPreferences prefs = ctx.getSharedPreferences(
                dropboxPrefs, Context.MODE_PRIVATE);
        prefs.edit().putString(tokenPrefsKey, token).apply();
    }
}
