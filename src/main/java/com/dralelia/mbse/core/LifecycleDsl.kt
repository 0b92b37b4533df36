package com.dralelia.mbse.core

/** Builds a [LifecycleDescription] from [body], starting from [existing]. */
fun lifecycle(existing: Existing = Existing.NONE, body: LifecycleBuilder.() -> Unit): LifecycleDescription =
    LifecycleBuilder(existing).apply(body).build()

/** Reached [state], optionally within [withinSteps] steps. */
fun reached(state: String, withinSteps: Int? = null): Measure = Reached(state, withinSteps)

/** Never reached [state], except when [unlessReceived] arrived. */
fun never(state: String, unlessReceived: String? = null): Measure = Never(state, unlessReceived)

/** [first] happened before [then]. */
fun before(first: Event, then: Event): Measure = Before(first, then)

/** How often [event] occurred. */
fun count(event: Event): Measure = Count(event)

/** The steps between [from] and [to]. */
fun duration(from: Event, to: Event): Measure = Duration(from, to)

/** A signal leaving a participant, named from the sender's side. */
fun sent(signal: String): Event = Sent(signal)

/** A signal arriving at a participant, named from the receiver's side. */
fun received(signal: String): Event = Received(signal)

/** Entry into [state]. */
fun entered(state: String): Event = Entered(state)
