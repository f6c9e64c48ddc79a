// Stand-in for Algolia's search client error (the served client needs the pre-AndroidX
// support library): why a search request failed.
package com.algolia.search.saas

class AlgoliaException(message: String) : Exception(message)
