// Part of the stub server that stands in for the app's backend, Algolia and the ICY radio streams.
// Starts it alone, on the port of the app's api_url setting; runs until killed.
package com.ixvavik.stub

import java.io.File
import java.net.URI

/** args[0], optional: the project's root folder (default: the current directory). */
fun main(args: Array<String>) {
    val root = File(args.firstOrNull() ?: ".")
    val strings = File(root, "src/main/res/values/strings.xml").readText()
    val apiUrl = Regex("<string name=\"api_url\"[^>]*>(.*?)</string>").find(strings)?.groupValues?.get(1)
        ?: error("no api_url string in strings.xml")
    val uri = URI(apiUrl.trim())
    val port = if (uri.port > 0) uri.port else if (uri.scheme == "https") 443 else 80
    val server = StubServer(port, File(root, "stubs/server/data.json"))
    server.start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println(server.baseUrl)
    System.out.flush()
}
