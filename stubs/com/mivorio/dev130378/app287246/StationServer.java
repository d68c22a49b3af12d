package com.mivorio.dev130378.app287246;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the radio stations, which can't be reached here. Serves on 127.0.0.1 what the
 * Radio<N>_track_files entries point at: /file.wav (a remote file), /stream (an endless silent
 * live stream), /stations.m3u and /stations.pls (station lists) and /7.html (Shoutcast v1 status).
 * Run: java -cp target/classes com.mivorio.dev130378.app287246.StationServer [port]
 */
public class StationServer {

	public static final int PORT = 18246;

	/** A silent 16-bit mono 8 kHz WAV header for the given number of data bytes. */
	static byte[] wavHeader(int dataBytes) {
		byte[] h = new byte[44];
		put(h, 0, "RIFF"); le(h, 4, 36 + dataBytes); put(h, 8, "WAVEfmt "); le(h, 16, 16);
		h[20] = 1; h[22] = 1; le(h, 24, 8000); le(h, 28, 16000); h[32] = 2; h[34] = 16;
		put(h, 36, "data"); le(h, 40, dataBytes);
		return h;
	}

	private static void put(byte[] b, int at, String s) {
		System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, b, at, 4);
	}

	private static void le(byte[] b, int at, int v) {
		for (int i = 0; i < 4; i++) b[at + i] = (byte)(v >> (8 * i));
	}

	/** Starts the server on 127.0.0.1:port (0 = any free port) and returns it. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/file.wav", x -> {
			byte[] h = wavHeader(8000);
			byte[] body = new byte[h.length + 8000];
			System.arraycopy(h, 0, body, 0, h.length);
			send(x, "audio/wav", body);
		});
		server.createContext("/stream", x -> {
			x.getResponseHeaders().set("Content-Type", "audio/wav");
			x.getResponseHeaders().set("icy-name", "Stand-in Station");
			x.sendResponseHeaders(200, 0);
			try (OutputStream out = x.getResponseBody()) {
				out.write(wavHeader(Integer.MAX_VALUE - 36));
				byte[] silence = new byte[16000];
				// Sends one second of silence (16000 bytes at 8 kHz, 16-bit mono) each second for
				// 600 seconds, then closes, while a live station keeps sending.
				for (int s = 0; s < 600; s++) {
					out.write(silence);
					out.flush();
					Thread.sleep(1000);
				}
			} catch (IOException | InterruptedException e) {
				// the player hung up
			}
		});
		server.createContext("/stations.m3u", x -> send(x, "audio/x-mpegurl",
				("#EXTM3U\n#EXTINF:-1,Stand-in Live\n" + base + "/stream\n#EXTINF:1,Stand-in File\n" + base + "/file.wav\n")
						.getBytes(StandardCharsets.UTF_8)));
		server.createContext("/stations.pls", x -> send(x, "audio/x-scpls",
				("[playlist]\nFile1=" + base + "/stream\nTitle1=Stand-in Live\nLength1=-1\nFile2=" + base
						+ "/file.wav\nTitle2=Stand-in File\nLength2=1\nNumberOfEntries=2\nVersion=2\n").getBytes(StandardCharsets.UTF_8)));
		server.createContext("/7.html", x -> send(x, "text/html",
				"<html><body>12,1,40,100,9,128,Stand-in Artist - Stand-in Song</body></html>".getBytes(StandardCharsets.UTF_8)));
		server.start();
		return server;
	}

	private static void send(HttpExchange x, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("StationServer on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT));
	}
}
