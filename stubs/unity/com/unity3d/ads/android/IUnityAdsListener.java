/*
 * Stand-in for the Unity Ads SDK's listener interface, which no registry here serves: only the six
 * callbacks that RedubActivity overrides. Ads stay off (RedubActivity.USE_UNITY_ADS is false), so
 * nothing calls them.
 */
package com.unity3d.ads.android;

public interface IUnityAdsListener {
	void onHide();
	void onShow();
	void onVideoStarted();
	void onVideoCompleted(String rewardItemKey, boolean skipped);
	void onFetchCompleted();
	void onFetchFailed();
}
