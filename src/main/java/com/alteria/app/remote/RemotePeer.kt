/*
 * Opens a WebRTC data channel as the offering side and carries byte messages over it, using either
 * relay-only or direct ICE servers taken from a JSON server list. connect builds the peer
 * connection and channel, creates and applies the offer, sends it through signalOut, then waits
 * for the channel to open, while signal feeds the remote answer and ICE candidates back in. Local
 * candidates wait in early until the offer is out, and remote candidates wait in candidates until
 * the answer is applied. send splits bytes with outgoing and paces them by buffered amount, and
 * received binary messages pass through incoming to receive. A failure closes everything once and
 * reports it through lost.
 */
package com.alteria.app.remote

import android.content.Context
import com.alteria.app.data.a
import com.alteria.app.data.isPrivateHost
import com.alteria.app.data.l
import com.alteria.app.data.o
import com.alteria.app.data.obj
import com.alteria.app.data.s
import com.alteria.app.data.str
import java.nio.ByteBuffer
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class RemotePeer(
    context: Context,
    private val turnOnly: Boolean,
    private val signalOut: (String, JsonObject) -> Unit,
    private val receive: (ByteArray) -> Unit,
    private val lost: (String) -> Unit
) : AutoCloseable {
    /**
     * Completed when the channel reaches OPEN and completed exceptionally by fail, so connect's
     * await ends either way.
     */
    private val ready = CompletableDeferred<Unit>()
    private val incoming = FragmentCodec(true)
    private val outgoing = FragmentCodec(true)
    /**
     * Remote candidates that arrive before the answer is applied; guarded by its own lock together
     * with answered.
     */
    private val candidates = mutableListOf<IceCandidate>()
    /**
     * Local candidates gathered before the offer is sent; guarded by its own lock together with
     * offered.
     */
    private val early = mutableListOf<IceCandidate>()
    private val factory: PeerConnectionFactory
    private var peer: PeerConnection? = null
    private var channel: DataChannel? = null
    private var answered = false
    private var offered = false
    private var closed = false
    /**
     * Starts as a guess from turnOnly and is refined by inspectPath once the channel is open.
     */
    var path = if (turnOnly) "TURN" else "P2P"
        private set

    init {
        // PeerConnectionFactory.initialize is process-wide, so the class lock and companion flag
        // run it once, while each instance still builds and disposes its own factory.
        synchronized(RemotePeer::class.java) {
            if (!initialized) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                        .setEnableInternalTracer(false).createInitializationOptions()
                )
                initialized = true
            }
        }
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    suspend fun connect(rawServers: List<JsonObject>) {
        // A server's urls may be an array or one string, and that server's username and credential
        // go on each URL. For example, with turnOnly, ["stun:a","turn:b"] keeps only turn:b.
        val urls = rawServers.flatMap { server ->
            val names = if (server["urls"] is JsonArray) server["urls"].a().map { it.s() }
                else listOf(server.str("urls"))
            names.filter { if (turnOnly) it.startsWith("turn:") || it.startsWith("turns:") else it.startsWith("stun:") || it.startsWith("stuns:") }
                .map { PeerConnection.IceServer.builder(it).setUsername(server.str("username")).setPassword(server.str("credential")).createIceServer() }
        }
        // A relay-only connection with no TURN URL could never connect, so it stops here.
        if (turnOnly && urls.isEmpty()) throw RemoteException("RTC_UNAVAILABLE", "当前没有 TURN 服务")
        val config = PeerConnection.RTCConfiguration(urls).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // RELAY limits gathering to relay candidates, matching the TURN-only filter above.
            iceTransportsType = if (turnOnly) PeerConnection.IceTransportsType.RELAY else PeerConnection.IceTransportsType.ALL
        }
        peer = checkNotNull(factory.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                if (state == PeerConnection.IceConnectionState.FAILED || state == PeerConnection.IceConnectionState.CLOSED) fail("WebRTC 连接结束")
            }
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
            override fun onIceCandidate(candidate: IceCandidate) {
                // 非 TURN-only 模式不转发 relay 候选。
                if (turnOnly || " typ relay " !in candidate.sdp) synchronized(early) { if (!offered) early += candidate else sendIce(candidate) }
            }
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
            override fun onAddStream(stream: MediaStream) {}
            override fun onRemoveStream(stream: MediaStream) {}
            // Only the channel labelled dsh is used; any other channel opened by the remote side
            // is closed.
            override fun onDataChannel(channel: DataChannel) { if (channel.label() != "dsh") channel.close() }
            override fun onRenegotiationNeeded() {}
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {}
        })) { "无法创建 WebRTC 连接" }
        channel = peer!!.createDataChannel("dsh", DataChannel.Init().apply { ordered = true })
        channel!!.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}
            override fun onStateChange() {
                // complete has no effect once ready is already done, so a later OPEN or a CLOSED
                // after failure does not reset it.
                when (channel?.state()) {
                    DataChannel.State.OPEN -> ready.complete(Unit)
                    DataChannel.State.CLOSED -> fail("WebRTC 数据通道已关闭")
                    else -> {}
                }
            }
            override fun onMessage(buffer: DataChannel.Buffer) {
                try {
                    // A text message fails require, and that failure lands in the catch, which
                    // fails the whole connection.
                    require(buffer.binary)
                    val bytes = ByteArray(buffer.data.remaining()).also(buffer.data::get)
                    synchronized(incoming) {
                        // receive is only called when decode returns a value; the lock keeps
                        // decode calls from overlapping.
                        incoming.decode(bytes)?.let(receive)
                    }
                } catch (e: Exception) {
                    fail(e.message ?: "WebRTC 数据格式无效")
                }
            }
        })
        val offer = suspendCancellableCoroutine<SessionDescription> { cont ->
            peer!!.createOffer(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription) { if (cont.isActive) cont.resume(sdp) { _, _, _ -> } }
                override fun onSetSuccess() {}
                override fun onCreateFailure(reason: String) { if (cont.isActive) cont.resumeWithException(IllegalStateException(reason)) }
                override fun onSetFailure(reason: String) {}
            }, MediaConstraints())
        }
        // The local description is set before the offer leaves, then offered is set and queued
        // candidates are flushed in order.
        setDescription(offer, true)
        signalOut("signal.offer", obj("sdp" to offer.description))
        synchronized(early) { offered = true; early.forEach(::sendIce); early.clear() }
        // Throws a timeout if the channel is not open within 12 seconds, or the RemoteException
        // from fail if it failed first.
        withTimeout(12_000) { ready.await() }
        inspectPath()
    }

    fun signal(type: String, p: JsonObject) {
        if (closed) return
        when (type) {
            "signal.answer" -> if (!answered) peer?.setRemoteDescription(object : SdpObserver {
                override fun onSetSuccess() { synchronized(candidates) { answered = true; candidates.forEach { peer?.addIceCandidate(it) }; candidates.clear() } }
                override fun onCreateSuccess(sdp: SessionDescription) {}
                override fun onCreateFailure(reason: String) {}
                override fun onSetFailure(reason: String) = fail(reason)
            }, SessionDescription(SessionDescription.Type.ANSWER, p.str("sdp")))
            "signal.ice" -> {
                val c = p["candidate"].o()
                // sdpMLineIndex is read as a long and narrowed to Int.
                val candidate = IceCandidate(c.str("sdpMid"), c["sdpMLineIndex"].l().toInt(), c.str("candidate"))
                synchronized(candidates) { if (answered) peer?.addIceCandidate(candidate) else candidates += candidate }
            }
        }
    }

    suspend fun send(bytes: ByteArray) {
        // Precondition: not closed and channel OPEN, otherwise IllegalStateException.
        check(!closed && channel?.state() == DataChannel.State.OPEN)
        for (part in outgoing.encode(bytes)) {
            // Each part waits while more than 512 KiB is buffered, polling every 20 ms for up to
            // 10 seconds; a missing channel counts as full, so the wait times out.
            withTimeout(10_000) { while ((channel?.bufferedAmount() ?: Long.MAX_VALUE) > 512 * 1024) delay(20) }
            check(channel?.send(DataChannel.Buffer(ByteBuffer.wrap(part), true)) == true) { "WebRTC 发送失败" }
        }
    }

    /**
     * Builds the same candidate, sdpMid and sdpMLineIndex fields that signal reads for signal.ice.
     */
    private fun sendIce(c: IceCandidate) = signalOut("signal.ice", obj("candidate" to obj("candidate" to c.sdp, "sdpMid" to c.sdpMid, "sdpMLineIndex" to c.sdpMLineIndex)))

    private suspend fun setDescription(sdp: SessionDescription, local: Boolean) {
        suspendCancellableCoroutine<Unit> { cont ->
            val observer = object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription) {}
                override fun onSetSuccess() { if (cont.isActive) cont.resume(Unit) { _, _, _ -> } }
                override fun onCreateFailure(reason: String) {}
                override fun onSetFailure(reason: String) { if (cont.isActive) cont.resumeWithException(IllegalStateException(reason)) }
            }
            if (local) peer!!.setLocalDescription(observer, sdp) else peer!!.setRemoteDescription(observer, sdp)
        }
    }

    private suspend fun inspectPath() {
        if (turnOnly) { path = "TURN"; return }
        // Stats are given 1 second; any missing step below leaves path as it was.
        val report = withTimeoutOrNull(1_000) { suspendCancellableCoroutine<RTCStatsReport> { cont -> peer?.getStats { if (cont.isActive) cont.resume(it) { _, _, _ -> } } } } ?: return
        // Takes the pair marked selected, or one that is nominated and succeeded.
        val pair = report.statsMap.values.firstOrNull { it.type == "candidate-pair" && (it.members["selected"] == true || (it.members["nominated"] == true && it.members["state"] == "succeeded")) } ?: return
        val local = report.statsMap[pair.members["localCandidateId"].toString()] ?: return
        val address = (local.members["address"] ?: local.members["ip"]).toString()
        path = when {
            local.members["candidateType"].toString() == "relay" -> "TURN"
            // An address that isPrivateHost accepts but starts with 100. or fd7a: gives P2P, not
            // LAN.
            isPrivateHost(address) && !address.startsWith("100.") && !address.startsWith("fd7a:") -> "LAN"
            else -> "P2P"
        }
    }

    private fun fail(reason: String) {
        // Runs on every failure so a pending connect ends with RemoteException, but closing and
        // lost happen only the first time.
        ready.completeExceptionally(RemoteException("RTC_UNAVAILABLE", reason))
        if (!closed) { close(); lost(reason) }
    }

    override fun close() {
        if (closed) return
        closed = true
        // Unregistering first stops further callbacks from the channel being torn down.
        channel?.unregisterObserver()
        channel?.close()
        channel?.dispose()
        peer?.close()
        peer?.dispose()
        // Disposes this instance's factory; the process-wide initialization stays done.
        factory.dispose()
    }

    companion object {
        private var initialized = false
    }
}
