/*
 * Maps a failure during a SharePoint download to a UserError that names the operator and keeps the
 * cause; some keys also carry the file path given at construction.
 */
package com.solrevex.extension.sharepoint.operator;

import com.azure.core.exception.ClientAuthenticationException;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.solrevex.extension.sharepoint.base.LazyLoadedBufferedStreamObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

import java.io.IOException;

public class SharepointErrorSupplier implements LazyLoadedBufferedStreamObject.DownloadErrorSupplier{
	private final String filePath;
	private final Operator operator;
	public final static String INVALID_CONF = "sharepoint.invalid_connection_conf";
	private final static String AUTH_ERROR = "sharepoint.request_auth";
	private final static String FILE_READ_ERROR = "sharepoint.read_failed";
	private final static String SHAREPOINT_OPERATOR_ERROR = "sharepoint.error_occurred";
	public final static String FILE_NOT_FOUND = "sharepoint.request_reject.not_found";
	SharepointErrorSupplier(String filePath, Operator operator) {
		this.filePath = filePath;
		this.operator = operator;
	}
	@Override
	public UserError get(Throwable cause) {
		// Order matters: GraphServiceException is itself a ClientException, so it is tested first.
		// A GraphServiceException whose message lacks itemNotFound falls through to the generic
		// key, as does any type not listed.
		if (cause instanceof GraphServiceException) {
			if (cause.getMessage().contains("itemNotFound")) {
				return new UserError(operator, cause, FILE_NOT_FOUND, filePath);
			}
		} else if (cause instanceof ClientException) {
			return new UserError(operator, cause, INVALID_CONF, "");
		} else if (cause instanceof ClientAuthenticationException) {
			return new UserError(operator, cause, AUTH_ERROR, filePath);
		} else if (cause instanceof IOException) {
			return new UserError(operator, cause, FILE_READ_ERROR, filePath, "");
		}
		return new UserError(operator, cause, SHAREPOINT_OPERATOR_ERROR, "");
	}

	/**
	 * Public entry point, since the constructor is package-private.
	 */
	public static LazyLoadedBufferedStreamObject.DownloadErrorSupplier getDefaultDownloadErrorSupplier(String filePath, Operator operator) {
		return new SharepointErrorSupplier(filePath, operator);
	}
}
