// Stand-in for the Baidu map SDK: the geocoder. Baidu's servers are out of reach, so it looks the address up in a
// small gazetteer of its own (places by city, an address matching when it begins with the place's name) and
// answers, on the main thread as the SDK does, with the place's location or RESULT_NOT_FOUND.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {
    /** city, place name, latitude, longitude */
    private static final String[][] PLACES = {
            {"宜宾市", "市第一人民医院", "28.7602", "104.6432"},
            {"宜宾市", "宜宾站", "28.7786", "104.5929"},
            {"成都市", "市中医医院", "30.6652", "104.0432"},
            {"成都市", "天府广场", "30.6574", "104.0658"},
    };

    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean geocode(GeoCodeOption option) {
        if (listener == null || option.address == null) {
            return false;
        }
        final OnGetGeoCoderResultListener l = listener;
        final GeoCodeResult result = new GeoCodeResult();
        result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        for (String[] place : PLACES) {
            if (place[0].equals(option.city) && option.address.startsWith(place[1])) {
                result.error = SearchResult.ERRORNO.NO_ERROR;
                result.location = new LatLng(Double.parseDouble(place[2]), Double.parseDouble(place[3]));
                break;
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onGetGeoCodeResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
