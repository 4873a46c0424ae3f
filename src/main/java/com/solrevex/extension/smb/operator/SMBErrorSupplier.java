package com.solrevex.extension.smb.operator;

import com.hierynomus.mserref.NtStatus;
import com.hierynomus.mssmb2.SMBApiException;
import com.solrevex.extension.smb.base.LazyLoadedBufferedFileObject;
import com.solrevex.extension.smb.connection.exception.InvalidConfigurationException;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

/**
 * The errors of reading, listing and deleting on an SMB share.
 */
public final class SMBErrorSupplier {

	private SMBErrorSupplier() {
	}

	/**
	 * Maps a failure on the path of the share: a missing file or folder (or one being deleted) to
	 * "smb.request_reject.not_found", an
	 * unusable connection to "error.smb.invalid_connection_conf", a user error to itself and anything else to
	 * "smb.request_failed".
	 */
	public static LazyLoadedBufferedFileObject.DownloadErrorSupplier getDefaultDownloadErrorSupplier(String path,
			Operator operator, String shareName) {
		return cause -> {
			if (cause instanceof UserError) {
				return (UserError) cause;
			}
			if (cause instanceof InvalidConfigurationException) {
				return new UserError(operator, cause, "error.smb.invalid_connection_conf", cause.getMessage());
			}
			if (cause instanceof SMBApiException) {
				NtStatus status = ((SMBApiException) cause).getStatus();
				if (status == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND || status == NtStatus.STATUS_OBJECT_PATH_NOT_FOUND
						|| status == NtStatus.STATUS_NO_SUCH_FILE || status == NtStatus.STATUS_DELETE_PENDING) {
					return new UserError(operator, cause, "smb.request_reject.not_found", path, shareName);
				}
			}
			return new UserError(operator, cause, "smb.request_failed", path, cause.getMessage());
		};
	}
}
