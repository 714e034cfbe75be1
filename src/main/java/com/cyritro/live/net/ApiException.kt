/*
 * Carries an HTTP-style status number and an error code, which is also the message.
 */
package com.cyritro.live.net

class ApiException(val status: Int, val code: String) : Exception(code)
