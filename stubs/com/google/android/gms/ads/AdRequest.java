// Stand-in for the ad service's request: carries nothing, since no ad service is reached from here.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
