// Stand-in for the Facebook SDK's login result (Facebook login is not rebuilt here).
package com.facebook.login

import com.facebook.AccessToken

class LoginResult(val accessToken: AccessToken)
