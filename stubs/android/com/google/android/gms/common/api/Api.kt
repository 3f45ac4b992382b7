// Stand-in for Google Play services' common API (a sign-in service that is not rebuilt here).
package com.google.android.gms.common.api

open class ApiException(val statusCode: Int) : Exception("$statusCode: ${CommonStatusCodes.name(statusCode)}")

open class CommonStatusCodes {
    companion object {
        const val ERROR = 13
        const val CANCELED = 16

        fun name(code: Int) = when (code) { ERROR -> "ERROR"; CANCELED -> "CANCELED"; else -> "STATUS $code" }
    }
}
