/*
 * Holds the fields of one ACA migration exchange as a request half and a response half, each
 * created eagerly with the enclosing object. Both halves are inner, non-static classes, so they
 * exist only through an AcaMigrationData instance. Every string field starts as an empty string
 * and the request type starts as Undefined, so a fresh object reads as empty rather than null.
 * Most setters ignore null arguments, leaving the previous value in place. OMAcaStateChangeEvent
 * and OMAcaMigrationRecordingEvent carry instances of it.
 */
package com.sollevel.aca;

/**
 * ACA migration request/response data
 * 
 */

public class AcaMigrationData {
	// Template for request/response counter parts
	public RequestData   requestData   = new RequestData();
	/**
	 * Both halves are public mutable fields, so holders of the object can replace them or change
	 * them in place.
	 */
	public ResponseData  responseData  = new ResponseData();
	
	
	/**
	 * Intent of this class is to represent Aca Migration request
	 */
	public class RequestData {
		/**
		 * The empty-string defaults mean that a getter returns "" for a field that was never set.
		 */
		private String lang      = "";
		private String targetplatform = "";
		private String targetclass = "";
		private String productname = "";
		private String productversion = "";
		private String guid = "";
	    private String manufacturer = "";
	    private String model = "";
    
		// User details
		private String username        = "";
		private String passwordpresent = "";
		private String profileid       = "";
		private String customerid      = "";
		private String timestamp       = "";
		private String emailaddress    = "";
		private String dialerid	       = "";
        /**
         * Undefined marks a request whose type was never set; setRequestType ignores null, so the
         * field never becomes null.
         */
        private ACARequestType requestType = ACARequestType.Undefined;
    
		public String getCustomerid() {
			return customerid;
		}
		public String getDialerId() {
			return dialerid;
		}
		public String getEmailaddress() {
			return emailaddress;
		}
		public String getGuid() {
			return guid;
		}
		public String getLang() {
			return lang;
		}
		public String getManufacturer() {
			return manufacturer;
		}
		public String getModel() {
			return model;
		}
		public String getPasswordpresent() {
			return passwordpresent;
		}
		public String getProductname() {
			return productname;
		}
		public String getProductversion() {
			return productversion;
		}
		public String getProfileid() {
			return profileid;
		}
		public ACARequestType getRequestType() {
			return requestType;
		}
		public String getTargetclass() {
			return targetclass;
		}
		public String getTargetplatform() {
			return targetplatform;
		}
		public String getTimestamp() {
			return timestamp;
		}
		public String getUsername() {
			return username;
		}
		/**
		 * Every RequestData setter follows this pattern: a null argument is ignored and the
		 * previous value, at first "", is kept.
		 */
		public void setCustomerid(String customerid) {
			if ( customerid != null )
				this.customerid = customerid;
		}
		public void setDialerid(String dialerid) {
			if ( dialerid != null )
				this.dialerid = dialerid;
		}
		public void setEmailaddress(String emailaddress) {
			if ( emailaddress != null )
				this.emailaddress = emailaddress;
		}
		public void setGuid(String guid) {
			if ( guid != null )
				this.guid = guid;
		}
		public void setLang(String lang) {
			if ( lang != null )
				this.lang = lang;
		}
		public void setManufacturer(String manufacturer) {
			if ( manufacturer != null )
				this.manufacturer = manufacturer;
		}
		public void setModel(String model) {
			if ( model != null )
				this.model = model;
		}
		public void setPasswordpresent(String passwordpresent) {
			if ( passwordpresent != null )
				this.passwordpresent = passwordpresent;
		}
		public void setProductname(String productname) {
			if ( productname != null )
				this.productname = productname;
		}
		public void setProductversion(String productversion) {
			if ( productversion != null )
				this.productversion = productversion;
		}
		public void setProfileid(String profileid) {
			if ( profileid != null )
				this.profileid = profileid;
		}
		public void setRequestType(ACARequestType requestType) {
			if (requestType != null)
				this.requestType = requestType;
		}
		public void setTargetclass(String targetclass) {
			if ( targetclass != null )
				this.targetclass = targetclass;
		}
		public void setTargetplatform(String targetplatform) {
			if ( targetplatform != null )
				this.targetplatform = targetplatform;
		}
		public void setTimestamp(String timestamp) {
			if ( timestamp != null ) 
				this.timestamp = timestamp;
		}
		public void setUsername(String username) {
			if ( username != null )
				this.username = username;
		}
	}
	
	/**
	 * Intent of this class is to represent Aca Migration response
	 */
	public class ResponseData {
		/**
		 * Response codes are kept as strings, not numbers, and default to "".
		 */
		private String httpResponseCode	            = "";
		private String error		                = "";
		private String acaMigrationResponseCode     = "";
		
		// User details
		private String timestamp                     = "";
		private String username                      = "";
		
		public String getAcaMigarationResponseCode() {
			return acaMigrationResponseCode;
		}
		public String getError() {
			return error;
		}
		public String getHttpResponseCode() {
			return httpResponseCode;
		}
		public String getTimestamp() {
			return timestamp;
		}
		public String getUsername() {
			return username;
		}
		/**
		 * This setter and the next two ignore null and keep the current value.
		 */
		public void setAcaMigarationResponseCode(String acaMigarationResponseCode) { 
			if ( acaMigarationResponseCode != null )
				this.acaMigrationResponseCode            = acaMigarationResponseCode; 
		}
		public void setError(String error) {
			if ( error != null )
				this.error                               = error;
		}
		public void setHttpResponseCode(String httpResponseCode) { 
			if ( httpResponseCode != null )
				this.httpResponseCode                    = httpResponseCode;
		}
		/**
		 * Unlike the other setters, this one and setUsername store the value unchecked, so they
		 * can leave a null that their getters return.
		 */
		public void setTimestamp(String timestamp) {
			this.timestamp = timestamp;
		}
		public void setUsername(String username) {
			this.username = username;
		}
	}
}
