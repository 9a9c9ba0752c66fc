/*
 * Builds a Volley string request whose form body carries an encrypted JSON payload. By default the
 * payload is identity(): device id, package name, SDK version, API level, version code, first
 * server and first launch times, and channel and sub-channel from LaunchTracker. Subclasses change
 * what is sent by overriding identity to add fields, or payload to send other text. getBody
 * encrypts and URL-encodes the resulting text each time the body is asked for.
 */
package com.android.request;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.android.ads.core.LaunchTracker;
import com.android.ads.util.AppInfoUtil;
import com.android.ads.util.CipherUtil;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * A post to the SDK server of the app's identity: data= the encrypted JSON, new= the SDK version.
 */
public class AidSigRequest extends StringRequest {
    protected final Context context;

    public AidSigRequest(Context context, int method, String url,
                         Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.context = context;
    }

    protected JSONObject identity() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        json.put("pkg_name", context.getPackageName());
        json.put("client_id", LaunchTracker.getSdkVersion());
        json.put("api_level", Build.VERSION.SDK_INT);
        json.put("ver", AppInfoUtil.getVersionCode(context));
        json.put("first_time", LaunchTracker.getFirstServerTime());
        json.put("first_launch", LaunchTracker.getFirstLaunchTime());
        json.put("ch", LaunchTracker.getChannel());
        json.put("sub_ch", LaunchTracker.getSubChannel());
        return json;
    }

    /**
     * The text that is encrypted into data=.
     */
    protected String payload() throws JSONException {
        return identity().toString();
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded;charset=UTF-8";
    }

    @Override
    public byte[] getBody() {
        try {
            // URL encoding is needed because Base64 can hold +, / and =, which a form body would
            // misread; for example, + would arrive as a space.
            String param = "data=" + URLEncoder.encode(CipherUtil.encrypt(payload()), "UTF-8")
                    + "&new=" + LaunchTracker.getSdkVersion();
            return param.getBytes("UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
