// Stand-in for the Facebook SDK's error (Facebook login is not rebuilt here).
package com.facebook

class FacebookException(message: String) : RuntimeException(message)
