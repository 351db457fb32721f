// Stand-in for the Google Mobile Ads SDK (not served on Maven Central): the initialisation result.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
