package com.solrevex.extension.image_processing.operators.io;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SystemUtils;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;

/**
 * Static helper class to work with the {@link org.opencv.videoio.VideoCapture}
 */
public class VideoCaptureManager {

	/**
	 * A lock object to prevent Triggering one camera from multiple threads in Parallel
	 */
	public static Object CAMERA_LOCK = new Object();
	/**
	 * This array runs parallel to SUPPORTED_BACKENDS_STRING. Entry i here is the backend named by
	 * entry i there, and the backend category parameter is mapped back by index. Reordering or
	 * extending one array without the other breaks that mapping.
	 */
	public static final Integer[] SUPPORTED_BACKENDS_INTEGER = new Integer[]{Videoio.CAP_ANY, Videoio.CAP_VFW, Videoio.CAP_V4L, Videoio.CAP_FIREWIRE,
															   Videoio.CAP_QT, Videoio.CAP_DSHOW, Videoio.CAP_MSMF, Videoio.CAP_INTELPERC, Videoio.CAP_FFMPEG,
															   Videoio.CAP_GSTREAMER, Videoio.CAP_XINE};
	public static final String[] SUPPORTED_BACKENDS_STRING = new String[]{"Any", "Video for Windows (CFW)", "Video for Linux (V4L)", "FIREWIRE", "Quicktime", "Direct Show", "Microsoft Media Foundation", "Intel Perceptual Computing SDK", "FFMPEG", "GStreamer", "Xine engine (Linux)"};

	public static final String PARAMETER_USE_DEFAULT = "use_default_backend";

	public static final String PARAMETER_BACKEND = "backend";

	public static final String PARAMETER_USE_IP_CAMERA = "use_ip_camera";
	public static final String PARAMETER_WEBCAM_URL = "url";
	public static final String PARAMETER_DEVICE_ID = "device_id";

	/**
	 * Captures a Video from a webcam with the given device id and backend. Check {@link VideoCaptureManager#SUPPORTED_BACKENDS_INTEGER} for the available backends.
	 * Tries to check if the backend is available.
	 * @param deviceId - the device id
	 * @param backend - the backend to use
	 */
	public static VideoCapture getWebCamCapture(int deviceId, int backend) throws OperatorException {
		// On macOS, webcam access is refused when the "allow_webcam_on_mac" setting holds the text
		// "false".
		if (SystemUtils.IS_OS_MAC_OSX && ParameterService.getParameterValue("allow_webcam_on_mac").equals("false"))
			throw new UnsupportedOperationException("Mac OS is not yet supported for Webcam access. A work around is to use the platform independent .sh file and turn of this error message in the settings");
		try {
			// CAP_ANY skips the availability check and leaves the choice of backend to OpenCV. Any
			// other backend must be reported as present.
			if (Videoio.hasBackend(backend) || backend == Videoio.CAP_ANY) {
				return new VideoCapture(deviceId, backend);
			} else { // device does not support the backend
				throw new OperatorException("Device does support backend: " + SUPPORTED_BACKENDS_STRING[ArrayUtils.indexOf(SUPPORTED_BACKENDS_INTEGER, backend)] + "(" + backend + ")");
			}
		} catch (OperatorException e) {
			throw e;
		} catch (Exception e) {
			throw new UnsupportedOperationException("Cannot initialize webcam: " + e.getMessage());
		}

	}

	/**
	 * Same as {@link VideoCaptureManager#getWebCamCapture(int, int)} but with the given backend string. See {@link VideoCaptureManager#SUPPORTED_BACKENDS_STRING}
	 */
	public static VideoCapture getWebCamCapture(int deviceId, String backend) throws OperatorException {
		// The backend name must match an entry of SUPPORTED_BACKENDS_STRING exactly, because its
		// position selects the integer backend.
		int index = ArrayUtils.indexOf(SUPPORTED_BACKENDS_STRING, backend);
		return getWebCamCapture(deviceId, SUPPORTED_BACKENDS_INTEGER[index]);
	}

	/**
	 * Captures a Video from a webcam with the given device id and the default backend.
	 * For Windows we use the DShow backend. For Mac and Linux the Any backend
	 */
	public static VideoCapture getDefaultWebcamCapture(int deviceid){
		try {
			// Windows always uses DirectShow. Other systems use the constructor without a backend,
			// and the backend OpenCV picked is logged.
			if (SystemUtils.IS_OS_WINDOWS) {
				LogService.getRoot().info("Using backend: " + Videoio.getBackendName(Videoio.CAP_DSHOW) + " to capture the webcam");
				return new VideoCapture(deviceid, Videoio.CAP_DSHOW);
			} else {
				VideoCapture v = new VideoCapture(deviceid);
				String name = v.getBackendName();
				LogService.getRoot().info("Using backend: " + name + " to capture the webcam");
				return v;
			}
		} catch (Exception e) {
			throw new UnsupportedOperationException("Cannot initialize webcam");
		}
	}

	/**
	 * Creates a video capture instance similar to {@link VideoCaptureManager#getWebCamCapture(int, int)} but uses the URL instead of the deviceID
	 */
	public static VideoCapture getStreamCapture(String connectionString, int backend) throws OperatorException {

		try {
			// Same availability rule as the device variant: CAP_ANY is passed through, and any
			// other backend must be present.
			if (Videoio.hasBackend(backend) || backend == Videoio.CAP_ANY) {
				return new VideoCapture(connectionString, backend);
			} else { // device does not support the backend
				throw new OperatorException("Device does support backend: " + SUPPORTED_BACKENDS_STRING[ArrayUtils.indexOf(SUPPORTED_BACKENDS_INTEGER, backend)] + "(" + backend + ")");

			}
		} catch (OperatorException e) {
			throw e;
		} catch (Exception e) {
			throw new UnsupportedOperationException("Cannot initialize webcam");
		}

	}

	/**
	 * @see VideoCaptureManager#getStreamCapture(String, int)
	 */
	public static VideoCapture getStreamCapture(String connectionString, String backend) throws OperatorException {
		int index = ArrayUtils.indexOf(SUPPORTED_BACKENDS_STRING, backend);
		return getStreamCapture(connectionString, SUPPORTED_BACKENDS_INTEGER[index]);
	}

	/**
	 * Gets the video capture given the parameters of an operator. The {@link VideoCaptureManager#getWebcamParameters(Operator, boolean)} helps to obtain all parameters
	 */
	public static VideoCapture getVideoCaptureFromOperator(Operator executingOperator) throws OperatorException {
		VideoCapture videoCapture;
		// Read before the branch even though the IP camera path does not use it.
		int deviceId = executingOperator.getParameterAsInt(PARAMETER_DEVICE_ID);
		// The IP camera setting takes priority over use_default_backend. The stream path always
		// reads the backend parameter.
		if (executingOperator.getParameterAsBoolean(PARAMETER_USE_IP_CAMERA)) {
			videoCapture = getStreamCapture(executingOperator.getParameterAsString(PARAMETER_WEBCAM_URL), executingOperator.getParameterAsString(PARAMETER_BACKEND));
		} else if (executingOperator.getParameterAsBoolean(PARAMETER_USE_DEFAULT)) {
			videoCapture = getDefaultWebcamCapture(deviceId);
		} else {
			videoCapture = getWebCamCapture(deviceId, executingOperator.getParameterAsString(PARAMETER_BACKEND));
		}

		// A capture that failed to open is reported here as a user error, instead of surfacing
		// later as failed reads.
		if (videoCapture == null || !videoCapture.isOpened()) {
			if (videoCapture != null) {
				videoCapture.release();
			}
			throw new UserError(executingOperator, "image_processing.video_capture_unavailable", "");
		}

		return videoCapture;
	}

	/**
	 * Registers the parameters for obtaining a VideoCapture from a ProcessingOperator. The supported parameters are a DEVICE id,
	 * Use default backend, backend and IP Camera settings. The IP camera setting is optional.
	 * See {@link VideoCaptureManager#getVideoCaptureFromOperator(Operator)}
	 */
	public static List<ParameterType> getWebcamParameters(Operator executingOperator, boolean addIPCamera) {
		List<ParameterType> params = new ArrayList<>();

		// Device ids start at 0, which is also the default.
		ParameterType deviceId = new ParameterTypeInt(PARAMETER_DEVICE_ID, PARAMETER_DEVICE_ID, 0, Integer.MAX_VALUE, 0);
		ParameterTypeBoolean useDefault = new ParameterTypeBoolean(PARAMETER_USE_DEFAULT, "If set to true we use the default backend (DSHOW for windows, ANY for MacOs/Linux", true);
		ParameterTypeCategory backend = new ParameterTypeCategory(PARAMETER_BACKEND, "The backend to use.", VideoCaptureManager.SUPPORTED_BACKENDS_STRING, 0);
		// The backend choice is shown, and required, only while use_default_backend is false.
		BooleanParameterCondition backendCondition = new BooleanParameterCondition(executingOperator, PARAMETER_USE_DEFAULT, true, false);
		backend.registerDependencyCondition(backendCondition);

		params.add(deviceId);
		params.add(useDefault);
		params.add(backend);

		if (addIPCamera) {
			ParameterTypeBoolean useIpCamera = new ParameterTypeBoolean(PARAMETER_USE_IP_CAMERA, "check to use an external ip camera", false);
			ParameterTypeString ip = new ParameterTypeString(PARAMETER_WEBCAM_URL, "URL of video stream (eg. protocol://host:port/script_name?script_params|auth)", false, true);
			params.add(useIpCamera);
			params.add(ip);

			// The URL is shown and required only while use_ip_camera is true. The device id is
			// shown only while it is false.
			BooleanParameterCondition cameraCondition = new BooleanParameterCondition(executingOperator, PARAMETER_USE_IP_CAMERA, true, true);

			ip.registerDependencyCondition(cameraCondition);
			deviceId.registerDependencyCondition(new BooleanParameterCondition(executingOperator, PARAMETER_USE_IP_CAMERA, true, false));
		}

		return params;
	}


}
