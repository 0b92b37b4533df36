package com.dralelia.mbse.core

/**
 * A unit of behaviour executed inside a transition effect. An effect is an ordered
 * list of actions, mixing for example [Call], [SendSelf] and [Parallel].
 */
sealed interface Action
