/*
 * Drives one bulk table upload through a status-based state machine, advancing at most one step
 * per call() so it can be re-submitted to an executor. The object starts in PENDING, and
 * jsonRequest and parameterRepositoryName must be set before the first call. A PENDING call posts
 * the JSON through the connection client and parses the reply with Jackson, and later calls poll
 * the server's status for sha1Id. Once status is ERROR, UPLOAD_SUCCESSFUL or UPLOAD_UNSUCCESSFUL,
 * call() stops contacting the server. Status is volatile, so another thread can read progress
 * between calls.
 */
package com.solrevex.extension.datasearch.tableupload;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReliableBulkUploader implements Callable<String> {

	private static final Logger LOGGER = LogService.getRoot();

	private String sha1Id;
	/**
	 * Shared between the thread running call() and any thread reading getStatus(); written by both
	 * setStatus overloads.
	 */
	private volatile UploadStatus status =  null;
	
	private DataSearchConnectionClient connectionClient = null;
	private String jsonRequest;
	private String parameterRepositoryName;
	
	public ReliableBulkUploader(String sha1,DataSearchConnectionClient connection ){
		this.sha1Id = sha1;
		this.connectionClient = connection;
		setStatus(UploadStatus.PENDING);
	}

	@Override
	public String call() {
		String response = null;

		// Final states return a fixed message without any network request.
		if((status == UploadStatus.ERROR) || (status == UploadStatus.UPLOAD_SUCCESSFUL) || (status == UploadStatus.UPLOAD_UNSUCCESSFUL) )
		{
			response = " Result = Successful or Unsuccessful. Transaction Ended.";
			return response;		
		}
		else
			try{
				switch(getStatus()){
				case PENDING: LOGGER.log(Level.INFO,"Status: PENDING");
				{				
					double timeNowInMilliseconds = System.currentTimeMillis();
					// Preset to ERROR so an exception during upload still returns an error string,
					// although the catch below only sets the status.
					response = UploadStatus.ERROR.toString();				
					// Upload JSON
					try {
						JSONBulkUploadResponse jsonBulkUploadResponse =  null;	
						// A null server reply makes deserializeResponseJson return null, so the
						// next line throws, and the catch below turns that into ERROR.
						jsonBulkUploadResponse = deserializeResponseJson(connectionClient.uploadData(jsonRequest, parameterRepositoryName, DataSearchConnectionClient.UPLOAD_TABLES_RESOURCE));                   
						// The server must echo this upload's id in the message field, otherwise
						// the reply is treated as belonging to another upload.
						if(jsonBulkUploadResponse.getMessage().trim().equalsIgnoreCase(getSha1Id())){
							response = jsonBulkUploadResponse.getStatus().trim();  
							setStatus(response);
							// Any reported status other than ACCEPTED, for example PROCESSING,
							// forces ERROR, but the server's own text is still returned as the
							// response.
							if(!response.equalsIgnoreCase(UploadStatus.ACCEPTED.toString())){
								setStatus(UploadStatus.ERROR); 
							}
						}
						else{
							response = UploadStatus.ERROR.toString();
							setStatus(UploadStatus.ERROR);	
						}
					}
					catch (Exception e) {
						LOGGER.log(Level.INFO,"Exception with bulk uploading of tables");
						setStatus(UploadStatus.ERROR);
						e.printStackTrace();
					}
					LOGGER.log(Level.INFO,"Time taken for posting bulk data = " + (System.currentTimeMillis()-timeNowInMilliseconds)/1000.0 + " seconds");
					break;
				}
				case ACCEPTED: LOGGER.log(Level.INFO,"Status: ACCEPTED");
				{
					// request the upload status for this id
					double timeNowInMilliseconds = System.currentTimeMillis();
					// The returned text is mapped through setStatus(String), e.g. "processing"
					// moves to PROCESSING and "upload successful" moves to UPLOAD_SUCCESSFUL;
					// unmatched text leaves the status as ACCEPTED, so the next call polls again.
					response = connectionClient.getUploadStatus(parameterRepositoryName, sha1Id);
					setStatus(response.trim());																			
					LOGGER.log(Level.INFO,"Time taken for status enquiry = " + (System.currentTimeMillis()-timeNowInMilliseconds)/1000.0 + " seconds");
					break;
				}
				case PROCESSING: 
					LOGGER.log(Level.INFO,"Status: PROCESSING");
					response = connectionClient.getUploadStatus(parameterRepositoryName, sha1Id);
					setStatus(response.trim());						
					break;
				case UPLOAD_SUCCESSFUL: 
					LOGGER.log(Level.INFO,"Status: UPLOAD_SUCCESSFUL");
					response = getStatus().toString();
					setStatus(response.trim());						
					break;
				case UPLOAD_UNSUCCESSFUL: 
					LOGGER.log(Level.INFO,"Status: UPLOAD_UNSUCCESSFUL");
					response = getStatus().toString();
					setStatus(response.trim());						
					break;
				default: 
					LOGGER.log(Level.INFO,"Status: ERROR");
					response = UploadStatus.ERROR.toString();
					setStatus(response);		
				}
			}
			catch(RuntimeException e)
			{
				// Covers a null status reply from trim() or a null status reaching the switch.
				setStatus(UploadStatus.ERROR);
				e.printStackTrace();
			}
			finally
			{
				LOGGER.log(Level.INFO,"State Machine Updated");			
			}	
		return response;
	}

	public void setStatus(UploadStatus status){
		this.status = status;
	}

	/**
	 * Matching ignores case, and the two final states are expected with a space instead of the
	 * underscore, e.g. "Upload Unsuccessful". Any other string, including "ERROR", leaves the
	 * status unchanged, though the log line still runs.
	 */
	public void setStatus(String newStatus){

		if(newStatus.equalsIgnoreCase(UploadStatus.ACCEPTED.toString())){
			status = UploadStatus.ACCEPTED;
		}else if(newStatus.equalsIgnoreCase(UploadStatus.PENDING.toString())){
			status = UploadStatus.PENDING;
		}else if (newStatus.equalsIgnoreCase(UploadStatus.PROCESSING.toString())){
			status = UploadStatus.PROCESSING;
			
		}else if (newStatus.equalsIgnoreCase(UploadStatus.UPLOAD_SUCCESSFUL.toString().replace("_", " "))){
            status = UploadStatus.UPLOAD_SUCCESSFUL;
        	
    	}else if (newStatus.equalsIgnoreCase(UploadStatus.UPLOAD_UNSUCCESSFUL.toString().replace("_", " "))){
            status = UploadStatus.UPLOAD_UNSUCCESSFUL;
        }		
		
		LOGGER.log(Level.INFO,"State Machine ID: " + sha1Id + " changed status to:  "+ status);
		
	}

	public UploadStatus getStatus(){
		return this.status;
	}

	public String getJsonRequest() {
		return jsonRequest;
	}

	public void setJsonRequest(String jsonRequest) {
		this.jsonRequest = jsonRequest;
	}

	public String getParameterRepositoryName() {
		return parameterRepositoryName;
	}

	public void setParameterRepositoryName(String parameterRepositoryName) {
		this.parameterRepositoryName = parameterRepositoryName;
	}

	public String getSha1Id() {
		return sha1Id;
	}

	public void setSha1Id(String sha1Id) {
		this.sha1Id = sha1Id;
	}

	/**
	 * The purpose of this method is to convert the response Json String back to bulk upload response which contains the status and the message
	 * @param responseJson
	 * @return jsonBulkUploadResponse
	 */
	private JSONBulkUploadResponse deserializeResponseJson(String responseJson){

		ObjectMapper mapper = new ObjectMapper();             
		// Jackson then does not force access to non-public members, so JSONBulkUploadResponse is
		// populated only through its accessible setters or fields.
		mapper.disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS);
		// This empty instance is returned when parsing fails, so callers get an object rather than
		// null.
		JSONBulkUploadResponse jsonBulkUploadResponse =  new JSONBulkUploadResponse();
		try {
			// This is the only case that returns null.
			if(responseJson == null) return null;
			jsonBulkUploadResponse = mapper.readValue(responseJson, JSONBulkUploadResponse.class);						
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return jsonBulkUploadResponse;	

	}
}
