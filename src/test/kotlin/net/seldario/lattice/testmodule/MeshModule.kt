/*
 * A module that talks to its copy on another node. /ping <node> publishes a network Ping, sends
 * one as a direct message, and replies with the text of the Pong answering a third Ping sent as a
 * request. Each receiving path logs with its own prefix, so tests can tell a network event, a
 * local event and a message apart. The request handler answers with the text uppercased.
 */
package net.seldario.lattice.testmodule

import net.seldario.lattice.api.command.Command
import net.seldario.lattice.api.event.EventBus
import net.seldario.lattice.api.mesh.request
import net.seldario.lattice.api.module.LatticeModule
import net.seldario.lattice.api.module.onMessage
import net.seldario.lattice.api.module.subscribe

data class Ping(val text: String = "")

data class Pong(val text: String = "")

/** Talks to the same module on another node: a network event, a message and a request. */
class MeshModule : LatticeModule() {
    override fun enable() {
        subscribe<Ping>(EventBus.Scope.NETWORK) { logger.info("event ${it.text}") }
        subscribe<Ping>(EventBus.Scope.LOCAL) { logger.info("local ${it.text}") }
        onMessage<Ping> { ping, peer -> logger.info("message ${ping.text} from ${peer.nodeId}") }
        context.onRequest(Ping::class) { ping, _ -> Pong(ping.text.uppercase()) }
        command(Command("ping", usage = "<node>").executes { ctx ->
            val target = ctx.requireArg(0, "node")
            node.events.publishNetwork(Ping("shout"))
            mesh.send(target, Ping("direct"))
            ctx.reply("answer " + mesh.request<Pong>(target, Ping("ask")).getOrThrow().text)
        })
    }
}
