/*
 * Names the JSON attribute keys, response keys, one HTTP header and the schema URNs used when
 * reading and writing SCIM V1.0 and V2.0 documents. Callers refer to these constants rather than
 * repeating the literals.
 */
package com.valvotra.scim.schema;

public interface ScimConstants {

	// Common (V1.0)
	public static final String EXTERNAL_ID = "externalId";
	public static final String ID = "id";
	public static final String USER_NAME = "userName";
	public static final String EMAILS = "emails";
	public static final String NAME = "name";
	public static final String META = "meta";

	// V1.0 metadata
	public static final String CREATED = "created";
	public static final String LAST_MODIFIED = "lastModified";
	public static final String LOCATION = "location";
	public static final String VERSION = "version";

	// V1.0 Group
	public static final String DISPLAY_NAME = "displayName";
	public static final String MEMBERS = "members";

	// V1.0 User
	public static final String PASSWORD = "password";

	// V2.0 (Some constants in V2 are common to V1)
	public static final String HEADER_ETAG = "ETag";

	// Common attributes & Values
	public static final String REF = "$ref";
	public static final String DISPLAY = "display";
	public static final String PRIMARY = "primary";
	public static final String VALUE = "value";
	public static final String TYPE = "type";

	// V2.0 meta
	public static final String RESOURCE_TYPE = "resourceType";

	// V2.0 enterprise extension
	public static final String EXT_MANAGER = "manager";

	// V2.0 user
	public static final String ACTIVE = "active";
	/**
	 * Keys of the sub-attributes nested inside the complex "name" attribute, not top-level user
	 * keys.
	 */
	public static final String NAME_FORMATTED = "formatted";
	public static final String NAME_FAMILY = "familyName";
	public static final String NAME_MIDDLE = "middleName";
	public static final String NAME_GIVEN = "givenName";

	// V2.0 Patch Operation
	public static final String OPERATIONS = "Operations";
	public static final String OP = "op";
	public static final String PATH = "path";
	/**
	 * Holds the same string as VALUE, so code that checks one of them also matches the other.
	 */
	public static final String PATCH_VALUE = "value";

	// Scim V1.0 Specific Constants
	public static final String START_INDEX = "startIndex";
	public static final String ITEMS_PER_PAGE = "itemsPerPage";
	public static final String TOTAL_RESULTS = "totalResults";
	/**
	 * Capitalised like OPERATIONS and ERRORS, so it differs from the lower-case resource keys.
	 */
	public static final String RESOURCES = "Resources";
	public static final String GROUPS = "groups";

	// Schemas
	public static final String SCHEMA_ENTERPRISE_V1 = "urn:scim:schemas:extension:enterprise:1.0";
	/**
	 * SCHEMA_CORE_V1, SCHEMA_USER_V2 and SCHEMA_GROUP_V2 together make up the CORE_SCHEMA list in
	 * JsonElementContext.
	 */
	public static final String SCHEMA_CORE_V1 = "urn:scim:schemas:core:1.0";
	public static final String SCHEMA_LIST_RESPONSE_V1 = "urn:scim:schemas:core:1.0:ListResponse";

	public static final String SCHEMA_LIST_RESPONSE_V2 = "urn:ietf:params:scim:api:messages:2.0:ListResponse";
	public static final String SCHEMA_RESOURCE_TYPE_V2 = "urn:ietf:params:scim:schemas:core:2.0:ResourceType";
	public static final String SCHEMA_USER_V2 = "urn:ietf:params:scim:schemas:core:2.0:User";
	public static final String SCHEMA_USER_ENTERPRISE_V2 = "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User";
	public static final String SCHEMA_GROUP_V2 = "urn:ietf:params:scim:schemas:core:2.0:Group";
	public static final String SCHEMA_BULK_RESPONSE_V2 = "urn:ietf:params:scim:api:messages:2.0:BulkResponse";
	public static final String SCHEMA_ERROR_V2 = "urn:ietf:params:scim:api:messages:2.0:Error";
	public static final String SCHEMA_SERVICE_PROVIDER_CONFIG_V2 = "urn:ietf:params:scim:schemas:core:2.0:ServiceProviderConfig";
	public static final String SCHEMA_PATCH_OP_V2 = "urn:ietf:params:scim:api:messages:2.0:PatchOp";

	// Error (V2.0)
	public static final String CODE = "code";
	public static final String DESCRIPTION = "description";
	public static final String DETAIL = "detail";
	public static final String ERRORS = "Errors";
	public static final String RESPONSE = "response";
	public static final String SCHEMAS = "schemas";
	public static final String SCIM_TYPE = "scimType";
	public static final String STATUS = "status";

}
