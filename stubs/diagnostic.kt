// Stand-in for the host editor's logging: writes each message to standard error.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  fun log(level: String, message: String) = System.err.println("$level [$category] $message")

  fun info(message: String) = log("INFO", message)

  fun error(t: Throwable) = log("ERROR", "$t")
}

/**
 * This stub always builds and writes the message, unlike the platform's debug extension, which
 * does so only when debug logging is enabled.
 */
inline fun Logger.debug(message: () -> String) = log("DEBUG", message())

fun Logger.errorWithWarnDetails(message: String, details: String, t: Throwable? = null) =
  log("ERROR", "$message ($details) ${t ?: ""}")

interface ControlFlowException
