// Stand-in for Algolia's search client index query (the served client needs the pre-AndroidX
// support library): a query aimed at one index.
package com.algolia.search.saas

class IndexQuery(val indexName: String, val query: Query)
