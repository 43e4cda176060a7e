// Stand-in for the ad network's Ad type (no network here).
package com.facebook.ads;

public interface Ad {
}
