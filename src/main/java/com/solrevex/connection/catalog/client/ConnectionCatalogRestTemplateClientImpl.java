/*
 * Sends the connection catalog's REST calls through one RestTemplate against a fixed host:
 * listing, reading, downloading, deleting, uploading and updating connection entries, and
 * downloading VPN configuration. Each method checks its id and builds the endpoint URL with the
 * inherited getUrl and endpoint constants. It sends the stored extra headers and unwraps the
 * response body. The extra headers are instance state set by additionalHeaders and read by every
 * later request, so they must be set before the calls that need them. RestClientException goes
 * through handleRestClientException, while URI and I/O failures become ServiceException.
 */
package com.solrevex.connection.catalog.client;

import com.solrevex.backend.commons.exception.ErrorKeys;
import com.solrevex.backend.commons.exception.ServiceException;
import com.solrevex.backend.commons.exception.SimpleServiceException;
import com.solrevex.backend.commons.util.Validation;
import com.solrevex.connection.catalog.backend.endpoint.connection.response.ConnectionEntryDetailedResponse;
import com.solrevex.connection.catalog.backend.endpoint.connection.response.ConnectionEntryResponse;
import com.solrevex.connection.catalog.client.exception.VPNNotAssociatedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * RestTemplate based client for the Connection API
 */
public class ConnectionCatalogRestTemplateClientImpl extends AbstractConnectionCatalogClient implements
        ConnectionCatalogClientV1 {

    protected final RestTemplate restTemplate;
    protected final URL host;
    /**
     * Extra headers sent with every request. additionalHeaders replaces the whole set, and the
     * multipart calls copy it into their own headers rather than changing it.
     */
    private final HttpHeaders headers = new HttpHeaders();

    /**
     * Both arguments are required, so a null fails here with NullPointerException rather than at
     * the first request.
     */
    public ConnectionCatalogRestTemplateClientImpl(RestTemplate restTemplate, URL host) {
        this.restTemplate = Objects.requireNonNull(restTemplate);
        this.host = Objects.requireNonNull(host);
    }

    @Override
    public URL getHost() {
        return host;
    }


    @Override
    public void additionalHeaders(Map<String, String> headers) {
    	// Clearing first makes each call replace the previous set instead of adding to it, and a
    	// null map leaves no extra headers. HttpHeaders ignores case, so keys "X-Token" and
    	// "x-token" end up as two values of one header.
    	this.headers.clear();
    	if(headers != null){
	    	for (Map.Entry<String, String> entry : headers.entrySet()) {
				this.headers.add(entry.getKey(), entry.getValue());
			}
    	}
    }

    @Override
    public List<ConnectionEntryResponse> listProjectConnectionsV1(String projectId) throws SimpleServiceException {
        Validation.hasText(projectId, "'projectId' is required");

        try {
            // toURI can throw URISyntaxException, which is reported below as a ServiceException
            // with the message "list failed".
            final URI uri = getUrl(GET_LIST_CONNECTIONS_V1, projectId).toURI();
            final HttpEntity<Object> entity = new HttpEntity<>(headers);
            ResponseEntity<ConnectionEntryResponse[]> responseEntity =
                    restTemplate.exchange(uri, HttpMethod.GET, entity, ConnectionEntryResponse[].class);
            Validation.notNull(responseEntity);

            ConnectionEntryResponse[] body = responseEntity.getBody();
            // A missing body is an error here, so callers get an unmodifiable list or an
            // exception, never null. An empty JSON array gives an empty list.
            if (body == null) {
                throw new ServiceException("No content in response");
            }
            return List.of(body);
        } catch (RestClientException rce) {
            throw handleRestClientException(rce);
        } catch (URISyntaxException e) {
            throw new ServiceException("list failed", e);
        }
    }

    @Override
    public ConnectionEntryDetailedResponse getConnectionDetailsV1(String entryId) throws SimpleServiceException {
        Validation.hasText(entryId);
        try {
            final URI uri = getUrl(GET_CONNECTION_DETAILS_V1, entryId).toURI();
            HttpEntity<Object> entity = new HttpEntity<>(headers);
            final ResponseEntity<ConnectionEntryDetailedResponse> responseEntity =
                    restTemplate.exchange(uri, HttpMethod.GET, entity, ConnectionEntryDetailedResponse.class);
            Validation.notNull(responseEntity);

            // Unlike the list call, this body is not checked, so a missing body reaches the caller
            // as null.
            return responseEntity.getBody();
        } catch (RestClientException rce) {
            throw handleRestClientException(rce);
        } catch (URISyntaxException e) {
            throw new ServiceException("get details failed", e);
        }
    }

    @Override
    public InputStream downloadConnectionV1(String entryId) throws SimpleServiceException {
        Validation.hasText(entryId);
        try {
            final URI uri = getUrl(GET_DOWNLOAD_CONNECTION_V1, entryId).toURI();
            HttpEntity<Object> entity = new HttpEntity<>(headers);
            final ResponseEntity<Resource> responseEntity = restTemplate.exchange(uri, HttpMethod.GET, entity,
                    Resource.class);
            // An empty body becomes a ServiceException carrying the GENERIC_CANNOT_BE_NULL key and
            // the entry id.
            if (responseEntity.getBody() == null) {
                throw new ServiceException("download failed, empty response", null,
                        ErrorKeys.GENERIC_CANNOT_BE_NULL, entryId);
            }
            // The stream comes straight from the response resource and is returned open, so
            // closing it is up to the caller. An IOException from getInputStream is caught below.
            return responseEntity.getBody().getInputStream();
        } catch (RestClientException rce) {
            throw handleRestClientException(rce);
        } catch (URISyntaxException | IOException e) {
            throw new ServiceException("download failed", e);
        }
    }

    @Override
    public ConnectionEntryResponse deleteConnectionV1(String entryId) throws SimpleServiceException {
        Validation.hasText(entryId);
        try {
            final URL url = getUrl(DELETE_CONNECTION_V1, entryId);
            HttpEntity<Object> entity = new HttpEntity<>(headers);
            // The URL is passed as a String, which RestTemplate expands as a URI template, so this
            // method has no toURI step and no URISyntaxException to catch.
            final ResponseEntity<ConnectionEntryResponse> responseEntity = restTemplate.exchange(url.toString(),
                    HttpMethod.DELETE, entity, ConnectionEntryResponse.class);
            // The body is returned as received and may be null.
            return responseEntity.getBody();
        } catch (RestClientException rce) {
            throw handleRestClientException(rce);
        }
    }

    @Override
    public List<ConnectionEntryResponse> deleteProjectConnectionsV1(String projectId) throws SimpleServiceException {
        Validation.hasText(projectId);
        try {
            final URL url = getUrl(DELETE_PROJECT_V1, projectId);
            HttpEntity<Object> entity = new HttpEntity<>(headers);
            final ResponseEntity<ConnectionEntryResponse[]> responseEntity = restTemplate.exchange(url.toString(),
                    HttpMethod.DELETE, entity, ConnectionEntryResponse[].class);
            // As in the list call, a missing array body is an error rather than an empty list.
            if (responseEntity.getBody() == null) {
                throw new ServiceException("delete failed, projectId" + projectId);
            }
            return List.of(responseEntity.getBody());
        } catch (RestClientException rce) {
            throw handleRestClientException(rce);
        }
    }

    @Override
    public ConnectionEntryResponse uploadConnection(String projectId, File file) throws SimpleServiceException {
        Validation.hasText(projectId);
        Validation.notNull(file);
        try {
            final URI uri = getUrl(POST_UPLOAD_CONNECTION_V1, projectId).toURI();

            // A fresh header set keeps the multipart content type out of the shared headers used
            // by later GET and DELETE calls.
            HttpHeaders headers = new HttpHeaders();
            headers.addAll(this.headers);
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);

            MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
            // The file is sent as a single multipart part named "file". FileSystemResource reads
            // it only when RestTemplate writes the request, not here.
            body.add("file", new FileSystemResource(file));
            HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

            ResponseEntity<ConnectionEntryResponse> response = restTemplate.postForEntity(uri, requestEntity,
                    ConnectionEntryResponse.class);
            // The body is returned as received and may be null.
            return response.getBody();
       } catch (RestClientException rce) {
            throw handleRestClientException(rce);
        } catch (URISyntaxException e) {
            throw new ServiceException("upload failed", e);
        }
    }

    @Override
    public ConnectionEntryResponse updateConnection(String entryId, File file) throws SimpleServiceException {
        Validation.hasText(entryId);
        Validation.notNull(file);
        try {
            final URI uri = getUrl(POST_UPDATE_CONNECTION_V1, entryId).toURI();

            // Same header copy as in uploadConnection. Only the endpoint constant and the id
            // differ.
            HttpHeaders headers = new HttpHeaders();
            headers.addAll(this.headers);
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);

            MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
            body.add("file", new FileSystemResource(file));
            HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

            ResponseEntity<ConnectionEntryResponse> response = restTemplate.postForEntity(uri, requestEntity,
                    ConnectionEntryResponse.class);
            return response.getBody();
       } catch (RestClientException rce) {
            throw handleRestClientException(rce);
        } catch (URISyntaxException e) {
            throw new ServiceException("delete failed", e);
        }
    }

	@Override
	public InputStream downloadVPNConfiguration(String connectionId) throws SimpleServiceException, VPNNotAssociatedException  {
        Validation.hasText(connectionId);

        try {
            final URI uri = getUrl(GET_DOWNLOAD_VPN_V1, connectionId, "/download").toURI();
            HttpEntity<Object> entity = new HttpEntity<>(headers);
            final ResponseEntity<Resource> responseEntity =
                    restTemplate.exchange(uri, HttpMethod.GET, entity, Resource.class);

            return Optional.ofNullable(responseEntity.getBody())
                    .map(resource -> {
						// A checked IOException cannot leave the lambda, so it is wrapped
						// unchecked here. The RuntimeException clause below then turns it into a
						// ServiceException.
						try {
							return resource.getInputStream();
						} catch (IOException e) {
							 throw new RuntimeException("Failed to download", e);
						}
                    })
                    .orElseThrow(() -> new ServiceException("download failed, empty response", null,
                            ErrorKeys.GENERIC_CANNOT_BE_NULL, connectionId));
        } catch (HttpStatusCodeException ex) {
            // This catch must come before the RestClientException one because
            // HttpStatusCodeException is its subclass. Only 410 Gone maps to
            // VPNNotAssociatedException, and every other status follows the usual handling.
            HttpStatus statusCode = ex.getStatusCode();
            if (statusCode.equals(HttpStatus.GONE)) {
                throw new VPNNotAssociatedException(ex.getMessage());
            } else {
                throw handleRestClientException(ex);
            }
		} catch (RestClientException rce) {
            throw handleRestClientException(rce);
        } catch (URISyntaxException | RuntimeException e) {
            // Besides the wrapped IOException, this also catches any other unchecked exception
            // from the try block that is not a RestClientException.
            throw new ServiceException("download failed", e);
        }
	}
}
