// Stand-in for the Mobile Ads SDK interface of the same name (no members are used).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
