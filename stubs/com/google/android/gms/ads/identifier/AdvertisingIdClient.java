// Plain stand-in for the advertising-ID service: the real client needs Google Play services on
// the device, which cannot run here. It gives one random ID per install.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        SharedPreferences p = context.getSharedPreferences("ad_id", Context.MODE_PRIVATE);
        if (!p.contains("id")) {
            p.edit().putString("id", UUID.randomUUID().toString()).commit();
        }
        return new Info(p.getString("id", null));
    }

    public static class Info {
        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
