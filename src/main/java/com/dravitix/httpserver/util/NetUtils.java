/*
 * Makes the local IP lookup available in the HTTP server package by delegating to
 * FileUtils2.getLocalIpAddress.
 */
package com.dravitix.httpserver.util;

import com.app.share.FileUtils2;

import java.net.InetAddress;

public class NetUtils {

	/**
	 * 本机第一个非回环的IPv4地址，没有时返回null
	 */
	public static InetAddress getLocalIPAddress() {
		return FileUtils2.getLocalIpAddress();
	}
}
