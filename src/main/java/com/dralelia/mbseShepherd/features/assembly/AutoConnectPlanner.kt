/*
 * Builds the links for an assembly in two passes. The first pass joins complementary live ports of
 * every pair of parts. The second passes each live part port left unjoined to the frame ports
 * whose signal sets contain its own. Ports sharing one send/receive signature with a sibling count
 * as an array, and then their trailing name numbers must agree before a link is made. The linked
 * set carries the first pass's ends into the second.
 */
package com.dralelia.mbseShepherd.features.assembly

/** Plans connections between parts and from parts toward the frame. */
object AutoConnectPlanner {

    /**
     * A port's signal sets, generic over the signal type.
     * Only [live] ports take part in planning.
     */
    data class PortFace<S>(
        val name: String,
        val sends: Set<S>,
        val receives: Set<S>,
        val live: Boolean = true,
    ) {
        /**
         * Ports of one owner with equal signatures count as an array, so this pair is what the
         * array checks compare.
         */
        val signature: Pair<Set<S>, Set<S>> get() = sends to receives
    }

    /** A part instance with its type name and ports. */
    data class PartFace<S>(
        val id: String,
        val typeName: String,
        val ports: List<PortFace<S>>,
    )

    /**
     * A null part marks a frame port, as in the delegation links.
     */
    data class End(val part: String?, val port: String)
    data class Link(val a: End, val b: End) {
        /**
         * An unordered pair, so a link and its reverse give the same key.
         */
        val key: Set<End> get() = setOf(a, b)
    }

    /**
     * @param blockName the block's name, the last fallback for an array number.
     */
    fun <S> plan(
        blockName: String,
        frame: List<PortFace<S>>,
        parts: List<PartFace<S>>,
    ): List<Link> {
        val links = mutableListOf<Link>()
        // Records the part ends joined in the first pass; the second pass skips them, so a port
        // joined directly is never also delegated.
        val linked = mutableSetOf<End>()

        // 1. Direct: complementary ports of two different parts. Multi-port
        // (array) endpoints additionally require their numbers to match,
        // taken from the port names, else the other part's type name, else
        // the block name.
        for (i in parts.indices) {
            // Starting j after i visits each unordered pair of parts once and never pairs a part
            // with itself.
            for (j in i + 1 until parts.size) {
                val p = parts[i]
                val q = parts[j]
                for (pp in p.ports) {
                    if (!pp.live) continue
                    for (qq in q.ports) {
                        if (!qq.live || !facing(pp, qq)) continue
                        // Checked from both sides, since either port may be the array one.
                        if (!fitsArray(pp, p, qq, q, blockName)) continue
                        if (!fitsArray(qq, q, pp, p, blockName)) continue
                        links += Link(End(p.id, pp.name), End(q.id, qq.name))
                        linked += End(p.id, pp.name)
                        linked += End(q.id, qq.name)
                    }
                }
            }
        }

        // 2. Delegation: leftover ports toward the frame. When either side
        // is an array, the endpoints join only on matching numbers.
        for (p in parts) {
            for (pp in p.ports) {
                if (!pp.live || End(p.id, pp.name) in linked) continue
                // A frame port matches when it sends and receives at least what the part port
                // does, in the same direction rather than complementary; a port with no signals
                // matches nothing.
                val matches = frame.filter {
                    it.live && it.sends.containsAll(pp.sends) &&
                        it.receives.containsAll(pp.receives) &&
                        (pp.sends + pp.receives).isNotEmpty()
                }
                for (b in matches) {
                    if (delegationFits(pp, p, b, frame))
                        links += Link(End(p.id, pp.name), End(null, b.name))
                }
            }
        }
        return links
    }

    // True when two ports carry complementary signal sets.
    private fun <S> facing(p: PortFace<S>, q: PortFace<S>): Boolean =
        facingHolds(p, q) || facingHolds(q, p)

    /**
     * Example: a small port sending {a} and receiving nothing faces a large port receiving {a, b};
     * an empty small port never faces.
     */
    private fun <S> facingHolds(small: PortFace<S>, large: PortFace<S>): Boolean =
        (small.sends + small.receives).isNotEmpty() &&
            large.receives.containsAll(small.sends) &&
            large.sends.containsAll(small.receives)

    // Multi-port (array) endpoints join only on matching numbers: the other
    // port's number when it carries one, otherwise the other part's type
    // name, otherwise the block name.
    private fun <S> fitsArray(p: PortFace<S>, owner: PartFace<S>, q: PortFace<S>, other: PartFace<S>, blockName: String): Boolean {
        // Example: ports in1 and in2 with equal signatures form an array; facing a port named out2
        // sets wanted to 2, so only in2 links. With no number anywhere, the array port links
        // nothing.
        if (owner.ports.count { it.signature == p.signature } < 2) return true
        val wanted = number(q.name)
            ?: number(other.typeName)
            ?: number(blockName)
            ?: return false
        return number(p.name) == wanted
    }

    private fun <S> delegationFits(pp: PortFace<S>, p: PartFace<S>, bb: PortFace<S>, frame: List<PortFace<S>>): Boolean {
        val partArray = p.ports.count { it.signature == pp.signature } > 1
        val frameArray = frame.count { it.signature == bb.signature } > 1
        if (!partArray && !frameArray) return true
        // A frame port name without a number yields null, which never equals own, so array
        // delegation then fails.
        val own = number(pp.name) ?: number(p.typeName) ?: return false
        return own == number(bb.name)
    }

    // The trailing number of a name, if any.
    private fun number(name: String): Int? =
        Regex("""(\d+)\s*$""").find(name)?.groupValues?.get(1)?.toInt()
}
