/*
 * Lists the states a claim loop status snapshot can report.
 */
package com.cyritro.live.worker

enum class ClaimLoopState {
  STOPPED,
  UNPAIRED,
  NO_PRINTER,
  WAITING,
  PRINTING,
  SENT,
  UNKNOWN,
  FAILED,
  CHECK_FAILED,
  ERROR,
}
