package com.solrevex.extension.smb.operator;

import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.Share;
import com.solrevex.extension.smb.base.ConnectionUtil;
import com.solrevex.extension.smb.connection.exception.InvalidConfigurationException;
import com.solrevex.extension.smb.constants.SmbConstants;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Opens the share of an {@code smb:ntlm} connection, signed in with NTLM by the connection's user name
 * ({@code domain\\user} or {@code user}) and password. Closing ends every connection it opened; it can be used again
 * afterwards.
 */
public class SmbClient implements AutoCloseable {

	private SMBClient client;

	/**
	 * The share that the connection values ("basic.url", "basic.username", "basic.password") name.
	 */
	public synchronized DiskShare getShare(Map<String, String> connectionDetails)
			throws IOException, InvalidConfigurationException {
		Matcher url = ConnectionUtil.matchUrl(connectionDetails);
		String host = url.group(1);
		int port = url.group(2) == null ? SMBClient.DEFAULT_PORT : Integer.parseInt(url.group(2).substring(1));
		String user = connectionDetails.getOrDefault(SmbConstants.SETUP_GROUP + "." + SmbConstants.KEY_USERNAME, "");
		String password = connectionDetails.getOrDefault(SmbConstants.SETUP_GROUP + "." + SmbConstants.KEY_PASSWORD, "");
		String domain = null;
		int separator = user == null ? -1 : user.indexOf('\\');
		if (separator >= 0) {
			domain = user.substring(0, separator);
			user = user.substring(separator + 1);
		}
		if (client == null) {
			client = new SMBClient();
		}
		Connection connection = client.connect(host, port);
		Session session = connection.authenticate(new AuthenticationContext(user == null ? "" : user,
				password == null ? new char[0] : password.toCharArray(), domain));
		Share share = session.connectShare(url.group(3));
		if (!(share instanceof DiskShare)) {
			share.close();
			throw new InvalidConfigurationException("The share " + url.group(3) + " is no disk share.");
		}
		return (DiskShare) share;
	}

	@Override
	public synchronized void close() {
		if (client != null) {
			client.close();
			client = null;
		}
	}
}
