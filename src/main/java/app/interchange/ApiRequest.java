package app.interchange;

/**
 * The body that DataInterchangeTask posts to the data-interchange web service
 * (WS_DataInterchangeService.asmx, operation DataInterchange): a SOAP envelope carrying the
 * application account, the request code (e.g. "A0003") and the request XML built by the
 * *Request classes, escaped as text.
 */
public class ApiRequest {
	private final String apAccount;
	private final String apPassword;
	private final String requestCode;
	private final String content;
	private final boolean notifyOnError;
	private final boolean notifyOnSuccess;

	public ApiRequest(String apAccount, String apPassword, String requestCode, String content, boolean notifyListenerOnError, boolean notifyListenerOnSuccess) {
		this.apAccount = apAccount;
		this.apPassword = apPassword;
		this.requestCode = requestCode;
		this.content = content;
		this.notifyOnError = notifyListenerOnError;
		this.notifyOnSuccess = notifyListenerOnSuccess;
	}

	public String buildRequest() {
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		builder.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		builder.append("<soap:Body>");
		builder.append("<DataInterchange xmlns=\"http://tempuri.org/\">");
		builder.append("<APAccount>%s</APAccount>");
		builder.append("<APPassword>%s</APPassword>");
		builder.append("<RequestCode>%s</RequestCode>");
		builder.append("<RequestXml>%s</RequestXml>");
		builder.append("</DataInterchange>");
		builder.append("</soap:Body>");
		builder.append("</soap:Envelope>");
		return String.format(builder.toString(), escapeXml(apAccount), escapeXml(apPassword), escapeXml(requestCode), escapeXml(content));
	}

	private static String escapeXml(String value) {
		return value == null ? null : android.text.TextUtils.htmlEncode(value);
	}
}
