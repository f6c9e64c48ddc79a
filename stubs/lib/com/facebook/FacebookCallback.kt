// Stand-in for the Facebook SDK's callback (Facebook login is not rebuilt here): how a login
// ended.
package com.facebook

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT?)

    fun onCancel()

    fun onError(exception: FacebookException)
}
