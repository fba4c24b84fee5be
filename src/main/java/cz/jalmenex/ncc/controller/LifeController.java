/*
 * Relays the /life activation-key calls to NccService. Each call is described by the incoming
 * servlet path and query string, with the same HTTP method for method and methodCentral and no
 * request body.
 */
package cz.jalmenex.ncc.controller;

import cz.jalmenex.ncc.dto.LifeActivationKeyDto;
import cz.jalmenex.ncc.service.NccService;
import cz.jalmenex.ncc.service.exchange.NccServiceRequest;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/life")
public class LifeController {

	@Autowired
	private NccService nccService;

	@GetMapping(path = "/activation-key")
	public ResponseEntity<LifeActivationKeyDto> getActivationKey(
			@RequestHeader HttpHeaders headers,
			HttpServletRequest httpServletRequest
	) {
		NccServiceRequest nccServiceRequest = NccServiceRequest.builder()
				.path(httpServletRequest.getServletPath())
				.query(httpServletRequest.getQueryString())
				.method(HttpMethod.GET)
				.methodCentral(HttpMethod.GET)
				.build();

		return nccService.callRestService(headers, null, httpServletRequest, nccServiceRequest, LifeActivationKeyDto.class, false);
	}

	/**
	 * The {lifeActivationKey} path variable is not bound to a parameter. The key reaches the
	 * service only as part of the servlet path, so changing the mapping changes what is forwarded.
	 */
	@PatchMapping(path = "/activation-key/{lifeActivationKey}/confirm-assignment")
	public ResponseEntity<String> patchActivationKey(
			@RequestHeader HttpHeaders headers,
			HttpServletRequest httpServletRequest
	) {
		NccServiceRequest nccServiceRequest = NccServiceRequest.builder()
				.path(httpServletRequest.getServletPath())
				.query(httpServletRequest.getQueryString())
				.method(HttpMethod.PATCH)
				.methodCentral(HttpMethod.PATCH)
				.build();

		// A null body is passed for the PATCH, so nothing the client sends in its body is relayed,
		// and the reply is read as a String.
		return nccService.callRestService(headers, null, httpServletRequest, nccServiceRequest, String.class, false);
	}

}
