// Stand-in for Google Play services (not served here): only the calls the app makes.
package com.google.android.gms.common.api

class ApiException(val statusCode: Int, message: String) : Exception("$statusCode: $message")
