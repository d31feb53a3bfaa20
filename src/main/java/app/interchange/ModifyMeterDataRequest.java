package app.interchange;

import java.util.ArrayList;
import java.util.List;

/**
 * 修改血糖資料
 * 進來一阜儀器有多筆量測值
 */
public class ModifyMeterDataRequest {
	public String account;
	public String password;
	/**
	 * 備註預設為 Null
	 */
	public String note;
	
	public MeterCase caseData;
	
	public ModifyMeterDataRequest(String account, String password) {
		this.account = account;
		this.password = password;
	}
	
	private String caseXml() {
		StringBuilder builder = new StringBuilder();
		// The PID attribute is written only when the PID is non-empty.
		if (!android.text.TextUtils.isEmpty(caseData.pid)) {
			builder.append(String.format("<CaseMData PID=\"%s\">", escapeXml(caseData.pid)));
		} else {
			builder.append("<CaseMData>");
		}
		builder.append(meterXml());
		builder.append("</CaseMData>");
		return builder.toString();
	}
	private String meterXml() {
		StringBuilder builder = new StringBuilder();
		for (MeterItem item : caseData.items) {
			// MSlot is written only when slot is non-empty. addItem never sets slot, so items
			// built through it carry no MSlot.
			builder.append(String.format("<MData MDataID=\"%s\" MType=\"%s\">", escapeXml(item.id), escapeXml(item.type)));
			if (!android.text.TextUtils.isEmpty(item.slot)) {
				builder.append(String.format("<MSlot>%s</MSlot>", escapeXml(item.slot)));
			}
			if (!android.text.TextUtils.isEmpty(item.note)) {
				builder.append(String.format("<MNote><![CDATA[%s]]></MNote>", cdataText(item.note)));
			}
			builder.append("</MData>");
		}
		return builder.toString();
	}
	
	private static String escapeXml(String value) {
		return value == null ? null : android.text.TextUtils.htmlEncode(value);
	}
	
	private static String cdataText(String value) {
		return value.replace("]]>", "]]]]><![CDATA[>");
	}
	
	public String toXml() {
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		builder.append("<ModifyData>");
		builder.append("<Account>%s</Account>");
		builder.append("<Password>%s</Password>");
		// An empty note sends ExNote 1, and the extra note argument to String.format is then
		// ignored.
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
	
	/**
	 * The pid is used only when this call creates caseData. Every later item joins that same case.
	 */
	public void addItem(String pid, String id, String type, String note) {
		MeterItem item = new MeterItem();
		item.id = id;
		item.type = type;
		item.note = note;
		
		if (caseData == null) {
			caseData = new MeterCase();
			caseData.pid = pid;
			caseData.items = new ArrayList<MeterItem>();
		}
		caseData.items.add(item);
	}
	
	public static class MeterCase {
		/**
		 * Optional
		 */
		String pid;
		List<MeterItem> items;
	}
	public static class MeterItem {
		/**
		 * 傳入查詢血糖資料時得到的 MDataID 唯一識別碼
		 */
		String id;
		/**
		 * 資料類別：
		 * AC：Acetone(Ketone) 丙酮（酮酸）
		 * BG：Blood Glucose 血糖
		 * BP：Blood Pressure 血壓
		 * CO：Fellow CO 呼吸CO
		 * HR：Heart rate 心律
		 * NOTE：(Notes) TAG?件?錄
		 * O2：Blood Oxygen 血氧濃度
		 * PF：Peak flow 尖峰呼吸率
		 * R：Respiration 呼吸
		 * T：Temperature 體溫
		 * W：Weight 體重
		 * WC：WaistCircumference 腰圍
		 * CO(呼吸CO)時不可送出 slot
		 */
		String type;
		/**
		 * 血壓時填入
		 * 1表示早上笔数、2表示晚上笔数
		 * 其餘項目不可送出 slot
		 */
		String slot;
		/**
		 * 最多35個字名
		 */
		String note;
	}
}
