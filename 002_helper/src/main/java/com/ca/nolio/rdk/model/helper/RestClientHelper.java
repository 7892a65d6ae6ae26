package com.ca.nolio.rdk.model.helper;

import com.ca.nolio.rdk.dto.Authentication;
import com.ca.nolio.rdk.dto.CredentialsInfo;
import com.ca.nolio.rdk.dto.HttpMethod;
import com.ca.nolio.rdk.dto.HttpRDKResponse;
import com.ca.nolio.rdk.dto.InputParam;
import com.ca.nolio.rdk.dto.QOP;
import com.ca.nolio.rdk.dto.RDKHeader;
import com.ca.nolio.rdk.dto.RequestParameter;
import com.ca.nolio.rdk.dto.RestBodyContent;
import com.ca.nolio.rdk.dto.RestCallAction;
import com.ca.nolio.rdk.http.methods.HttpCopy;
import com.ca.nolio.rdk.http.methods.HttpDelete;
import com.ca.nolio.rdk.http.methods.HttpLink;
import com.ca.nolio.rdk.http.methods.HttpPatch;
import com.ca.nolio.rdk.http.methods.HttpPurge;
import com.ca.nolio.rdk.http.methods.HttpUnlink;
import com.ca.nolio.rdk.template.helper.ReplacementsHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Spring component holding no per-call state beyond its constants. Each call builds its own
 * client, credentials and context.
 */
@Component
public class RestClientHelper {
	private static Logger log = Logger.getLogger(RestClientHelper.class);	
			
	/**
	 * Used for URL-encoding query names and values, for request bodies, and for response bodies
	 * whose Content-Type names no charset.
	 */
	private static final String CHAR_SET="UTF-8";
	private static final String SCAPE_CHAR = "\\";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String ENCODING = "Accept-Encoding";
	
	/**
	 * Ignoring authentication and file parameters.
	 */
	private final List<String> ignoreParamsList = Arrays.asList("username", "password", "realm", "Output File Location");
	
	/**
	 * Calls to the specified REST service using the HTTP method type indicated on the Nolio task and returns the response.
	 * The request method type CUSTOM indicates that the method user to call the service is the one introduced by the
	 * user on the corresponding Nolio task. The specified method type should only affect the way of calling the web
	 * service, it will not be added to what REST type of service we are contacting as we will use the request URI (configured
	 * as the web service path of the RDK task)
	 * @param action The corresponding RDK task as a {@link RestCallAction} object.
	 * @param method The HTTP method type in order to call the REST service
	 * @param auth The type of authentication being used {@link Authentication}
	 * @return the response obtained from the REST service as a {@link HttpRDKResponse} object.
	 * @throws Exception 
	 */
	public HttpRDKResponse callCustomMethodWithUrlParameters(final RestCallAction action, final HttpMethod method, final Authentication auth) throws Exception{
		// Passes null headers, so no request headers are sent from this entry point.
		return callCustomMethodWithUrlParameters(method, auth, action.getInputParamList(), action.getRequestURI(), action.getTimeout(), null);
	}
	
	/**
	 * Calls to the specified REST service using the HTTP method type indicated on the Nolio task and returns the response.
	 * Url variables (${var}) of the request URL and of the header values are replaced with input parameter 
	 * values. The request method type CUSTOM indicates that the method user to call the service is the one introduced by the
	 * user on the corresponding Nolio task. The specified method type should only affect the way of calling the web
	 * service, it will not be added to what REST type of service we are contacting as we will use the request URI (configured
	 * as the web service path of the RDK task)
	 * @param method The HTTP method type in order to call the REST service
	 * @param auth The type of authentication being used {@link Authentication}
	 * @param parameters The list of input parameters provided by the user
	 * @param requestURI The request URI for calling the REST service
	 * @param headers values to add to the request header.
	 * @return the response obtained from the REST service as a {@link HttpRDKResponse} object.
	 */
	public HttpRDKResponse callCustomMethodWithUrlParameters(final HttpMethod method, final Authentication auth, 
			final List<InputParam> parameters, final String requestURI, final Integer timeout, final Map<String, String> headers) throws Exception {
		final CredentialsInfo credInfo = getCredentialsInfo(auth, parameters);
		final StringBuilder url = new StringBuilder(requestURI);
		log.debug("About to add parameters to URL.");
		addParametersToURL(url, parameters, ignoreParamsList);
		log.info("GET Resquest, URL: " + url.toString());
		log.debug("About to replace parameters from URL.");
		final String newUrl = ReplacementsHelper.replaceURLInputParameters(url.toString(),parameters,ignoreParamsList);
		// The caller's map is changed in place, so it must be mutable. Each header value has
		// ${var} placeholders replaced, and passing null as the ignore list lets every parameter
		// take part.
		if(headers!=null){
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				String value = ReplacementsHelper.replaceInputParameters(entry.getValue(),parameters,null);
				entry.setValue(value);
			}
		}
		// No form parameters and no body are passed, so even POST or PUT here go out without an
		// entity.
		return this.callCustomClient(newUrl, method, headers, null, null, timeout, credInfo);
	}

	/**
	 * Iterates over the list of parameters in order to append them to the end of the request URL, should be a separate parameter 
	 * in this case and not a variable of the request URL.
	 * @param url The request URL 
	 * @param parameters
	 * @throws UnsupportedEncodingException
	 */
	private void addParametersToURL(final StringBuilder url, List<InputParam> parameters, List<String> ignoreParameters) throws UnsupportedEncodingException{
		if(parameters != null && !parameters.isEmpty()){
			// A URL that already has a query gets the parameters after an "&".
			url.append(url.indexOf("?") < 0 ? "?" : "&");
			final Iterator<InputParam> it = parameters.iterator();
			while(it.hasNext()){
				final InputParam p = it.next();
				String value = (p.getValue() == null) ? "" : p.getValue();
				if(StringUtils.isNotBlank(p.getName())){
					if((ignoreParameters !=null && !ignoreParameters.contains(p.getName())) || ignoreParameters == null){
						// A parameter already used as a ${name} placeholder in the URL is left for
						// substitution instead of being appended.
						if(!url.toString().contains("${" + p.getName() + "}")){
							if(StringUtils.isNotBlank(value)){
								// Names and values are encoded as form data in UTF-8, so a space
								// becomes "+".
								String name = URLEncoder.encode(p.getName(),CHAR_SET);
								value = URLEncoder.encode(value, CHAR_SET);
								url.append(name).append("=").append(value);
							}
							if(it.hasNext())
								url.append("&");						
						}
					}
				}
			}
			// Only one trailing "?" or "&" is removed.
			if(url.toString().endsWith("&") || url.toString().endsWith("?"))
				url.deleteCharAt(url.length() - 1);
		}
			
	}
	
	/**
	 * Calls to the specified REST service using the HTTP method type indicated on the Nolio tasks (CUSTOM HTTP Verb, 
	 * so the method will be the one defined by the user on the Nolio task) and returns the response thru a {@link HttpRDKResponse} object.
	 * We will provide the content to be sent on the Raw Request code block (Body Content). The called web service will expect all the parameter's 
	 * values associated with the request using the Input Parameters table of the Nolio task, so variables from 
	 * raw request and request URI will be replaced by the correspondent user's parameter values provided on the Nolio task Input Parameters.
	 * If we are not able to find the corresponding parameter values for the variable,
	 * then code block associated with the Nolio task should remain as it is. In case that any variable is specified but its
	 * corresponding parameter value is not found, this variable will be not substitute and direccly forwarded to the Web Service.
	 * @param action The corresponding RDK task as a {@link RestCallAction} object.
	 * @param method The HTTP method type in order to call the REST service
	 * @param auth The type of authentication being used {@link Authentication}
	 * @return the response obtained from the REST service as a {@link HttpRDKResponse} object.
	 * @throws Exception Throw an exception which is converted into a Task Failure.
	 */
	public HttpRDKResponse callCustomMethodWithBodyContent(final RestCallAction action, final HttpMethod method, final Authentication auth) throws Exception{
		// action.getBodyContent() must not be null. The converters accept null, but the getters in
		// the next call do not.
		HashMap<String,String> reqParams = convertRequestedParamsToHashMap(action.getBodyContent());
		HashMap<String,String> headers = convertRequestHeadersToHashMap(action.getBodyContent());		
		return callCustomMethodWithBodyContent(method, auth, action.getInputParamList(), action.getRequestURI(), action.getTimeout(), 
				action.getBodyContent().getEncoding(), action.getBodyContent().getContentType(), action.getBodyContent().getRawRequest(), reqParams, headers);
	}
	
	/**
	 * Calls to the specified REST service using the HTTP method type indicated on the Nolio tasks (CUSTOM HTTP Verb, 
	 * so the method will be the one defined by the user on the Nolio task) and returns the response thru a {@link HttpRDKResponse} object.
	 * We will provide the content to be sent on the Raw Request code block (Body Content). The called web service will expect all the parameter's 
	 * values associated with the request using the Input Parameters table of the Nolio task, so variables from 
	 * raw request and request URI will be replaced by the correspondent user's parameter values provided on the Nolio task Input Parameters.
	 * If we are not able to find the corresponding parameter values for the variable,
	 * then code block associated with the Nolio task should remain as it is. In case that any variable is specified but its
	 * corresponding parameter value is not found, this variable will be not substitute and direccly forwarded to the Web Service.
	 * @param method The HTTP method type in order to call the REST service
	 * @param auth The type of authentication being used {@link Authentication}
	 * @param parameters The list of input parameters provided by the user
	 * @param requestURI the request URI of the REST service that we are calling 
	 * @param timeout 
	 * @param encoding The encoding provided by the user on the Nolio task, sent as Accept-Encoding header
	 * @param contentType The content type provided by the user on the Nolio task
	 * @param rawRequest The request body content includes all the information that should be sent to the Web Service
	 * @param requestParameters 
	 * @param headers values to add to the request header.
	 * @return the response obtained from the REST service as a {@link HttpRDKResponse} object.
	 * @throws Exception Throw an exception which is converted into a Task Failure.
	 */
	public HttpRDKResponse callCustomMethodWithBodyContent(final HttpMethod method, final Authentication auth, 
			final List<InputParam> parameters, final String requestURI, final Integer timeout,
			final String encoding, final String contentType, 
			String rawRequest, final HashMap<String,String> requestParameters, HashMap<String,String> headers) throws Exception {
			
		log.debug("About to replace parameters from URL.");
		final String newUrl = ReplacementsHelper.replaceURLInputParameters(requestURI, parameters, ignoreParamsList);
			
		log.debug("About to replace parameters from RawRequest.");
		// Credential parameters listed in ignoreParamsList are not substituted into the body, just
		// as they are not in the URL.
		rawRequest = ReplacementsHelper.replaceInputParameters(rawRequest, parameters, ignoreParamsList);
		final CredentialsInfo credInfo = getCredentialsInfo(auth, parameters);
		
		// A null header map is replaced so Content-Type and Accept-Encoding can still be added. A
		// non-null map from the caller is modified directly.
		if(headers==null){
			headers = new HashMap<String,String>();
		}
		
		// put replaces any user header with the same exact key. HashMap keys are case-sensitive,
		// so a user header spelled "content-type" stays alongside this one.
		if(StringUtils.isNotBlank(contentType))			
			headers.put(CONTENT_TYPE, contentType);
		
		if(StringUtils.isNotBlank(encoding))			
			headers.put(ENCODING, encoding);
		
		return this.callCustomClient(newUrl, method, headers, requestParameters, rawRequest, timeout, credInfo);
	}
	
	/**
	 * From a given {@link RestBodyContent} reads the headers list attribute and converts it to a HashMap,
	 * the key will be the name of {@link RDKHeader} and the value item corresponding value of the key.
	 * @param bodyContent
	 * @return Returns a HashMap which contains all the headers provided by the user using the UI.
	 */
	public HashMap<String,String> convertRequestHeadersToHashMap(final RestBodyContent bodyContent){
		// Returns null, not an empty map, when there are no headers. For duplicate header names
		// the last one wins.
		HashMap<String,String> headers = null;
		if(bodyContent != null && bodyContent.getHeaders() != null && !bodyContent.getHeaders().isEmpty()){
			headers = new HashMap<String,String>();
			for (final RDKHeader param : bodyContent.getHeaders()) {
				headers.put(param.getHeader(), param.getValue());
			}
		}
		return headers;
	}
	
	/**
	 * From a given {@link RestBodyContent} reads the request parameters(application/x-www-urlformencoded) list attribute and converts it to a HashMap,
	 * the key will be the name of {@link RequestParameter} and the value item corresponding value of the key.
	 * @param bodyContent
	 * @return Returns a HashMap which contains the request parameters(application/x-www-urlformencoded) provided by the user using the UI.
	 */
	public HashMap<String,String> convertRequestedParamsToHashMap(RestBodyContent bodyContent) {
		// Returns null when there are no parameters. Duplicate keys keep the last value, and
		// HashMap order means form pairs are sent in no fixed order.
		HashMap<String,String> reqParams = null;
		if(bodyContent != null && bodyContent.getRequestParameters() != null && !bodyContent.getRequestParameters().isEmpty()){
			reqParams = new HashMap<String,String>();
			for (final RequestParameter param : bodyContent.getRequestParameters()) {
				reqParams.put(param.getKey(), param.getValue());
			}
		}
		return reqParams;
	}
		
	/**
	 * Calls to the specified REST service using the HTTP method type provided as a parameter of the request method 
	 * and returns the response thru a {@link HttpRDKResponse} object.
	 * @param url the requested URL for the REST call
	 * @param method the HTTP method type in order to call the REST service
	 * @param headers A Map with the list of headers to send on the request.
	 * @param formParameters A Map with the list of parameters in case that we are calling to a REST Service using an x-www-form-urlencoded (name-value pairs).
	 * @param rawRequest The request body content includes all the information that should be sent to the Web Service
	 * @param timeout
	 * @return the response obtained from the REST service as a {@link HttpRDKResponse} object
	 * @throws Throw an exception which is converted into a Task Failure.
	 */
	public HttpRDKResponse callCustomClient(final String url, final HttpMethod method, 
			final Map<String, String> headers, final Map<String, String> formParameters, 
			final String rawRequest, final Integer timeout, final CredentialsInfo credInfo) throws Exception{
		try {
			log.debug("Calling: " + url);
			// Default result for a method value with no case below: body "NO RESP", no headers and
			// status -1. A null method throws NullPointerException at the switch.
			HttpRDKResponse response = new HttpRDKResponse("NO RESP", null, -1);
			log.debug(" Method issued: " + method);
			switch (method) {
				case GET:
					final HttpGet httpGet = new HttpGet(url);				
					if(headers!=null){
						for(final Map.Entry<String, String> header : headers.entrySet()){
							httpGet.addHeader(header.getKey(), header.getValue());
						}
					}	
					response = requestBaseClient(httpGet, headers, null, null, timeout, credInfo);				
					break;
				// HEAD, OPTIONS, PURGE and COPY, like GET, go through requestBaseClient, which
				// ignores formParameters and rawRequest, so these methods never send a body.
				case HEAD:
					final HttpHead httpHead = new HttpHead(url);
					response = requestBaseClient(httpHead, headers, null, null, timeout, credInfo);
					break;
				case OPTIONS:
					final HttpOptions httpOptions = new HttpOptions(url);
					response = requestBaseClient(httpOptions, headers, null, null, timeout, credInfo);
					break;
				/*
				 * There is not "COPY", "LINK", "PURGE" verb in HTTPComponents library, so we are 
				 * going to implement it ourselves.  
				 */
				case PURGE:
					final HttpPurge httpPurge = new HttpPurge(url);
					response = requestBaseClient(httpPurge, headers, null, null, timeout, credInfo);
					break;
				case COPY:
					final HttpCopy httpCopy = new HttpCopy(url);
					response = requestBaseClient(httpCopy, headers, null, null, timeout, credInfo);
					break;
				case DELETE:
					final HttpDelete httpDelete = new HttpDelete(url);
					// DELETE uses the class from com.ca.nolio.rdk.http.methods, which
					// entityEnclosingRequestClient accepts as an entity-enclosing request, so it
					// can carry a body.
					response = entityEnclosingRequestClient(httpDelete, headers, formParameters, rawRequest, timeout, credInfo);
					break;
				case POST:
					final HttpPost httpPost = new HttpPost(url);				 				
					response = entityEnclosingRequestClient(httpPost, headers, formParameters, rawRequest, timeout, credInfo);						
					break;
				case PUT:
					final HttpPut httpPut = new HttpPut(url);				
					response = entityEnclosingRequestClient(httpPut, headers, formParameters, rawRequest, timeout, credInfo);
					break;
				case LINK:
					final HttpLink httpLink = new HttpLink(url); 
					response = entityEnclosingRequestClient(httpLink, headers, formParameters, rawRequest, timeout, credInfo);
					break;
				case UNLINK:					
					final HttpUnlink httpUnlink = new HttpUnlink(url);
					response = entityEnclosingRequestClient(httpUnlink, headers, formParameters, rawRequest, timeout, credInfo);
					break;				
				case PATCH:
					final HttpPatch httpPatch = new HttpPatch(url);
					response = entityEnclosingRequestClient(httpPatch, headers, formParameters, rawRequest, timeout, credInfo);
					break;
			}
			return response;			
		} catch (MalformedURLException e) {			
			throw e;
		} catch (IOException e) {			
			throw e;
		}
	}
	
	/**
	 * A URI without an explicit port gives port -1. HttpHost then resolves the scheme default, and
	 * the AuthScope built from it matches any port on that host.
	 */
	private HttpHost createHttpHost(final HttpRequestBase httpRequest) {		
		return new HttpHost(httpRequest.getURI().getHost(), httpRequest.getURI()
				.getPort(), httpRequest.getURI().getScheme());
	}

	/**
	 * Calls to the specified REST service using the HTTP method type provided as a parameter of the request method 
	 * and returns the response thru a {@link HttpRDKResponse} object.
	 * @param httpRequest A {@link HttpRequestBase} object that represents a Request that has an Entity
	 * @param headers A Map with the list of headers to send on the request.
	 * @param formParameters A Map with the list of parameters in case that we are calling to a REST Service using an x-www-form-urlencoded (name-value pairs).
	 * @param rawRequest The request body content includes all the information that should be sent to the Web Service
	 * @param timeout 
	 * @return the response obtained from the REST service as a {@link HttpRDKResponse} object
	 * @throws IOException
	 * @throws RuntimeException
	 */
	@SuppressWarnings("deprecation")
	private HttpRDKResponse entityEnclosingRequestClient(HttpEntityEnclosingRequestBase httpRequest, final Map<String, String> headers, 
			final Map<String, String> formParameters, final String rawRequest, Integer timeout, final CredentialsInfo credInfo) throws Exception {
		// A new client is built on every call, so no connection or auth state carries over
		// between calls; it is shut down when the call ends.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			StringEntity rawEntity = null;
			if(rawRequest!=null){
				// The raw body is encoded with CHAR_SET. Its content type comes from the
				// Content-Type header only when that exact key is present.
				rawEntity = new StringEntity(rawRequest, CHAR_SET);
				if(headers!=null && headers.get(CONTENT_TYPE)!=null)
					rawEntity.setContentType(headers.get(CONTENT_TYPE));
			}
			
			final List <BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			if(formParameters!=null && !formParameters.isEmpty()){					
									
				for (final String key : formParameters.keySet()) {
					nameValuePairs.add(new BasicNameValuePair(key, formParameters.get(key)));
				}
			}
									
			if (headers!=null && !headers.isEmpty()) {
				log.debug("Setting headers to the request.");
				for (final String key : headers.keySet()) {
					httpRequest.setHeader(key, headers.get(key));
				}
			}
			
			if(timeout!=null){
				log.debug("entityEnclosingRequestClient - timeout="+timeout);
				// timeout is in seconds and applies to both connecting and waiting for data: 30
				// becomes 30000 ms. Values above 2147483 do not fit an int once multiplied.
				HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeout * 1000); 
				HttpConnectionParams.setSoTimeout(httpclient.getParams(), timeout * 1000);
			}
			
			HttpHost targetHost = createHttpHost(httpRequest);			
			CredentialsProvider credsProvider = null;
			// Credentials are attached only when getCredentialsInfo returned an object.
			if(targetHost != null && credInfo != null){
				credsProvider = getCredentialsProvider(targetHost, credInfo);
				httpclient.setCredentialsProvider(credsProvider);	
			}
			HttpContext context = getHttpContext(credInfo, targetHost, credsProvider);
			
			log.debug("Setting headers to the request.");
			if(headers!=null){
				for (final String key : headers.keySet()) {
					httpRequest.setHeader(key, headers.get(key));
				}
			}

			if(rawEntity!=null){
				log.debug("Setting raw request.");
				httpRequest.setEntity(rawEntity);
			}
				
			// When both a raw body and form parameters are given, the form entity is set last and
			// replaces the raw body, so form parameters win.
			if (nameValuePairs!=null && !nameValuePairs.isEmpty()) {
				log.debug("Setting name value pairs.");
				httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, CHAR_SET));
			}	
			// The explicit target host and context let the preemptive scheme in the auth cache
			// apply to this request.
			HttpResponse httpResponse = httpclient.execute(targetHost, httpRequest, context);
			Header[] responseHeaders = httpResponse.getAllHeaders();
			log.debug("Status: " + httpResponse.getStatusLine());
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				String body = readBody(entity);
				log.debug("Response from Web Service: " + body);

				return new HttpRDKResponse(body, HttpRDKResponse.createHeadersFromArray(responseHeaders), httpResponse.getStatusLine().getStatusCode());
			} else {
				log.debug("HttpEntity is NULL, there was no response. ");
				// Unlike requestBaseClient, a response without an entity yields null here rather
				// than a headers-only response, so callers of POST, PUT, DELETE, LINK, UNLINK and
				// PATCH must handle null.
				return null;
			}
		} catch (IOException ex) {
			throw ex;
		} catch (RuntimeException ex) {
			// Only a RuntimeException aborts the request before rethrowing. An IOException
			// propagates unchanged.
			httpRequest.abort();
			throw ex;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Reads the whole body, line breaks kept, in the charset its Content-Type names, else CHAR_SET.
	 */
	private static String readBody(final HttpEntity entity) throws IOException {
		final ContentType contentType = ContentType.get(entity);
		final Charset charset = contentType == null ? null : contentType.getCharset();
		return new String(EntityUtils.toByteArray(entity), charset == null ? Charset.forName(CHAR_SET) : charset);
	}

	private CredentialsProvider getCredentialsProvider(HttpHost targetHost,
			final CredentialsInfo credInfo) {
		CredentialsProvider credsProvider = null;			
		// BASIC and DIGEST share plain username/password credentials. NTLM passes the realm
		// parameter as the domain, with an empty workstation. Any other type returns null.
		switch(credInfo.getAuth()){
			case BASIC:
			case DIGEST:
				credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(
                        new AuthScope(targetHost.getHostName(), targetHost.getPort()), 
                        new UsernamePasswordCredentials(credInfo.getUser(), credInfo.getPassword()));
			break;	
			case NTLM:
				credsProvider = new BasicCredentialsProvider();				
				credsProvider.setCredentials(
		                    new AuthScope(targetHost.getHostName(), targetHost.getPort()), 
		                    new NTCredentials(credInfo.getUser(), credInfo.getPassword(), "", credInfo.getRealm()));
			break;
		}
		return credsProvider;
	}

	@SuppressWarnings("deprecation")
	private HttpContext getHttpContext(final CredentialsInfo credInfo,
			HttpHost targetHost, CredentialsProvider credsProvider) {
		BasicHttpContext context = new BasicHttpContext();
		AuthCache authCache;
		// BASIC puts a preemptive BasicScheme in the auth cache, so the first request carries
		// credentials without waiting for a 401 challenge. NTLM answers the server's challenge
		// with the provider's NTCredentials and sends nothing up front.
		if(credInfo!=null && credInfo.getAuth()!=null && credsProvider!=null){
			switch (credInfo.getAuth()) {
			case BASIC:
	            log.debug("Setting authentication configuration for BASIC method.");
				//Add AuthCache to the execution context
				authCache = new BasicAuthCache();				          
	            BasicScheme basicAuth = new BasicScheme();
	            authCache.put(targetHost, basicAuth);
	            context.setAttribute("http.auth.target-scope", authCache);
	            context.setAttribute("preemptive-auth", basicAuth);
	            context.setAttribute("http.auth.auth-cache", authCache);
			break;	
			// For DIGEST, realm, nonce, client nonce, qop and opaque supplied as input parameters
			// are pushed into the scheme up front, so the cached scheme can answer on the first
			// request. Blank values leave the scheme's own parameter untouched.
			case DIGEST:
				//Add an AuthCache to the execution context
				log.debug("Setting authentication configuration for DIGEST method.");
				DigestScheme digestAuth = new DigestScheme();
				if(StringUtils.isNotBlank(credInfo.getRealm())){
					log.debug("Previous realm: " + digestAuth.getRealm());
					log.debug("Setting REALM: " + credInfo.getRealm());
					digestAuth.overrideParamter("realm", credInfo.getRealm());
				}
				if(StringUtils.isNotBlank(credInfo.getNonce()))
					digestAuth.overrideParamter("nonce", credInfo.getNonce());
				// the nonce count is not applied to the digest scheme
				if(StringUtils.isNotBlank(credInfo.getClientNonce()))
					digestAuth.overrideParamter("cn", credInfo.getClientNonce());
				if(credInfo.getQop()!=null){
					// AUTH_INT is spelled out as "auth-int". Any other QOP value is sent through
					// its toString().
					if(credInfo.getQop() == QOP.AUTH_INT)
						digestAuth.overrideParamter("qop", "auth-int");
					else
						digestAuth.overrideParamter("qop", credInfo.getQop().toString());
				}
				if(StringUtils.isNotBlank(credInfo.getOpaque()))
					digestAuth.overrideParamter("opaque", credInfo.getOpaque());
							        
	            authCache = new BasicAuthCache();
	            authCache.put(targetHost, digestAuth);
	            // Add AuthCache to the execution context
	            context.setAttribute("http.auth.target-scope", authCache);
	            context.setAttribute("preemptive-auth", digestAuth);
	            context.setAttribute("http.auth.auth-cache", authCache);
	            log.debug("Authentication cache is enabled.");
			break;
			// Any other auth type, such as NONE, gets an empty context, so no preemptive
			// authentication is set up.
			default:
				return context;			
			}
		}			
		return context;
	}

	/**
	 * Calls to the specified REST service using the HTTP method type provided as a parameter of the request method 
	 * and returns the response thru a {@link HttpRDKResponse} object. Should be responses from the server (via header,
	 * body content or both). If no response is found it means that the webservice has no response values, 
	 * otherwise we will receive response values from the server.
	 * @param httpRequest A {@link HttpRequestBase} object that represents an HTTP request without an entity
	 * @param headers A Map with the list of headers to send on the request.
	 * @param formParameters A Map with the list of parameters in case that we are calling to a REST Service using an x-www-form-urlencoded (name-value pairs).
	 * @param rawRequest The request body content includes all the information that should be sent to the Web Service
	 * @param timeout 
	 * @return the response obtained from the REST service as a {@link HttpRDKResponse} object
	 * @throws IOException
	 * @throws RuntimeException
	 */
	@SuppressWarnings("deprecation")
	private HttpRDKResponse requestBaseClient(HttpRequestBase httpRequest,
			Map<String, String> headers, final Map<String, String> formParameters, 
			final String rawRequest, Integer timeout, final CredentialsInfo credInfo) throws Exception{
		
		HttpRDKResponse response = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {		
			
			if (headers!=null && !headers.isEmpty()) {
				log.debug("Setting headers to the request.");
				for (final String key : headers.keySet()) {
					httpRequest.setHeader(key, headers.get(key));
				}
			}	
			if(timeout!=null){
				log.debug("requestBaseClient - timeout="+timeout);
				HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeout * 1000); 
				HttpConnectionParams.setSoTimeout(httpclient.getParams(), timeout * 1000);
			}
			
			HttpHost targetHost = createHttpHost(httpRequest);			
			CredentialsProvider credsProvider = null;
			if(targetHost != null && credInfo != null){
				credsProvider = getCredentialsProvider(targetHost, credInfo);
				httpclient.setCredentialsProvider(credsProvider);	
			}
			HttpContext context = getHttpContext(credInfo, targetHost, credsProvider);
			
			HttpResponse httpResponse = httpclient.execute(targetHost, httpRequest, context);
			log.debug("Status: " + httpResponse.getStatusLine());
			Header [] hdrs = httpResponse.getAllHeaders();
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				
				String body = readBody(entity);
				log.debug("Response from Web Service: " + body);
												
				return new HttpRDKResponse(body, HttpRDKResponse.createHeadersFromArray(hdrs), 
						httpResponse.getStatusLine().getStatusCode());
			} else if(hdrs!=null){				
				log.debug("Response Headers from Web Service: " + Arrays.toString(hdrs));
				return new HttpRDKResponse(null, HttpRDKResponse.createHeadersFromArray(hdrs), 
											httpResponse.getStatusLine().getStatusCode());
			}				
			else {
				// Sentinel response with status -1, used when there is neither an entity nor a
				// header array.
				response = new HttpRDKResponse("HttpEntity is NULL, there was no response. ", null, -1);
				log.debug(response);
				return response;
			}
		} catch (IOException ex) {
			throw ex;
		} catch (RuntimeException ex) {
			httpRequest.abort();
			throw ex;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		
	}
	
	private CredentialsInfo getCredentialsInfo(final Authentication auth, final RestCallAction action){
		return getCredentialsInfo(auth, action.getInputParamList());
	}
	
	/**
	 * Parameter names are matched case-insensitively. A later duplicate overwrites an earlier one.
	 * NONE, or any unlisted type, returns null when a list is given. A null list still returns a
	 * CredentialsInfo carrying only the auth type, even for NONE.
	 */
	private CredentialsInfo getCredentialsInfo(final Authentication auth, List<InputParam> inputParamList){
		CredentialsInfo credInfo = new CredentialsInfo();
		credInfo.setAuth(auth);		
		if(inputParamList != null){			
			switch(auth){
				case BASIC:
					for(InputParam p : inputParamList){
						if(StringUtils.isNotBlank(p.getName()) && p.getName().equalsIgnoreCase("username"))
							credInfo.setUser(p.getValue());
						else if(StringUtils.isNotBlank(p.getName()) && p.getName().equalsIgnoreCase("password"))
							credInfo.setPassword(p.getValue());
					}
					break;
				case NTLM:
					for(InputParam p : inputParamList){
						if(StringUtils.isNotBlank(p.getName()) && p.getName().equalsIgnoreCase("username"))
							credInfo.setUser(p.getValue());
						else if(StringUtils.isNotBlank(p.getName()) && p.getName().equalsIgnoreCase("password"))
							credInfo.setPassword(p.getValue());
						else if(StringUtils.isNotBlank(p.getName()) && p.getName().equalsIgnoreCase("realm"))
							credInfo.setRealm(p.getValue());
					}
					break;
				case DIGEST:
					for(InputParam p : inputParamList){
						if(StringUtils.isNotBlank(p.getName()) && p.getName().equalsIgnoreCase("username"))
							credInfo.setUser(p.getValue());
						else if(StringUtils.isNotBlank(p.getName()) && p.getName().equalsIgnoreCase("password"))
							credInfo.setPassword(p.getValue());
						else if(StringUtils.isNotBlank(p.getName()) && p.getName().equalsIgnoreCase("realm"))
							credInfo.setRealm(p.getValue());
						else if(StringUtils.isNotBlank(p.getName()) && p.getName().equalsIgnoreCase("nonce"))
							credInfo.setNonce(p.getValue());
						else if(StringUtils.isNotBlank(p.getName()) && p.getName().equalsIgnoreCase("nonceCount"))
							credInfo.setNonceCount(p.getValue());
						else if(StringUtils.isNotBlank(p.getName()) && p.getName().equalsIgnoreCase("clientNonce"))
							credInfo.setClientNonce(p.getValue());
						else if(StringUtils.isNotBlank(p.getName()) && p.getName().equalsIgnoreCase("opaque"))
							credInfo.setOpaque(p.getValue());
						else if(StringUtils.isNotBlank(p.getName()) && p.getName().equalsIgnoreCase("qop")){
							// A qop value other than "auth" or "auth-int" is ignored and qop stays
							// null.
							if(p.getValue()!=null && p.getValue().equalsIgnoreCase("auth"))
								credInfo.setQop(QOP.AUTH);
							else if(p.getValue()!=null && p.getValue().equalsIgnoreCase("auth-int"))
								credInfo.setQop(QOP.AUTH_INT);
						}
					}
					break;
				case NONE:
					return null;
				default:
					return null;
			}
			// Missing credentials are only logged and the request still goes out. The password is
			// shown only when blank or null, otherwise as ****.
			if(StringUtils.isBlank(credInfo.getUser()) || StringUtils.isBlank(credInfo.getPassword()))
				log.error("Credentials were not set at all: user=" + credInfo.getUser() + " ,  password="
						+ (StringUtils.isBlank(credInfo.getPassword()) ? credInfo.getPassword() : "****"));
		}
		return credInfo;
	}
	
}
