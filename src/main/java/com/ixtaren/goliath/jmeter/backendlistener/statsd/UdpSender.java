/*
 * Sends each metrics string as one UDP datagram to a host resolved once at construction. Socket
 * and I/O errors are logged rather than thrown, so callers never see a failure from send.
 */
package com.ixtaren.goliath.jmeter.backendlistener.statsd;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpSender implements IMetricsSender {
	private static final Logger log = LoggerFactory.getLogger(UdpSender.class);

	InetAddress host;
	int port;

	public UdpSender(String host, int port) throws UnknownHostException {
		this.host = InetAddress.getByName(host);
		this.port = port;
	}

	@Override
	public void send(String metric) {
		log.trace("metrics: {}", metric);
		// A fresh socket per call is closed by try-with-resources; getBytes uses the platform
		// default charset.
		try (DatagramSocket ds = new DatagramSocket();) {
			byte buf[] = metric.getBytes();
			DatagramPacket dp = new DatagramPacket(buf, buf.length, host, port);
			ds.send(dp);
		} catch (SocketException e) {
			log.error("Cannot open udp port!", e);
		} catch (IOException e) {
			log.error("Error in transferring udp package", e);
		}

	}

}
