package com.evsavex.titanquest.util;

/**
 * 
 * Interface of an object that implements this will be returned by the Google Play License Checker to indicate the results.
 * 
 */
public interface GooglePlayLicenseCallback
{
    void onLicenseVerified();
    void onLicenseCheckFailed( int failedReason );
}
