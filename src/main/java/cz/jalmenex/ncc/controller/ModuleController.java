/*
 * Answers liveness, status and mail requests. moduleAlive reports this module's configured version
 * and the current time, and adds whether a call through NccService succeeded. serverStatus relays
 * the status call as is, and cgmSvetApiMail checks the mail fields and relays only a request that
 * passes every check.
 */
package cz.jalmenex.ncc.controller;

import cz.jalmenex.ncc.dto.CgmSvetApiMailDto;
import cz.jalmenex.ncc.service.NccService;
import cz.jalmenex.ncc.service.exchange.NccServiceRequest;
import cz.jalmenex.ncc.util.Utils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ModuleController {
	/**
	 * Read once from the app.version property at construction and echoed by moduleAlive.
	 */
	private final String version;

	@Autowired
	private NccService nccService;

	@Autowired
	public ModuleController(@Value("${app.version}") final String appVersion) {
		this.version = appVersion;
	}

	@PostMapping(
			path = "/module-alive",
			consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
			produces = MediaType.APPLICATION_JSON_UTF8_VALUE
	)
	public ResponseEntity moduleAlive(
			@RequestHeader HttpHeaders headers,
			HttpServletRequest httpServletRequest
	) {
		Map<String, Object> responseMap = new HashMap<>();
		responseMap.put("version", this.version);
		responseMap.put("timestamp", LocalDateTime.now());

		// The relayed call uses fixed targets instead of the incoming path: GET /server/status for
		// method and path, POST /module-alive for the central pair, and no query.
		NccServiceRequest nccServiceRequest = NccServiceRequest.builder()
				.path("/server/status")
				.pathCentral("/module-alive")
				.method(HttpMethod.GET)
				.methodCentral(HttpMethod.POST)
				.build();
		// Only the success of the service call is kept: any 2xx status becomes true and anything
		// else false, while the endpoint itself still answers 200.
		responseMap.put("ncc", nccService.callRestService(headers, null, httpServletRequest, nccServiceRequest, String.class, false)
				.getStatusCode().is2xxSuccessful()
		);

		// The map is a HashMap, so the order of version, timestamp and ncc in the JSON is not
		// fixed.
		return new ResponseEntity(responseMap, HttpStatus.OK);
	}

	@GetMapping(path = "/server/status", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	public ResponseEntity serverStatus(
			@RequestHeader HttpHeaders headers,
			HttpServletRequest httpServletRequest) {

		NccServiceRequest nccServiceRequest = NccServiceRequest.builder()
				.path(httpServletRequest.getServletPath())
				.pathCentral(httpServletRequest.getServletPath())
				.method(HttpMethod.GET)
				.methodCentral(HttpMethod.GET)
				.build();
		return nccService.callRestService(headers, null, httpServletRequest, nccServiceRequest, String.class, false);
	}

	@PostMapping(path = "/cgmsvet-api-mail", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	public ResponseEntity cgmSvetApiMail(
			@RequestHeader HttpHeaders headers,
			@RequestBody CgmSvetApiMailDto cgmSvetApiMailRequest,
			HttpServletRequest httpServletRequest
	) {
		NccServiceRequest nccServiceRequest = NccServiceRequest.builder()
				.path(httpServletRequest.getServletPath())
				.pathCentral(httpServletRequest.getServletPath())
				.method(HttpMethod.POST)
				.methodCentral(HttpMethod.POST)
				.build();
		// All checks run before answering, so every problem is listed at once rather than only the
		// first.
		List<String> err = new ArrayList<>();
		if (!Utils.isValidEmail(cgmSvetApiMailRequest.getRecipient())) {
			err.add("nevalidní adresa příjemce");
		}
		if (Utils.isNullOrEmpty(cgmSvetApiMailRequest.getSubject())) {
			err.add("nevyplněný předmět zprávy");
		}
		if (Utils.isNullOrEmpty(cgmSvetApiMailRequest.getBody())) {
			err.add("nevyplněný text zprávy");
		}
		// An empty template becomes null before relaying, so the service sees it as absent; a
		// template made of spaces is left as it is.
		if (Objects.nonNull(cgmSvetApiMailRequest.getTemplate()) && cgmSvetApiMailRequest.getTemplate().isEmpty()) {
			cgmSvetApiMailRequest.setTemplate(null);
		}

		if (err.isEmpty()) {
			return nccService.callRestService(headers, cgmSvetApiMailRequest, httpServletRequest, nccServiceRequest, String.class, false);
		}

		// For example, a request lacking subject and body gets a 400 with error set to Neplatný
		// požadavek [nevyplněný předmět zprávy, nevyplněný text zprávy].
		return new ResponseEntity(
				Collections.singletonMap("error", String.format("Neplatný požadavek %s", err)),
				HttpStatus.BAD_REQUEST
		);
	}
}
