package com.dralelia.mbse.core

/**
 * Relie un contrôle lifecycle au moteur : résout le sous-modèle lifecycle, puis délègue au contrôle.
 */
internal fun rule(body: (LifecycleModel, ModelSet, RuleScope) -> Unit): (ModelSet, RuleScope) -> Unit =
    { m, s -> body(m.lifecycle!!, m, s) }
