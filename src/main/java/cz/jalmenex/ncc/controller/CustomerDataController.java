/*
 * Exposes GET /customer-data and hands the call to NccService, which receives the incoming servlet
 * path and query string, GET as both method and methodCentral, and CustomerData as the reply type.
 */
package cz.jalmenex.ncc.controller;

import cz.jalmenex.ncc.dto.CustomerData;
import cz.jalmenex.ncc.service.NccService;
import cz.jalmenex.ncc.service.exchange.NccServiceRequest;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/customer-data")
public class CustomerDataController {

	@Autowired
	private NccService nccService;

	@GetMapping
	public ResponseEntity<CustomerData> getCustomerData(
			@RequestHeader HttpHeaders headers,
			@RequestParam @NonNull String corporateAccountSapId,
			@RequestParam @Nullable String[] types,
			HttpServletRequest httpServletRequest
	) {
		NccServiceRequest nccServiceRequest = NccServiceRequest.builder()
				.path(httpServletRequest.getServletPath())
				.query(httpServletRequest.getQueryString())
				.method(HttpMethod.GET)
				.methodCentral(HttpMethod.GET)
				.build();

		return nccService.callRestService(headers, null, httpServletRequest, nccServiceRequest, CustomerData.class, false);
	}

}
