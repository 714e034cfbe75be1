package com.cyritro.live.print

import com.cyritro.live.protocol.LabelSpec
import com.cyritro.live.protocol.LabelTask

/**
 * The single place that decides what a print is, from the task's label spec.
 */
object LabelJobPlanner {

    /** Each server task prints exactly one copy. */
    const val COPIES_PER_TASK = 1

    /**
     * Only the spec decides the plan; every task gets COPIES_PER_TASK copies.
     */
    fun plan(task: LabelTask): LabelJobPlan = fromSpec(task.spec)

    /** The plan a spec prints at, without a printer attached. */
    fun fromSpec(spec: LabelSpec): LabelJobPlan = LabelJobPlan(
        widthMm = spec.widthMm,
        heightMm = spec.heightMm,
        widthPx = spec.widthPx,
        heightPx = spec.heightPx,
        copies = COPIES_PER_TASK,
    )
}
