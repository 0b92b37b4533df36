/*
 * Runs one named editing session that builds the model elements for each exchange and records
 * every result twice, as a Link in the caller's shared links list and as a row in the report. The
 * setup flag chooses which cleanup runs before the loop. The links list is only appended to here,
 * so running the action twice on the same list adds each exchange again.
 */
package com.dralelia.mbseShepherd.features.exercise

import com.dralelia.mbseShepherd.features.exercise.PredatorExchanges.Exchange
import com.dralelia.mbseShepherd.features.exercise.PredatorExchanges.Link
import com.dralelia.mbseShepherd.features.exercise.PredatorExchanges.Report
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package

/**
 * Inside one session, creates or updates the parts, signals, interface blocks, ports
 * and connectors for every exchange, collecting the links and the report rows.
 */
private class ExchangeSessionAction(
    private val project: Project,
    private val session: String,
    private val setup: Boolean,
    private val context: Class,
    private val report: Report,
    private val exchanges: List<Exchange>,
    private val interfaces: Package,
    private val links: ArrayList<Link>,
) : () -> Unit {

    override fun invoke() {
        // Wraps the cleanup and every exchange in a single session named by session, so they are
        // grouped as one unit of change.
        SessionManager.getInstance().callInsideSession(project, session) {
            // Cleanup runs before the loop, so the ports and connectors made below come after the
            // removal.
            if (setup) PredatorExchanges.removeOldPorts(project, context, report)
            else PredatorExchanges.removeObsoleteLinks(context, report)
            exchanges.forEach { exchange ->
                val fromPart = PredatorExchanges.part(context, exchange.from.type, setup, report)
                val toPart = PredatorExchanges.part(context, exchange.to.type, setup, report)
                // Each signal is paired with its flow's direction, so the same pairs feed both the
                // interface block and the report's signal list.
                val flows = exchange.flows.map { PredatorExchanges.signal(project, it, report) to it.direction }
                val iface = PredatorExchanges.interfaceBlock(interfaces, exchange.iface, report)
                // Flows are added to the interface block before any port refers to it.
                flows.forEach { (s, d) -> PredatorExchanges.ensureFlow(iface, s, d, report) }
                // The part's type must be a Class, since the port goes on that Class; any other
                // type makes the cast throw and ends the session's loop.
                val fromPort =
                    PredatorExchanges.port(fromPart.type as Class, exchange.from.port, iface, exchange.from.conjugated, report)
                val toPort =
                    PredatorExchanges.port(toPart.type as Class, exchange.to.port, iface, exchange.to.conjugated, report)
                // The connector joins the two ports through their parts inside the context block.
                val link = PredatorExchanges.connector(context, fromPart, fromPort, toPart, toPort, report)
                links += Link(exchange, link, fromPart, fromPort, toPart, toPort)
                // linkedMapOf keeps insertion order, so every row lists its fields in the same
                // order; a signal entry reads like "out Speed" for a direction named OUT and a
                // signal named Speed.
                report.exchanges += linkedMapOf(
                    "exchange" to exchange.label,
                    "kind" to exchange.kind.name.lowercase(),
                    "kindLabel" to exchange.kind.label,
                    "color" to exchange.kind.hex,
                    "from" to "${fromPart.name}.${fromPort.name} : ${PredatorExchanges.conj(fromPort)}${iface.name}",
                    "to" to "${toPart.name}.${toPort.name} : ${PredatorExchanges.conj(toPort)}${iface.name}",
                    "signals" to flows.map { (s, d) -> "${d.name.lowercase()} ${s.name}" }
                )
            }
        }
    }
}
