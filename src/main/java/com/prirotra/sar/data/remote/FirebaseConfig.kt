package com.prirotra.sar.data.remote

/**
 * Web client ID used for Google Sign-In.
 */
const val GOOGLE_WEB_CLIENT_ID =
    "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"
