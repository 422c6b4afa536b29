/*
 * Splits the raw pay string on ';' and keeps the values of resultStatus and result with their
 * braces removed; other keys such as memo are ignored.
 */
package cn.dorrario.hangSms.alipay;

/**
 * Reads the string that Alipay's PayTask.pay returns, such as
 * resultStatus={9000};memo={...};result={...}.
 */
public class PayResult {
	/**
	 * Both start empty, so a null input or a missing key leaves "" and the getters never return
	 * null.
	 */
	private String resultStatus = "";
	private String result = "";

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		for (String part : rawResult.split(";")) {
			if (part.startsWith("resultStatus=")) {
				resultStatus = valueOf(part, "resultStatus=");
			} else if (part.startsWith("result=")) {
				result = valueOf(part, "result=");
			}
		}
	}

	// The value between the braces after the key.
	private static String valueOf(String part, String key) {
		String value = part.substring(key.length());
		// Braces are stripped only when both are present: "{9000}" gives "9000", while a bare 9000
		// stays as it is.
		if (value.startsWith("{") && value.endsWith("}")) {
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
