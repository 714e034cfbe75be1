/*
 * Signals a missing pairing, which the claim loop reports as unpaired.
 */
package com.cyritro.live.worker

class NotPairedException : Exception("NOT_PAIRED")
