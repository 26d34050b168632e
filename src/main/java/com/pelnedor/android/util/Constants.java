/*
 * Holds string constants that other classes use instead of repeating literals; Device, for one,
 * uses URL_KEY_OS_TYPE as a key in the JSON profile it builds.
 */
package com.pelnedor.android.util;

/**
 * Constants used in the app
 */
public class Constants {
	/**
	 * The private constructor keeps the class from being instantiated, so it serves only as a
	 * holder for static fields.
	 */
	private Constants() {}
	
	public static final String DICT_KEY_RESULT = "result"; 
	public static final String DICT_KEY_DATA = "data";
	public static final String DICT_KEY_ERROR = "error";
	public static final String DICT_KEY_CODE = "code";
	public static final String DICT_KEY_MESSAGE = "message";	
	public static final String DICT_KEY_STATUS = "status";
	public static final String DICT_KEY_TITLE = "title";
	
	public static final String URL_KEY_UUPW = "uupw";
	public static final String URL_KEY_UUID = "uuid";
	public static final String URL_KEY_LANGUAGE = "lang";
	/**
	 * This key is also used outside request parameters, as the os_type entry of
	 * Device.getDeviceProfile.
	 */
	public static final String URL_KEY_OS_TYPE = "os_type";
	
	public static final String URL_KEY_STORE = "store";
	public static final String URL_KEY_TRANSACTION_ID = "transaction_id";
	public static final String URL_KEY_JSON_DATA = "json_data";
	public static final String URL_KEY_RECEIPT = "receipt";
	public static final String URL_KEY_DEVICE_TOKEN = "device_token";
	public static final String URL_KEY_DEVICE = "device";
	public static final String URL_KEY_PACKAGE_NAME = "package_name";
	public static final String URL_KEY_PRODUCT_ID = "product_id";
	public static final String URL_KEY_SERVER_VERSION = "app_version";
	public static final String URL_KEY_SIGNATURE = "signature";
	
	public static final String URL_KEY_TERMS = "terms";
	public static final String URL_KEY_DP = "dp";
	
	public static final String URL_KEY_BACKGROUND_MUSIC = "bgm";
		
	/**
	 * STATUS_ERROR and DICT_KEY_ERROR have the same text, error, so a bare string comparison
	 * cannot tell which constant a caller meant.
	 */
	public static final String STATUS_SUCCESS = "success";
	public static final String STATUS_FAIL = "fail";
	public static final String STATUS_ERROR = "error";
	
	public static final String ENVIRONMENT_QA = "qa";
	public static final String ENVIRONMENT_LOCAL = "local";
	public static final String ENVIRONMENT_TEST = "test";
	
	public static final String COOKIE_NAME_TEST_ENV = "test_env";
	public static final String COOKIE_NAME_TEST_BRANCH = "test_branch";

}
