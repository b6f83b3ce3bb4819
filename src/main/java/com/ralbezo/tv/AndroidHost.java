package com.ralbezo.tv;

import android.app.Activity;

/** Marker registered on the WebView as `AndroidHost`: the page tests for it to know that it runs
 *  inside the app. It has no members to call. */
class AndroidHost {
    AndroidHost(Activity activity) {}
}
