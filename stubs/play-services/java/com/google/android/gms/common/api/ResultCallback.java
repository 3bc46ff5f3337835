// Stand-in for Google Play services (no Play services app here): hands location on to Android's LocationManager.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
