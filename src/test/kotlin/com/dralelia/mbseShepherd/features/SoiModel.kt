package com.dralelia.mbseShepherd.features

import com.dralelia.mbseShepherd.HostSession

/**
 * Builds block "SOI - Pasture Sentinel System" whose classifier behaviour runs
 * Off -Start SOI-> Unconfigured -FlightPlan-> Configured -Ready for mission-> Ready for Mission;
 * the entry of Configured is activity [entryName], which sends "Ready for mission". Gives the ids by name.
 */
fun HostSession.soiModel(entryName: String = "Announce"): Map<String, String> {
    val pkg = cmd("create Package Model P")
    val ids = mutableMapOf("block" to cmd("create Class $pkg \"SOI - Pasture Sentinel System\""))
    cmd("apply ${ids["block"]} Block")
    val sm = cmd("create StateMachine ${ids["block"]} Behaviour")
    cmd("set ${ids["block"]} classifierBehavior $sm")
    val region = cmd("create Region $sm")
    ids["init"] = cmd("create Pseudostate $region")
    cmd("set ${ids["init"]} kind initial")
    for (state in listOf("Off", "Unconfigured", "Configured", "Ready for Mission")) ids[state] = cmd("create State $region \"$state\"")
    for (signal in listOf("Start SOI", "FlightPlan", "Ready for mission")) {
        ids[signal] = cmd("create Signal $pkg \"$signal\"")
        ids["$signal event"] = cmd("create SignalEvent $pkg")
        cmd("set ${ids["$signal event"]} signal ${ids[signal]}")
    }
    for ((source, target, signal) in listOf(
        Triple("init", "Off", null), Triple("Off", "Unconfigured", "Start SOI"),
        Triple("Unconfigured", "Configured", "FlightPlan"), Triple("Configured", "Ready for Mission", "Ready for mission"),
    )) {
        val transition = cmd("create Transition $region")
        cmd("set $transition source ${ids[source]}", "set $transition target ${ids[target]}")
        if (signal != null) cmd("set ${cmd("create Trigger $transition")} event ${ids["$signal event"]}")
    }
    val entry = cmd("create Activity ${ids["block"]} \"$entryName\"").also { ids["entry"] = it }
    cmd("set ${ids["Configured"]} entry $entry")
    cmd("set ${cmd("create SendSignalAction $entry")} signal ${ids["Ready for mission"]}")
    return ids
}
