/*
 * Integer return codes for the OCSP and recognised-certificate code, with zero for success and
 * failures numbered consecutively from 1001 to 1014.
 */
package com.belvadex.constanteserrores;

/**
 * Códigos de error de los módulos de OCSP y de certificados reconocidos
 */
public class ConstantesErrores {

	public static final int OK = 0;

	/**
	 * The OCSP tests compare returned codes against these constants by name, for instance
	 * CONN_REFUSED for an unreachable responder and URL_INCORRECTA for an address without a
	 * scheme.
	 */
	public static final int NO_OCSPSIGNING = 1001;
	public static final int NO_OCSPCHAIN = 1002;
	public static final int NO_OCSP_CA_EN_KS = 1003;
	public static final int FIRMA_CADENA_INC = 1004;
	public static final int CONN_REFUSED = 1005;
	public static final int CERT_ENTRADA_ERR = 1006;
	public static final int ERR_VERIFYING_OCSP_SIGN = 1007;
	public static final int RESPONSE_INCORRECTA = 1008;
	public static final int URL_INCORRECTA = 1009;
	public static final int PK_NOENC = 1010;
	public static final int NO_FIRMADIGITAL = 1011;
	public static final int NO_REQCHAIN = 1012;
	public static final int NO_EUCOMPLIANCE = 1013;
	public static final int CERT_IN_INCORRECT = 1014;
}
