/*
 * Builds the XML body of a FunctionData request that carries only the account and password, each
 * HTML-encoded before being formatted into the template; a null value is printed as the text null.
 */
package app.interchange;

public class FunctionRequest {
	public String account;
	public String password;
	
	public FunctionRequest(String account, String password) {
		super();
		this.account = account;
		this.password = password;
	}
	
	public String toXml() {
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		builder.append("<FunctionData>");
		builder.append("<Account>%s</Account>");
		builder.append("<Password>%s</Password>");
		builder.append("</FunctionData>");
		String s = String.format(builder.toString(), escapeXml(account), escapeXml(password));
		return s;
	}
	
	private static String escapeXml(String value) {
		return value == null ? null : android.text.TextUtils.htmlEncode(value);
	}
}
