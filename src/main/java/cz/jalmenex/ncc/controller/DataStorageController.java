/*
 * Exposes the /data-storage endpoints and relays each one to NccService with the incoming servlet
 * path and query string and the same HTTP method for method and methodCentral. Most handlers pass
 * the request body through unchanged, but the deposit upload rebuilds a multipart body from its
 * parsed parts first. Two handlers copy only the body and status of the service's response; the
 * others return that response as it comes.
 */
package cz.jalmenex.ncc.controller;

import cz.jalmenex.ncc.dto.DataResponses;
import cz.jalmenex.ncc.dto.DepositDataRequest;
import cz.jalmenex.ncc.dto.FetchDataResponse;
import cz.jalmenex.ncc.dto.StoredDataSnapshots;
import cz.jalmenex.ncc.service.NccService;
import cz.jalmenex.ncc.service.exchange.NccServiceRequest;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/data-storage")
public class DataStorageController {
	private static final Logger logger = LoggerFactory.getLogger(DataStorageController.class);

	@Autowired
	private NccService nccService;


	/**
	 * Spring parses the multipart request into the JSON request part and the uploaded file;
	 * binding fails if either named part is missing.
	 */
	@PutMapping(path = "/data-request/deposit", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	public ResponseEntity<String> putDataRequestDeposit(
			@RequestHeader HttpHeaders headers,
			@RequestPart DepositDataRequest request,
			@RequestPart MultipartFile file,
			HttpServletRequest httpServletRequest
	) {
		NccServiceRequest nccServiceRequest = NccServiceRequest.builder()
				.path(httpServletRequest.getServletPath())
				.query(httpServletRequest.getQueryString())
				.method(HttpMethod.PUT)
				.methodCentral(HttpMethod.PUT)
				.build();

		HttpEntity reqBody;
		// getBytes loads the whole upload into memory. If reading it fails, the stack trace is
		// printed and a 500 with no body is returned, without calling the service.
		try {
			reqBody = createHttpEntityForUpload(request, file.getOriginalFilename(), file.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}

		// Only the body of the built entity is relayed: a map holding the request and file parts.
		// The content type and Accept headers set on the entity are not relayed; the caller's
		// incoming headers are passed instead.
		return nccService.callRestService(headers, reqBody.getBody(), httpServletRequest, nccServiceRequest, String.class, false);
	}

	/**
	 * Builds a multipart body with a request part holding the deposit object and a file part
	 * holding the raw bytes. The file part gets its own Content-Disposition of form-data with name
	 * file and the original filename, so the receiver treats it as an uploaded file.
	 */
	public HttpEntity createHttpEntityForUpload(DepositDataRequest dataRequest, String fileName, byte[] fileContent) {
		HttpHeaders reqHeaders = new HttpHeaders();
		reqHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);
		reqHeaders.set("Accept", "application/json");

		MultiValueMap<String, String> fileHeaders = new LinkedMultiValueMap<>();
		var contentDisposition = ContentDisposition.builder("form-data").name("file").filename(fileName).build();
		fileHeaders.add("Content-Disposition", contentDisposition.toString());
		HttpEntity<byte[]> fileEntity = new HttpEntity<>(fileContent, fileHeaders);

		MultiValueMap<String, Object> reqBody = new LinkedMultiValueMap<>();
		reqBody.add("request", dataRequest);
		reqBody.add("file", fileEntity);

		return new HttpEntity<>(reqBody, reqHeaders);
	}

	/**
	 * The body is required here and is bound as a plain Object, so whatever JSON arrives is
	 * relayed without checking its shape.
	 */
	@PutMapping(path = "/data-request/fetch")
	public ResponseEntity<FetchDataResponse> putDataRequestFetch(
			@RequestHeader HttpHeaders headers,
			@RequestBody Object body,
			HttpServletRequest httpServletRequest
	) {
		NccServiceRequest nccServiceRequest = NccServiceRequest.builder()
				.path(httpServletRequest.getServletPath())
				.query(httpServletRequest.getQueryString())
				.method(HttpMethod.PUT)
				.methodCentral(HttpMethod.PUT)
				.build();

		return nccService.callRestService(headers, body, httpServletRequest, nccServiceRequest, FetchDataResponse.class, false);
	}

	@GetMapping(path = "/data-request/fetch-snapshots")
	public ResponseEntity<StoredDataSnapshots> fetchSnapshots(
			@RequestHeader HttpHeaders headers,
			@RequestBody @Nullable Object body,
			HttpServletRequest httpServletRequest
	) {
		NccServiceRequest nccServiceRequest = NccServiceRequest.builder()
				.path(httpServletRequest.getServletPath())
				.query(httpServletRequest.getQueryString())
				.method(HttpMethod.GET)
				.methodCentral(HttpMethod.GET)
				.build();

		ResponseEntity<StoredDataSnapshots> response = nccService.callRestService(headers, body, httpServletRequest, nccServiceRequest, StoredDataSnapshots.class, false);
		// Rewrapping keeps only the body and status code, so any headers on the service's response
		// are dropped; dataResponses does the same.
		return new ResponseEntity<>(response.getBody(), response.getStatusCode());
	}

	@GetMapping(path = "/data-responses")
	public ResponseEntity<DataResponses> dataResponses(
			@RequestHeader HttpHeaders headers,
			@RequestBody @Nullable Object body,
			HttpServletRequest httpServletRequest
	) {
		NccServiceRequest nccServiceRequest = NccServiceRequest.builder()
				.path(httpServletRequest.getServletPath())
				.query(httpServletRequest.getQueryString())
				.method(HttpMethod.GET)
				.methodCentral(HttpMethod.GET)
				.build();

		ResponseEntity<DataResponses> response = nccService.callRestService(headers, body, httpServletRequest, nccServiceRequest, DataResponses.class, false);
		return new ResponseEntity<>(response.getBody(), response.getStatusCode());
	}

	@GetMapping(path = "/data-response/attachment-files")
	public ResponseEntity<Resource> putDataRequestDataResponseAttachmentFiles(
			@RequestHeader HttpHeaders headers,
			@RequestBody @Nullable Object body,
			HttpServletRequest httpServletRequest
	) {
		NccServiceRequest nccServiceRequest = NccServiceRequest.builder()
				.path(httpServletRequest.getServletPath())
				.query(httpServletRequest.getQueryString())
				.method(HttpMethod.GET)
				.methodCentral(HttpMethod.GET)
				.build();

		// The service's response is returned unchanged as a Resource, so its headers reach the
		// client.
		return nccService.callRestService(headers, body, httpServletRequest, nccServiceRequest, Resource.class, false);
	}
}
