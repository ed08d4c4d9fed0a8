/*
 * Shows a dimmed, full-screen subscription summary built from values saved in the "PREF" shared
 * preferences. Label texts come from EagleWords, and views are looked up by resource name.
 * onCreate fills in the identity, status, expiry, remaining-days and connection fields, then gives
 * focus to a back control that closes the screen. If the layout resource cannot be found, the
 * activity finishes at once.
 */
package com.lantenex.player.eagle;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class EagleSubscriptionActivity extends Activity {
    private static final long DAY_MS=24L*60L*60L*1000L;

    @Override protected void onCreate(Bundle state){super.onCreate(state);getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);getWindow().setDimAmount(0.72f);getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);int layout=resource("layout","activity_subscription_info");if(layout==0){finish();return;}setContentView(layout);EagleWords w=EagleWords.from(this);w.applyDirection(findViewById(android.R.id.content));setText("subscription_title",w.subscriptionTitle());setText("subscription_status_label",w.subscriptionStatus());setText("subscription_expiry_label",w.get("getExpire_date","Expiry date"));setText("subscription_days_label",w.get("getSub_remaining","Remaining days"));setText("subscription_connections_label",w.connections());setText("subscription_back",w.get("getBack","Back"));
        // The activation code is shown only when the mode is "active_code" and a non-empty code is
        // stored. Otherwise the stored username is shown.
        SharedPreferences p=getSharedPreferences("PREF",MODE_PRIVATE);JSONObject u=json(p.getString("login_models",""));String mode=clean(p.getString("eagle_auth_mode","credentials"));String code=clean(p.getString("eagle_active_code",""));boolean codeMode="active_code".equals(mode)&&!code.isEmpty();setText("subscription_identity_label",codeMode?w.activationCode():w.get("getUsername","Username"));setText("subscription_identity_value",codeMode?code:clean(p.getString("user_name","")));
        // The stored expiry takes priority, with the login JSON's exp_date as a fallback. Values
        // below 100000000000 are treated as seconds and multiplied by 1000; for example,
        // 1700000000 becomes 1700000000000 ms. The status is flagged as expired only for a
        // positive expiry that is already past.
        long exp=p.getLong("eagle_exp_date",0L);if(exp<=0L)exp=u.optLong("exp_date",0L);long expMs=exp>0&&exp<100000000000L?exp*1000L:exp;String status=clean(u.optString("status","Active"));setText("subscription_status_value",w.status(status,expMs>0&&expMs<System.currentTimeMillis()));
        // Days are rounded up by ceiling division, so 1.5 days left shows as 2. A past expiry
        // clamps to 0.
        if(expMs>0L){setText("subscription_expiry_value",new SimpleDateFormat("dd/MM/yyyy",Locale.US).format(new Date(expMs)));long days=Math.max(0L,(expMs-System.currentTimeMillis()+DAY_MS-1L)/DAY_MS);setText("subscription_days_value",String.valueOf(days));}else{String no=w.get("getNo_information","Not specified");setText("subscription_expiry_value",no);setText("subscription_days_value",no);}
        // Blank counts default to "0" active and "1" maximum, and the maximum is written first.
        String active=clean(u.optString("active_cons","0"));String max=clean(u.optString("max_connections","1"));if(active.isEmpty())active="0";if(max.isEmpty())max="1";setText("subscription_connections_value",max+" / "+active);
        View back=findViewById(resource("id","subscription_back"));if(back!=null){back.setOnClickListener(new View.OnClickListener(){public void onClick(View v){finish();}});back.requestFocus();}}

    /**
     * A view missing from the layout is skipped without error, and a null or empty value is
     * displayed as "-".
     */
    private void setText(String key,String value){TextView v=findViewById(resource("id",key));if(v!=null)v.setText(value==null||value.isEmpty()?"-":value);}    private int resource(String type,String name){return getResources().getIdentifier(name,type,getPackageName());}
    /**
     * Empty or unparsable text yields an empty object, so every opt lookup above returns its
     * default.
     */
    private static JSONObject json(String v){try{return new JSONObject(v==null?"":v);}catch(Exception e){return new JSONObject();}}
    private static String clean(String v){return v==null?"":v.trim();}
}
