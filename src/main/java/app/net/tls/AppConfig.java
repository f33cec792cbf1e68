/*
 * Holds global settings: two methods return fixed version strings, and public static fields hold
 * mode flags, a signature algorithm name and a server host.
 */
package app.net.tls;

/**
 * 全局配置信息
 */
public final class AppConfig {
	/**
	 * 获取系统版本
	 * 
	 * @return 系统版本
	 */
	public static String getVersionName() {
		return "6.1.1BR001B1127";
	}
	
	/**
	 * 获取系统完整版本
	 * 
	 * @return 系统完整版本
	 */
	public static String getFullVersion() {
		return "6.1.1BR001B1127_20231130v1";
	}
	
	/**
	 * These fields are not final, so any code may reassign them at run time.
	 */
	public static boolean	secureMode				= true;
	public static boolean	verboseMode				= true;
	public static boolean	debugMode				= false;
	/**
	 * 默认签名算法
	 */
	public static String	signatureAlgorithm	= "MD5";
	/**
	 * 默认服务器地址
	 */
	public static String	serverHost				= "api.messaging.example";
	
}
