/*
 * Builds the XML body of a QueryData request holding only the account and password, each
 * HTML-encoded before being formatted into the template.
 */
package app.interchange;

public class QueryRequest {
	
	public String account;
	public String password;
	
	public QueryRequest(String account, String password) {
		super();
		this.account = account;
		this.password = password;
	}
	
	public String toXml() {
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		builder.append("<QueryData>");
		builder.append("<Account>%s</Account>");
		builder.append("<Password>%s</Password>");
		builder.append("</QueryData>");
		// A null account or password is printed as the text null.
		String s = String.format(builder.toString(), escapeXml(account), escapeXml(password));
		return s;
	}
	
	private static String escapeXml(String value) {
		return value == null ? null : android.text.TextUtils.htmlEncode(value);
	}
}
