/*
 * Builds the XML body of a ModifyData request that updates tag records of one case. addDetail
 * keeps only the fields that apply to each tag type and creates the shared caseData on its first
 * call. toXml renders it through caseXml and detailXml and fills the account, password and ExNote
 * slots, so at least one addDetail call, or caseData set otherwise, must precede toXml.
 */
package app.interchange;

import java.util.ArrayList;
import java.util.List;

/**
 * 修改Tag資料
 */
public class ModifyDetailRequest {
	public String account;
	public String password;
	/**
	 * 備註預設為 Null
	 */
	public String note;
	
	public CaseDetail caseData;
	
	public ModifyDetailRequest(String account, String password) {
		this.account = account;
		this.password = password;
	}
	
	private String caseXml() {
		StringBuilder builder = new StringBuilder();
		// The PID attribute is always written here, even when pid is empty; a null pid prints as
		// null.
		builder.append(String.format("<CaseDData PID=\"%s\">", escapeXml(caseData.pid)));
		builder.append(detailXml());
		builder.append("</CaseDData>");
		return builder.toString();
	}
	private String detailXml() {
		StringBuilder builder = new StringBuilder();
		for (DetailItem item : caseData.items) {
			// Id, type and date are always written. Code, value and note are written only when
			// non-empty, so fields cleared by addDetail are omitted.
			builder.append(String.format("<DData DDataID=\"%s\" DType=\"%s\">", escapeXml(item.id), escapeXml(item.type)));
			builder.append(String.format("<DDateTime>%s</DDateTime>", escapeXml(item.dateTime)));
			if (!android.text.TextUtils.isEmpty(item.code)) {
				builder.append(String.format("<DCode>%s</DCode>", escapeXml(item.code)));
			}
			if (!android.text.TextUtils.isEmpty(item.value)) {
				builder.append(String.format("<DValue>%s</DValue>", escapeXml(item.value)));
			}
			if (!android.text.TextUtils.isEmpty(item.note)) {
				builder.append(String.format("<DNote><![CDATA[%s]]></DNote>", cdataText(item.note)));
			}
			builder.append("</DData>");
		}
		return builder.toString();
	}
	
	private static String escapeXml(String value) {
		return value == null ? null : android.text.TextUtils.htmlEncode(value);
	}
	
	/**
	 * Splits any ]]> across two CDATA sections so the note cannot close its section early.
	 */
	private static String cdataText(String value) {
		return value.replace("]]>", "]]]]><![CDATA[>");
	}
	
	public String toXml() {
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		builder.append("<ModifyData>");
		builder.append("<Account>%s</Account>");
		builder.append("<Password>%s</Password>");
		// The note field feeds ExNote. When it is empty, 1 is written literally and the third
		// format argument is ignored.
		if (android.text.TextUtils.isEmpty(note)) {
			builder.append("<ExNote>1</ExNote>");
		} else {
			builder.append("<ExNote>%s</ExNote>");
		}
		builder.append("<MCase>");
		// the case data becomes part of the format string, so its '%' must be escaped
		builder.append(caseXml().replace("%", "%%"));
		builder.append("</MCase>");
		builder.append("</ModifyData>");
		String s = String.format(builder.toString(), escapeXml(account), escapeXml(password), escapeXml(note));
		return s;
	}
	
	public void addDetail(String pid, String dataId, String type, String dateTime, String code, String value, String note) {
		DetailItem item = new DetailItem();
		item.id = dataId;
		item.type = type;
		item.dateTime = dateTime;
		// code is kept only for Insulin and Exercise tags, and value only for Insulin,
		// Carbohydrate and Exercise. Otherwise they stay null and are left out of the XML. A null
		// type throws here.
		if (type.equals(app.medical.TagType.Insulin.getCode()) || 
				type.equals(app.medical.TagType.Exercise.getCode()) ) {
			// 當TAG為胰島素時必填(各醫療單位內碼)；TAG為運動時選填
			item.code = code;
		}
		if (type.equals(app.medical.TagType.Insulin.getCode()) || 
				type.equals(app.medical.TagType.Carbohydrate.getCode()) ||
				type.equals(app.medical.TagType.Exercise.getCode()) ) {
			item.value = value;
		}
		item.note = note;
		
		// The first call fixes the pid; later pids are ignored and all items share it.
		if (caseData == null) {
			caseData = new CaseDetail();
			caseData.pid = pid;
			caseData.items = new ArrayList<ModifyDetailRequest.DetailItem>();
		}
		caseData.items.add(item);
	}
	
	public static class CaseDetail {
		/**
		 * 為個案識別碼，亦即呼叫服務時所帶的PID
		 */
		String pid;
		List<DetailItem> items;
	}
	public static class DetailItem {
		/**
		 * Tag唯一識別碼，亦即呼叫查詢服務所得之值
		 */
		String id;
		/**
		 * 例如 TAG類別 TE2<br/>
		 * Insulin：胰島素<br/>
		 * Medications：口服藥物<br/>
		 * Carbohydrate：飲食、運動<br/>
		 * Exercise：其它<br/>
		 */
		String type;
		String dateTime;
		/**
		 * 例如 依Tag資訊所設定之值<br/>
		 * 快速作用<br/>
		 * 慢速作用<br/>
		 * 當TAG為胰島素時不可為NULL、當TAG為其他時(不是早、中、晚標籤)為NULL；<br/>
		 * 當TAG為運動時非必填。
		 */
		String code;
		/**
		 * 傳入TAG內容(胰島素劑量)
		 */
		String value;
		/**
		 * 允許填入40字（名含空格）
		 */
		String note;
	}
	
}
