/*
 * Builds ordered lists of endpoint and protocol candidates from a requested endpoint and an
 * optional Wi-Fi gateway host. allProbes can widen a request into several hosts. For each host it
 * puts a hinted protocol first, followed by every other protocol, and picks each port from the
 * protocol unless the requested port is custom. probes builds a shorter list around the requested
 * endpoint and adds gateway and fixed-default entries. Both functions append to a local list, so
 * order is meaningful, and return it with repeats removed, keeping each first occurrence.
 */
package com.example.dashcam.network

import com.example.dashcam.model.CameraProtocol
import com.example.dashcam.model.DeviceEndpoint

object CameraDiscovery {
    data class Probe(
        val endpoint: DeviceEndpoint,
        val protocol: CameraProtocol,
    )

    fun allProbes(requested: DeviceEndpoint, wifiGateway: String?): List<Probe> {
        val probes = mutableListOf<Probe>()
        /**
         * Any port other than 80, 8082 or 8081 counts as custom. Every probe then keeps that port,
         * and only the requested host is used; for example, 8080 gives eight probes, all at 8080.
         */
        val customPort = requested.port !in setOf(80, 8082, 8081)
        val networkGenericHosts = setOf(
            "192.168.10.1",
            "192.168.0.1",
            "192.168.1.254",
            "192.168.169.1",
            "192.168.25.1",
        )
        val hosts = if (!customPort && requested.host in networkGenericHosts) {
            if (wifiGateway != null) {
                listOf(wifiGateway, requested.host).distinct()
            } else {
                listOf(
                    requested.host,
                    "192.168.0.1",
                    "192.168.1.254",
                    "192.168.169.1",
                    "192.168.25.1",
                ).distinct()
            }
        } else {
            listOf(requested.host)
        }
        hosts.forEach { host ->
            val gatewayHint = when (host) {
                "192.168.1.254" -> CameraProtocol.NOVATEK
                "192.168.169.1" -> CameraProtocol.YIZHI
                "192.168.25.1" -> CameraProtocol.GP
                else -> when {
                    // Port 8081 wins over the remaining host checks, so an unlisted host at 8081
                    // is hinted GP.
                    requested.port == 8081 -> CameraProtocol.GP
                    host == "192.168.0.1" -> CameraProtocol.HISILICON_HISNET
                    // A gateway that differs from the requested host is hinted HISILICON_HISNET.
                    host == wifiGateway && host != requested.host -> CameraProtocol.HISILICON_HISNET
                    host == "192.168.10.1" -> CameraProtocol.ALLWINNER_V535
                    requested.port == 80 -> CameraProtocol.HISILICON_HISNET
                    else -> CameraProtocol.ALLWINNER_V535
                }
            }
            // distinct drops the hint's later duplicate, so the hint leads and the rest keep this
            // order, giving eight probes per host.
            val protocolOrder = listOf(
                gatewayHint,
                CameraProtocol.ALLWINNER_V535,
                CameraProtocol.HISILICON_HISNET,
                CameraProtocol.HISILICON_V200,
                CameraProtocol.HISILICON_HI3510,
                CameraProtocol.NOVATEK,
                CameraProtocol.MSTAR,
                CameraProtocol.YIZHI,
                CameraProtocol.GP,
            ).distinct()
            protocolOrder.forEach { protocol ->
                val port = if (customPort) {
                    requested.port
                } else {
                    // Default ports: ALLWINNER_V535 uses 8082, GP uses 8081 and every other
                    // protocol uses 80.
                    when (protocol) {
                        CameraProtocol.ALLWINNER_V535 -> 8082
                        CameraProtocol.GP -> 8081
                        else -> 80
                    }
                }
                probes += Probe(
                    endpoint = DeviceEndpoint(host = host, port = port),
                    protocol = protocol,
                )
            }
        }
        return probes.distinct()
    }

    fun probes(requested: DeviceEndpoint, wifiGateway: String?): List<Probe> {
        val probes = mutableListOf<Probe>()
        // Only these two hosts on port 80 or 8082 count as a known endpoint.
        val knownEndpoint = requested.host in setOf("192.168.10.1", "192.168.0.1") &&
            requested.port in setOf(80, 8082)
        // Gateway probes come first only when the gateway differs from the requested host.
        if (knownEndpoint && wifiGateway != null && wifiGateway != requested.host) {
            addProbesForHost(probes, wifiGateway)
        }

        // Port 80 prefers HISILICON_HISNET and any other port prefers ALLWINNER_V535; the other
        // protocol follows at the same endpoint.
        val preferredProtocol = if (requested.port == 80) {
            CameraProtocol.HISILICON_HISNET
        } else {
            CameraProtocol.ALLWINNER_V535
        }
        probes += Probe(endpoint = requested, protocol = preferredProtocol)
        probes += Probe(
            endpoint = requested,
            protocol = if (preferredProtocol == CameraProtocol.ALLWINNER_V535) {
                CameraProtocol.HISILICON_HISNET
            } else {
                CameraProtocol.ALLWINNER_V535
            },
        )

        if (requested.port in setOf(80, 8082)) {
            addProbesForHost(probes, requested.host)
        }

        // Known endpoints end with gateway probes again and both fixed defaults as the last
        // entries.
        if (knownEndpoint) {
            wifiGateway?.let { addProbesForHost(probes, it) }
            probes += Probe(
                endpoint = DeviceEndpoint("192.168.0.1", 80),
                protocol = CameraProtocol.HISILICON_HISNET,
            )
            probes += Probe(
                endpoint = DeviceEndpoint("192.168.10.1", 8082),
                protocol = CameraProtocol.ALLWINNER_V535,
            )
        }
        return probes.distinct()
    }

    private fun addProbesForHost(
        probes: MutableList<Probe>,
        host: String,
    ) {
        if (host == "192.168.10.1") {
            probes += Probe(DeviceEndpoint(host, 8082), CameraProtocol.ALLWINNER_V535)
            probes += Probe(DeviceEndpoint(host, 80), CameraProtocol.HISILICON_HISNET)
        } else {
            probes += Probe(DeviceEndpoint(host, 80), CameraProtocol.HISILICON_HISNET)
            probes += Probe(DeviceEndpoint(host, 8082), CameraProtocol.ALLWINNER_V535)
        }
    }
}
