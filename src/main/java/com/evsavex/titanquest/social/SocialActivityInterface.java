/*
 * Lifecycle and activity-result callbacks that SocialManager forwards from MainActivity to the
 * active backend.
 */
package com.evsavex.titanquest.social;

import android.content.Intent;

public interface SocialActivityInterface {
    void onStart();
    void onStop();
    void onResume();
    void onPause();
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
