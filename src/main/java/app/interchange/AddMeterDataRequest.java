/*
 * Builds the XML body of an AddNewData request carrying meter readings for one case. addMeterData
 * collects readings, keeping only the value fields that apply to each measure type, and creates
 * the shared caseData on its first call. toXml then renders that case through caseXml and
 * meterDataXml and fills the account, password and ExNote slots. caseXml reads caseData directly,
 * so toXml needs at least one addMeterData call, or caseData set some other way, beforehand.
 */
package app.interchange;

import java.util.ArrayList;
import java.util.List;

public class AddMeterDataRequest {
	public String account;
	public String password;
	/**
	 * 1：以當日最後一筆為基準上下增加500<br/>
	 * 0：隨意
	 */
	public String exNote;
	
	/**
	 * Holds the single case and all readings added so far; it stays null until the first
	 * addMeterData call.
	 */
	public CaseData caseData;
	
	public AddMeterDataRequest(String account, String password) {
		this.account = account;
		this.password = password;
	}
	
	private String caseXml() {
		StringBuilder builder = new StringBuilder();
		String s = null;
		// The PID form wins when both identifiers are present. The meter attributes are used only
		// when pid is empty, and the meter type gets a TD prefix, so 35 is sent as TD35.
		if (!android.text.TextUtils.isEmpty(caseData.pid)) {
			s = String.format("<CaseMData PID=\"%s\">", escapeXml(caseData.pid));
			builder.append(s);
		} else if (!android.text.TextUtils.isEmpty(caseData.meterId)) {
			s = String.format("<CaseMData MeterType=\"TD%s\" MeterExID=\"%s\" MeterID=\"%s\">", escapeXml(caseData.meterType), escapeXml(caseData.meterExId), escapeXml(caseData.meterId));
			builder.append(s);
		}
		builder.append(meterDataXml());
		builder.append("</CaseMData>");
		return builder.toString();
	}
	private String meterDataXml() {
		StringBuilder builder = new StringBuilder();
		// One MData element is written per item, in insertion order. The date, type, slot and
		// first value are always written. The later elements appear only when their field is
		// non-empty, which is how values dropped by addMeterData stay out of the XML.
		for (MeterDataItem item : caseData.items) {
			builder.append(String.format("<MData MDataClientID=\"%s\">", escapeXml(item.clientId)));
			builder.append(String.format("<MDateTime>%s</MDateTime>", escapeXml(item.dateTime)));
			builder.append(String.format("<MType>%s</MType>", escapeXml(item.type)));
			builder.append(String.format("<MSlot>%s</MSlot>", escapeXml(item.slot)));
			builder.append(String.format("<MValue1>%s</MValue1>", escapeXml(item.value1)));
			if (!android.text.TextUtils.isEmpty(item.value2)) {
				builder.append(String.format("<MValue2>%s</MValue2>", escapeXml(item.value2)));
			}
			if (!android.text.TextUtils.isEmpty(item.value3)) {
				builder.append(String.format("<MValue3>%s</MValue3>", escapeXml(item.value3)));
			}
			if (!android.text.TextUtils.isEmpty(item.value4)) {
				builder.append(String.format("<MValue4>%s</MValue4>", escapeXml(item.value4)));
			}
			if (!android.text.TextUtils.isEmpty(item.meterType)) {
				builder.append(String.format("<MeterType>%s</MeterType>", escapeXml(item.meterType)));
			}
			if (!android.text.TextUtils.isEmpty(item.meterId)) {
				builder.append(String.format("<MeterID>%s</MeterID>", escapeXml(item.meterId)));
			}
			// The note goes inside CDATA without entity encoding, so cdataText is used here
			// instead of escapeXml.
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
	
	/**
	 * Splits any ]]> across two CDATA sections so the text cannot end the section early: a]]>b
	 * becomes a]]]]><![CDATA[>b, which a parser reads back as a]]>b. The caller passes only
	 * non-empty values; null would throw.
	 */
	private static String cdataText(String value) {
		return value.replace("]]>", "]]]]><![CDATA[>");
	}
	
	public void addMeterData(String pid, String clientId, String dateTime, String type, 
			String value1, String value2, String value3, String value4, String meterType, String meterId, String note) {
		MeterDataItem item = new MeterDataItem();
		item.clientId = clientId;
		item.dateTime = dateTime;
		item.type = type;
		// Slot is always 0 for readings added here, whatever the type.
		item.slot = "0";
		item.value1 = value1;
		// value2 is kept only for the listed types. This list has HB but not HCT, while the value3
		// list below has HCT but not HB, and value4 is kept only for BG, PeakFlow and BodyWeight.
		// A dropped value stays null and is left out of the XML. A null type throws here.
		if (type.equals(app.medical.MeasureType.BG.getCode()) || 
				type.equals(app.medical.MeasureType.BP.getCode()) || 
				type.equals(app.medical.MeasureType.SpO2.getCode()) ||
				type.equals(app.medical.MeasureType.BodyWeight.getCode()) || 
				type.equals(app.medical.MeasureType.Ketone.getCode()) || 
				type.equals(app.medical.MeasureType.CHOL.getCode()) || 
				type.equals(app.medical.MeasureType.UA.getCode()) || 
				type.equals(app.medical.MeasureType.HbA1c.getCode()) || 
				type.equals(app.medical.MeasureType.HB.getCode()) || 
				type.equals(app.medical.MeasureType.Lactate.getCode()) || 
				type.equals(app.medical.MeasureType.PeakFlow.getCode()) ) {
			item.value2 = value2;
		}
		if (type.equals(app.medical.MeasureType.BG.getCode()) || 
				type.equals(app.medical.MeasureType.BP.getCode()) || 
				type.equals(app.medical.MeasureType.SpO2.getCode()) ||
				type.equals(app.medical.MeasureType.BodyWeight.getCode()) || 
				type.equals(app.medical.MeasureType.Ketone.getCode()) || 
				type.equals(app.medical.MeasureType.CHOL.getCode()) || 
				type.equals(app.medical.MeasureType.UA.getCode()) || 
				type.equals(app.medical.MeasureType.HbA1c.getCode()) || 
				type.equals(app.medical.MeasureType.HCT.getCode()) || 
				type.equals(app.medical.MeasureType.Lactate.getCode()) || 
				type.equals(app.medical.MeasureType.PeakFlow.getCode()) ) {
			item.value3 = value3;
		}
		if (type.equals(app.medical.MeasureType.BG.getCode()) || 
				type.equals(app.medical.MeasureType.PeakFlow.getCode()) || 
				type.equals(app.medical.MeasureType.BodyWeight.getCode()) ) {
			item.value4 = value4;
		}
		item.meterType = meterType;
		item.meterId = meterId;
		item.note = note;
		
		// Only the first call creates the case, so the pid of later calls is ignored and every
		// reading lands under that first pid. This method sets no meter identifiers on the case.
		if (caseData == null) {
			caseData = new CaseData();
			caseData.pid = pid;
			caseData.items = new ArrayList<AddMeterDataRequest.MeterDataItem>();
		}
		caseData.items.add(item);
	}
	
	public String toXml() {
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		builder.append("<AddNewData>");
		builder.append("<Account>%s</Account>");
		builder.append("<Password>%s</Password>");
		// 1：以當日最後一筆為基準上下增加500; 0：隨意
		if (android.text.TextUtils.isEmpty(exNote)) {
			builder.append("<ExNote>1</ExNote>");
		} else {
			builder.append("<ExNote>%s</ExNote>");
		}
		builder.append("<ACase>");
		// the case data becomes part of the format string, so its '%' must be escaped
		builder.append(caseXml().replace("%", "%%"));
		builder.append("</ACase>");
		builder.append("</AddNewData>");
		String s = String.format(builder.toString(), escapeXml(account), escapeXml(password), escapeXml(exNote));
		return s;
	}
	
	public static class CaseData {
		/**
		 * PID為個案身份識別碼、如PID出現則不需要 MeterType、MeterExID、MeterID、要送MNote
		 */
		String pid;
		/**
		 * Created together with the case, so it is non-null whenever caseData comes from
		 * addMeterData.
		 */
		List<MeterDataItem> items;
		// MeterID、MeterExID為血糖機，無法提供識別碼時，再使用
		/**
		 * 血糖機類型：<br/>
		 * 1.Beurer GL-50EVO(BLE)	TD2<br/>
		 * 2.Bionime GM110(BT)	TD35<br/>
		 * 3.Bionime GM Smart(BT)	TD35<br/>
		 * 4.Bionime Rightest GM110(USB,Serial)	TD_other<br/>
		 * 5.Roche Accu-Chek Performa(USB,Serial)	TD_other<br/>
		 * 6.etc...<br/>
		 * 7.Nipro Trueresult(BT)	TD49
		 */
		String meterType;
		String meterExId;
		String meterId;
	}
	public static class MeterDataItem {
		/**
		 * 由客户端自建，可以是最多255个字母数字和逗号的组合
		 */
		String clientId;
		/**
		 * 物理格式“20120501123045”<br/>
		 * 代表 2012年05月01日 12点30分45秒
		 */
		String dateTime;
		/**
		 * 資料類別 Ex:TE2 (詳如下)<br/>
		 * AC:Acetone(Ketone) 丙酮（酮酸）<br/>
		 * BG(TE2):Blood Glucose 血糖<br/>
		 * BP(BP):Blood Pressure 血壓<br/>
		 * CO(CO):Fellow MEM Content memberCO 呼吸CO<br/>
		 * HR:Heart rate 心律<br/>
		 * (HYS1:Keto-3 酮體)<br/>
		 * NOTE:(Notes) TAG事件記錄<br/>
		 * O2(SpO2):Blood Oxygen 血氧濃度<br/>
		 * PF:Peak flow 尖峰呼吸率<br/>
		 * R:Respiration 呼吸<br/>
		 * T:Temperature 體溫<br/>
		 * W:Weight 體重<br/>
		 * WC:WaistCircumference 腰圍<br/>
		 */
		String type;
		/**
		 * 血压以外传入0
		 * 
		 * 血压：
		 * 1代表早上笔数、2代表晚上笔数、0代表给sever自行判断
		 */
		String slot;
		/**
		 * 主要量測值(血糖以外指定的那一筆值)
		 */
		String value1;
		/**
		 * 
		 * 血糖：
		 * 血糖標籤（0:Before Meal飯前、 1:After Meal飯後、 2:NA不確定、）<br/>
		 * 血壓：高壓<br/>
		 * PF：Personal Best	<br/>
		 * 未匹配量測項目請填入預設值：Non
		 */
		String value2;
		/**
		 * 血糖：
		 * Sample Type標籤<br/>
		 * 0:CapillaryTube毛血、 1:OralFluid唾液、 2:Plasma血漿、 3:Serum血清、 4:WholeBlood全血、5:UrineCup尿杯、6:NA不確定<br/>
		 * 血壓：低壓<br/>
		 * PF：Pred
		 */
		String value3;
		/**
		 * 分期標籤(0: Insulin: Breakfast 1: Insulin: Lunch 2: Insulin: Dinner 3: Before Breakfast 4: After Breakfast 5: Before Lunch 6: After Lunch 7: Before Dinner 8: After Dinner 9: Before Supper 10: After Supper 11: Before Sleep)
		 */
		String value4;
		
		String meterType;
		String meterId;
		/**
		 * 允許填入219字名含空格
		 */
		String note;
	}
}
