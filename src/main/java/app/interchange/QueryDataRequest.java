/*
 * Builds the XML body of a QueryData request for a date range; the constructor formats both dates
 * once, and toXml fills them into the template.
 */
package app.interchange;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 獲取查詢資料
 */
public class QueryDataRequest {
	
	public String account;
	public String password;
	
	private String startDate;
	private String endDate;
	
	public QueryDataRequest(String account, String password, 
			Date startDate, Date endDate) {
		super();
		this.account = account;
		this.password = password;
		// Dates become a four-digit year, month and day joined by slashes, in the default time
		// zone. Because only digits and slashes result, they are formatted in without escaping.
		DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		this.startDate = sdf.format(startDate);
		this.endDate = sdf.format(endDate);
	}
	
	public String toXml() {
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		builder.append("<QueryData>");
		builder.append("<Account>%s</Account>");
		builder.append("<Password>%s</Password>");
		builder.append("<QSDate>%s</QSDate>");
		builder.append("<QEDate>%s</QEDate>");
		builder.append("<QMType>%s</QMType>");
		builder.append("<QCase></QCase>");
		builder.append("</QueryData>");
		// QMType is always 0 here.
		String s = String.format(builder.toString(), escapeXml(account), escapeXml(password),
				startDate, endDate, 
				0);
		return s;
	}
	
	private static String escapeXml(String value) {
		return value == null ? null : android.text.TextUtils.htmlEncode(value);
	}
}
