package com.cyritro.live.protocol

/**
 * Every protocol check fails with this; [code] is the stable code and doubles as the message.
 */
class ProtocolException(val code: String) : Exception(code)
