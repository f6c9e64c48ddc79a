// Stand-in for the Facebook SDK's Graph API response (Facebook login is not rebuilt here):
// passed along with the answer; the stand-in's answers carry nothing more.
package com.facebook

class GraphResponse internal constructor()
