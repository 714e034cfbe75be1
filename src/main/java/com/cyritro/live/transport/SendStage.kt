package com.cyritro.live.transport

/** The stage a send is in. */
enum class SendStage {
    /**
     * Declaration order gives the ordinal.
     */
    CONNECTING,
    SENDING,
    DRAINING,
    RETRYING,
}
