// Stand-in for the Facebook SDK's access token (Facebook login is not rebuilt here): the token
// and user id of a login, with the profile (id, first_name, last_name, email) it came with.
package com.facebook

import org.json.JSONObject

class AccessToken(val token: String, val userId: String?, val profile: JSONObject)
